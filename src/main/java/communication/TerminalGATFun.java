/*
 * Drives a terminal over a serial device by building hex-string frames, sending them and reading
 * the replies. pollbetrieb reads one frame and acts on its third byte. E5 switches the terminal to
 * master mode. 80 is a card request: it looks up the person, checks parking status and balance,
 * shows two display lines through onlineAnfrage and stores bookings. Every exchange goes through a
 * fresh Kommunikation, which frames the data and uses the outer device, commDefinition, id and
 * protokoll fields, so those must be set before any call.
 */
package communication;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.Calendar;

import javax.comm.PortInUseException;

import org.w3c.dom.Node;

public class TerminalGATFun extends Terminal
{
	
//FunTerminalspezifische Deklarationen	
	static int TimeoutStandard = 10000;		//Timeout eines Aufrufes in Millisekunden, wenn nicht als Parameter übergeben 
	static char STX = 0x02;
	static char ETX = 0x03;
	boolean optokopplerBestromt = false;
	
	public void init()
	{
		
	}

	public void melden()
	{
		// Prints the terminal's typ and bezeichnung to standard output.
		System.out.println("Ich bin ein GATFun (" + this.typ + ") und heisse: " + this.bezeichnung);
	}
	
	
//Basis-Funktionen	
	public String sendString(boolean direkt, String hexBefehl)
	{
		return "";
	}

	
//Terminalspezifische Funktionen
	public void getOptokopplerStatus(boolean direkt, boolean alarmeLoeschen)
	{
		
	}
	
	public void sendKommandosteuerung(boolean direkt, String kommando)
	{
		
	}
	
	public void getDaten(boolean direkt)
	{
		
	}

	public boolean maInfoLaden(boolean direkt, String ausweis, String sDatum, String sZeit, boolean anwesend)
	{
		return true;
	}

	public void pollbetrieb(boolean direkt)
	{
		// Poll only listens: nothing is sent and one read is done, so the empty terminal number,
		// command and data only shape the unused output frame.
		boolean write = false;
		boolean read = true;
		boolean readCheck = false;
		Kommunikation kommunikationsdaten = new Kommunikation();
		
		kommunikationsdaten.setTerminal_nr("");
		kommunikationsdaten.setKommando_id("");
		kommunikationsdaten.setDaten("");
		kommunikationsdaten.kommunizieren(direkt, TimeoutStandard, write, read, readCheck);

		String input = kommunikationsdaten.getInput();
		// Eight hex characters are four bytes; the command is the third byte, hex characters 4 and
		// 5.
		if (input.length() >= 8)
		{
			String kommando = input.substring((2 + 2), (2 + 2) + 2);
			if (kommando.equalsIgnoreCase("E5"))				//Mastermode aktivieren
			{
				mastermodeAktivieren(direkt, "00");
			}
			else if (kommando.equalsIgnoreCase("80"))	//Anfrage über Terminal
			{
				// A card request must be longer than 70 hex characters so that the card number at
				// characters 62 to 67 is present.
				if (input.length() > ((2 + 2) + 2 + (16 * 4)))
				{
					boolean freigabe = false;
					Ereignis ereignis_neu = new Ereignis();
				   		ereignis_neu.terminal_id = id;
				   		//Kartennummer aus den Hex-Zeichen 62 bis 67
				   		ereignis_neu.ausweis = "00000" + input.substring(62, 68);
				 		
				 		// The lookup uses the padded number before an all-zero number is blanked
				 		// below.
				 		ereignis_neu.personal = myPersonalManager.getPersonalFromAusweis(ereignis_neu.ausweis);
				 		
				 		if (ereignis_neu.ausweis.equals("00000000000"))
				 			ereignis_neu.ausweis = "";
				 		if (ereignis_neu.ausweis.length() != 11)
				 			ereignis_neu.ausweis = "";
				 		
				 		// An unknown card gets an empty placeholder person, so the empty id skips
				 		// the parking checks and falls through to the not-authorised message.
				 		if (ereignis_neu.personal == null)
				 		{
				 			ereignis_neu.personal = new Personal();
				 			
				 			ereignis_neu.personal.id = "";
				 			
				 			ereignis_neu.personal.vorname = "";
				 			ereignis_neu.personal.nachname = "";
				 			ereignis_neu.personal.bild = "";
				 		}
				 		
				   		ereignis_neu.timestamp.clear();
				   		// The booking time is the moment of the request, and the parking cost
				   		// below is computed for it.
				   		ereignis_neu.timestamp = Calendar.getInstance();
				 		
				   		ereignis_neu.eintritt = 0;
						
				   		if (ereignis_neu.personal.id.length() > 0)
				   		{
				   			int parkplatzStatus = 0;
				    		int kosten = 0;
				    		int betrag = 0;
				    		
				    		parkplatzStatus = ereignis_neu.personal.getParkplatzStatus();
				    		betrag = ereignis_neu.personal.getParkplatzBetrag();

				    		// Status 99 lets the car out free: status "00" (accept) on the
				    		// display, cost 0, and the status is reset to 0 without any booking.
				    		if (parkplatzStatus == 99)
				    		{
				    			//Hinschreiben 
					    		this.onlineAnfrage(direkt, "00",
				    				TH_Utility.TH_StringToHexString("AUF WIEDERSEHEN"), TH_Utility.TH_StringToHexString("KOST:" + 0 + " REST:" +
					    			new DecimalFormat("000").format(betrag)));

					    		//PARKPLATZ: Status auf Out setzen
					    		ereignis_neu.personal.parkplatzStatusSpeichern(0);
					    		return;
				    		}
							
				    		// Any status other than 1 (inside) is refused with display status "01"
				    		// and an online booking carrying code 2.
				    		if (parkplatzStatus != 1)
				    		{
				    			//Hinschreiben 
				    			this.onlineAnfrage(direkt, "01",
				    					TH_Utility.TH_StringToHexString("KFZ AUSSERHALB"), TH_Utility.TH_StringToHexString("KOST:" + 0 + " REST:" +
					    				new DecimalFormat("000").format(betrag)));

				    			//Onlinebuchung mit Fehlercode
				    			ereignis_neu.zt_code = "2";			//Code 2: nicht berechtigt falscher Status (Meldung)
				    			ereignis_neu.speichernOnlinebuchung();
				    			
				    			return;
				    		}
				    		
				    		//Status ist 'im Haus', jetzt Kosten prüfen
				    		kosten = ereignis_neu.personal.getParkplatzKosten(ereignis_neu.timestamp);
				    		
				    		// With too little balance the card is refused; for example cost 120
				    		// and balance 50 show "KOST:120REST:050", since the "000" format pads
				    		// to at least three digits.
				    		if (betrag < kosten)
				    		{
				    			//Hinschreiben 
					    		this.onlineAnfrage(direkt, "01",
				    				TH_Utility.TH_StringToHexString("KARTE AUFLADEN"), TH_Utility.TH_StringToHexString("KOST:" +
					    			new DecimalFormat("000").format(kosten) + "REST:" + new DecimalFormat("000").format(betrag)));

					    		ereignis_neu.zt_code = "2";			//Code 2: nicht berechtigt falscher Status (Meldung)
					    		ereignis_neu.speichernOnlinebuchung();

					    		return;
				    		}
				    		
				    		if (betrag >= kosten)
				    		{
					    		// Only a real charge changes the balance; for example a balance of
					    		// 500 and a cost of 120 store 380 and show "KOST:120REST:380".
					    		if (kosten > 0)
				    			{
						    		//PARKPLATZ: Restbetrag speichern
					    			betrag = betrag - kosten;
							    	ereignis_neu.personal.parkplatzBetragSpeichern(betrag);
				    			}
					    		
				    			//Hinschreiben 
					    		this.onlineAnfrage(direkt, "00",
					    				TH_Utility.TH_StringToHexString("AUF WIEDERSEHEN"), TH_Utility.TH_StringToHexString("KOST:" +
						    			new DecimalFormat("000").format(kosten) + "REST:" + new DecimalFormat("000").format(betrag)));

					    		// A service booking is written only when something was charged,
					    		// while the online booking with code 1 is always written for an
					    		// accepted exit.
					    		if (kosten > 0)
					    			ereignis_neu.speichernLeistungsbuchung();

					    		ereignis_neu.eintritt = 0;					//OUT
					    		ereignis_neu.zt_code = "1";
					    		ereignis_neu.speichernOnlinebuchung();
					    		
					    		//PARKPLATZ: Status auf Out setzen
					    		ereignis_neu.personal.parkplatzStatusSpeichern(0);
								
				    			return;
				    		}
				   		}
				   		
						// Reached only when the card has no known person.
						if (!freigabe)
							//Hinschreiben und rotes Lämpchen
						this.onlineAnfrage(direkt, "01",
								TH_Utility.TH_StringToHexString("IHRE KARTE IST"), TH_Utility.TH_StringToHexString("NICHT BERECHTIGT"));
				}
			}
		}
	}
	
	
	/**
	 * Eine Verbindung zum Terminal (jeder andere, sollte danach sofort geschlossen werden) herstellen
	 * @return	Erledigt? - true: OK
	 */
	public boolean goOnline()
	{
		return true;
	}
	
	
	public boolean kfz_laden(boolean direkt, KFZ kfz)
	{
		return true;
	}


	/**
	 * Terminal auf Fachinititalisierungs-Feld setzen
	 * @return	Erledigt? - true: OK
	 */
	public boolean fachinitialisierung(boolean direkt)
	{
		return true;
	}
	
	
	/**
	 * Setzt das Relais am Terminal
	 * @param	setzen: true: einschalten, false: ausschalten 
	 * @return	Erledigt? - true: OK
	 */
	public boolean relaisSetzen(boolean direkt, boolean setzen)
	{
		return true;
	}

	
	/**
	 * Setzt das Relais am Terminal für die übergebene Zeit.
	 * @param	sekunden: Sekunden, für die es eingeschaltet werden soll. 
	 * @return	Erledigt? - true: OK
	 */
	public boolean relaisSetzenSekunden(boolean direkt, int sekunden)
	{
		return true;
	}

	public boolean getTerminal(Node node)
	{
		return true;
	}
	
	
	/**
	 * Liest Daten am Funterminal aus	
	 */
	public String nurLesen(boolean direkt)
	{
		return "";
	}
	
	
	public boolean datumzeitSetzen(boolean direkt, Calendar now)
	{
		return true;
	}

	
	/**
	 * Holds one request and its reply. Set terminal number, command id and data first, then call
	 * kommunizieren, then read input or the error fields.
	 */
	public class Kommunikation
	{
		String terminal_nr;
		String kommando_id;
		String daten;
		String output;
		
		String input;
		int errorcode = 0;
		String errordesc = "";
		
		/**
		 * Set only when the port cannot be opened; nothing here clears it again.
		 */
		boolean deviceError = false;		//Serielles Device hat Fehler
    	
		public void setTerminal_nr(String terminal_nr)
		{
			this.terminal_nr = terminal_nr;
		}
		public String getTerminal_nr()
		{
			return this.terminal_nr;
		}

		public void setKommando_id(String kommando_id)
		{
			this.kommando_id = kommando_id;
		}
		public String getKommando_id()
		{
			return this.kommando_id;
		}

		public void setDaten(String daten)
		{
			this.daten = daten;
		}
		public String getDaten()
		{
			return this.daten;
		}

		public void setOutput(String output)
		{
			this.output = output;
		}
		public String getOutput()
		{
			return this.output;
		}

		public void setInput(String input)
		{
			this.input = input;
		}
		public String getInput()
		{
			return this.input;
		}

		public void setErrorcode(int errorcode)
		{
			this.errorcode = errorcode;
		}
		public int getErrorcode()
		{
			return this.errorcode;
		}

		public void setErrordesc(String errordesc)
		{
			this.errordesc = errordesc;
		}
		public String getErrordesc()
		{
			return this.errordesc;
		}
		
		public void setDeviceError(boolean deviceError)
		{
			this.deviceError = deviceError;
		}
		public boolean getDeviceError()
		{
			return this.deviceError;
		}

		
		/**
		 * Returns false only when the port cannot be opened. A PortInUseException is logged and
		 * true is still returned, so callers must check the input to see if a reply came.
		 */
		public boolean kommunizieren(boolean direkt, int timeout, boolean write, boolean read, boolean readCheck)
		//Rückgabe	gut							true
		//			Port nicht zu öffnen		false + DeviceError
		{
			//Port nur öffnen, wenn direkt und nicht bereits offen
			setInput("");
			
			// When direkt is false the port is neither opened nor reset here, so it must already
			// be open.
			if (direkt && !device.getPortOpened(commDefinition))
			{
				if (!device.open(commDefinition))
				{
					System.out.println("Port kann nicht ge\u02c6ffnet werden!");
					setDeviceError(true);
					return false;
				}
			}
			
			//wenn zu viele Fehler aufgetreten: schließen, neu öffnen
			if (direkt && device.getErrorCount() >= Device.maxErrorCount)
			{
				// After too many device errors the port is closed and reopened to start over.
				device.close();
				if (!device.open(commDefinition))
				{
					System.out.println("Port kann nicht ge\u02c6ffnet werden!");
					setDeviceError(true);
					return false;
				}
			}
			
			
			//Ausgabestring vorbereiten
		    //Terminalnummer + Kommando id + Daten
			String basis = getTerminal_nr() + getKommando_id() + getDaten();
			
			// The length byte counts the data bytes plus one for the checksum; for example
			// "01F500" is 3 bytes, giving a count of 4.
			String anzahl = TH_Utility.TH_IntToHexstring(((basis.length()) / 2) + 1, 2);
			basis = anzahl + basis;
			// The checksum covers the length byte too, so it must be computed after the length is
			// put in front.
			String checksumme = TH_Utility.TH_IntToHexstring(getChecksumme(basis), 2);
			setOutput(basis + checksumme);
			
			setInput("");

			try
			{
				if (write)
				{
					// The pauses before clearing and writing, and after writing, give the device
					// time between frames; the last pause lets trailing bytes arrive before a
					// read.
					TH_Utility.TH_sleep(200);
					device.clear();

					TH_Utility.TH_sleep(50);
					device.setOutput(TH_Utility.TH_HexstringToBytearray(getOutput()));

					device.write();

					TH_Utility.terminallog(id, "Out:", getOutput(), protokoll, protokoll);				//Send

					//Falls eins dranhängt...
					TH_Utility.TH_sleep(50);
				}

     			// The loop runs once, since the count is set to 1 whatever readCheck is.
     			int max_versuche = 3;
     			max_versuche = 1;
     			if (!readCheck)
     				max_versuche = 1;
     			
    			for(int versuche = 1; versuche <= max_versuche; versuche++)
    			{
					if (read)
					{
						device.read(Device.Hardware_GantnerFun, timeout);

					    TH_Utility.TH_sleep(20);
					    
						byte[] input = device.getInput();

						//führende 0-Bytes entfernen
						while (input.length > 0 && input[0] == 0)
						{
							byte[] dummy = new byte[input.length - 1];
							System.arraycopy(input, 1, dummy, 0, input.length - 1);
							input = dummy;
						}

						setInput(TH_Utility.TH_ByteArrayToHexstring(input));
						
						TH_Utility.terminallog(id, "In:", getInput(), protokoll, protokoll);					//Receive
    				}
    			}
			}
			catch (PortInUseException e)
			{
				TH_Utility.exceptionlog(e, true, true);
			}

			return true;
		}
		
		
		/**
		 * XORs every two-character hex byte of the string. The decimal format and BigInteger step
		 * keep each byte's value, so the result is a plain byte XOR: for 04 01 F5 00 it is 4 xor 1
		 * = 5, xor 245 = 240, xor 0 = 240. An odd-length string throws on the last substring.
		 */
		private int getChecksumme(String basisdaten)
		{
			//Prüfwert: alle Bytes (jeweils als Dezimalzahl) nacheinander XOR verknüpfen
			//Länge, Terminal und Kommando-id gehen ein

			BigInteger checksumme = new BigInteger("0");
			
			for(int i = 0; i < basisdaten.length(); i = i + (2))		//2 Stellen zum Büchstabferl
			{
				String zeichen = basisdaten.substring(i,i + (2));
				int wert_i = TH_Utility.TH_HexstringToInt(zeichen);
				String wert_s = new DecimalFormat("000").format(wert_i);
				BigInteger bi = new BigInteger(wert_s);
				checksumme =  checksumme.xor(bi);
			}		
			
			return checksumme.intValue();
		}
	}


	/**
	 * Mastermode am Terminal setzen.
	 * @return	immer true
	 */
	public boolean mastermodeAktivieren(boolean direkt, String mode)
	{
		// Only writes, with no read, so the terminal's answer is not checked.
		Kommunikation kommunikationsdaten = new Kommunikation();
		
		kommunikationsdaten.setTerminal_nr("");
		kommunikationsdaten.setKommando_id("");
		kommunikationsdaten.setDaten("01F5" + mode);
		
		kommunikationsdaten.kommunizieren(direkt, TimeoutStandard, true, false, false);
		return true;
	}
	
	
	/**
	 * Zwei Textzeilen (als Hexstring, je höchstens 40 Hex-Zeichen) mit Status ans Display schreiben
	 * @return	immer true
	 */
	public boolean onlineAnfrage(boolean direkt, String status, String text1, String text2)
	{
		System.out.println("OnlineAnfrage:");
					
		// A limit of 40 hex characters is 20 characters of text per display line.
		if (text1.length() > 40)
			text1 = text1.substring(0, 40);
		if (text2.length() > 40)
			text2 = text2.substring(0, 40);
		//Zeilen jeweils mit ';' (3B) abgeschlossen
		String daten = "0190" + status + text1 + "3B" + text2 + "3B";
		
		Kommunikation kommunikationsdaten = new Kommunikation();
		
		kommunikationsdaten.setTerminal_nr("");
		kommunikationsdaten.setKommando_id("");
		kommunikationsdaten.setDaten(daten);
		kommunikationsdaten.kommunizieren(direkt, TimeoutStandard, true, false, false);
	
		return true;
	}
	
	
} //Ende Java-Class
