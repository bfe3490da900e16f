/*
 * Sends client packets to the running server and checks, through a scripted Terminalattrappe,
 * which frames reach the device. Each test points a COM name at the attrappe's loopback TCP port
 * with a comm.NAME property, which the CommPortIdentifier used here resolves into a TCP
 * connection. The base class closes the attrappe after each test.
 */
package communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import terminalattrappe.Terminalattrappe;

/** Batchbetrieb und der Seccor-Dongle */
public class SteuerungTest extends ServerTestBasis
{

	@Test
	public void batchSendetDieDateienDerReiheNachUndRaeumtAuf() throws Exception
	{
		attrappe = new Terminalattrappe("tcp 27096\n^#83096 -> " + gat("8309600") + "\n^#6.096 -> " + gat("6309600") + "\n^#89096 -> " + gat("890960000") + "\n");
		System.setProperty("comm.COM96", "127.0.0.1:27096");
		uebergeben(terminal(96, "GAT 1005", 9, "COM96", 0, ""), 1, "");
		File batch = new File("todo/7");
		batch.mkdirs();
		for (int i = 1; i <= 2; i++)
		{
			// gat ends with the two characters backslash and r for script escaping; the file needs
			// a real CR.
			String rahmen = gat("83000" + "K" + i).replace("\\r", "\r");
			// Each file holds one frame as hex text. The frames name terminal 000, yet the check
			// below expects them to reach terminal 96 as #83096K1 and #83096K2, in file order.
			Files.write(new File(batch, i + ".log").toPath(), (TH_Utility.TH_StringToHexString(rahmen) + "\r\n").getBytes());
		}
		String paket = "<BENUTZER-ID>1</BENUTZER-ID><TERMINAL-ID>96</TERMINAL-ID><BATCH-ID>7</BATCH-ID><AKTIONEN-LISTE><AKTION><AKTIONEN-ID>1</AKTIONEN-ID><KOMMANDO></KOMMANDO></AKTION></AKTIONEN-LISTE>";
		assertTrue(anfrage(paket, 5000).startsWith("01"));
		String status = anfrage("<BENUTZER-ID>1</BENUTZER-ID><STATUSBATCHBETRIEB></STATUSBATCHBETRIEB>", 5000);
		assertTrue(status, status.contains("<BATCH-ID>7.0</BATCH-ID><TERMINAL-ID>96</TERMINAL-ID><SUMME>2</SUMME>"));

		assertTrue(empfing(attrappe, "^#83096K2", 10000));
		java.util.List<String> befehle = new java.util.ArrayList<>();
		// The first eight characters keep the K number but drop the checksum and CR.
		for (String r : attrappe.getEmpfangen()) if (r.startsWith("#83096K")) befehle.add(r.substring(0, 8));
		assertEquals("[#83096K1, #83096K2]", befehle.toString());
		assertTrue(warteBis(() -> !batch.exists(), 5000));
		assertTrue(anfrage("<BENUTZER-ID>1</BENUTZER-ID><STATUSBATCHBETRIEB></STATUSBATCHBETRIEB>", 5000).contains("<SUMME>2</SUMME><ABGEARBEITET>2</ABGEARBEITET>"));
		assertTrue(anfrage("<BENUTZER-ID>1</BENUTZER-ID><BATCHBETRIEBCLEAN></BATCHBETRIEBCLEAN>", 5000).startsWith("01"));
		assertEquals("<COMM-SERVER></COMM-SERVER>", anfrage("<BENUTZER-ID>1</BENUTZER-ID><STATUSBATCHBETRIEB></STATUSBATCHBETRIEB>", 5000));
	}

	@Test
	public void seccorDongelReichtDieKommandosDurch() throws Exception
	{
		attrappe = new Terminalattrappe("tcp 27001\n^\\x02\\x10\\x20\\x03$ -> \\x02\\x11\\x22\\x03\n^\\x02\\x30\\x03$ -> \\x02\\x33\\x03\n");
		System.setProperty("comm.COM1", "127.0.0.1:27001");
		// The script above answers only bytes 10 20 between STX and ETX, so the hex text 1020 is
		// expected to reach the device that way and the reply to come back as hex without STX and
		// ETX.
		assertEquals("1122", anfrage("<PROXY-SECCOR>1020</PROXY-SECCOR>", 10000));
		assertEquals("33", anfrage("<MIFARE-SECCOR>30</MIFARE-SECCOR>", 10000));
		assertEquals("1122", anfrage("<SECCOR-XXX>1020</SECCOR-XXX>", 10000));
		assertFalse(attrappe.getEmpfangen().isEmpty());
		// das Dongel-Device bleibt nicht im DeviceManager zurueck
		assertTrue(Main.getMyDeviceManager().getVector().stream().noneMatch(d -> ((Device) d).devicename.equals("COM1")));
	}
}
