/*
 * Tests key-cabinet terminals: a TMC terminal simulated over UDP or TCP by a Terminalattrappe
 * script, and a cabinet simulated on its own TCP port and on port 9094. The helpers build terminal
 * XML with vehicle or tag 5 in slot 3 and seed the CS_CW master data. pruefeEntnahme then checks
 * that a valid card takes the key from slot 3 and writes DS_Buch and DS_Tag. The tests cover UDP,
 * a connection on TCP port 8001, a remote 2401 removal, and tag and vehicle round trips where the
 * return carries 150 km.
 */
package communication;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import terminalattrappe.Terminalattrappe;

/** Schluesselschraenke: TMC-Terminal mit Deister-ProxSafe (DeviceThreadTMC_ProxSafe, DeviceThreadTCPWinkhausColor) */
public class SchluesselTest extends ServerTestBasis
{

	static String paket(int nummer, int terminal, String daten)
	{
		// Same packet format as the Profitime terminals.
		return ProfitimeTest.paket(nummer, terminal, daten);
	}

	/** das Skript des TMC-Terminals: Start-Kommandos, erst eine unbekannte Karte, nach der Quittierung eine gueltige */
	static String tmcSkript(int id)
	{
		String ack = ProfitimeTest.ack(id);
		// The einmal rules fire once each in order. The first Mk~ prompt gets unknown card 999,
		// the invalid-card message gets its answer, and the second Mk~ prompt gets card 815. Any
		// other data packet is only acknowledged.
		return "(OFFLINE|CFG|ONLINE) -> " + ack + " -> " + paket(0x10, id, "OK") + "\n"
			+ "einmal Mk~ -> " + ack + " -> " + paket(0x11, id, "A0000000999BC") + "\n"
			+ "einmal ltiger Ausweis -> " + ack + " -> " + paket(0x12, id, "\\x0D") + "\n"
			+ "einmal Mk~ -> " + ack + " -> " + paket(0x13, id, "A0000000815BC") + "\n"
			+ "^\\x03 -> " + ack + "\n";
	}

	/** der Schrank (WuT mit Steuerport 9094): jede Abfrage meldet "Schluessel aus Platz 3 entnommen" */
	static String schrankSkript(int port)
	{
		StringBuilder struktur = new StringBuilder();
		// Thirty zero bytes are the answer to the plain "A" request on port 9094.
		for (int i = 0; i < 30; i++) struktur.append("\\x00");
		return "tcp " + port + "\ntcp 9094\n^A$ -> " + struktur + "\n"
			+ "^\\xFD.\\x11\\x0B -> \\xFD\\x00\\x00\\x00\\x00\\x40\\x00\\x10\\x00\\x00\\xFE\n"
			+ "^\\xFD -> \\xFD\\x11\\x00\\xFE\n";
	}

	/** Terminal und Schrank in einer Attrappe: die Schrankmeldungen haengen vom Dialog am Terminal ab.
	 * Rueckgabe: Transponder 555 steckt in Platz 3; Entnahme: Platz 3 leer */
	static String schrankImDialog(int port, int schrankPort)
	{
		StringBuilder struktur = new StringBuilder();
		for (int i = 0; i < 30; i++) struktur.append("\\x00");
		// Like schrankSkript, but the terminal runs over UDP. The wenn lines choose between two
		// answers to the same cabinet query, depending on which terminal text was seen.
		return "udp " + port + "\ntcp " + schrankPort + "\ntcp 9094\n^A$ -> " + struktur + "\n"
			+ "wenn den Schluessel in : ^\\xFD.\\x11\\x0B -> \\xFD\\x00\\x00\\x00\\x00\\x40\\x00\\x10\\x0C\\x00\\x00\\x00\\x00\\x00\\x00\\x00\\x00\\x02\\x2B\\xFE\n"
			+ "wenn Entnehmen Sie : ^\\xFD.\\x11\\x0B -> \\xFD\\x00\\x00\\x00\\x00\\x40\\x00\\x10\\x00\\x00\\xFE\n"
			+ "^\\xFD -> \\xFD\\x11\\x00\\xFE\n";
	}

	static String damosafe(int id, String typ, int port, int schrankPort)
	{
		// Vehicle 5 in slot 3 with km 100, with km input off and only the permission query on.
		String kfz = "<PERSONAL-LISTE></PERSONAL-LISTE><KFZ-LISTE><KFZ><KFZ-ID>5</KFZ-ID><KFZ-BEZEICHNUNG>Golf</KFZ-BEZEICHNUNG><KFZ-FACH>3</KFZ-FACH><KFZ-KMSTAND>100</KFZ-KMSTAND>"
			+ "<KFZ-KEINE-KM-EINGABE>1</KFZ-KEINE-KM-EINGABE><ABFRAGE-BERECHTIGUNG>1</ABFRAGE-BERECHTIGUNG><ABFRAGE-PLAN>0</ABFRAGE-PLAN>"
			+ "<ABFRAGE-VIERAUGENPRINZIP>0</ABFRAGE-VIERAUGENPRINZIP><ABFRAGE-GRUND>0</ABFRAGE-GRUND><ABFRAGE-KOSTENST>0</ABFRAGE-KOSTENST><ABFRAGE-KM>0</ABFRAGE-KM>"
			+ "<AUSWEIS-LISTE></AUSWEIS-LISTE></KFZ></KFZ-LISTE>";
		return terminal(id, typ, 15, "TMC" + id, port, kfz
				+ "<AKTIONEN-LISTE><AKTION><AKTIONEN-ID>2401</AKTIONEN-ID><AKTIONEN-BEZEICHNUNG>Entnahme</AKTIONEN-BEZEICHNUNG></AKTION></AKTIONEN-LISTE>")
			.replace("<TERMINAL-ID2></TERMINAL-ID2>", "<TERMINAL-ID2>1</TERMINAL-ID2><TERMINAL-IP2>127.0.0.1</TERMINAL-IP2><TERMINAL-PORT2>" + schrankPort + "</TERMINAL-PORT2>")
			.replace("<TERMINAL-KARTENTYP>0</TERMINAL-KARTENTYP>", "<TERMINAL-KARTENTYP>2</TERMINAL-KARTENTYP>");
	}

	static void stammdaten(int id) throws Exception
	{
		// Right-aligns to eight characters, e.g. 151 gives "     151", the form of the key columns
		// in CS_CW.
		String terminal = String.format("%8d", id);
		// Emptying both tables lets the equals checks below see only this test's rows.
		sql("CS_CW", "DELETE FROM DS_Buch");
		sql("CS_CW", "DELETE FROM DS_Tag");
		// Card A17 with the proxy code that the script's second Mk~ answer matches.
		sql("CS_CW", "INSERT INTO Ausweis (Nummer, Proxycode) VALUES ('A17', '00000000815')");
		sql("CS_CW", "INSERT INTO Arbeitne (Arbeitnehm, Vorname, Nachname, Picturefile, Termgruppe, Kostenst, Ausweis) VALUES ('      17', 'J', 'M', '', 'G1', '', 'A17')");
		// Links employee 17 to slot 3 of this terminal.
		sql("CS_CW", "INSERT INTO T_Pl_Arb VALUES ('      17', '" + terminal + "', 3, 'W1')");
		// Inserted after the DELETE so exactly one DS_Tag row exists for the checks.
		sql("CS_CW", "INSERT INTO DS_Tag (DS_Tag, Bez) VALUES ('       5', 'Golf')");
	}

	static void pruefeEntnahme(Terminalattrappe attrappe, int id) throws Exception
	{
		String terminal = String.format("%8d", id);
		// Start-Kommandos, unbekannte Karte, dann Entnahme vom Platz 3 mit Buchung
		assertTrue(empfing(attrappe, "ONLINE", 15000));
		// The umlaut may arrive as "ue" or as byte 0xFC; both are accepted.
		assertTrue(empfing(attrappe, "Dies ist kein\\| g(ue|\\xFC)ltiger Ausweis!", 20000));
		assertTrue(empfing(attrappe, "vom Steckplatz 3!", 30000));
		// One DS_Buch row: terminal, employee 17, tag 5 and Meldung A for removal.
		assertTrue(warteBis(() -> GatTest.abfrage("SELECT Terminal, Arbeitnehm, DS_Tag, Meldung FROM DS_Buch").equals(terminal + ",      17,       5,A|"), 20000));
		// DS_Tag folgt gleich nach dem DS_Buch-Satz
		assertTrue(warteBis(() -> GatTest.abfrage("SELECT LastTerminal, LastMeldung FROM DS_Tag").equals(terminal + ",A|"), 5000));
	}

	@Test
	public void damoSafeUeberUdpEntnahmeMitBuchung() throws Exception
	{
		// Terminal 151 talks UDP on 8561, and the cabinet mock listens on 27151.
		stammdaten(151);
		attrappe = new Terminalattrappe("udp 8561\n" + tmcSkript(151));
		zweite = new Terminalattrappe(schrankSkript(27151));
		uebergeben(damosafe(151, "Profitime DamoSafe 1", 8561, 27151), 2, "");
		pruefeEntnahme(attrappe, 151);
		// Entnahme (2401) fuer Platz 3 aus der Ferne: der Dialog zeigt die Entnahme an
		long anzeigen = attrappe.getEmpfangen().stream().filter(r -> r.contains("vom Steckplatz 3!")).count();
		String antwort = anfrage("<BENUTZER-ID>1</BENUTZER-ID><TERMINAL-ID>151</TERMINAL-ID><AKTIONEN-ID>2401</AKTIONEN-ID><PLATZNR>3</PLATZNR><ARBEITNEHMER>17</ARBEITNEHMER>", 20000);
		assertTrue(antwort, antwort.contains("<AKTIONEN-ID>2401</AKTIONEN-ID>") && antwort.contains("<RESULTTYP>1</RESULTTYP>"));
		assertTrue(warteBis(() -> attrappe.getEmpfangen().stream().filter(r -> r.contains("vom Steckplatz 3!")).count() > anzeigen, 10000));
	}

	@Test
	public void damoSafeTagEntnahmeUndRueckgabeMitKilometern() throws Exception
	{
		stammdaten(154);
		String ack = ProfitimeTest.ack(154);
		// der Tag 5 mit Transponder 555 (Ausweis N55), Kilometerabfrage, Platz 3 an Terminal 154
		sql("CS_CW", "UPDATE DS_Tag SET Ausweis = 'N55', abfrage_KM = '1', KM = 100");
		sql("CS_CW", "INSERT INTO Ausweis (Nummer, Proxycode) VALUES ('N55', '00000000555')");
		// Puts tag 5 in slot 3 of terminal 154, which the return then fills.
		sql("CS_CW", "INSERT INTO t_pl_tag VALUES ('     154', '       5', 3)");
		// Entnahme mit der Personalkarte, dann Rueckgabe: Tag-Karte, Personalkarte, 150 km, Transponder 555 in Platz 3
		attrappe = new Terminalattrappe(schrankImDialog(8564, 27154)
			+ "(OFFLINE|CFG|ONLINE) -> " + ack + " -> " + paket(0x10, 154, "OK") + "\n"
			+ "einmal Mk~ -> " + ack + " -> " + paket(0x11, 154, "A0000000815BC") + "\n"
			+ "einmal Mk~ -> " + ack + " -> " + paket(0x12, 154, "A0000000555BC") + "\n"
			+ "einmal Mfk~ -> " + ack + " -> " + paket(0x13, 154, "A0000000815BC") + "\n"
			+ "einmal neuer km-Stand -> " + ack + " -> " + paket(0x14, 154, "000150") + "\n"
			+ "^\\x03 -> " + ack + "\n");
		uebergeben(damosafe(154, "Profitime DamoSafe 1", 8564, 27154).replace("<AUSWEIS-LISTE></AUSWEIS-LISTE></KFZ>",
			"<AUSWEIS-LISTE><AUSWEIS><AUSWEIS-ID>00000000555</AUSWEIS-ID><AUSWEIS-EFFEKTIV1>00000000555</AUSWEIS-EFFEKTIV1>"
			+ "<AUSWEIS-EFFEKTIV2>00000000555</AUSWEIS-EFFEKTIV2></AUSWEIS></AUSWEIS-LISTE></KFZ>"), 2, "");
		// Ordered by Meldung: removal A with 0 km, then return E with 150.
		assertTrue(warteBis(() -> GatTest.abfrage("SELECT Meldung, km FROM DS_Buch ORDER BY Meldung").equals("A,0|E,150|"), 60000));
		// The tag's KM rises from 100 to 150, and the last message becomes the return.
		assertTrue(warteBis(() -> GatTest.abfrage("SELECT KM, LastMeldung FROM DS_Tag").equals("150,E|"), 5000));
		// The vehicle file is removed once the key is back.
		assertTrue(warteBis(() -> !new java.io.File("Daten/kfz/5.dat").exists(), 5000));
	}

	@Test
	public void damoSafeUeberLantronixPort8001() throws Exception
	{
		stammdaten(152);
		// The mock listens on TCP 8001 and on UDP 65535, and answers "A" to lines starting with
		// Ldamo, S or E before the TMC rules.
		attrappe = new Terminalattrappe("tcp 8001\nudp 65535\n^Ldamo -> A\n^(S|E) -> A\n" + tmcSkript(152));
		zweite = new Terminalattrappe(schrankSkript(27152));
		uebergeben(damosafe(152, "Profitime DamoSafe 1", 8001, 27152), 2, "");
		pruefeEntnahme(attrappe, 152);
		// "ü" kommt als Byte 0xFC (Cp1252) am Schrank an
		assertTrue(empfing(attrappe, "Dies ist kein\\| g\\xFCltiger Ausweis!\\| Taste dr\\xFCcken\\.", 1000));
	}

	@Test
	public void damoSafeKfzEntnahmeUndRueckgabeMitKilometern() throws Exception
	{
		String ack = ProfitimeTest.ack(153);
		// Order of the dialog: staff card, slot 3, tag 555, km 150, then "_" for the current-km
		// and distance prompts.
		attrappe = new Terminalattrappe(schrankImDialog(8563, 27153)
			+ "(OFFLINE|CFG|ONLINE) -> " + ack + " -> " + paket(0x10, 153, "OK") + "\n"
			+ "einmal Mfk~ -> " + ack + " -> " + paket(0x11, 153, "A0000000815BC") + "\n"
			+ "einmal Steckplatz ein -> " + ack + " -> " + paket(0x12, 153, "3") + "\n"
			+ "einmal Mfk~ -> " + ack + " -> " + paket(0x13, 153, "A0000000555BC") + "\n"
			+ "einmal neuer km-Stand -> " + ack + " -> " + paket(0x14, 153, "000150") + "\n"
			+ "einmal Aktueller -> " + ack + " -> " + paket(0x15, 153, "_") + "\n"
			+ "einmal gefahren -> " + ack + " -> " + paket(0x16, 153, "_") + "\n"
			+ "^\\x03 -> " + ack + "\n");
		// Employee 17 with card 00000000815; the second value is passed as given.
		String personal = personal(17, "J", "M", "00000000815", "111");
		// Turns km input on and gives vehicle 5 the card 00000000555 that the script sends as the
		// tag.
		String terminal = damosafe(153, "Profitime DamoSafe KFZ", 8563, 27153).replace("<PERSONAL-LISTE></PERSONAL-LISTE>", personal)
			.replace("<KFZ-KEINE-KM-EINGABE>1<", "<KFZ-KEINE-KM-EINGABE>0<")
			.replace("<AUSWEIS-LISTE></AUSWEIS-LISTE></KFZ>", "<AUSWEIS-LISTE><AUSWEIS><AUSWEIS-ID>00000000555</AUSWEIS-ID><AUSWEIS-EFFEKTIV1>00000000555</AUSWEIS-EFFEKTIV1>"
				+ "<AUSWEIS-EFFEKTIV2>00000000555</AUSWEIS-EFFEKTIV2></AUSWEIS></AUSWEIS-LISTE></KFZ>");
		java.io.File daten = new java.io.File("Daten/153");
		// Transfer type 1 here, unlike the other tests.
		uebergeben(terminal, 1, "");
		// Entnahme: Buchungssatz unter Daten/153, Fahrer am Fahrzeug
		assertTrue(warteBis(() -> "M J".equals(TH_Utility.TH_InhaltLesenVonDatei("Daten/kfz/5.dat")), 30000));
		// Rueckgabe mit 150 km: zweiter Buchungssatz, neuer km-Stand, Fahrer wieder geloescht
		assertTrue(warteBis(() -> daten.list((d, n) -> n.endsWith(".dat")).length == 2, 40000));
		// The only vehicle of terminal 153, read from its KFZ manager.
		KFZ kfz = (KFZ) Main.getMyTerminalManager().getTerminal(153).myKFZManager.getVector().get(0);
		assertTrue(warteBis(() -> kfz.getKMStand() == 150, 5000));
		assertTrue(!new java.io.File("Daten/kfz/5.dat").exists());
		java.util.List<String> saetze = new java.util.ArrayList<>();
		// Each record is read back with Buchung.lesenAusDatei before matching.
		for (java.io.File f : daten.listFiles((d, n) -> n.endsWith(".dat"))) saetze.add(Buchung.lesenAusDatei(f.getPath()));
		// Expects one record with terminal 153 and the digit groups 000100 and 000150 after S.
		assertTrue(saetze.toString(), saetze.stream().anyMatch(b -> b.matches("!61153.*S000100000150  031.*")));
	}
}
