package communication;

/**
 * Builds request frames for the GATLock 6000 as arrays of decimal byte strings. Every frame has
 * the same header (timeout, error info, byte count, terminal address), then the payload, then a
 * checksum in the last slot. The byte count in slot 2 always equals the array length minus 3, so
 * it covers address, payload and checksum. A 6-slot frame carries 3; the 15-slot master frame
 * carries 12.
 */
public class TH_Terminal_Gantner_GATLock6000 extends TH_Terminal_Gantner
{

	// Funktionen
	// **********

	// Identifikation
	public static String[] se_ident(int terminal)
	{
		// This is the smallest frame: header, one command byte and the checksum. terminal is
		// written as given; the code does not limit it to one byte.
		String[] senden = new String[6];     // 6 Stellen

		senden[0] = "0";                     // Byte 0: Timeout-Wert: 0
		senden[1] = "0";                     // Byte 1: Fehlerinformation: 0
		senden[2] = "3";                     // Byte 2: Anzahl Nutzbytes: 3
		senden[3] = String.valueOf(terminal);// Byte 3: Terminaladresse
		// Nutzdaten:
		senden[4] = "225";                   // Byte 0: Identifikation: 0xE1
		// checksumme must run last. It receives the array with every other slot filled and the
		// last slot still null, so a slot set after this call is not covered by the checksum.
		senden[5] = String.valueOf(checksumme(senden));

		return senden;
	}

	// Stillstand
	public static String[] se_stop(int terminal)
	{
		// Same 6-slot layout as se_ident; only the command byte differs.
		String[] senden = new String[6];     // 6 Stellen

		senden[0] = "0";                     // Byte 0: Timeout-Wert: 0
		senden[1] = "0";                     // Byte 1: Fehlerinformation: 0
		senden[2] = "3";                     // Byte 2: Anzahl Nutzbytes: 3
		senden[3] = String.valueOf(terminal);// Byte 3: Terminaladresse
		// Nutzdaten:
		senden[4] = "228";                   // Byte 0: Stillstand: 0xE4
		senden[5] = String.valueOf(checksumme(senden));

		return senden;
	}

	// Konfiguration lesen
	public static String[] se_read_knstatus(int terminal)
	{
		// The extra payload byte makes this a 7-slot frame, so the count rises to 4.
		String[] senden = new String[7];     // 7 Stellen

		senden[0] = "0";                     // Byte 0: Timeout-Wert: 0
		senden[1] = "0";                     // Byte 1: Fehlerinformation: 0
		senden[2] = "4";                     // Byte 2: Anzahl Nutzbytes: 4
		senden[3] = String.valueOf(terminal);// Byte 3: Terminaladresse
		// Nutzdaten:
		senden[4] = "236";                   // Byte 0: Sende Konfigurationsstatus: 0xEC
		senden[5] = "255";                   // Byte 1: Nutzbyte 0 fuer alle Kanaele: 0xFF
		senden[6] = String.valueOf(checksumme(senden));

		return senden;
	}

	// Start
	public static String[] se_start(int terminal)
	{
		String[] senden = new String[6];     // 6 Stellen

		senden[0] = "0";                     // Byte 0: Timeout-Wert: 0
		senden[1] = "0";                     // Byte 1: Fehlerinformation: 0
		senden[2] = "3";                     // Byte 2: Anzahl Nutzbytes: 3
		senden[3] = String.valueOf(terminal);// Byte 3: Terminaladresse
		// Nutzdaten:
		senden[4] = "227";                   // Byte 0: Start: 0xE3
		senden[5] = String.valueOf(checksumme(senden));

		return senden;
	}

	// Event-Abfrage
	public static String[] se_read_event(int terminal)
	{
		String[] senden = new String[6];     // 6 Stellen

		senden[0] = "0";                     // Byte 0: Timeout-Wert: 0
		senden[1] = "0";                     // Byte 1: Fehlerinformation: 0
		senden[2] = "3";                     // Byte 2: Anzahl Nutzbytes: 3
		senden[3] = String.valueOf(terminal);// Byte 3: Terminaladresse
		// Nutzdaten:
		senden[4] = "234";                   // Byte 0: Event: 0xEA
		senden[5] = String.valueOf(checksumme(senden));

		return senden;
	}

	// Event-Quittung
	public static String[] se_ack_event(int terminal, int event, int kanal, String datentraeger, long schrank)
	{
		// Acknowledges one event for one channel. event selects the result code base and kanal is
		// added to it: event 1 with kanal 3 gives 32 + 3 = 35 (0x23). kanal must stay below 16,
		// because event 1 with kanal 16 gives 48, the same byte as event 2 with kanal 0.
		String[] senden = new String[12];     // 12 Stellen

		senden[0] = "0";                      // Byte 0: Timeout-Wert: 0
		senden[1] = "0";                      // Byte 1: Fehlerinformation: 0
		senden[2] = "9";                      // Byte 2: Anzahl Nutzbytes: 9
		senden[3] = String.valueOf(terminal); // Byte 3: Terminaladresse
		// Nutzdaten:
		senden[4] = "235";                    // Byte 0: Event: 0xEB
		// One channel per result message, so only slot 6 carries a result and slots 7 to 10 are
		// sent as zero.
		senden[5] = "1";                      // Byte 1: Anzahl Kanaele pro Ergebnismeldung: 0x01=1 Kanal / 0x08=8 Kanäle
		// Only events 1 to 5 write slot 6. Each branch also writes the log line, so every
		// acknowledged result is logged.
		switch (event)                        // Byte 2: Ergebnis: 0x20 + Kanalnummer / 0x30 + Kanalnummer / 0x10 + Kanalnummer / 0x00 + Kanalnummer / 0xE0 + Kanalnummer
		{
			case 1:
				senden[6] = Integer.toString((32 + kanal));  // 0x20 + Kanalnummer
				Main.getMyFensterManager().ausgabeFenster.protokollEintragComServer
						("Datentr.:" + datentraeger + " / "
						+ "Contr.:" + terminal + " / "
						+ "Kanal:" + kanal + " / "
						+ "Schrank:" + schrank + ": sperrberechtigt\n");
				break;
			// Logs the same text as event 1; the two differ only in the code byte.
			case 2:
				senden[6] = Integer.toString((48 + kanal));  // 0x30 + Kanalnummer
				Main.getMyFensterManager().ausgabeFenster.protokollEintragComServer
						("Datentr.:" + datentraeger + " / "
						+ "Contr.:" + terminal + " / "
						+ "Kanal:" + kanal + " / "
						+ "Schrank:" + schrank + ": sperrberechtigt\n");
				break;
			case 3:
				senden[6] = Integer.toString((16 + kanal));  // 0x10 + Kanalnummer
				Main.getMyFensterManager().ausgabeFenster.protokollEintragComServer
						("Datentr.:" + datentraeger + " / "
						+ "Contr.:" + terminal + " / "
						+ "Kanal:" + kanal + " / "
						+ "Schrank:" + schrank + ": oeffn.-berecht.\n");
				break;
			case 4:
				senden[6] = Integer.toString((0 + kanal));   // 0x00 + Kanalnummer
				Main.getMyFensterManager().ausgabeFenster.protokollEintragComServer
						("Datentr.:" + datentraeger + " / "
						+ "Contr.:" + terminal + " / "
						+ "Kanal:" + kanal + " / "
						+ "Schrank:" + schrank + ": nicht berechtigt\n");
				break;
			// This is the last case, so the missing break has no effect.
			case 5:
				senden[6] = Integer.toString((224 + kanal)); // 0xE0 + Kanalnummer
				Main.getMyFensterManager().ausgabeFenster.protokollEintragComServer
						("Quittierung: "
						+ "Contr.:" + terminal + " / "
						+ "Kanal:" + kanal + " / "
						+ "Schrank:" + schrank + "\n");
		}
		senden[7] = "0";                      // Byte 3
		senden[8] = "0";                      // Byte 4
		senden[9] = "0";                      // Byte 5
		senden[10] = "0";                     // Byte 6
		senden[11] = String.valueOf(checksumme(senden));

		return senden;
	}

	// Meister anmelden
	public static String[] se_set_master(int terminal, int masterposition, String datentraeger)
	{
		// The first 16 hex digits of datentraeger become payload bytes 2 to 9, e.g.
		// "0102030405060708" gives "1" to "8". With fewer than 16 digits arrayDatentraeger is too
		// short and the indexing below throws. Digits beyond 16 are ignored.
		String[] senden = new String[15];     // 15 Stellen

		// Datentraeger in Zehnerzahlen:
		String[] arrayDatentraeger;
		arrayDatentraeger = TH_Utility.alt_hexToStringArray(datentraeger);

		senden[0] = "0";                      // Byte 0: Timeout-Wert: 0
		senden[1] = "0";                      // Byte 1: Fehlerinformation: 0
		senden[2] = "12";                     // Byte 2: Anzahl Nutzbytes: 12
		senden[3] = String.valueOf(terminal); // Byte 3: Terminaladresse
		// Nutzdaten:
		senden[4] = "230";                    // Byte 0: Meister anmelden: 0xE6
		// masterposition is written as given, without a range check.
		senden[5] = String.valueOf(masterposition); // Byte 1
		senden[6] = arrayDatentraeger[0];     // Byte 2
		senden[7] = arrayDatentraeger[1];     // Byte 3
		senden[8] = arrayDatentraeger[2];     // Byte 4
		senden[9] = arrayDatentraeger[3];     // Byte 5
		senden[10] =arrayDatentraeger[4];     // Byte 6
		senden[11] =arrayDatentraeger[5];     // Byte 7
		senden[12] =arrayDatentraeger[6];     // Byte 8
		senden[13] =arrayDatentraeger[7];     // Byte 9
		senden[14] = String.valueOf(checksumme(senden));

		return senden;
	}

	// Meister löschen
	public static String[] se_del_master(int terminal)
	{
		String[] senden = new String[6];     // 6 Stellen

		senden[0] = "0";                     // Byte 0: Timeout-Wert: 0
		senden[1] = "0";                     // Byte 1: Fehlerinformation: 0
		senden[2] = "3";                     // Byte 2: Anzahl Nutzbytes: 3
		senden[3] = String.valueOf(terminal);// Byte 3: Terminaladresse
		// Nutzdaten:
		senden[4] = "231";                   // Byte 0: Meister loeschen: 0xE7
		senden[5] = String.valueOf(checksumme(senden));

		return senden;
	}

	// Parameter lesen
	public static String[] se_read_params(int terminal)
	{
		// Requests 8 16-bit values starting at area 0/0; the count byte allows at most 255.
		String[] senden = new String[9];     // 9 Stellen

		senden[0] = "0";                     // Byte 0: Timeout-Wert: 0
		senden[1] = "0";                     // Byte 1: Fehlerinformation: 0
		senden[2] = "6";                     // Byte 2: Anzahl Nutzbytes: 6
		senden[3] = String.valueOf(terminal);// Byte 3: Terminaladresse
		// Nutzdaten:
		senden[4] = "238";                   // Byte 0: Parameter lesen: 0xEE
		senden[5] = "0";                     // Byte 1: Bereichs-Nummer
		senden[6] = "0";                     // Byte 2: Bereichs-Nummer
		senden[7] = "8";                     // Byte 3: Anzahl 16-Bit Werte (255 maximal)
		senden[8] = String.valueOf(checksumme(senden));

		return senden;
	}

	// Parameter ändern
	public static String[] se_change_params(int terminal)
	{
		// The four parameter bytes are fixed; the binary comments show the bit patterns sent.
		String[] senden = new String[10];    // 10 Stellen

		senden[0] = "0";                     // Byte 0: Timeout-Wert: 0
		senden[1] = "0";                     // Byte 1: Fehlerinformation: 0
		senden[2] = "7";                     // Byte 2: Anzahl Nutzbytes: 7
		senden[3] = String.valueOf(terminal);// Byte 3: Terminaladresse
		// Nutzdaten:
		senden[4] = "239";                   // Byte 0: Parameter ändern: 0xEF
		senden[5] = "96";                    // Byte 1: Nutzbytes: 0x01-0xFF (Nutzbyte 0)  //binär: 01100000 = 0x60
		senden[6] = "100";                   // Byte 2: Nutzbytes: 0x01-0xFF (Nutzbyte 1)  //binär: 01100100 = 0x64
		senden[7] = "250";                   // Byte 3: Nutzbytes: 0x01-0xFF (Nutzbyte 2)  //binär: 11111010 = 0xFA
		senden[8] = "16";                    // Byte 4: Nutzbytes: 0x01-0xFF (Nutzbyte 3)  //binär: 00010000 = 0x10
		senden[9] = String.valueOf(checksumme(senden));

		return senden;
	}

}
