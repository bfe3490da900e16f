/*
 * Tests the database side of the server. With connection type 2 all three data sources report
 * connected, and Ereignis writes GBUCHUNG rows; with type 1 it writes nothing. A row inserted into
 * the C3 table stays at status 0 while the request folder is missing. Once the folder is
 * recreated, the row becomes one request file there and the row's status turns 1.
 */
package communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;

/** die Datenquellen hinter der ODBC-Bruecke: Datenbankbetrieb, GBUCHUNG, C3Manager */
public class DatenbankTest extends ServerTestBasis
{
	@Test
	public void datenbankbetriebSpeichertBuchungenNurMitConnectiontype2() throws Exception
	{
		uebergeben(terminal(41, "GAT 1005", 4, "COM41", 0, ""), 2, "");
		assertTrue(Main.getMyAllgemeinManager().connectedCW && Main.getMyAllgemeinManager().connectedC3 && Main.getMyAllgemeinManager().connectedPAC);
		Ereignis ereignis = new Ereignis();
		ereignis.terminal_id = 41;
		ereignis.kennzeichnung = "2";
		ereignis.ausweis = "O'Neil";
		// 13:45:30 is stored as seconds of the day: 13*3600 + 45*60 + 30 = 49530. The terminal
		// column is padded to eight characters, and O'Neil is queried back with a doubled quote.
		ereignis.timestamp.set(2026, Calendar.MARCH, 4, 13, 45, 30);
		assertTrue(ereignis.speichernGBuchung());
		assertEquals("      41,O'Neil,2026-03-04,49530|", sql("CS_CW", "SELECT Terminal, Kartennummer, Buchungsdatum, Buchungszeit FROM GBUCHUNG WHERE Kartennummer = 'O''Neil'"));

		// Handing the terminal over again with connection type 1 makes the next save return false
		// and leaves no row.
		uebergeben(terminal(41, "GAT 1005", 4, "COM41", 0, ""), 1, "");
		ereignis.ausweis = "4711";
		assertFalse(ereignis.speichernGBuchung());
		assertEquals("", sql("CS_CW", "SELECT Terminal FROM GBUCHUNG WHERE Kartennummer = '4711'"));
	}

	@Test
	public void c3ZeileWirdZurPacAnfrage() throws Exception
	{
		uebergeben(terminal(41, "GAT 1005", 4, "COM41", 0, ""), 2, "");
		File request = new File("../../pac/request");
		for (File f : request.listFiles()) f.delete();
		// ohne den Ordner der Anfragen bleibt der Alarm offen, bis er wieder da ist
		request.delete();
		sql("CS_CW", "INSERT INTO C3 VALUES (7, 0)");
		// After six seconds the row is still at status 0, because the request folder was deleted.
		Thread.sleep(6000);
		assertEquals("0|", sql("CS_CW", "SELECT Status FROM C3 WHERE Alarm_ID = 7"));
		request.mkdirs();
		assertTrue(warteBis(() -> request.list().length == 1, 10000));
		assertEquals("130\n1\n6\n\nY\n", new String(Files.readAllBytes(request.listFiles()[0].toPath())));
		assertTrue(warteBis(() -> { try { return sql("CS_CW", "SELECT Status FROM C3 WHERE Alarm_ID = 7").equals("1|"); } catch (Exception e) { return false; } }, 3000));
	}
}
