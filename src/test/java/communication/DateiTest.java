/*
 * Tests how the server keeps bookings, copies and logs as files, and how old files end up in zip
 * archives. One test saves a booking for terminal 31 as a file and reads it back through a
 * DATENAUSLESEN request. The other writes an error log entry plus backdated log and copy files,
 * then runs the zip manager directly.
 */
package communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;

/** Dateipfade: Buchungsdateien, Kopien, Logs und ihre Zip-Archive */
public class DateiTest extends ServerTestBasis
{
	@Test
	public void datenauslesenLiefertDieGespeicherteBuchungUndVerschiebtSie() throws Exception
	{
		uebergeben(terminal(31, "GAT 1005", 3, "COM31", 0, ""), 1, "");
		Buchung buchung = new Buchung();
		buchung.setTerminal_id(31);
		buchung.setDaten("B1");
		buchung.speichernInDatei();
		String antwort = anfrage("<BENUTZER-ID>1</BENUTZER-ID><TERMINAL-ID>31</TERMINAL-ID><DATENAUSLESEN></DATENAUSLESEN>", 5000);
		// The stored data B1 comes back hex encoded: 'B' is 0x42 and '1' is 0x31, giving 4231.
		// Delivery then moves the .dat file into the kopie folder, so Daten/31 is left with none.
		assertEquals("01   -1<COMM-SERVER><BUCHUNG>4231</BUCHUNG></COMM-SERVER>", antwort);
		assertTrue(warteBis(() -> new File("Daten/31/kopie").list() != null && new File("Daten/31/kopie").list().length == 1, 3000));
		assertEquals(0, new File("Daten/31").list((d, n) -> n.endsWith(".dat")).length);
		// nach der letzten Buchung: nur die blosse Antwort
		assertEquals("01   -1", anfrage("<BENUTZER-ID>1</BENUTZER-ID><TERMINAL-ID>31</TERMINAL-ID><DATENAUSLESEN></DATENAUSLESEN>", 5000));
		// Terminal 32 was never configured and gets the same bare reply.
		assertEquals("01   -1", anfrage("<BENUTZER-ID>1</BENUTZER-ID><TERMINAL-ID>32</TERMINAL-ID><DATENAUSLESEN></DATENAUSLESEN>", 5000));
	}

	@Test
	public void fehlerLandenImLogUndAlteDateienImZipArchiv() throws Exception
	{
		TH_Utility.exceptionlog(new Exception("Testfehler 4711"), false, true);
		File error = new File("log/error_" + TH_Utility.TH_DatumToString(Calendar.getInstance()) + ".log");
		assertTrue(new String(Files.readAllBytes(error.toPath())).contains("Testfehler 4711"));

		// Backdated three days so that the zip run counts it as old. The copy below is backdated
		// only one second, yet it is expected in the archive too.
		File alt = new File("log/terminal_7_010101.log");
		Files.write(alt.toPath(), "alt".getBytes());
		alt.setLastModified(System.currentTimeMillis() - 3L * 24 * 3600 * 1000);
		new File("Daten/33/kopie").mkdirs();
		File kopie = new File("Daten/33/kopie/1.dat");
		Files.write(kopie.toPath(), "B".getBytes());
		kopie.setLastModified(System.currentTimeMillis() - 1000);

		Main.getMyZipManager().zippen();

		assertFalse(alt.exists());
		assertFalse(kopie.exists());
		assertTrue(new File("log").list((d, n) -> n.startsWith("terminal_") && n.endsWith(".zip")).length > 0);
		assertTrue(new File("Daten/33/kopie").list((d, n) -> n.startsWith("archiv_") && n.endsWith(".zip")).length > 0);
	}
}
