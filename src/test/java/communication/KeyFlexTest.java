/*
 * Tests KeyFlex and TF terminals against simulators that answer in KeyFlex frames. It covers
 * reading the ring memory up to a stored mark, booking codes taken from status bits, card reading
 * mode with its 500 ms cycle, and a course room display. kf() builds the frames and keyflex() the
 * configurations. Results are checked in GBUCHUNG, in files under Daten/8x and in the requests the
 * simulator received.
 */
package communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import terminalattrappe.Terminalattrappe;

/** KeyFlex- und TF-Terminals: Ringspeicher, Marke, Relais, Uhr, Einlesemodus */
public class KeyFlexTest extends ServerTestBasis
{
	// Rohwert der Karte 0000000815 (je zwei Rohzeichen ein Hex-Zeichen) und 0000000816
	static final String KARTE_815 = "0000000000000010020A00";
	static final String KARTE_816 = "0000000000000010020C00";
	// 17.12.2026 08:00 in Minuten seit dem 1.1.2026
	static final String ZEIT_0800 = "07B2A0";
	/**
	 * 0x07B2DC is 0x07B2A0 + 0x3C, which is 60 minutes after ZEIT_0800.
	 */
	static final String ZEIT_0900 = "07B2DC";
	// ein geloeschter Datensatz: 22 Bytes 0xFF
	static final String LEER = "\\xFF".repeat(22);

	/** ein KeyFlex-Rahmen: STX STX, Koerper, Summe der Zeichen modulo 65535 (4 hex), ETX */
	static String kf(String koerper)
	{
		// For kf("0051M0"), the characters sum to 48+48+53+49+77+48 = 323, so the checksum field
		// is 0143. Taking modulo 65535 keeps it within four hex digits.
		int summe = 0;
		for (char c : koerper.toCharArray()) summe += c;
		return "\\x02\\x02" + koerper + String.format("%04X", summe % 65535) + "\\x03";
	}

	static String keyflex(int id, String typ, String device, int port)
	{
		// Every KeyFlex terminal here sits in building 8 with mark 5A5A5A5A, base year 2026 and
		// one action 2001 named Relais ein.
		return terminal(id, typ, 8, device, port, "<TERMINAL-JUENGSTEBUCHUNG>5A5A5A5A</TERMINAL-JUENGSTEBUCHUNG><TERMINAL-BASISJAHR>2026</TERMINAL-BASISJAHR>"
			+ "<AKTIONEN-LISTE><AKTION><AKTIONEN-ID>2001</AKTIONEN-ID><AKTIONEN-BEZEICHNUNG>Relais ein</AKTIONEN-BEZEICHNUNG></AKTION></AKTIONEN-LISTE>");
	}

	@Test
	public void keyFlexUeberTibboLiestDenRingspeicherBisZurMarke() throws Exception
	{
		// Listens on TCP 1001 and UDP 65535. CZ1 returns 815 at 09:00, the first CZs returns the
		// older 816 at 08:00, and later CZs return a deleted record. CZn, BR, BD and BE get M0.
		attrappe = new Terminalattrappe("tcp 1001\nudp 65535\n^Ldamo -> A\n^(S|E) -> A\n"
			+ "CZ1 -> " + kf("0051CZ" + KARTE_815 + ZEIT_0900 + "0000000") + "\n"
			+ "einmal CZs -> " + kf("0051CZ" + KARTE_816 + ZEIT_0800 + "0000000") + "\n"
			+ "CZs -> " + kf("0051CZ" + LEER + "0000000000000000") + "\n"
			+ "0051(CZn|BR|BD|BE) -> " + kf("0051M0") + "\n");
		uebergeben(keyflex(81, "KF Normal", "TIBBO81", 1001), 2, "");

		// Sorted by time, 28800 s is 08:00 for 816 and 32400 s is 09:00 for 815.
		assertTrue(warteBis(() -> GatTest.abfrage("SELECT Kennzeichen, Kartennummer, ZT_Code, Buchungsdatum, Buchungszeit FROM GBUCHUNG WHERE Terminal = '      81' ORDER BY Buchungszeit")
			.equals("2,0000000816,1,2026-12-17,28800|2,0000000815,1,2026-12-17,32400|"), 15000));
		// The newest booking, 815 at 09:00, becomes the new mark.
		assertTrue(warteBis(() -> Buchung.lesenAusDatei("Daten/81/konfiguration/juengsteBuchung.dat").equals(KARTE_815 + ZEIT_0900 + "0000000"), 5000));
		// ein zweiter Durchgang speichert nichts doppelt
		int cz1 = (int) attrappe.getEmpfangen().stream().filter(r -> r.contains("CZ1")).count();
		// A CZ1 after the counted ones proves that a second pass ran, and the table still holds
		// only two rows.
		assertTrue(warteBis(() -> attrappe.getEmpfangen().stream().filter(r -> r.contains("CZ1")).count() > cz1, 10000));
		assertEquals(2, GatTest.abfrage("SELECT Kartennummer FROM GBUCHUNG WHERE Terminal = '      81'").split("\\|").length);

		// Relais (BR1) und Uhr (BD)
		String antwort = anfrage("<BENUTZER-ID>1</BENUTZER-ID><TERMINAL-ID>81</TERMINAL-ID><AKTIONEN-ID>2001</AKTIONEN-ID>", 15000);
		assertTrue(antwort, antwort.contains("<RESULTTYP>1</RESULTTYP>"));
		// A complete frame: two STX, 0051BR1, four hex checksum digits, ETX.
		assertTrue(empfing(attrappe, "^\\x02\\x020051BR1[0-9A-F]{4}\\x03", 1000));
		anfrage("<BENUTZER-ID>1</BENUTZER-ID><TERMINAL-ID>81</TERMINAL-ID><DATUMZEITSETZEN></DATUMZEITSETZEN>", 5000);
		// BD carries today's date as dd.mm.yyyy.
		assertTrue(empfing(attrappe, "0051BD" + String.format("%1$td\\.%1$tm\\.%1$tY", java.util.Calendar.getInstance()), 15000));
	}

	@Test
	public void tfZeitSpeichertDenBuchungscodeAusDenStatusbits() throws Exception
	{
		// The booking carries 00, 03 and 0 after the time. The expected Buchungscode is 301, and
		// 28800 s is 08:00.
		attrappe = new Terminalattrappe("tcp 27082\n"
			+ "CZ1 -> " + kf("0052CZ" + KARTE_815 + ZEIT_0800 + "00" + "03" + "0") + "\n"
			+ "CZs -> " + kf("0052CZ" + LEER + "0000000000000000") + "\n"
			+ "0052 -> " + kf("0052M0") + "\n");
		System.setProperty("comm.COM82", "127.0.0.1:27082");
		// ohne Marke (erster Lauf) wird der ganze Speicher gelesen
		uebergeben(keyflex(82, "TF Zeit", "COM82", 0).replace("5A5A5A5A", ""), 2, "");
		assertTrue(warteBis(() -> GatTest.abfrage("SELECT Kennzeichen, Kartennummer, Buchungscode, Buchungszeit FROM GBUCHUNG WHERE Terminal = '      82'")
			.equals("1,0000000815,301,28800|"), 15000));
	}

	@Test
	public void einlesemodusLiestAlle500msUndStelltDenZyklusZurueck() throws Exception
	{
		// beim ersten Lesen liegt Karte 815 im Speicher, ab dem zweiten die waehrend des Modus vorgehaltene 816
		attrappe = new Terminalattrappe("tcp 27083\n"
			+ "einmal CZ1 -> " + kf("0053CZ" + KARTE_815 + ZEIT_0800 + "0000000") + "\n"
			+ "CZ1 -> " + kf("0053CZ" + KARTE_816 + ZEIT_0900 + "0000000") + "\n"
			+ "CZs -> " + kf("0053CZ" + LEER + "0000000000000000") + "\n"
			+ "0053 -> " + kf("0053M0") + "\n");
		System.setProperty("comm.COM83", "127.0.0.1:27083");
		// The normal read cycle is set to 60000 ms, so within the ten-second wait the second
		// booking can only be read through card reading mode's 500 ms cycle.
		uebergeben(keyflex(83, "KF Normal", "COM83", 0).replace("<TERMINAL-ZYKLUS_GETDATEN>200<", "<TERMINAL-ZYKLUS_GETDATEN>60000<"), 2, "");
		Terminal terminal = Main.getMyTerminalManager().getTerminal(83);
		anfrage("<BENUTZER-ID>1</BENUTZER-ID><TERMINAL-ID>83</TERMINAL-ID><AUSWEISLESEN></AUSWEISLESEN>", 5000);
		assertEquals(500, terminal.getZyklusGetDaten());
		assertTrue(warteBis(() -> GatTest.abfrage("SELECT Kartennummer FROM GBUCHUNG WHERE Terminal = '      83' ORDER BY Buchungszeit")
			.equals("0000000815|0000000816|"), 10000));
		// An end request for terminal 99 leaves terminal 83 at 500 ms. Only terminal 83's own end
		// request restores 60000.
		anfrage("<BENUTZER-ID>1</BENUTZER-ID><TERMINAL-ID>99</TERMINAL-ID><AUSWEISLESENENDE></AUSWEISLESENENDE>", 5000);
		assertEquals(500, terminal.getZyklusGetDaten());
		anfrage("<BENUTZER-ID>1</BENUTZER-ID><TERMINAL-ID>83</TERMINAL-ID><AUSWEISLESENENDE></AUSWEISLESENENDE>", 5000);
		assertEquals(60000, terminal.getZyklusGetDaten());
	}

	@Test
	public void kursraumZeigtDenHeutigenKursUndLaedtDenWochenplan() throws Exception
	{
		String heute = String.format("%1$tY-%1$tm-%1$td", java.util.Calendar.getInstance());
		sql("CS_CW", "DELETE FROM kurs");
		// Links terminal 84 (padded to eight characters) to room R1. K1 runs today from minute 1
		// to 1438; K2 is the same except for a final flag of 1.
		sql("CS_CW", "INSERT INTO termina2 VALUES ('      84', 'R1')");
		sql("CS_CW", "INSERT INTO kurs VALUES ('K1', 'R1', 'Yoga', 'Raum 1', '', '', 1, 1438, 1, 1438, 0, 0, DATE '" + heute + "', 0)");
		sql("CS_CW", "INSERT INTO kurs VALUES ('K2', 'R1', 'Abgesagt', '', '', '', 1, 1438, 1, 1438, 0, 0, DATE '" + heute + "', 1)");
		attrappe = new Terminalattrappe("tcp 27084\n"
			+ "0055Disp -> " + kf("0055M002E") + "\n"
			+ "0054BTP -> " + kf("0054M002D") + "\n"
			+ "0054CZ1 -> " + kf("0054CZ5A5A5A5A00000000000000000000000000000") + "\n"
			+ "0054 -> " + kf("0054M0") + "\n");
		System.setProperty("comm.COM84", "127.0.0.1:27084");
		uebergeben(keyflex(84, "KF Max 3 Display", "COM84", 0), 2, "");
		// The display of unit 0055 is expected to show the course name Yoga.
		assertTrue(empfing(attrappe, "0055DispTextXY1,1,1,1,2,\"Yoga\",", 15000));
		assertTrue(empfing(attrappe, "0054BTP0000..0001173A", 5000));
		// Same weekday numbering as AlarmTest.heute(): Monday 1 to Sunday 7.
		int wochentag = (java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
		// Minutes 1 and 1438 are written as 00:01 and 23:58.
		assertTrue(warteBis(() -> TH_Utility.TH_InhaltLesenVonDatei("Daten/84/konfiguration/Kurs_TO.dat").equals("Wochentag " + wochentag + ": 00:01 - 23:58, "), 5000));
		assertEquals("YogaRaum 100:01 - 23:58 Uhr", TH_Utility.TH_InhaltLesenVonDatei("Daten/84/konfiguration/Kurs_Text.dat"));
		// The course with final flag 1 never reaches the terminal.
		assertTrue(!attrappe.getEmpfangen().stream().anyMatch(r -> r.contains("Abgesagt")));
	}
}
