/*
 * Tests GAT terminals played by Terminalattrappe simulators. Most are serial devices mapped to TCP
 * ports through comm.COMnn properties; one is reached over a network device on ports 8000 and
 * 9094. Scripted bookings are checked in GBUCHUNG or in booking files. Requests for actions,
 * single-command mode and date setting are checked by their replies and by the frames the
 * simulator received. Helpers build the simulator scripts and run SQL on the CS_CW source,
 * returning the exception text on failure so that polling just keeps waiting.
 */
package communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import terminalattrappe.Terminalattrappe;

/** GAT-Terminals auf der Terminalattrappe: seriell (DeviceCom) und ueber TCP (DeviceTCPWuT), mit den Anfragen an sie */
public class GatTest extends ServerTestBasis
{
	// Zutrittsbuchung: Kennzeichen 2, 17.12.26 09:30:15, ZT-Code A, Zusatzdaten, Eintritt 1, Ausweis
	static final String ZUTRITT = "2" + "00000000000000" + "261217093015" + "A" + "12345678" + "1" + "00000000815";
	// Arbeitsbuchung: Kennzeichen 1, …, Ausweis, Buchungscode 101, 17.12.26 07:45:00, Kostenstelle, Auftrag …, Menge 5
	static final String ARBEIT = "1" + "000000" + "00000000815" + "101" + "261217074500" + "00000042" + "0" + "00000777" + "001" + "0010" + "000033" + "00000005";

	static String skript(String nr, String buchung)
	{
		// For terminal nr, the first 63 request returns the booking, and later 63 and 61 requests
		// get a reply ending in 00. 89 returns four zero status bytes, and any other two-character
		// command gets an 83 reply.
		return "einmal ^#63" + nr + " -> " + gat("63" + nr + buchung) + "\n"
			+ "^#63" + nr + " -> " + gat("63" + nr + "00") + "\n"
			+ "^#61" + nr + " -> " + gat("61" + nr + "00") + "\n"
			+ "^#89" + nr + " -> " + gat("89" + nr + "0000") + "\n"
			+ "^#(..)" + nr + " -> " + gat("83" + nr + "00") + "\n";
	}

	@Test
	public void seriellesGatSpeichertBuchungenInGbuchungUndBedientAnfragen() throws Exception
	{
		// Terminal 61 delivers the work booking once, on request 61, and the access booking once,
		// through skript on request 63. It answers date setting 03, and request 60 with the text
		// INFO.
		attrappe = new Terminalattrappe("tcp 27061\n"
			+ "einmal ^#61061 -> " + gat("61061" + ARBEIT) + "\n"
			+ "^#03061 -> " + gat("0306100") + "\n"
			+ "^#60061 -> " + gat("6006100INFO") + "\n"
			+ skript("061", ZUTRITT));
		System.setProperty("comm.COM61", "127.0.0.1:27061");
		// ein Aktionszyklus laenger als ein Durchlauf des DeviceThread
		uebergeben(terminal(61, "GAT 1005", 6, "COM61", 0,
			"<AKTIONEN-LISTE><AKTION><AKTIONEN-ID>2101</AKTIONEN-ID><AKTIONEN-BEZEICHNUNG>Kommando A</AKTIONEN-BEZEICHNUNG></AKTION>"
			+ "<AKTION><AKTIONEN-ID>2102</AKTIONEN-ID><AKTIONEN-BEZEICHNUNG>Kommando O</AKTIONEN-BEZEICHNUNG></AKTION></AKTIONEN-LISTE>")
			.replace("<TERMINAL-ZYKLUS_AKTIONEN>100<", "<TERMINAL-ZYKLUS_AKTIONEN>500<"), 2, "");

		// 34215 seconds is 09:30:15, since 9*3600 + 30*60 + 15 = 34215.
		assertTrue(warteBis(() -> abfrage("SELECT Kennzeichen, Kartennummer, ZT_Code, Zusatzdaten, Eintritt, Buchungsdatum, Buchungszeit FROM GBUCHUNG WHERE Terminal = '      61' AND Kennzeichen = '2'")
			.equals("2,00000000815,A,12345678,1,2026-12-17,34215|"), 10000));
		// 27900 seconds is 07:45:00. Auftrag 00000777 and Kostenstelle 00000042 lose their leading
		// zeros, and Menge 00000005 becomes 5.000.
		assertTrue(warteBis(() -> abfrage("SELECT Kartennummer, Buchungscode, Buchungsdatum, Buchungszeit, Auftrag, Kostenstelle, Menge1 FROM GBUCHUNG WHERE Terminal = '      61' AND Kennzeichen = '1'")
			.equals("00000000815,101,2026-12-17,27900,777,42,5.000|"), 10000));

		// VTerminal_Aktion: Kommandosteuerung (83) mit Kommando A
		String antwort = anfrage("<BENUTZER-ID>1</BENUTZER-ID><TERMINAL-ID>61</TERMINAL-ID><AKTIONEN-ID>2101</AKTIONEN-ID>", 10000);
		assertTrue(antwort, antwort.contains("<AKTIONEN-ID>2101</AKTIONEN-ID>") && antwort.contains("<RESULTTYP>1</RESULTTYP>"));
		assertTrue(empfing(attrappe, "^#83061A", 1000));
		// eine zweite Aktion gleich nach der Antwort der ersten wird ebenso ausgefuehrt
		antwort = anfrage("<BENUTZER-ID>1</BENUTZER-ID><TERMINAL-ID>61</TERMINAL-ID><AKTIONEN-ID>2102</AKTIONEN-ID>", 10000);
		assertTrue(antwort, antwort.contains("<AKTIONEN-ID>2102</AKTIONEN-ID>") && antwort.contains("<RESULTTYP>1</RESULTTYP>"));
		assertTrue(empfing(attrappe, "^#83061O", 1000));
		// keine Zahl als AKTIONEN-ID oder PLATZNR: keine Aktion, keine Antwort
		assertEquals("", anfrage("<BENUTZER-ID>1</BENUTZER-ID><TERMINAL-ID>61</TERMINAL-ID><AKTIONEN-ID>x</AKTIONEN-ID>", 1500));
		// A non-numeric PLATZNR also yields no reply, even with a valid action Id.
		assertEquals("", anfrage("<BENUTZER-ID>1</BENUTZER-ID><TERMINAL-ID>61</TERMINAL-ID><AKTIONEN-ID>2101</AKTIONEN-ID><PLATZNR>x</PLATZNR>", 1500));

		// Einzelbetrieb: der Hex-Rahmen geht an das Terminal, seine Antwort kommt hex zurueck
		String hex = TH_Utility.TH_StringToHexString(gat("60000" + "00000000815").replace("\\r", "\r"));
		// The frame gets a real carriage return in place of the script's \r escape before hex
		// encoding, because it goes to the terminal as is. The reply is expected hex encoded in
		// the same way.
		antwort = anfrage("<BENUTZER-ID>1</BENUTZER-ID><TERMINAL-ID>61</TERMINAL-ID><AKTIONEN-ID>1</AKTIONEN-ID><KOMMANDO>" + hex + "</KOMMANDO>", 10000);
		assertEquals("01   -1<COMM-SERVER><TERMINAL-ID>61</TERMINAL-ID><ANSWER>"
			+ TH_Utility.TH_StringToHexString(gat("6006100INFO").replace("\\r", "\r")) + "</ANSWER></COMM-SERVER>", antwort);
		// solange eine Aktion auf das Terminal wartet, lehnt Einzelbetrieb ab
		try (java.net.Socket s = new java.net.Socket("127.0.0.1", port))
		{
			// The raw frame starts action 2101 on this socket without reading a reply, so an
			// action is still pending when the single-command request arrives 100 ms later.
			s.getOutputStream().write(rahmen("<COMM-SERVER><BENUTZER-ID>1</BENUTZER-ID><TERMINAL-ID>61</TERMINAL-ID><AKTIONEN-ID>2101</AKTIONEN-ID></COMM-SERVER>"));
			Thread.sleep(100);
			antwort = anfrage("<BENUTZER-ID>1</BENUTZER-ID><TERMINAL-ID>61</TERMINAL-ID><AKTIONEN-ID>1</AKTIONEN-ID><KOMMANDO>" + hex + "</KOMMANDO>", 10000);
			assertTrue(antwort, antwort.contains("<ANSWER>ERROR: Der Communicationsserver ist derzeit beschaeftigt"));
			// Once the pending action is done, terminal 61's single-command list must be empty
			// again.
			assertTrue(warteBis(() -> Main.getMyTerminalManager().getTerminal(61).myAbarbeitungEinzelnManager.getVector().isEmpty(), 5000));
		}

		// DatumZeit_Setzen: Kommando 03 mit JJMMTT, Wochentag, hhmmss; ein unbekanntes Terminal bekommt keine Antwort
		assertTrue(anfrage("<BENUTZER-ID>1</BENUTZER-ID><TERMINAL-ID>61</TERMINAL-ID><DATUMZEITSETZEN></DATUMZEITSETZEN>", 5000).startsWith("01"));
		// Command 03 carries the date as yyMMdd, followed by seven digits for the weekday and
		// hhmmss.
		assertTrue(empfing(attrappe, "^#03061" + String.format("%1$ty%1$tm%1$td", java.util.Calendar.getInstance()) + "\\d{7}", 5000));
		assertEquals("", anfrage("<BENUTZER-ID>1</BENUTZER-ID><TERMINAL-ID>99</TERMINAL-ID><DATUMZEITSETZEN></DATUMZEITSETZEN>", 1500));
	}

	@Test
	public void gatUeberWuTSpeichertBuchungsdateien() throws Exception
	{
		StringBuilder struktur = new StringBuilder();
		// Thirty zero bytes, written as \x00 escapes with a doubled backslash so that the script
		// gets the escape text itself.
		for (int i = 0; i < 30; i++) struktur.append("\\x00");
		attrappe = new Terminalattrappe("tcp 8000\ntcp 9094\n^A$ -> " + struktur + "\n" + skript("062", ZUTRITT));
		// Connection type 1 and device WUT62 on port 8000, so the booking is expected as a .dat
		// file under Daten/62 instead of in GBUCHUNG.
		uebergeben(terminal(62, "GAT 1005", 6, "WUT62", 8000, ""), 1, "");
		File daten = new File("Daten/62");
		assertTrue(warteBis(() -> daten.list((d, n) -> n.endsWith(".dat")).length == 1, 10000));
		String buchung = Buchung.lesenAusDatei(daten.listFiles((d, n) -> n.endsWith(".dat"))[0].getPath());
		// The file holds the complete frame, with a real carriage return in place of the \r
		// escape.
		assertEquals(gat("63062" + ZUTRITT).replace("\\r", "\r"), buchung);
		assertTrue(empfing(attrappe, "^A$", 1000));
	}

	static String abfrage(String sql)
	{
		try
		{
			return sql("CS_CW", sql);
		}
		catch (Exception e)
		{
			return e.toString();
		}
	}

	@Test
	public void buchungMitUnlesbaremMonatBleibtImJahr() throws Exception
	{
		// Month xx replaces 12 in the booking. The expected date 2026-01-17 keeps the year and day
		// and falls back to month 01.
		attrappe = new Terminalattrappe("tcp 27065\n" + skript("065", ZUTRITT.replace("261217", "26xx17")));
		System.setProperty("comm.COM65", "127.0.0.1:27065");
		uebergeben(terminal(65, "GAT 1005", 6, "COM65", 0, ""), 2, "");
		assertTrue(warteBis(() -> abfrage("SELECT Buchungsdatum FROM GBUCHUNG WHERE Terminal = '      65'").equals("2026-01-17|"), 10000));
	}

	@Test
	public void buchungMitFalscherPruefsummeWirdVerworfenUndNeuGelesen() throws Exception
	{
		String richtig = gat("63064" + ZUTRITT);
		// The last four characters are the two characters before the two-character \r escape plus
		// the escape itself. Replacing them with 00 and a new escape spoils the checksum.
		String falsch = richtig.substring(0, richtig.length() - 4) + "00\\r";
		// The spoiled frame is served first and the correct one second. skript's own once-only
		// booking line is removed, so only those two offers remain.
		attrappe = new Terminalattrappe("tcp 27064\neinmal ^#63064 -> " + falsch + "\neinmal ^#63064 -> " + richtig + "\n" + skript("064", ZUTRITT).replaceFirst("einmal [^\n]*\n", ""));
		System.setProperty("comm.COM64", "127.0.0.1:27064");
		uebergeben(terminal(64, "GAT 1005", 6, "COM64", 0, ""), 2, "");
		assertTrue(warteBis(() -> abfrage("SELECT Kartennummer FROM GBUCHUNG WHERE Terminal = '      64'").equals("00000000815|"), 10000));
		// One more second of waiting shows that the booking is still stored once, not twice.
		Thread.sleep(1000);
		assertEquals("00000000815|", abfrage("SELECT Kartennummer FROM GBUCHUNG WHERE Terminal = '      64'"));
	}
}
