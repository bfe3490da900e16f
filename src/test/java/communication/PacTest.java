/*
 * Exercises PAC terminals that read events from the EasiNetLog Events table and apply an area's
 * event rules. The first test feeds four events to terminal 111. It checks the Zeitbuch booking,
 * the call of a stub cw_zt program, the event list of a building query and the last-event marker
 * file, which must stop a second pass from booking twice. It then runs action 2303 and compares
 * the request files it writes. The second test checks that an ASCU terminal moves its marker only
 * after the SOAP stub on port 8080 has received the event.
 */
package communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import damows.DamoWsAttrappe;

/** PAC: Ereignisse aus EasiNetLog nach den Area-Regeln, Request-Dateien, Weitergabe an den SOAP-Dienst */
public class PacTest extends ServerTestBasis
{
	/**
	 * Area 5 with three event rules, each mapping an EVENT-ID to an action and an extra value. The
	 * assertions expect rule 100 (action 1, K) as the Zeitbuch Meldung, rule 200 (action 2) in the
	 * building event list, and rule 300 (action 3, 7) as the cw_zt argument onceandexit_7.
	 */
	static final String AREA = "<AREA><AREA-ID>5</AREA-ID><BEZEICHNUNG>Halle</BEZEICHNUNG><EVENT-LISTE>"
		+ "<EVENT><EVENT-ID>100</EVENT-ID><EVENT-AKTION>1</EVENT-AKTION><EVENT-ZUSATZ>K</EVENT-ZUSATZ></EVENT>"
		+ "<EVENT><EVENT-ID>200</EVENT-ID><EVENT-AKTION>2</EVENT-AKTION><EVENT-ZUSATZ>1</EVENT-ZUSATZ></EVENT>"
		+ "<EVENT><EVENT-ID>300</EVENT-ID><EVENT-AKTION>3</EVENT-AKTION><EVENT-ZUSATZ>7</EVENT-ZUSATZ></EVENT>"
		+ "</EVENT-LISTE></AREA>";

	@Test
	public void pacWendetDieAreaRegelnAnUndSchiebtDieMarkeWeiter() throws Exception
	{
		// Stub for cw_zt.exe, two folders above the working directory, as a shell script that
		// writes its arguments to aufgerufen.txt.
		File cwzt = new File("../../cw_zt/cw_zt.exe");
		cwzt.getParentFile().mkdirs();
		File aufgerufen = new File(cwzt.getParentFile(), "aufgerufen.txt").getAbsoluteFile();
		// Deletes the result of an earlier run so the exists() wait below only succeeds on a new
		// call.
		aufgerufen.delete();
		// The path is absolute so the script writes to the same file whatever working directory it
		// is started in.
		Files.write(cwzt.toPath(), ("#!/bin/sh\necho \"$@\" > " + aufgerufen + "\n").getBytes());
		// Without the execute bit the server could not start the script.
		cwzt.setExecutable(true);
		// Personnel 17 carries external ID 4711, and the events name 4711, so the Zeitbuch row is
		// expected under Arbeitnehm 17.
		anfrage("<UEBERGABE-TYP>2</UEBERGABE-TYP><PERSONAL-LISTE><PERSONAL><PERSONAL-ID>17</PERSONAL-ID><PERSONAL-EXT_ID>4711</PERSONAL-EXT_ID>"
			+ "<PERSONAL-VORNAME>J</PERSONAL-VORNAME><PERSONAL-NACHNAME>M</PERSONAL-NACHNAME><PERSONAL-BILD></PERSONAL-BILD><AUSWEIS-LISTE></AUSWEIS-LISTE></PERSONAL></PERSONAL-LISTE>", 5000);
		// Event 4 names terminal 999 instead of 111, and the marker is expected to stop at 3, so
		// that row is not processed for terminal 111.
		sql("EasiNetLog", "INSERT INTO Events VALUES (1, 100, 4711, 111, TIMESTAMP '2026-12-17 08:15:55', 5), (2, 200, 4711, 111, TIMESTAMP '2026-12-17 08:16:00', 5),"
			+ " (3, 300, 4711, 111, TIMESTAMP '2026-12-17 08:17:00', 5), (4, 100, 4711, 999, TIMESTAMP '2026-12-17 08:18:00', 5)");
		// Building 11 is given here and queried below; the AREA XML is the extra payload of the
		// transfer.
		uebergeben(terminal(111, "PAC", 11, "PAC111", 0, ""), 2, AREA);

		// lastEventID.dat holds the ID of the last processed event, so "3" means events 1 to 3
		// were handled.
		assertTrue(warteBis(() -> "3".equals(TH_Utility.TH_InhaltLesenVonDatei("Daten/111/konfiguration/lastEventID.dat")), 20000));
		// Minuten des Tages, Sekunden als Hundertstel: 08:15:55 -> 495.55
		assertEquals("      17,2026-12-17,495.55,K,     111|", GatTest.abfrage("SELECT Arbeitnehm, Datum, Zeit, Meldung, Terminal FROM Zeitbuch"));
		assertTrue(warteBis(() -> aufgerufen.exists(), 5000));
		// The stub was started with SETDIR naming its own folder and onceandexit_ plus the extra
		// value 7 of rule 300.
		assertEquals("SETDIR=../../cw_zt onceandexit_7", new String(Files.readAllBytes(aufgerufen.toPath())).trim());
		String details = anfrage("<BENUTZER-ID>1</BENUTZER-ID><GEBAEUDE-ID>11</GEBAEUDE-ID>", 5000);
		// Event 2 at 08:16:00 is reported as 8:16:0, without zero padding.
		assertTrue(details, details.contains("<EREIGNIS-LISTE><EREIGNIS>") && details.contains("<ZEIT>8:16:0</ZEIT><EREIGNISART>1</EREIGNISART><EREIGNISBEZEICHNUNG>gueltiger Zutritt"));
		// ein weiterer Durchgang verarbeitet nichts doppelt
		Thread.sleep(1500);
		// Still one Zeitbuch row after the pause, because the marker keeps event 1 from being
		// booked again.
		assertEquals(1, GatTest.abfrage("SELECT Meldung FROM Zeitbuch").split("\\|").length);

		// Oeffnen/Normal (2303) als Request-Dateien
		File request = new File("../../pac/request");
		// Empties the request folder so only files from this action are compared.
		for (File f : request.listFiles()) f.delete();
		Main.getMyTerminalManager().getTerminal(111).myTerminalaktionManager.addTerminalaktion(neueAktion());
		String antwort = anfrage("<BENUTZER-ID>1</BENUTZER-ID><TERMINAL-ID>111</TERMINAL-ID><AKTIONEN-ID>2303</AKTIONEN-ID>", 20000);
		assertTrue(antwort, antwort.contains("<RESULTTYP>1</RESULTTYP>"));
		java.util.List<String> inhalte = new java.util.ArrayList<>();
		for (File f : request.listFiles()) inhalte.add(new String(Files.readAllBytes(f.toPath())));
		java.util.Collections.sort(inhalte);
		// Two request files are expected; sorting above makes the check independent of the order
		// listFiles returns.
		assertEquals("[23\n111\n0\n1\n, 23\n111\n3\n]", inhalte.toString());
	}

	/**
	 * Builds the 2303 action with the id and label that the remote call below refers to.
	 */
	static Terminalaktion neueAktion()
	{
		Terminalaktion aktion = new Terminalaktion_2303();
		aktion.id = 2303;
		aktion.bezeichnung = "Oeffnen";
		return aktion;
	}

	@Test
	public void ascuGibtEreignisseAnDenDienstUndMerktSichNurBestaetigte() throws Exception
	{
		// One event with ID 21 that the ASCU terminal should pass on to the service.
		sql("EasiNetLog", "INSERT INTO Events VALUES (21, 100, 1, 7, TIMESTAMP '2026-12-17 09:00:00', 5)");
		File marke = new File("Daten/112/konfiguration/lastEventID.dat");
		// With the marker deleted, its absence shows that nothing has been confirmed yet.
		marke.delete();
		uebergeben(terminal(112, "PAC Interface ASCU", 11, "ASCU112", 0, ""), 2, "");
		// ohne Dienst bleibt die Marke stehen
		Thread.sleep(3000);
		// No service runs on port 8080 yet, so after three seconds the marker must still be
		// missing.
		assertTrue(!marke.exists());
		// The stub is started only now; the server has to retry and then send event 21.
		DamoWsAttrappe dienst = new DamoWsAttrappe(8080);
		try
		{
			assertTrue(warteBis(() -> "21".equals(TH_Utility.TH_InhaltLesenVonDatei(marke.getPath())), 20000));
			// The event is embedded as XML-escaped text inside the request, hence &lt; and &gt; in
			// the match.
			assertTrue(dienst.getAuftraege().stream().anyMatch(a -> a.contains("&lt;EventID&gt;21&lt;/EventID&gt;")));
		}
		finally
		{
			// Stopping the stub in finally frees port 8080 even when an assertion fails.
			dienst.stop();
		}
	}
}
