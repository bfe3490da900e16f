/*
 * Drives a terminal over a serial device using hex-string frames wrapped in 02 … 03, and turns
 * polled card reads into access decisions, gate commands and logged events. pollbetrieb reads the
 * device and splits the hex reply into 12-digit records. It hands each card number to
 * buchungVerarbeiten and each status byte to zutrittsStatusSatz. buchungVerarbeiten asks
 * getBerechtigung, which walks the card, employee, week-plan and day-plan tables, then answers
 * with "01" or "02" through sendKommandosteuerung and records the event. zutrittsStatusSatz keeps
 * the eight input bits and their change flags in instance fields and pushes them to every
 * registered Optokoppler, while all device traffic goes through the inner Kommunikation class.
 */
package communication;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

import javax.comm.PortInUseException;

import org.w3c.dom.Node;

public class TerminalWOZ extends Terminal
{
	// WOZ Protokoll - Zeichen
	static int TimeoutStandard = 750;
	/**
	 * These have the same byte values as the "02" and "03" hex digits that kommunizieren puts
	 * around each outgoing frame.
	 */
	static char STX = (char) 02; // 0x02 (ASCII: Start Of Text)
	static char ETX = (char) 03; // 0x03 (ASCII: End Of Text)

	// Status des Optokopplers dieses Terminals
	boolean optokopplerBestromt = false;
	/**
	 * bit0 to bit7 mirror the bits of the last status byte; each _changed flag is raised when its
	 * bit flips and is never cleared in this class.
	 */
	boolean bit0 = false;
	boolean bit0_changed = false;
	boolean bit1 = false;
	boolean bit1_changed = false;
	boolean bit2 = false;
	boolean bit2_changed = false;
	boolean bit3 = false;
	boolean bit3_changed = false;
	boolean bit4 = false;
	boolean bit4_changed = false;
	boolean bit5 = false;
	boolean bit5_changed = false;
	boolean bit6 = false;
	boolean bit6_changed = false;
	boolean bit7 = false;
	boolean bit7_changed = false;

	// Pflichtmethoden von Terminal anpassen ...
	public void init()
	{

	}

	// Gibt Typ und Bezeichnung des Terminals aus
	public void melden()
	{
		System.out.println("Ich bin ein Dongel (" + typ + ") und heisse: " + bezeichnung);
	}
	
	/**
	 * Bei TerminalWOZ ohne Funktion.
	 * 
	 * @return	immer true
	 */
	public boolean maInfoLaden(boolean direkt, String ausweis, String sDatum, String sZeit, boolean anwesend)
	{
		return true;
	}

	// Sendet einen Befehlsstring an das Terminal.
	// Der Befehl ist im Hexformat.
	public String sendString(boolean direkt, String hexBefehl)
	{
		TH_Utility.TH_HexStringToString(hexBefehl);

		// Terminal number and command id stay empty, so the frame is just "02" + hexBefehl + "03";
		// write and read are both on, so the terminal's reply comes back as a hex string.
		Kommunikation kommunikationsdaten = new Kommunikation();
		kommunikationsdaten.setKommando_id("");
		kommunikationsdaten.setTerminal_nr("");
		kommunikationsdaten.setDaten(hexBefehl);
		int timeout = WOZ.TimeoutStandard;
		kommunikationsdaten.kommunizieren(direkt, timeout, true, true, false);
		// Antwort des Terminals zurueckgeben
		String ausgaben_Rueckgabe = kommunikationsdaten.getInput();

		return ausgaben_Rueckgabe;
	}

	public void getOptokopplerStatus(boolean direkt, boolean alarmeLoeschen)
	{
		// nutzlos bei TerminalWOZ
		return;
	}

	// Sendet ein Kommando zur Steuerung der Anlage an das Terminal
	public void sendKommandosteuerung(boolean direkt, String kommando)
	{

		// Write-only exchange (read is false); for example, kommando "01" goes out as the hex
		// frame "020103", which decodes to the bytes 02 01 03.
		Kommunikation kommunikationsdaten = new Kommunikation();
		kommunikationsdaten.setTerminal_nr("");
		kommunikationsdaten.setKommando_id("");
		kommunikationsdaten.setDaten(kommando);
		kommunikationsdaten.kommunizieren(direkt, WOZ.TimeoutStandard, true, false, false);

		return;
	}

	// bei TerminalWOZ ohne Funktion
	public void getDaten(boolean direkt)
	{
		return;
	}

	// zyklische Abfrage des Terminals
	public void pollbetrieb(boolean direkt)
	{
		// Read-only exchange with empty data, so nothing is written and the input holds whatever
		// the device delivered within the timeout.
		Kommunikation kommunikationsdaten = new Kommunikation();
		kommunikationsdaten.setTerminal_nr("");
		kommunikationsdaten.setKommando_id("");
		kommunikationsdaten.setDaten("");
		kommunikationsdaten.kommunizieren(direkt, WOZ.TimeoutStandard, false, true, false);
		String tmpString = kommunikationsdaten.getInput();

		// The reply is cut into 12-hex-digit (6-byte) records, and a trailing piece shorter than
		// 12 digits is ignored. Example: "02ABCDEF0103" gives teilinput "ABCDEF01", card "ABCDEF"
		// and status byte "01".
		for (int i = 0; i + 12 <= tmpString.length(); i = i + 12)
		{
			// Daten aus dem String rausschneiden
			String teilinput = tmpString.substring(i + 2, i + 10);

			if (teilinput.length() >= 8)
			{
				// Zutritt ?
				if (teilinput.matches("000000.*") == false)
				{
					buchungVerarbeiten(teilinput.substring(0, 6));
				}
				// Statusmeldung des Terminals
				zutrittsStatusSatz(true, teilinput);
			}
		}
	}

	// Kommunizieren mit Terminal
	public class Kommunikation
	{
		/**
		 * terminal_nr, kommando_id and daten are concatenated in this order into the frame body,
		 * so each must already be hex text.
		 */
		String terminal_nr;
		String kommando_id;
		String daten;
		String output;
		String input; // Inhalt im HEX-Format
		int errorcode = 0;
		String errordesc = "";
		// Fehler an der Folgenschnittstelle
		boolean deviceError = false;

		public void setTerminal_nr(String wert)
		{
			terminal_nr = wert;
		}

		public String getTerminal_nr()
		{
			return terminal_nr;
		}

		public void setKommando_id(String wert)
		{
			kommando_id = wert;
		}

		public String getKommando_id()
		{
			return kommando_id;
		}

		public void setDaten(String wert)
		{
			daten = wert;
		}

		public String getDaten()
		{
			return daten;
		}

		public void setOutput(String wert)
		{
			output = wert;
		}

		public String getOutput()
		{
			return output;
		}

		public void setInput(String wert)
		{
			input = wert;
		}

		public String getInput()
		{
			return input;
		}

		public void setErrorcode(int wert)
		{
			errorcode = wert;
		}

		public int getErrorcode()
		{
			return errorcode;
		}

		public void setErrordesc(String wert)
		{
			errordesc = wert;
		}

		public String getErrordesc()
		{
			return errordesc;
		}

		public void setDeviceError(boolean wert)
		{
			deviceError = wert;
		}

		public boolean getDeviceError()
		{
			return deviceError;
		}

		/**
		 * Returns false only when direkt is set and the port cannot be opened. A
		 * PortInUseException is logged and still yields true with whatever input was set. Without
		 * direkt, no port check or reopen happens at all.
		 */
		public boolean kommunizieren(boolean direkt, int timeout, boolean write, boolean read, boolean readCheck)
		{
			// Cleared first, so a failed open leaves the caller an empty reply rather than the
			// previous one.
			setInput("");

			// Port da? Evtl. erneuert öffnen
			if (direkt && device.getPortOpened(commDefinition) == false)
			{
				if (!device.open(commDefinition))
				{
					System.out.println("Port kann nicht ge\u02c6ffnet werden!");
					setDeviceError(true);
					return false;
				}
			}

			// Port hat die erlaubte Fehleranzahl erreicht? Neu öffnen
			if ((direkt) && (device.getErrorCount() >= Device.maxErrorCount))
			{
				// Once the device's error count reaches Device.maxErrorCount, the port is closed
				// and reopened before this exchange.
				device.close();
				if (!device.open(commDefinition))
				{
					System.out.println("Port kann nicht ge\u02c6ffnet werden!");
					setDeviceError(true);
					return false;
				}
			}

			// Daten zusammensetzen, eingerahmt von STX und ETX
			String body = this.getTerminal_nr() + this.getKommando_id() + this.getDaten();
			// Builds hex text, not raw bytes; TH_HexstringToBytearray turns it into the STX … ETX
			// frame. Example: daten "01" gives "020103".
			String out = "02" + body + "03";
			// setze Ausgabestring im Hex-String-Format
			setOutput(out);
			setInput("");
			try
			{
				if (write)
				{
					// Fixed pauses pace each frame: 200 ms before clearing the device, 50 ms after
					// clearing and 50 ms after writing.
					TH_Utility.TH_sleep(200);
					device.clear();
					TH_Utility.TH_sleep(50);
					device.setOutput(TH_Utility.TH_HexstringToBytearray(getOutput()));
					device.write();
					TH_Utility.terminallog(id, "Out:", getOutput(), protokoll, false);
					TH_Utility.TH_sleep(50);
				}

				int maxVersuche = 3;
				if (!readCheck) maxVersuche = 1;
				maxVersuche = 1;

				if (read)
				{
					// Each pass reads once and overwrites input, so only the last read's bytes are
					// kept.
					for (int i = 1; i <= maxVersuche; i++)
					{
						// Bestätigung lesen
						device.read(Device.Hardware_WOZ, timeout);

						TH_Utility.TH_sleep(5);
						byte[] bytein = device.getInput();

						// Nullbytes am Anfang entfernen
						while (bytein.length > 0 && bytein[0] == 0)
						{
							// Leading zero bytes are dropped one at a time by copying into a
							// shorter array, for example 00 00 02 41 becomes 02 41. An all-zero
							// read ends as an empty array and an empty input string.
							byte[] dummy = new byte[bytein.length - 1];
							System.arraycopy(bytein, 1, dummy, 0, bytein.length - 1);
							bytein = dummy;
						}

						// Ergebnis als Hex-String setzen
						setInput(TH_Utility.TH_ByteArrayToHexstring(bytein));
						TH_Utility.terminallog(id, "In:", getInput(), protokoll, protokoll);
					}

				}

			}

			catch (PortInUseException e)
			{
				TH_Utility.exceptionlog(e, true, true);
			}

			return true;
		}

		// ----------------------------
		// Checksummenberechnung
		// ----------------------------
		private int getChecksumme(String basisdaten)
		{
			// Sums the character codes and reduces them modulo 65535, so the result lies in
			// 0..65534; for example, "AB" gives 65 + 66 = 131.
			int len = basisdaten.length();
			int checksumme = 0;
			for (int i = 0; i < len; i++)
			{
				checksumme += basisdaten.charAt(i);
			}

			checksumme = checksumme % 65535;
			return checksumme;
		}

	}

	//
	// Wenn ein Kartenleser an dem Terminalport Daten sendet,
	// muss hier die Ziffernkombination bereitgestellt werden.
	//
	public String getKartennummerFromRohwert(String rohwert)
	{
		// Left-pads with zeros to exactly 11 characters, and longer input keeps only its last 11.
		// Example: "ABCDEF" becomes "00000ABCDEF".
		rohwert = "00000000000" + rohwert;
		rohwert = rohwert.substring(rohwert.length() - 11);

		return rohwert;
	}

	public boolean buchungVerarbeiten(String daten)
	{
		boolean freigeschaltet = false;
		// Input shorter than six characters yields false without any event; every other path
		// returns true, including a failed database insert.
		if ((daten.length() < 6)) return false;

		// Ereignis erzeugen
		Ereignis ereignis = new Ereignis();
		ereignis.terminal_id = this.id;
		
		// Ereignis nachrüsten mit Daten aus Rohdaten
		ereignis.ausweis = getKartennummerFromRohwert(daten);
		// getBerechtigung also fills ereignis.personal, which the event then carries to the event
		// manager.
		freigeschaltet = getBerechtigung(ereignis);

		// The terminal gets "01" for an allowed card and "02" for a refused one, sent as a
		// write-only frame before the event is recorded.
		if (freigeschaltet)
			sendKommandosteuerung(true, "01");
		else
			sendKommandosteuerung(true, "02");

		if (freigeschaltet)
		{
			// Buchung okay
			ereignis.typtext = "gueltiger Zutritt";
			ereignis.zt_code = "1";
		} else
		{
			// dieser Ausweis hat keine Berechtigung
			ereignis.typtext = "ungueltiger Zutrittsversuch";
			ereignis.zt_code = "x";
		}

		// Wenn CW Zutrittssystem vorhanden
		if (Main.myAllgemeinManager.connectiontype == 2)
		{
			// Ereignissatz in die DB schreiben
			try (Statement stmtCW = Main.myAllgemeinManager.conCW.createStatement())
			{

				// Datums an DB uebergeben
				String terminal = String.format("%8d", id);
				// The date uses the JDBC escape form {d 'YYYY-MM-DD'}, taken from the event's
				// timestamp.
				String datumx = "{d '" + String.format("%1$tY-%1$tm-%1$td", ereignis.timestamp) + "'}";
				// Time is stored as seconds since midnight: 14:30:15 gives (14·60 + 30)·60 + 15 =
				// 52215.
				String zeitx = String.valueOf((ereignis.timestamp.get(Calendar.HOUR_OF_DAY) * 60 + ereignis.timestamp
						.get(Calendar.MINUTE)) * 60 + ereignis.timestamp.get(Calendar.SECOND));
				ereignis.eintritt = 0;
				ereignis.zusatzdaten = "";

				// Values are spliced into the SQL text. The terminal id is right-aligned to eight
				// characters (id 5 becomes seven spaces then 5), and Kennzeichen is always '2'.
				String insertCW = "INSERT INTO GBUCHUNG ( "
						+ "Terminal, "
						+ "Kennzeichen, "
						+ "Kartennummer, "
						+ "ZT_Code, "
						+ "Zusatzdaten, "
						+ "Eintritt, "
						+ "Buchungsdatum, "
						+ "Buchungszeit) VALUES ( " + "'" + terminal + "'" + ", " + "'2'" + ", " + "'" + ereignis.ausweis
						+ "'" + ", " + "'" + ereignis.zt_code + "'" + ", " + "'" + ereignis.zusatzdaten + "'"
						+ ", " + String.format("%1d", ereignis.eintritt) + ", " + datumx + ", " + zeitx + " );";

				stmtCW.executeUpdate(insertCW);
				Main.myAllgemeinManager.conCW.commit();
			} catch (SQLException sqle)
			{
				TH_Utility.exceptionlog(sqle, true, true);
				// On SQL failure the method returns before addEreignis, so the event is logged as
				// an exception but never handed to the event manager.
				return true;
			}
		}

		// Ereignis protokollieren, ohne weitere Aktion
		myEreignisManager.addEreignis(ereignis);

		return true;
	}

	/**
	 * Records a free-text event with zt_code "1" without talking to the terminal or the database;
	 * always returns true.
	 */
	public boolean ereignisAnzeigen(String ereignistext)
	{
		boolean freigeschaltet = false;

		// Ereignis erzeugen
		Ereignis ereignis = new Ereignis();
		ereignis.terminal_id = this.id;
		ereignis.typtext = ereignistext;
		ereignis.zt_code = "1";
		ereignis.eintritt = 0;
		ereignis.zusatzdaten = "";

		// Ereignis protokollieren, ohne weitere Aktion
		myEreignisManager.addEreignis(ereignis);

		return true;
	}

	/**
	 * Decides access through a chain of single-row lookups: the card to Ausweis.Nummer, that to an
	 * Arbeitne row, then a week plan, today's day plan and up to five time windows. Any missing
	 * link returns false, and any exception is logged and returns false.
	 */
	private boolean getBerechtigung(Ereignis ereignis)
	{
		try
		{
			boolean berechtigung = false;
			String terminal = String.format("%8d", id); // Terminalnummer rechtsbuendig auf 8 Stellen

			String select = "Select Nummer From Ausweis Where Ausweis = '" + ereignis.ausweis + "'";

			String[] ausweis = TH_UtilitySQL.TH_SQL_Select(select, 1);

			// Mitarbeiterdaten initialisieren
			ereignis.personal = new Personal();
			// Blank employee fields are set before any lookup, so an unknown card still leaves
			// ereignis.personal filled with empty strings.
			ereignis.personal.id = "";
			ereignis.personal.vorname = "";
			ereignis.personal.nachname = "";
			ereignis.personal.bild = "";

			// A null first column is treated as no matching row.
			if (ausweis[0] == null) return berechtigung;

			select = "Select Arbeitnehm, Vorname, Nachname, Picturefile, Termgruppe From Arbeitne Where Ausweis = '"
					+ ausweis[0]
					+ "'";
			String[] arbeitne = TH_UtilitySQL.TH_SQL_Select(select, 5);
			if (arbeitne[0] == null) return berechtigung;

			// Mitarbeiterdaten speichern
			ereignis.personal.id = arbeitne[0];
			ereignis.personal.vorname = arbeitne[1];
			ereignis.personal.nachname = arbeitne[2];
			// Upper-cased first, so the folder match and the .GIF/.JPG removal below work on any
			// letter case.
			ereignis.personal.bild = arbeitne[3].toUpperCase();

			String termgruppe = arbeitne[4];

			// Bildpfad auf den Dateinamen kuerzen
			int indexOf = ereignis.personal.bild
					.indexOf("VTERMINAL\\TUERVISUAL\\IMAGES\\");
			if (indexOf >= 0)
			{
				// 28 is the length of the folder prefix, so only the part after it stays;
				// ...\VTERMINAL\TUERVISUAL\IMAGES\A123.JPG ends as A123 once the extension is
				// removed.
				ereignis.personal.bild = ereignis.personal.bild.substring(indexOf + 28);
			}

			// Dateiendung entfernen
			ereignis.personal.bild = ereignis.personal.bild.replace(".GIF", "");
			ereignis.personal.bild = ereignis.personal.bild.replace(".JPG", "");

			select = "Select Aenderung, Aend_aktiv, Aend_zeitplan From T_Arbeit Where Arbeitnehm = '"
					+ ereignis.personal.id
					+ "' and "
					+ "Terminal = "
					+ "'" + terminal + "'";

			String[] t_arbeit = TH_UtilitySQL.TH_SQL_Select(select, 3);

			select = "Select Aktiv, Zeitplan From T_TermGr Where TermGruppe = '"
					+ termgruppe
					+ "' and "
					+ "Terminal = "
					+ "'" + terminal + "'";

			String[] t_termgr = TH_UtilitySQL.TH_SQL_Select(select, 2);

			String zeitplan = null;
			// An active per-employee override (Aenderung and Aend_aktiv both "1") wins. Otherwise
			// the terminal group's plan is used only if its Aktiv is "1"; if neither applies,
			// zeitplan stays null and access is denied.
			if (t_arbeit[0] != null && t_arbeit[0].equalsIgnoreCase("1") && t_arbeit[1].equalsIgnoreCase("1"))
			{
				zeitplan = t_arbeit[2]; // Arbeitne Arbeitsplan
			} else
			{
				if (t_termgr[0] != null && t_termgr[0].equalsIgnoreCase("1")) zeitplan = t_termgr[1]; // Termgruppe
																										// Arbeitsplan
			}

			String tagesplan = null;
			if (zeitplan != null)
			{
				// normaler Fall ...
				select = "Select TPlan_Mo, TPlan_Di, TPlan_Mi, TPlan_Do, TPlan_Fr, TPlan_Sa, TPlan_So From ZT_WPlP Where WPlan = '      "
						+ zeitplan
						+ "'";

				String[] zt_WPlP = TH_UtilitySQL.TH_SQL_Select(select, 7);

				// Calendar counts Sunday=1 … Saturday=7. Subtracting 2 gives Monday=0 …
				// Saturday=5, and Sunday's -1 becomes 6, matching the TPlan_Mo … TPlan_So column
				// order.
				int dayOfWeek = ereignis.timestamp.get(Calendar.DAY_OF_WEEK) - 2;
				if (dayOfWeek < 0) dayOfWeek = 6;

				tagesplan = zt_WPlP[dayOfWeek]; // Wochenzeitplan Wochentag = tagesplan
			}

			if (tagesplan != null)
			{
				// normaler Fall ...
				select = "Select Zeit1Von, Zeit1Bis, Zeit2Von, Zeit2Bis, Zeit3Von, Zeit3Bis, Zeit4Von, Zeit4Bis, Zeit5Von, Zeit5Bis From ZT_TPlP Where TPlan = '"
						+ tagesplan
						+ "'";

				String[] zt_TPlP = TH_UtilitySQL.TH_SQL_Select(select, 10);

				// Windows are in minutes since midnight. Entries left at 0 after a parse or null
				// failure form empty 0–0 windows, which the check below skips.
				int[] zeitVon = { 0, 0, 0, 0, 0 };
				int[] zeitBis = { 0, 0, 0, 0, 0 };
				try
				{
					zeitVon[0] = Integer.parseInt(zt_TPlP[0]);
					zeitBis[0] = Integer.parseInt(zt_TPlP[1]);
					zeitVon[1] = Integer.parseInt(zt_TPlP[2]);
					zeitBis[1] = Integer.parseInt(zt_TPlP[3]);
					zeitVon[2] = Integer.parseInt(zt_TPlP[4]);
					zeitBis[2] = Integer.parseInt(zt_TPlP[5]);
					zeitVon[3] = Integer.parseInt(zt_TPlP[6]);
					zeitBis[3] = Integer.parseInt(zt_TPlP[7]);
					zeitVon[4] = Integer.parseInt(zt_TPlP[8]);
					zeitBis[4] = Integer.parseInt(zt_TPlP[9]);
				} catch (NumberFormatException e)
				{
					TH_Utility.exceptionlog(e, true, true);
				} catch (NullPointerException e)
				{
					TH_Utility.exceptionlog(e, true, true);
				}

				for (int i = 0; i < 5; i++)
				{
					int aktuelleZeit = ereignis.timestamp.get(Calendar.HOUR_OF_DAY) * 60
							+ ereignis.timestamp.get(Calendar.MINUTE);
					// Both ends are inclusive, and a window with equal start and end never
					// matches. Example: 08:15 is 495 minutes, so the window 480–1020 grants
					// access.
					if ((zeitVon[i] != zeitBis[i]) && (zeitVon[i] <= aktuelleZeit) && (zeitBis[i] >= aktuelleZeit))
					{
						berechtigung = true;
						break;
					}
				}
			}

			return berechtigung;
		} 
		catch (Exception e)
		{
			TH_Utility.exceptionlog(e, true, true);
			return false;
		}
	}

	private void zutrittsStatusSatz(boolean direkt, String daten)
	{
		// Needs at least the six card digits plus the two-digit status byte.
		if (daten.length() < 8)
		{
			return;
		}

		String status = daten.substring(6, 8);
		int stati = 0;
		try
		{
			// On a parse failure stati stays 0, so every bit is treated as cleared.
			stati = TH_Utility.TH_HexstringToInt(status);
		} catch (NumberFormatException e)
		{
			TH_Utility.exceptionlog(e, true, true);
		}

		// Each bit k of the status is copied into bitk, and bitk_changed is raised whenever the
		// stored value flips.
		if ((stati & 1) == 1)
		{
			if (bit0 == false) bit0_changed = true;
			bit0 = true;
		} else
		{
			if (bit0 == true) bit0_changed = true;
			bit0 = false;
		}

		if ((stati & 2) == 2)
		{
			if (bit1 == false) bit1_changed = true;
			bit1 = true;
		} else
		{
			if (bit1 == true) bit1_changed = true;
			bit1 = false;
		}

		if ((stati & 4) == 4)
		{
			if (bit2 == false) bit2_changed = true;
			bit2 = true;
		} else
		{
			if (bit2 == true) bit2_changed = true;
			bit2 = false;
		}

		if ((stati & 8) == 8)
		{
			if (bit3 == false) bit3_changed = true;
			bit3 = true;
		} else
		{
			if (bit3 == true) bit3_changed = true;
			bit3 = false;
		}

		if ((stati & 16) == 16)
		{
			if (bit4 == false) bit4_changed = true;
			bit4 = true;
		} else
		{
			if (bit4 == true) bit4_changed = true;
			bit4 = false;
		}

		if ((stati & 32) == 32)
		{
			if (bit5 == false) bit5_changed = true;
			bit5 = true;
		} else
		{
			if (bit5 == true) bit5_changed = true;
			bit5 = false;
		}

		if ((stati & 64) == 64)
		{
			if (bit6 == false) bit6_changed = true;
			bit6 = true;
		} else
		{
			if (bit6 == true) bit6_changed = true;
			bit6 = false;
		}

		if ((stati & 128) == 128)
		{
			if (bit7 == false) bit7_changed = true;
			bit7 = true;
		} else
		{
			if (bit7 == true) bit7_changed = true;
			bit7 = false;
		}

		// Counts as energized only when the status is exactly 1; for example, 0x03 sets bit0 but
		// leaves optokopplerBestromt false.
		if (stati == 1)
		{
			// Optokoppler ist bestromt
			optokopplerBestromt = true;
		} else
		{
			optokopplerBestromt = false;
		}

		try
		{
			// Every Optokoppler in the manager is told to re-read this terminal's state. A
			// concurrent modification is logged, and the remaining ones are skipped.
			Iterator x = myOptokopplerManager.getVector().iterator();
			while (x.hasNext())
			{
				Optokoppler ok = (Optokoppler) x.next();
				ok.terminalZustaendeAktualisieren(this);
			}
		} catch (ConcurrentModificationException e)
		{
			TH_Utility.exceptionlog(e, true, true);
		}
	}

	public boolean goOnline()
	{
		// goOnline and the methods below through getTerminal return true without touching the
		// device.
		return true;
	}

	public boolean kfz_laden(boolean direkt, KFZ kfz)
	{
		return true;
	}

	public boolean fachinitialisierung(boolean direkt)
	{
		return true;
	}

	public boolean relaisSetzen(boolean direkt, boolean setzen)
	{
		return true;
	}
	
	public boolean relaisSetzenSekunden(boolean direkt, int sekunden)
	{
		return true;
	}

	public boolean getTerminal(Node node)
	{
		return true;
	}

	public String nurLesen(boolean direkt)
	{
		// No read is performed; the result is always empty.
		return "";
	}

    public boolean datumzeitSetzen(boolean direkt, Calendar now)
    {
    	return true;    	
    }
}
