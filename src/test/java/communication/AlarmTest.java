/*
 * Integration tests that run the communication server against simulated terminals, two local SMTP
 * servers and SQL tables, then check the mails, terminal commands, database rows and in-memory
 * objects that result. The server and both GreenMail servers start once for the whole class. Each
 * test builds one or two Terminalattrappe instances from a script of request patterns and canned
 * replies. It then sets system properties comm.COMnnn to their host and port, before the
 * configuration that names those devices is handed over. Results arrive from the server's own
 * threads, so checks poll with timeouts instead of asserting at once.
 */
package communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import terminalattrappe.Terminalattrappe;

/** Zustaende und Alarme, Anwesenheitsabgleich, Fahrzeugschluessel */
public class AlarmTest extends ServerTestBasis
{
	/**
	 * Two SMTP servers share one account, so the server that received a mail shows which SMTP port
	 * the latest alarm configuration used.
	 */
	static GreenMail mail, zweiterPort;

	/**
	 * Runs once before all tests: the communication server first, then both mail servers. Each
	 * mail server gets the user and mailbox that alarmKonfiguration puts into the control block.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		starteServer();
		mail = new GreenMail(new ServerSetup(3025, "127.0.0.1", "smtp"));
		mail.setUser("alarm@example.org", "waechter", "geheim");
		mail.start();
		zweiterPort = new GreenMail(new ServerSetup(3026, "127.0.0.1", "smtp"));
		zweiterPort.setUser("alarm@example.org", "waechter", "geheim");
		zweiterPort.start();
	}

	/**
	 * Stops only the two mail servers once all tests have run; nothing in this class stops the
	 * server started in start().
	 */
	@AfterClass
	public static void stopp()
	{
		mail.stop();
		zweiterPort.stop();
	}

	/**
	 * Builds one optocoupler (Id 1, setting 3) with one state 1001 "verriegelt", whose follow-up
	 * action 2101 goes to terminal 122. email and c3 fill the mail flag and C3 text of the plain
	 * state alarm; zuLangeOffenEmail and zuLangeOffenC3 do the same for the too-long-open alarm.
	 * The tests pass "1" or "0" as mail flags. The values are spliced in unescaped, so they must
	 * not hold XML markup characters.
	 */
	static String zustand(String email, String c3, String zuLangeOffenEmail, String zuLangeOffenC3)
	{
		return "<OPTOKOPPLER-LISTE><OPTOKOPPLER><OPTOKOPPLER-ID>1</OPTOKOPPLER-ID><OPTOKOPPLER-BEZEICHNUNG>Tuer</OPTOKOPPLER-BEZEICHNUNG>"
			+ "<OPTOKOPPLER-EINSTELLUNG>3</OPTOKOPPLER-EINSTELLUNG><OPTOKOPPLER-X>0</OPTOKOPPLER-X><OPTOKOPPLER-Y>0</OPTOKOPPLER-Y></OPTOKOPPLER></OPTOKOPPLER-LISTE>"
			+ "<ZUSTAND-LISTE><ZUSTAND><ZUSTAND-ID>1001</ZUSTAND-ID><ZUSTAND-BEZEICHNUNG>verriegelt</ZUSTAND-BEZEICHNUNG><ZUSTAND-BILD>zu.gif</ZUSTAND-BILD>"
			+ "<ZUSTAND-EMAIL>" + email + "</ZUSTAND-EMAIL><ZUSTAND-TERMINAL>122</ZUSTAND-TERMINAL><ZUSTAND-AKTION>2101</ZUSTAND-AKTION>"
			+ "<ZUSTAND-C3-FLDTEXT>" + c3 + "</ZUSTAND-C3-FLDTEXT><ZUSTAND-C3-FLD1>1</ZUSTAND-C3-FLD1><ZUSTAND-C3-FLD2></ZUSTAND-C3-FLD2><ZUSTAND-C3-FLD3></ZUSTAND-C3-FLD3><ZUSTAND-C3-FLD4></ZUSTAND-C3-FLD4>"
			+ "<ZUSTAND-ZULANGEOFFEN-EMAIL>" + zuLangeOffenEmail + "</ZUSTAND-ZULANGEOFFEN-EMAIL><ZUSTAND-ZULANGEOFFEN-TERMINAL>0</ZUSTAND-ZULANGEOFFEN-TERMINAL><ZUSTAND-ZULANGEOFFEN-AKTION>0</ZUSTAND-ZULANGEOFFEN-AKTION>"
			+ "<ZUSTAND-ZULANGEOFFEN-C3-FLDTEXT>" + zuLangeOffenC3 + "</ZUSTAND-ZULANGEOFFEN-C3-FLDTEXT><ZUSTAND-ZULANGEOFFEN-C3-FLD1></ZUSTAND-ZULANGEOFFEN-C3-FLD1><ZUSTAND-ZULANGEOFFEN-C3-FLD2></ZUSTAND-ZULANGEOFFEN-C3-FLD2>"
			+ "<ZUSTAND-ZULANGEOFFEN-C3-FLD3></ZUSTAND-ZULANGEOFFEN-C3-FLD3><ZUSTAND-ZULANGEOFFEN-C3-FLD4></ZUSTAND-ZULANGEOFFEN-C3-FLD4></ZUSTAND></ZUSTAND-LISTE>"
			+ "<AKTIONEN-LISTE><AKTION><AKTIONEN-ID>2101</AKTIONEN-ID><AKTIONEN-BEZEICHNUNG>Kommando A</AKTIONEN-BEZEICHNUNG></AKTION></AKTIONEN-LISTE>";
	}

	/** Terminal 121 meldet "verriegelt" (alle Statusbits 0); Terminal 122 bekommt die Folgeaktion */
	String alarmKonfiguration(int wochentag, String zustand, int smtpPort) throws Exception
	{
		// Terminal 121's simulator answers status request 89 and every 6x request. Terminal 122's
		// simulator answers any two-character command with an 83 reply, and that is how the
		// follow-up command sent to it gets recorded.
		attrappe = new Terminalattrappe("tcp 27121\n^#89121 -> " + gat("89121" + "0000") + "\n^#6(.)121 -> " + gat("63121" + "00") + "\n");
		zweite = new Terminalattrappe("tcp 27122\n^#(..)122 -> " + gat("83122" + "00") + "\n");
		System.setProperty("comm.COM121", "127.0.0.1:27121");
		System.setProperty("comm.COM122", "127.0.0.1:27122");
		// The too-long-open control block allows only weekday wochentag, from minute 0 to 1439, so
		// the whole day. ALARM-AB is 1, and mail goes to the local SMTP server on smtpPort.
		String kontrolle = "<ZULANGEOFFEN-KONTROLLE><ZU-LANGE-OFFEN-ERLAUBT-LISTE><ERLAUBT><Wochentag>" + wochentag + "</Wochentag><Von>0</Von><Bis>1439</Bis></ERLAUBT></ZU-LANGE-OFFEN-ERLAUBT-LISTE>"
			+ "<REST><ALARM-AB>1</ALARM-AB><MAILADRESSE>alarm@example.org</MAILADRESSE><SMTPSERVER>127.0.0.1</SMTPSERVER><SMTPPORT>" + smtpPort + "</SMTPPORT>"
			+ "<SMTPUSER>waechter</SMTPUSER><SMTPPASSWORD>geheim</SMTPPASSWORD><SMTPABSENDER>server@example.org</SMTPABSENDER></REST></ZULANGEOFFEN-KONTROLLE>";
		// Both terminals sit in building 12 and use connection type 2. The greedy .* in replaceAll
		// spans from the first opening to the last closing control tag, so the whole block that
		// konfiguration wrote is swapped for kontrolle.
		return anfrage(konfiguration(terminal(121, "GAT 1005", 12, "COM121", 0, zustand) + terminal(122, "GAT 1005", 12, "COM122", 0, zustand), 2, "")
			.replaceAll("<ZULANGEOFFEN-KONTROLLE>.*</ZULANGEOFFEN-KONTROLLE>", kontrolle), 30000);
	}

	/**
	 * Maps Calendar's DAY_OF_WEEK (Sunday 1 to Saturday 7) to Monday 1 to Sunday 7. Monday gives
	 * (2+5)%7+1 = 1, and Sunday gives (1+5)%7+1 = 7.
	 */
	static int heute()
	{
		return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
	}

	@Test
	public void aktiverZustandSendetMailFolgeaktionUndC3UndNachAlarmAbDenZuLangeOffenAlarm() throws Exception
	{
		// Clears mail and C3 alarm rows left by earlier tests, so the mail indexes and the row
		// list below see only this test's output.
		mail.purgeEmailFromAllMailboxes();
		sql("CS_C3", "DELETE FROM tblAlarmeingang");
		// erlaubt ist nur ein anderer Wochentag
		alarmKonfiguration(heute() % 7 + 1, zustand("1", "TUER", "1", "ZLO"), 3025);
		// heute() % 7 + 1 is tomorrow's weekday (Sunday 7 wraps to 1), so now lies outside the
		// allowed window. With both mail flags at 1, two mails are expected: first the state mail,
		// then the too-long-open alarm, in the index order checked below.
		assertTrue(mail.waitForIncomingEmail(10000, 2));
		MimeMessage[] mails = mail.getReceivedMessages();
		assertEquals("T\u00fcrzustand: verriegelt: 121/Terminal 121", mails[0].getContent().toString().trim());
		assertEquals("T\u00fcrzustand: zu-lange-offen-Alarm bei Terminal: 121/Terminal 121", mails[1].getContent().toString().trim());
		// Action 2101, named Kommando A, reaches terminal 122 as command 83 followed by A, the
		// same letter-from-name pattern that GatTest shows for Kommando A and O.
		assertTrue(empfing(zweite, "^#83122A", 10000));
		// The C3 rows arrive asynchronously, so the query is polled and an exception counts as not
		// yet. Ordered by FldText, TUER carries Fld1 1 from zustand(), while the too-long-open row
		// ZLO has an empty Fld1.
		assertTrue(warteBis(() -> { try { return sql("CS_C3", "SELECT FldText, Fld1 FROM tblAlarmeingang ORDER BY FldText").equals("TUER,1|ZLO,|"); } catch (Exception e) { return false; } }, 5000));
		// The row count is compared with "2|" as text, not as a number.
		assertTrue(sql("CS_C3", "SELECT COUNT(*) FROM tblListen").compareTo("2|") >= 0);
		// The detail reply for building 12 must include the optocoupler's current state picture
		// and name.
		String details = anfrage("<BENUTZER-ID>1</BENUTZER-ID><GEBAEUDE-ID>12</GEBAEUDE-ID>", 5000);
		assertTrue(details, details.contains("<ZUSTAND><ZUSTAND-BILD>zu.gif</ZUSTAND-BILD><ZUSTAND-BEZEICHNUNG>verriegelt</ZUSTAND-BEZEICHNUNG></ZUSTAND>"));

		// eine neue Konfiguration mit einem anderen SMTP-Port: der naechste Alarm geht dorthin
		attrappenSchliessen();
		// Second configuration: today is allowed, and only the plain state mail flag is on.
		// Exactly one mail is expected, and it must arrive at the server on port 3026.
		alarmKonfiguration(heute(), zustand("1", "", "0", ""), 3026);
		assertTrue(zweiterPort.waitForIncomingEmail(10000, 1));
		assertEquals("T\u00fcrzustand: verriegelt: 121/Terminal 121", zweiterPort.getReceivedMessages()[0].getContent().toString().trim());
	}

	@Test
	public void imErlaubtenFensterKeinZuLangeOffenAlarm() throws Exception
	{
		// Today is allowed, the plain mail flag is 0 and the too-long-open flag is 1, so no mail
		// may arrive during the 4-second wait.
		mail.purgeEmailFromAllMailboxes();
		alarmKonfiguration(heute(), zustand("0", "", "1", ""), 3025);
		Thread.sleep(4000);
		assertEquals(0, mail.getReceivedMessages().length);
		// Reaches into terminal 121's first optocoupler and its first state. It checks that the
		// state's status is true while its too-long-open alarm flag stays false.
		Terminalzustand zustand = (Terminalzustand) ((Optokoppler) Main.getMyTerminalManager().getTerminal(121).myOptokopplerManager.getVector().get(0))
			.myTerminalzustandManager.getVector().get(0);
		assertTrue(zustand.getStatus());
		assertFalse(zustand.alarmIstAktiv_zulangeoffen);
	}

	@Test
	public void arbeitsbuchungGleichtDieAnwesenheitAufDenAnderenTerminalsAb() throws Exception
	{
		// Same work booking layout as GatTest.ARBEIT: card 00000000815, booking code 101, 17.12.26
		// 07:45:00.
		String arbeit = "1" + "000000" + "00000000815" + "101" + "261217074500" + "00000042" + "0" + "00000777" + "001" + "0010" + "000033" + "00000005";
		// Terminal 131 delivers the work booking once, on the first 63 request, and answers
		// request 60 with card 815, date 261217 and time 0745. Every other two-character command
		// gets a 63 reply. Terminal 132 only answers.
		attrappe = new Terminalattrappe("tcp 27131\neinmal ^#63131 -> " + gat("63131" + arbeit) + "\n^#60131 -> " + gat("60131" + "00000000815" + "261217" + "0745" + "k") + "\n"
			+ "^#(..)131 -> " + gat("63131" + "00") + "\n");
		zweite = new Terminalattrappe("tcp 27132\n^#(..)132 -> " + gat("63132" + "00") + "\n");
		System.setProperty("comm.COM131", "127.0.0.1:27131");
		System.setProperty("comm.COM132", "127.0.0.1:27132");
		// Both terminals get MAStatus 1 in place of the 0 that terminal() writes.
		String ma = "<MAStatus>0</MAStatus>";
		// Connection type 1. The check that follows waits up to 15 seconds, because the booking
		// must first be read from 131 before 132 receives command 21 with the card, date and time.
		uebergeben(terminal(131, "GAT 1005", 13, "COM131", 0, "").replace(ma, "<MAStatus>1</MAStatus>")
			+ terminal(132, "GAT 1005", 13, "COM132", 0, "").replace(ma, "<MAStatus>1</MAStatus>"), 1, "");
		// Kommando 21: Ausweis, Datum, Uhrzeit, …, anwesend (1)
		assertTrue(empfing(zweite, "^#2113200000000815" + "2612170745" + "0{23}1" + "0{10}", 15000));
	}

	@Test
	public void fahrzeugschluesselEntnahmeUndRueckgabeGleichenAlleTerminalsAb() throws Exception
	{
		// One vehicle, Id 5, in Fach 3 at 100 km, with card 00000000555 in its card list.
		String kfz = "<KFZ-LISTE><KFZ><KFZ-ID>5</KFZ-ID><KFZ-BEZEICHNUNG>Golf</KFZ-BEZEICHNUNG><KFZ-FACH>3</KFZ-FACH><KFZ-KMSTAND>100</KFZ-KMSTAND>"
			+ "<AUSWEIS-LISTE><AUSWEIS><AUSWEIS-ID>00000000555</AUSWEIS-ID><AUSWEIS-EFFEKTIV1>00000000555</AUSWEIS-EFFEKTIV1><AUSWEIS-EFFEKTIV2>00000000555</AUSWEIS-EFFEKTIV2></AUSWEIS></AUSWEIS-LISTE></KFZ></KFZ-LISTE>";
		String personal = personal(17, "J\u00fcrgen", "M\u00fcller", "00000000815", null);
		// Header shared by both bookings: marker 2, fourteen zeros, and 261217093015 as in
		// GatTest.ZUTRITT.
		String kopf = "2" + "00000000000000" + "261217093015";
		// The removal uses code R, Fach 03 and card 815. The return uses code S, km 012345, Fach
		// 03 and card 555.
		String entnahme = kopf + "R" + "000000" + "000000" + "00" + "03" + "0" + "00000000815";
		String rueckgabe = kopf + "S" + "000000" + "012345" + "00" + "03" + "0" + "00000000555";
		// Each booking is scripted to be served once, removal before return, and after that every
		// two-character command gets a plain 63 reply.
		attrappe = new Terminalattrappe("tcp 27141\neinmal ^#63141 -> " + gat("63141" + entnahme) + "\n"
			+ "einmal ^#63141 -> " + gat("63141" + rueckgabe) + "\n^#(..)141 -> " + gat("63141" + "00") + "\n");
		zweite = new Terminalattrappe("tcp 27142\n^#(..)142 -> " + gat("63142" + "00") + "\n");
		System.setProperty("comm.COM141", "127.0.0.1:27141");
		System.setProperty("comm.COM142", "127.0.0.1:27142");
		// The driver file for vehicle 5 is deleted first, so both the check for its content and
		// the later check for its absence start from a known state.
		File fahrer = new File("Daten/kfz/5.dat");
		fahrer.delete();
		// Only terminal 141 gets the staff list, with card 815 belonging to Jürgen Müller.
		// Terminal 142 gets just the vehicle list and is expected to receive the updates.
		uebergeben(terminal(141, "GAT 1005 KFZ", 14, "COM141", 0, personal + kfz) + terminal(142, "GAT 1005 KFZ", 14, "COM142", 0, kfz), 1, "");
		// Entnahme: Fahrer notiert, Kopien aktualisiert (81 mit Fach 03, 84)
		assertTrue(warteBis(() -> "M\u00fcller J\u00fcrgen".equals(TH_Utility.TH_InhaltLesenVonDatei("Daten/kfz/5.dat")), 10000));
		// The driver file must hold surname before first name. Terminal 142 then receives 81 with
		// vehicle 00000005 (Id 5 padded to eight digits) and card 555.
		assertTrue(empfing(zweite, "^#8114200000005" + "00000000555", 10000));
		assertTrue(empfing(zweite, "^#84142", 10000));
		// Rueckgabe mit km: der Fahrer ist wieder weg, der km-Stand geht an alle Terminals
		assertTrue(warteBis(() -> !fahrer.exists(), 10000));
		// After the return, .{31} skips to Fach 03, and eleven more characters lead to the km
		// value 012345.
		assertTrue(empfing(zweite, "^#8114200000005" + "00000000555" + ".{31}03.{11}012345", 10000));
		// The copy of vehicle 5 on terminal 142 holds 12345, parsed from 012345.
		KFZ kopie = (KFZ) Main.getMyTerminalManager().getTerminal(142).myKFZManager.getVector().get(0);
		assertEquals(12345, kopie.getKMStand());
	}
}
