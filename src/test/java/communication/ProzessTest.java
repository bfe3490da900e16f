/*
 * Runs the server as its own JVM in ../prozess with its own parameter.htm on port 4712 and tests
 * process-level behaviour. Startup arguments are run as a program, STOPCOMMUNICATION pauses the
 * serial link, the refresh timer and REFRESHCS start the program again, RESTART replaces the
 * server, and STOP ends it with exit code 0. The tests run in name order from a_ to d_ because
 * they share the static process, the terminal mock and gestartet.txt. c_ destroys the process that
 * start() launched, and d_ starts a new one. The shared port field is switched to 4712 for the
 * class and restored afterwards.
 */
package communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import terminalattrappe.Terminalattrappe;

/** Der Server als eigener Prozess: Startargumente, StopCommunication, Refresh, Server_Restart, Server_Stop */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProzessTest extends ServerTestBasis
{
	/**
	 * Working folder of the child server; absolute so that scripts and ProcessBuilder resolve the
	 * same place.
	 */
	static final File ORDNER = new File("../prozess").getAbsoluteFile();
	/**
	 * start.sh appends one line per run, so its line count is the number of starts.
	 */
	static final File GESTARTET = new File(ORDNER, "gestartet.txt");
	static Process prozess;
	static Terminalattrappe attrappe;
	/**
	 * Holds the port of the in-process test server while port points at 4712.
	 */
	static int alterPort;

	static boolean portOffen()
	{
		try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) { return true; } catch (Exception e) { return false; }
	}

	static Process starte(String... argumente) throws Exception
	{
		java.util.List<String> befehl = new java.util.ArrayList<>(java.util.Arrays.asList(
			System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=Cp1252", "-Dcomm.COM101=127.0.0.1:27101",
			"-cp", System.getProperty("java.class.path"), "communication.Main"));
		befehl.addAll(java.util.Arrays.asList(argumente));
		// Output is appended to ausgabe.txt so several starts in one run leave one log.
		ProcessBuilder pb = new ProcessBuilder(befehl).directory(ORDNER).redirectErrorStream(true)
			.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(ORDNER, "ausgabe.txt")));
		// wie unter Windows wird ein Programm ohne Pfad auch im Arbeitsordner gefunden
		pb.environment().put("PATH", ORDNER + ":" + System.getenv("PATH"));
		Process p = pb.start();
		// Returns only once the server accepts connections, for at most 30 seconds.
		assertTrue(warteBis(ProzessTest::portOffen, 30000));
		return p;
	}

	static void skript(String name, String inhalt) throws Exception
	{
		File datei = new File(ORDNER, name);
		Files.write(datei.toPath(), ("#!/bin/sh\n" + inhalt + "\n").getBytes());
		// Scripts need the execute bit to be started by name through PATH.
		datei.setExecutable(true);
	}

	@BeforeClass
	public static void start() throws Exception
	{
		// Old files are deleted, including gestartet.txt, so zeilen() counts only this run's
		// starts.
		for (String ordner : new String[] {"Daten", "log", "todo"}) new File(ORDNER, ordner).mkdirs();
		for (File f : ORDNER.listFiles()) if (f.isFile()) f.delete();
		Files.write(new File(ORDNER, "parameter.htm").toPath(), "<PARAMETER><PORTNUMBER>4712</PORTNUMBER></PARAMETER>".getBytes());
		Files.copy(new File(WORK, "belegung.htm").toPath(), new File(ORDNER, "belegung.htm").toPath());
		skript("start.sh", "echo \"$@\" >> " + GESTARTET);
		alterPort = port;
		port = 4712;
		// Answers every frame for terminal 101 with a GAT reply, so the server sees a working
		// terminal.
		attrappe = new Terminalattrappe("tcp 27101\n^#(..)101 -> " + gat("63101" + "00") + "\n");
		// Expects the server to run start.sh with the arguments a and b, as checked in a_.
		prozess = starte("start.sh", "a", "b");
	}

	@AfterClass
	public static void ende()
	{
		port = alterPort;
		attrappe.close();
		// destroyForcibly because d_ may have replaced prozess, or a test may have left it
		// hanging.
		if (prozess != null) prozess.destroyForcibly();
	}

	static long zeilen() throws Exception
	{
		// Zero when start.sh has not run yet.
		return GESTARTET.exists() ? Files.readAllLines(GESTARTET.toPath()).size() : 0;
	}

	@Test
	public void a_startargumenteStartenDasProgramm() throws Exception
	{
		assertTrue(warteBis(() -> GESTARTET.exists(), 5000));
		assertEquals("a b", Files.readAllLines(GESTARTET.toPath()).get(0).trim());
	}

	@Test
	public void b_stopCommunicationPausiertUndRefreshStartetNeu() throws Exception
	{
		// REFRESH 1 sets the refresh period that the later wait relies on to restart the program.
		String konfiguration = konfiguration(terminal(101, "GAT 1005", 10, "COM101", 0, ""), 1, "").replace("<REFRESH>0</REFRESH>", "<REFRESH>1</REFRESH>");
		anfrage(konfiguration, 30000);
		assertTrue(empfing(attrappe, "^#63101", 10000));
		long vorher = zeilen();
		String antwort = anfrage("<STOPCOMMUNICATION></STOPCOMMUNICATION>", 30000);
		// Both OK and ERROR are accepted; the check is only that the answer frame arrives.
		assertTrue(antwort, antwort.matches("01   -1<COMM-SERVER><ANSWER>(OK|ERROR)</ANSWER></COMM-SERVER>"));
		// waehrend der Pause ist die Schnittstelle zu; danach wird wieder kommuniziert
		int empfangen = attrappe.getEmpfangen().size();
		// Up to 75 seconds, because communication only resumes after the pause ends.
		assertTrue(warteBis(() -> attrappe.getEmpfangen().size() > empfangen, 75000));
		// RefreshManager (REFRESH 1 Minute) hat das Programm in der Zwischenzeit erneut gestartet
		assertTrue(warteBis(() -> { try { return zeilen() > vorher; } catch (Exception e) { return false; } }, 30000));
		long danach = zeilen();
		anfrage("<REFRESHCS></REFRESHCS>", 5000);
		// REFRESHCS must trigger another start within 10 seconds, on top of the timer-driven one.
		assertTrue(warteBis(() -> { try { return zeilen() > danach; } catch (Exception e) { return false; } }, 10000));
	}

	@Test
	public void c_serverRestartStartetDenServerNeu() throws Exception
	{
		prozess.destroy();
		// The first server has to be gone before the copy below can use port 4712.
		assertTrue(prozess.waitFor(30, TimeUnit.SECONDS));
		// wie im README: cs_start.bat in einer Kopie des Arbeitsordners, ../target ist das des Projekts
		File neustart = new File(ORDNER.getParentFile(), "neustart");
		File arbeit = new File(neustart, "work");
		for (String ordner : new String[] {"Daten", "log", "todo"}) new File(arbeit, ordner).mkdirs();
		for (String name : new String[] {"cs_start.bat", "belegung.htm"})
		{
			// REPLACE_EXISTING allows reruns, and COPY_ATTRIBUTES keeps the execute bit of
			// cs_start.bat.
			Files.copy(new File(WORK, name).toPath(), new File(arbeit, name).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
		}
		Files.write(new File(arbeit, "parameter.htm").toPath(), "<PARAMETER><PORTNUMBER>4712</PORTNUMBER></PARAMETER>".getBytes());
		File target = new File(neustart, "target");
		// The link is created only once, so a rerun does not fail because it already exists.
		if (!Files.isSymbolicLink(target.toPath())) Files.createSymbolicLink(target.toPath(), new File(WORK.getParentFile(), "target").getAbsoluteFile().toPath());
		ProcessBuilder pb = new ProcessBuilder(new File(arbeit, "cs_start.bat").getPath()).redirectErrorStream(true)
			.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(arbeit, "ausgabe.txt")));
		// JAVA_TOOL_OPTIONS is read by every JVM the script starts, so the restarted server keeps
		// the COM101 mapping.
		pb.environment().put("JAVA_TOOL_OPTIONS", "-Dcomm.COM101=127.0.0.1:27101");
		Process erster = pb.start();
		try
		{
			assertTrue(warteBis(ProzessTest::portOffen, 30000));
			// RESTART is sent with a short wait, since the old server may exit without a full
			// reply.
			sende(rahmen("<COMM-SERVER><RESTART></RESTART></COMM-SERVER>"), 1000);
			assertTrue(erster.waitFor(45, TimeUnit.SECONDS));
			assertEquals(0, erster.exitValue());
			// ein neuer Server antwortet auf demselben Port, mit der seriellen Schnittstelle des ersten
			assertTrue(warteBis(() -> { try { return anfrage("<VERSION></VERSION>", 2000).equals(" 1.0 "); } catch (Exception e) { return false; } }, 30000));
			int empfangen = attrappe.getEmpfangen().size();
			anfrage(konfiguration(terminal(101, "GAT 1005", 10, "COM101", 0, ""), 1, ""), 30000);
			assertTrue(warteBis(() -> attrappe.getEmpfangen().size() > empfangen, 10000));
		}
		finally
		{
			// Stops the restarted server even on failure, so port 4712 is free for d_.
			if (portOffen()) sende(rahmen("<COMM-SERVER><STOP></STOP></COMM-SERVER>"), 1000);
			assertTrue(warteBis(() -> !portOffen(), 30000));
		}
	}

	@Test
	public void d_serverStopEndetDenProzess() throws Exception
	{
		// Started without arguments, so no program is launched at startup.
		prozess = starte();
		sende(rahmen("<COMM-SERVER><STOP></STOP></COMM-SERVER>"), 1000);
		assertTrue(prozess.waitFor(30, TimeUnit.SECONDS));
		// Exit code 0 shows that STOP ended the process normally and did not kill it.
		assertEquals(0, prozess.exitValue());
	}
}
