/*
 * Drives Profitime terminals over UDP against Terminalattrappe scripts that answer server commands
 * with ack and data packets. Terminal 71 hands over one booking record, which must show up once in
 * GBUCHUNG and be deleted with DEL PZEDATEN. Terminal 72 must then receive the attendance update
 * for the booked card. A GAT terminal in the same transfer checks that all three device threads
 * start and stay alive.
 */
package communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import terminalattrappe.Terminalattrappe;

/** Profitime ueber UDP (DeviceUDPTMC): Buchungsdateien, Anwesenheit, und der Start der Geraete-Threads */
public class ProfitimeTest extends ServerTestBasis
{
	/**
	 * The card-type element as terminal() writes it; profitime() replaces it with type 2.
	 */
	static final String KARTENTYP = "<TERMINAL-KARTENTYP>0</TERMINAL-KARTENTYP>";

	/** ein Datenpaket des Terminals: Typ 03, Paketnummer, Terminal, Daten, Nullbyte */
	static String paket(int nummer, int terminal, String daten)
	{
		// Builds the packet as escaped hex for the script, with number and terminal as two hex
		// digits: paket(0x10, 71, "X") gives \x03\x00\x10\x00\x47X\x00, since 71 is 0x47.
		return String.format("\\x03\\x00\\x%02X\\x00\\x%02X", nummer, terminal) + daten + "\\x00";
	}

	static String ack(int terminal)
	{
		// Terminal in the fifth byte, e.g. ack(71) is \x04\x00\x00\x00\x47\x00.
		return String.format("\\x04\\x00\\x00\\x00\\x%02X\\x00", terminal);
	}

	static String profitime(int id, int port, int zyklusDaten)
	{
		// Works only by string replacement, so each setting changes only if terminal() emits
		// exactly the substring being replaced.
		return terminal(id, "Profitime", 7, "UDP" + id, port, "").replace("<MAStatus>0<", "<MAStatus>1<").replace(KARTENTYP, "<TERMINAL-KARTENTYP>2</TERMINAL-KARTENTYP>")
			.replace("<TERMINAL-ZYKLUS_GETDATEN>200<", "<TERMINAL-ZYKLUS_GETDATEN>" + zyklusDaten + "<");
	}

	@Test
	public void profitimeLiestBuchungsdateienLoeschtSieUndGleichtAnwesenheitAb() throws Exception
	{
		// eine zehnstellige Karte ueber Integer.MAX_VALUE
		String satz = "261217080000" + " " + "01" + "3000000815";
		// The rules chain: TYPE PZEDATEN returns packet 0x10, the server's ack of 0x10 brings the
		// record in 0x11, and the ack of 0x11 brings the end packet. Each einmal rule fires once,
		// so later TYPE commands fall through to the "?*" rule.
		attrappe = new Terminalattrappe("udp 8551\n"
			+ "einmal TYPE PZEDATEN -> " + ack(71) + " -> " + paket(0x10, 71, "TYPE PZEDATEN") + "\n"
			+ "einmal ^\\x04\\x00\\x10 -> " + paket(0x11, 71, satz) + "\n"
			+ "einmal ^\\x04\\x00\\x11 -> " + paket(0x12, 71, "\\x041 RECS") + "\n"
			+ "DEL PZEDATEN -> " + ack(71) + " -> " + paket(0x20, 71, "DEL PZEDATEN") + "\n"
			+ "TYPE -> " + ack(71) + " -> " + paket(0x30, 71, "?*") + "\n");
		zweite = new Terminalattrappe("udp 8552\n"
			+ "DBU MASTATUS 0 -> " + ack(72) + " -> " + paket(0x40, 72, "DBU MASTATUS 0") + "\n"
			+ "DB[SA] -> " + ack(72) + " -> " + paket(0x41, 72, "?*") + "\n");
		// dazu ein GAT-Terminal: beide Geraete-Threads muessen laufen
		new java.io.File("Daten/personal/17.dat").delete();
		// Personnel 17 holds the eleven-digit card 03000000815, while the record sends the ten
		// digits 3000000815.
		String antwort = uebergeben(profitime(71, 8551, 200).replace("<PERSONAL-LISTE></PERSONAL-LISTE>", personal(17, "J", "M", "03000000815", null)) + profitime(72, 8552, 0) + terminal(73, "GAT 1005", 7, "COM73", 0, ""), 2, "");
		assertTrue(antwort.startsWith("01"));
		assertTrue(warteBis(() -> {
			// Every thread in the device thread manager must be alive and there must be exactly
			// three.
			for (Object t : (Vector) Main.getMyDeviceThreadManager().getVector()) if (!((Thread) t).isAlive()) return false;
			return Main.getMyDeviceThreadManager().getVector().size() == 3;
		}, 5000));

		// The record time 080000 becomes 8 * 3600 = 28800 seconds and 261217 becomes 2026-12-17;
		// the card is stored with its leading zero.
		assertTrue(warteBis(() -> GatTest.abfrage("SELECT Kennzeichen, Kartennummer, Buchungscode, Buchungsdatum, Buchungszeit FROM GBUCHUNG WHERE Terminal = '      71'")
			.equals("1,03000000815,401,2026-12-17,28800|"), 15000));
		// Deletion of the booking file on the terminal is expected after the booking.
		assertTrue(empfing(attrappe, "DEL PZEDATEN", 5000));
		// die Anwesenheit der Person, deren Karte gebucht hat
		assertEquals("K", TH_Utility.TH_InhaltLesenVonDatei("Daten/personal/17.dat"));
		// Kommen (401): das Anwesenheitsobjekt des anderen Terminals bekommt den Ausweis als anwesend (Endung 1)
		assertTrue(empfing(zweite, "DBA 30000008151261217080000 MASTATUS", 15000));
		// nichts doppelt
		Thread.sleep(1500);
		// Only one GBUCHUNG row for terminal 71 after the pause, so the record was not read twice.
		assertEquals(1, GatTest.abfrage("SELECT Kartennummer FROM GBUCHUNG WHERE Terminal = '      71'").split("\\|").length);
	}
}
