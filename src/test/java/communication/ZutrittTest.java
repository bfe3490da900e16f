package communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import terminalattrappe.Terminalattrappe;

/** Online-Zutrittsentscheidungen: W.O.Z. nach Zeitplan, Parkplatzschranke */
public class ZutrittTest extends ServerTestBasis
{
	Terminalattrappe attrappe;

	@BeforeClass
	public static void start() throws Exception
	{
		starteServer();
	}

	@After
	public void ende()
	{
		if (attrappe != null) attrappe.close();
	}

	@Test
	public void wozOeffnetImZeitplanUndVerweigertAusserhalb() throws Exception
	{
		// Karte 000815 (Person 17): Tagesplan den ganzen Tag; Karte 000816 (Person 18): Tagesplan ohne Fenster
		sql("CS_CW", "INSERT INTO Ausweis (Nummer, Ausweis) VALUES ('A17', '00000000815'), ('A18', '00000000816')");
		sql("CS_CW", "INSERT INTO Arbeitne (Arbeitnehm, Vorname, Nachname, Picturefile, Termgruppe, Ausweis) VALUES "
			+ "('      17', 'Jürgen', 'Müller', 'C:\\VTERMINAL\\TUERVISUAL\\IMAGES\\MUELLER.GIF', 'G1', 'A17'), ('      18', 'Eva', 'Lang', '', 'G2', 'A18')");
		sql("CS_CW", "INSERT INTO T_TermGr VALUES ('G1', '      91', '1', 'W1'), ('G2', '      91', '1', 'W2')");
		sql("CS_CW", "INSERT INTO ZT_WPlP VALUES ('      W1', 'T1', 'T1', 'T1', 'T1', 'T1', 'T1', 'T1'), ('      W2', 'T2', 'T2', 'T2', 'T2', 'T2', 'T2', 'T2')");
		sql("CS_CW", "INSERT INTO ZT_TPlP VALUES ('T1', 0, 1439, 0, 0, 0, 0, 0, 0, 0, 0), ('T2', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)");
		attrappe = new Terminalattrappe("tcp 47091\n"
			+ "einmal nach 1500 -> \\x02\\x00\\x08\\x15\\x00\\x03\n"
			+ "einmal nach 4000 -> \\x02\\x00\\x08\\x16\\x00\\x03\n");
		System.setProperty("comm.COM91", "127.0.0.1:47091");
		uebergeben(terminal(91, "W.O.Z.", 9, "COM91", 0, ""), 2, "");

		assertTrue(empfing(attrappe, "^\\x02\\x01\\x03$", 10000));
		assertTrue(empfing(attrappe, "^\\x02\\x02\\x03$", 10000));
		assertTrue(warteBis(() -> GatTest.abfrage("SELECT Kartennummer, ZT_Code FROM GBUCHUNG WHERE Terminal = '      91' ORDER BY Kartennummer")
			.equals("00000000815,1|00000000816,x|"), 5000));
	}

	@Test
	public void parkplatzschrankeOeffnetNurImRichtigenParkplatzstatus() throws Exception
	{
		String personal = "<PERSONAL-LISTE><PERSONAL><PERSONAL-ID>27</PERSONAL-ID><PERSONAL-EXT_ID>27</PERSONAL-EXT_ID><PERSONAL-VORNAME>A</PERSONAL-VORNAME>"
			+ "<PERSONAL-NACHNAME>B</PERSONAL-NACHNAME><PERSONAL-BILD></PERSONAL-BILD><PERSONAL-RELAIS>1</PERSONAL-RELAIS><AUSWEIS-LISTE><AUSWEIS><AUSWEIS-ID>00000000827</AUSWEIS-ID>"
			+ "<AUSWEIS-EFFEKTIV1>00000000827</AUSWEIS-EFFEKTIV1><AUSWEIS-EFFEKTIV2>00000000827</AUSWEIS-EFFEKTIV2></AUSWEIS></AUSWEIS-LISTE></PERSONAL></PERSONAL-LISTE>";
		sql("CS_CW", "INSERT INTO ArbeitPP VALUES ('      27', 0, 0)");
		sql("CS_CW", "INSERT INTO Arbeitne (Arbeitnehm, ZusN9) VALUES ('      27', 0)");
		// jede Statusabfrage meldet die Karte; Einfahrt 50 verlangt Status 0 und setzt ihn auf 1
		attrappe = new Terminalattrappe("tcp 47050\n"
			+ "^#89050 -> " + gat("89050" + "0000" + "00000000827") + "\n"
			+ "^#6(.)050 -> " + gat("63050" + "00") + "\n"
			+ "^#(..)050 -> " + gat("83050" + "00") + "\n");
		System.setProperty("comm.COM50", "127.0.0.1:47050");
		uebergeben(terminal(50, "GAT 1002 Polling", 5, "COM50", 0, personal), 2, "");

		assertTrue(empfing(attrappe, "^#83050O", 10000));
		assertTrue(warteBis(() -> GatTest.abfrage("SELECT PP_Status FROM ArbeitPP WHERE Arbeitnehm = '      27'").equals("1|"), 5000));
		// mit Status 1 bleibt die Einfahrt zu
		assertTrue(empfing(attrappe, "^#83050N", 10000));
		Main.getMyDeviceThreadManager().setKillingAllThreads(true);
		assertTrue(warteBis(() -> Main.getMyDeviceThreadManager().noThreadIsAlive(), 10000));
		Main.getMyDeviceThreadManager().setKillingAllThreads(false);
		assertEquals("      27,1|      27,2|", GatTest.abfrage("SELECT DISTINCT Arbeitnehm, Status FROM Onl_Buch WHERE Terminal = '      50' ORDER BY Status"));
	}
}
