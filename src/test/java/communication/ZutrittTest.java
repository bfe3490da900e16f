/*
 * Puts cards, people, time plans and parking state into the H2 databases behind the server's data
 * sources and hands the server a terminal configuration. A scripted Terminalattrappe then sends
 * card reads on a timer or answers the server's polls. Outcomes are checked in the frames the
 * attrappe receives and in booking tables read through GatTest.abfrage, polled with warteBis
 * because the server books on its own threads. The last test calls Personal.getParkplatzKosten
 * directly with set calendar times.
 */
package communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import terminalattrappe.Terminalattrappe;

/** Online-Zutrittsentscheidungen: W.O.Z. nach Zeitplan, Parkplatzschranke */
public class ZutrittTest extends ServerTestBasis
{

	@Test
	public void wozOeffnetImZeitplanUndVerweigertAusserhalb() throws Exception
	{
		// Karte 000815 (Person 17): Tagesplan den ganzen Tag; Karte 000816 (Person 18): Tagesplan ohne Fenster
		sql("CS_CW", "INSERT INTO Ausweis (Nummer, Ausweis) VALUES ('A17', '00000000815'), ('A18', '00000000816')");
		// Personnel numbers are padded with spaces to eight characters, and the queries below
		// compare against the same padded strings.
		sql("CS_CW", "INSERT INTO Arbeitne (Arbeitnehm, Vorname, Nachname, Picturefile, Termgruppe, Ausweis) VALUES "
			+ "('      17', 'Jürgen', 'Müller', 'C:\\VTERMINAL\\TUERVISUAL\\IMAGES\\MUELLER.GIF', 'G1', 'A17'), ('      18', 'Eva', 'Lang', '', 'G2', 'A18')");
		sql("CS_CW", "INSERT INTO T_TermGr VALUES ('G1', '      91', '1', 'W1'), ('G2', '      91', '1', 'W2')");
		sql("CS_CW", "INSERT INTO ZT_WPlP VALUES ('      W1', 'T1', 'T1', 'T1', 'T1', 'T1', 'T1', 'T1'), ('      W2', 'T2', 'T2', 'T2', 'T2', 'T2', 'T2', 'T2')");
		// T1 spans minute 0 to 1439, the whole day; T2 spans 0 to 0.
		sql("CS_CW", "INSERT INTO ZT_TPlP VALUES ('T1', 0, 1439, 0, 0, 0, 0, 0, 0, 0, 0), ('T2', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)");
		// These rules have no pattern, so only their timers fire: once each, 1500 and 4000 ms
		// after the server connects.
		attrappe = new Terminalattrappe("tcp 27091\n"
			+ "einmal nach 1500 -> \\x02\\x00\\x08\\x15\\x00\\x03\n"
			+ "einmal nach 4000 -> \\x02\\x00\\x08\\x16\\x00\\x03\n");
		System.setProperty("comm.COM91", "127.0.0.1:27091");
		uebergeben(terminal(91, "W.O.Z.", 9, "COM91", 0, ""), 2, "");

		assertTrue(empfing(attrappe, "^\\x02\\x01\\x03$", 10000));
		assertTrue(empfing(attrappe, "^\\x02\\x02\\x03$", 10000));
		// Rows are sorted by card number so the joined result has a fixed order: person 17 gets
		// code 1, person 18 code x.
		assertTrue(warteBis(() -> GatTest.abfrage("SELECT Kartennummer, ZT_Code FROM GBUCHUNG WHERE Terminal = '      91' ORDER BY Kartennummer")
			.equals("00000000815,1|00000000816,x|"), 5000));
	}

	@Test
	public void parkplatzschrankeOeffnetNurImRichtigenParkplatzstatus() throws Exception
	{
		String personal = personal(27, "A", "B", "00000000827", "1");
		sql("CS_CW", "INSERT INTO ArbeitPP VALUES ('      27', 0, 0)");
		sql("CS_CW", "INSERT INTO Arbeitne (Arbeitnehm, ZusN9) VALUES ('      27', 0)");
		// jede Statusabfrage meldet die Karte; Einfahrt 50 verlangt Status 0 und setzt ihn auf 1
		attrappe = new Terminalattrappe("tcp 27050\n"
			+ "^#89050 -> " + gat("89050" + "0000" + "00000000827") + "\n"
			+ "^#6(.)050 -> " + gat("63050" + "00") + "\n"
			+ "^#(..)050 -> " + gat("83050" + "00") + "\n");
		System.setProperty("comm.COM50", "127.0.0.1:27050");
		uebergeben(terminal(50, "GAT 1002 Polling", 5, "COM50", 0, personal), 2, "");

		// The polled card keeps arriving, so decisions repeat. The first is expected to start with
		// O, and a later one, after the status became 1, with N.
		assertTrue(empfing(attrappe, "^#83050O", 10000));
		assertTrue(warteBis(() -> GatTest.abfrage("SELECT PP_Status FROM ArbeitPP WHERE Arbeitnehm = '      27'").equals("1|"), 5000));
		// mit Status 1 bleibt die Einfahrt zu
		assertTrue(empfing(attrappe, "^#83050N", 10000));
		// Device threads are stopped before Onl_Buch is read so polling adds no rows meanwhile;
		// the flag is then cleared so later tests can run threads again.
		Main.getMyDeviceThreadManager().setKillingAllThreads(true);
		assertTrue(warteBis(() -> Main.getMyDeviceThreadManager().noThreadIsAlive(), 10000));
		Main.getMyDeviceThreadManager().setKillingAllThreads(false);
		assertEquals("      27,1|      27,2|", GatTest.abfrage("SELECT DISTINCT Arbeitnehm, Status FROM Onl_Buch WHERE Terminal = '      50' ORDER BY Status"));
	}

	/** eine Anfrage (80) des Fun-Terminals mit der Karte an Byte 31-33 */
	static String funAnfrage(String karte)
	{
		// Bytes 0 to 2 are 23 00 80 and the loop zero-fills 3 to 30. The three card bytes take 31
		// to 33 and two zeros follow, 36 bytes in all, written as script escapes.
		StringBuilder rahmen = new StringBuilder("\\x23\\x00\\x80");
		for (int i = 3; i < 31; i++) rahmen.append("\\x00");
		return rahmen + karte + "\\x00\\x00";
	}

	@Test
	public void bezahlparkplatzLaesstMitGuthabenHinausUndAusserhalbNicht() throws Exception
	{
		String personal = personal(37, "C", "D", "00000000837", null);
		// The replies checked below expect REST:500 and the status to fall to 0, so the 1 and 500
		// here set the starting state.
		sql("CS_CW", "INSERT INTO ArbeitPP VALUES ('      37', 1, 500)");
		// heute schon bezahlt: keine Kosten
		sql("CS_CW", "INSERT INTO L_Buch VALUES ('      37', '      92', CURRENT_DATE, 0, '       1', 3)");
		attrappe = new Terminalattrappe("tcp 27092\n"
			+ "einmal nach 1500 -> " + funAnfrage("\\x00\\x08\\x37") + "\n"
			+ "einmal nach 5000 -> " + funAnfrage("\\x00\\x08\\x37") + "\n");
		System.setProperty("comm.COM92", "127.0.0.1:27092");
		uebergeben(terminal(92, "GAT Fun Acess Turnst.", 9, "COM92", 0, personal), 2, "");

		assertTrue(empfing(attrappe, "\\x01\\x90\\x00AUF WIEDERSEHEN;KOST:000REST:500;", 10000));
		assertTrue(warteBis(() -> GatTest.abfrage("SELECT PP_Status FROM ArbeitPP WHERE Arbeitnehm = '      37'").equals("0|"), 3000));
		assertTrue(empfing(attrappe, "\\x01\\x90\\x01KFZ AUSSERHALB;KOST:0 REST:500;", 10000));
		assertTrue(warteBis(() -> GatTest.abfrage("SELECT Status, Eintritt FROM Onl_Buch WHERE Terminal = '      92' ORDER BY Status").equals("1,0|2,0|"), 3000));
	}

	@Test
	public void parkgebuehrZaehltJeWerktagEineStundeUeberDemStart() throws Exception
	{
		uebergeben(terminal(93, "GAT 1005", 9, "COM93", 0, ""), 2, "");
		Personal personal = new Personal();
		personal.id = "38";
		java.util.Calendar mittwoch = java.util.Calendar.getInstance();
		mittwoch.set(2026, java.util.Calendar.DECEMBER, 16, 12, 0, 0);
		// Einfahrt Montag 9:30: Montag 150, Dienstag und Mittwoch je 240 Minuten: 3
		sql("CS_CW", "INSERT INTO Onl_Buch VALUES ('      38', '      59', 1, 1, DATE '2026-12-14', 34200)");
		assertEquals(3, personal.getParkplatzKosten(mittwoch));
		// eine spaetere Ausfahrt (Status 2) zaehlt nicht, eine Einfahrt am Wochenende kostet am Wochenende nichts
		personal.id = "39";
		sql("CS_CW", "INSERT INTO Onl_Buch VALUES ('      39', '      59', 1, 1, DATE '2026-12-12', 36000), ('      39', '      59', 0, 2, DATE '2026-12-13', 36000)");
		java.util.Calendar montag = java.util.Calendar.getInstance();
		montag.set(2026, java.util.Calendar.DECEMBER, 14, 8, 45, 0);
		assertEquals(0, personal.getParkplatzKosten(montag));
		// Only hour and minute change. The result is 0 at 8:45 but 1 at 9:01, so the Monday charge
		// begins in between.
		montag.set(java.util.Calendar.HOUR_OF_DAY, 9);
		montag.set(java.util.Calendar.MINUTE, 1);
		assertEquals(1, personal.getParkplatzKosten(montag));
	}
}
