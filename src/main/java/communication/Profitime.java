/*
 * Exchanges framed packets with a time-recording terminal over a serial port and turns the records
 * it returns into booking events. Each frame carries a 5-byte header (packet type, zero, packet
 * number, zero or echo byte, terminal id) followed by the payload. kommandoAusfuehren sends one
 * text command and reads one reply; fileRead and dirRead send TYPE or DIR and then read record
 * packets until an "EOT n RECS" trailer arrives, passing each record to buchungVerarbeiten.
 * getDaten drains two files and deletes each one only after a complete read, and maInfoLaden
 * rewrites a card's presence record in the terminal's MASTATUS table. The public operations shown
 * here are getDaten and maInfoLaden, and both hold the busy flag for their whole run.
 */
package communication;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Calendar;

import javax.comm.PortInUseException;

public class Profitime extends TerminalTMC {
	/**
	 * Packet type codes carried in byte 0 of each frame; the switch statements below match on
	 * literal values, so changing a constant here does not change those cases.
	 */
	static int PakettypInit = 0x02;
	static int PakettypData = 0x03;
	static int PakettypAck = 0x04;
	static int Pakettyp = 0x05;
	static int PakettypCmd = 0x06;

	public Profitime() {
		super();
	}

	@Override
	public void getDaten(boolean direkt) {
		setBusy(true);

		Kommunikation kommunikationsdaten;

		kommunikationsdaten = fileRead("PZEDATEN");
		TH_Utility.TH_sleep(250);
		if (kommunikationsdaten.getErrorcode() == 0x60) {
			//	Daten vollständig gelesen -> Daten per DEL löschen
			kommunikationsdaten = kommandoAusfuehren("DEL PZEDATEN");
			if (kommunikationsdaten.getErrorcode() == 0) {
				System.out.println("PZEDATEN WURDE GELOESCHT !!!!!");
			}
			else
			{
				System.out.println("Fehler bei: DEL PZEDATEN!!!!!");
			}
			TH_Utility.TH_sleep(250);
		}

		kommunikationsdaten = fileRead("FGDATEN");
		TH_Utility.TH_sleep(250);
		if (kommunikationsdaten.getErrorcode() == 0x60) {
			//	Daten vollständig gelesen -> Daten per DEL löschen
			kommunikationsdaten = kommandoAusfuehren("DEL FGDATEN");
			if (kommunikationsdaten.getErrorcode() == 0) {
				System.out.println("FGDATEN WURDE GELOESCHT !!!!!");
			}
			else
			{
				System.out.println("Fehler bei: DEL FGDATEN!!!!!");
			}
			TH_Utility.TH_sleep(250);
		}
		setBusy(false);
	}

	/**
	 * State for one exchange: dataOut is the payload to send, output the full frame, input the raw
	 * reply, dataIn the payload taken out of a reply, and answer the reply text minus its 5 header
	 * characters. Error codes set by the outer class are 0 (ok), 998 (reply lacks the command
	 * echo), 999 (no data reply) and 0x60 (file read complete). The class is an inner class, so it
	 * uses the outer terminal's device, id and commDefinition.
	 */
	public class Kommunikation {
		int pakettyp = 0x00;
		byte[] dataOut;
		byte[] dataIn;
		/**
		 * Milliseconds passed to device.read as the wait time for a reply.
		 */
		int readWartezeit = 2000;
		byte[] output;
		byte[] input; 
		int errorcode = 0;
		String errordesc = "";
		String answer = "";
		
		public void setPakettyp(int pakettyp) {
			this.pakettyp = pakettyp;
		}
		public int getPakettyp() {
			return pakettyp;
		}
		public void setReadWartezeit(int readWartezeit) {
			this.readWartezeit = readWartezeit;
		}
		public int getReadWartezeit() {
			return readWartezeit;
		}
		public void setDataOut(byte[] dataOut) {
			this.dataOut = dataOut;
		}
		public byte[] getDataOut() {
			return dataOut;
		}
		public void setDataIn(byte[] dataIn) {
			this.dataIn = dataIn;
		}
		public byte[] getDataIn() {
			return dataIn;
		}
		public void setOutput(byte[] output) {
			this.output = output;
		}
		public byte[] getOutput() {
			return output;
		}
		public void setInput(byte[] input) {
			this.input = input;
		}
		public byte[] getInput() {
			return input;
		}
		public void setErrorcode(int errorcode) {
			this.errorcode = errorcode;
		}
		public int getErrorcode() {
			return errorcode;
		}
		public void setErrordesc(String errordesc) {
			this.errordesc = errordesc;
		}
		public String getErrordesc() {
			return errordesc;
		}
		public void setAnswer(String answer) {
			this.answer = answer;
		}
		public String getAnswer() {
			return answer;
		}


		/**
		 * Sends dataOut as one frame and reads a single reply into input. It always returns true;
		 * when the read throws, input stays an empty array. It also keeps the packet counter in
		 * step with the terminal.
		 */
		public boolean kommunizierenWriteRead(int timeout) {
			// 1. Port offen?
			if (!device.getPortOpened(commDefinition)) {
				device.open(commDefinition);
			}
			// 	PortMaxFehler > ReOpenPort
			if (device.getErrorCount() >= Device.maxErrorCount) {
				device.close();
				device.open(commDefinition);
			}
			// Frame length is the payload plus the 5 header bytes; for example, "DEL FGDATEN" (11
			// bytes) gives a 16-byte frame. Header bytes not set by the switch stay 0 from array
			// creation.
			output = new byte[getDataOut().length + 5];
			switch (getPakettyp()) {
				case 0x02: 
					output[0] = 0x02;
					output[1] = 0x00;
					output[2] = 0x00;
					output[3] = 0x00;
					break;
				case 0x03:
					output[0] = 0x03;
					output[1] = 0x00;
					// Only the low 8 bits of the packet counter fit in byte 2. The counter is
					// advanced after use, so consecutive data frames carry consecutive numbers.
					output[2] = (byte)getPaketnummer();
					output[3] = 0x00;
					incPaketnummer();
					break;
				case 0x06:
					output[0] = 0x06;
					output[1] = 0x00;
					output[2] = 0x00;
					output[3] = 0x00;
					break;
			}
			// Byte 4 carries the terminal id, truncated to one byte.
			output[4] = (byte)id;
			for (int i=0; i < getDataOut().length;i++) {
				output[i+5] = dataOut[i];
			}
	        device.setOutput(output);
			device.write();
			// Logfile - 'Out'
			TH_Utility.terminallog(id, "Out:", "Klartext: " + TH_Utility.TH_ByteArrayToString(device.getOutput()) + "\n" + "Hex: " + TH_Utility.TH_ByteArrayToHexstring(device.getOutput()), protokoll,protokoll);

			// Antwort empfangen
			setInput(new byte[0]);
			try {
				device.read(getReadWartezeit(), device.port);
				setInput(device.getInputBytes());
				// Logfile - 'In'
				TH_Utility.terminallog(id, "In:", "Klartext: " + TH_Utility.TH_ByteArrayToString(getInput()) + "\n" + "Hex: " + TH_Utility.TH_ByteArrayToHexstring(getInput()), protokoll,protokoll);

				// A reply of at least 3 bytes supplies the terminal's packet number in byte 2. The
				// counter is set to it plus one, so the next data frame continues the terminal's
				// sequence.
				if (getInput().length > 2) { 
					setPaketnummer(getInput()[2]);
					incPaketnummer();
				}
			} catch (PortInUseException e) {
				TH_Utility.exceptionlog(e, true, true);
			}
			setDataIn(null);
			return true;
		}
		/**
		 * Reads one frame, takes out its payload, and sends back a 5-byte acknowledgement of type
		 * 0x04. It returns true only when the received frame was a data packet (type 0x03). A
		 * failed read, an empty read, or any other frame type returns false, although any
		 * non-empty frame is still acknowledged.
		 */
		public boolean kommunizierenReadWrite(int timeout) {
			// 1. Port offen?
			if (!device.getPortOpened(commDefinition)) {
				device.open(commDefinition);
			}
			// 	PortMaxFehler > ReOpenPort
			if (device.getErrorCount() >= Device.maxErrorCount) {
				device.close();
				device.open(commDefinition);
			}
			boolean resultRead = false;
			setInput(new byte[0]);
			try {
				resultRead = device.read(getReadWartezeit(), device.port);
				setInput(device.getInputBytes());
			} catch (PortInUseException e) {
				TH_Utility.exceptionlog(e, true, true);
			}
			setDataIn(null);
			if (resultRead) {
				if (getInput().length == 0) {
					return false;
				}
				else 
				{
					// Logfile - 'In'
					TH_Utility.terminallog(id, "In:", "Klartext: " + TH_Utility.TH_ByteArrayToString(getInput()) + "\n" + "Hex: " + TH_Utility.TH_ByteArrayToHexstring(getInput()), protokoll,protokoll);
					// Nutzdaten rauslösen / vorbelegen
					int len = getInput().length - 6;
					if (len <= 0) len = 0;
					dataIn = new byte[len];
					for (int i = 5; i < getInput().length-1; i++) {
						dataIn[i-5] = input[i];
					}
					// Bestätigung senden in Abhängigkeit von Input[0] (Pakettyp)
					output = new byte[5];
					byte pakettyp = getInput()[0];
					switch(pakettyp) {
					case 0x02:
						output[0] = 0x04;
						output[1] = 0x00;
						output[2] = 0x00;
						output[3] = 0x00;
						break;
					// A data packet's acknowledgement echoes bytes 2 and 3 of the received frame.
					// Other frame types are acknowledged with zeros there.
					case 0x03:
						output[0] = 0x04;
						output[1] = 0x00;
						output[2] = getInput()[2];
						output[3] = getInput()[3];
						break;
					default:
						output[0] = 0x04;
						output[1] = 0x00;
						output[2] = 0x00;
						output[3] = 0x00;
						break;
					}
					output[4] = (byte)id;
					device.setOutput(output);
					device.write();
					
					// Logfile - 'Out'
					TH_Utility.terminallog(id, "Out:", "Klartext: " + TH_Utility.TH_ByteArrayToString(device.getOutput()) + "\n" + "Hex: " + TH_Utility.TH_ByteArrayToHexstring(device.getOutput()), protokoll,protokoll);

					// The received type is a signed byte, so the constant is cast to byte before
					// comparing.
					if (pakettyp == (byte)Profitime.PakettypData) return true;
				}
			}
			return false;
		}
	}
	/**
	 * Sends one command as a data packet, waits 100 ms, then reads one reply. The error code is 0
	 * when the reply text contains the command (the terminal echoes it), 998 when it does not, and
	 * 999 when no data packet comes back. answer gets the reply text from character 5 on.
	 */
	public Kommunikation kommandoAusfuehren(String kommando) {
		Kommunikation kommunikationsdaten = new Kommunikation();
		// Daten senden
		kommunikationsdaten.setDataOut(kommando.getBytes());
		kommunikationsdaten.setPakettyp(PakettypData);
		kommunikationsdaten.setReadWartezeit(2000);
		if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
			TH_Utility.TH_sleep(100);
			// Antwort empfangen
			if (kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
				String dummy = TH_Utility.TH_ByteArrayToString(kommunikationsdaten.getInput());
				if (dummy.indexOf(kommando)>=0) {
					kommunikationsdaten.setErrorcode(0);
				}
				else
				{
					kommunikationsdaten.setErrorcode(998);
				}
				if (dummy.length() > 5) {
					kommunikationsdaten.setAnswer(dummy.substring(5));
				}
			}
			else
			{
				kommunikationsdaten.setErrorcode(999);
			}
		}
		return kommunikationsdaten;
	}
	/**
	 * Sends "TYPE filename" and then reads up to 1000 reply packets. The first reply (i == 0) must
	 * echo the command. After that, each reply is either one record, passed to buchungVerarbeiten,
	 * or the trailer EOT + (i-1) + " RECS". For example, with two records, i=1 and i=2 are records
	 * and i=3 expects EOT + "2 RECS", which sets 0x60.
	 */
	public Kommunikation fileRead(String filename) {
		Kommunikation kommunikationsdaten = new Kommunikation();
		String kommando = "TYPE "+filename;
		String endeZeichenfolge = "";
		
		// Daten senden
		kommunikationsdaten.setDataOut(kommando.getBytes());
		kommunikationsdaten.setPakettyp(PakettypData);
		kommunikationsdaten.setReadWartezeit(2000);
		if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
			// Antwort empfangen
			for (int i=0;i<1000;i++) {
				TH_Utility.TH_sleep(100);
				if (i > 0) {
					// The expected trailer count is i-1 because iteration 0 holds the echo and not
					// a record.
					endeZeichenfolge = "" + EOT + (i-1) + " RECS";
				}
				else
				{
					endeZeichenfolge = kommando;
				}
				//	Answer löschen
				kommunikationsdaten.setAnswer("");
				if (kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
					String dummy = TH_Utility.TH_ByteArrayToString(kommunikationsdaten.getInput());
					// Reset on every packet, so the result stays 0 when the loop ends by "?*", by
					// draining, or after 1000 packets without a trailer. Only a matching trailer
					// gives 0x60.
					kommunikationsdaten.setErrorcode(0);
					if (dummy.length() > 5) {
						kommunikationsdaten.setAnswer(dummy.substring(5));
						// Here the result stays 0, so getDaten does not delete the file.
						if ((i == 0)	&&	(dummy.indexOf("?*")>=0)) {
							//	Datei nicht gefunden oder PZE-Server nicht vorhanden
							System.out.println("break;");
							break;
						}
						else
						{
							if ((i == 0)	&& (dummy.indexOf(endeZeichenfolge)<0 )) {
								//	PZE-Server vorhanden, aber noch keine Daten
								while (kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
									dummy = TH_Utility.TH_ByteArrayToString(kommunikationsdaten.getInput());
									if (dummy.indexOf(EOT+"")>=0 ) break;;
								}
								System.out.println("break;");
								break;
							}
							else
							{
								if (i>0) {
									if (dummy.indexOf(endeZeichenfolge)>=0) {
										System.out.println("break;");
										kommunikationsdaten.setErrorcode(0x60);
										break;
									}
									else
									{
										buchungVerarbeiten(kommunikationsdaten);
									}
								}
							}
						}
					}
				}
				else
				{
					kommunikationsdaten.setErrorcode(999);
					break;
				}
			}
		}
		else
		{
			kommunikationsdaten.setErrorcode(999);
		}
		return kommunikationsdaten;
	}	
	/**
	 * Same loop as fileRead but sends "DIR filename" and has no "?*" check. A first reply without
	 * the echo, error replies included, is drained up to EOT. Every later non-trailer reply is
	 * handled as a booking record.
	 */
	public Kommunikation dirRead(String filename) {
		Kommunikation kommunikationsdaten = new Kommunikation();
		String kommando = "DIR "+filename;
		String endeZeichenfolge = "";
		
		// Daten senden
		kommunikationsdaten.setDataOut(kommando.getBytes());
		kommunikationsdaten.setPakettyp(PakettypData);
		kommunikationsdaten.setReadWartezeit(2000);
		if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
			// Antwort empfangen
			for (int i=0;i<1000;i++) {
				TH_Utility.TH_sleep(100);
				if (i > 0) {
					endeZeichenfolge = "" + EOT + (i-1) + " RECS";
				}
				else
				{
					endeZeichenfolge = kommando;
				}
				//	Answer löschen
				kommunikationsdaten.setAnswer("");
				if (kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
					String dummy = TH_Utility.TH_ByteArrayToString(kommunikationsdaten.getInput());
					kommunikationsdaten.setErrorcode(0);
					if (dummy.length() > 5) {
						kommunikationsdaten.setAnswer(dummy.substring(5));
						if ((i == 0)	&& (dummy.indexOf(endeZeichenfolge)<0 )) {
							//	PZE-Server vorhanden, aber noch keine Daten
							while (kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
								dummy = TH_Utility.TH_ByteArrayToString(kommunikationsdaten.getInput());
								if (dummy.indexOf(EOT+"")>=0 ) break;;
							}
							System.out.println("break;");
							break;
						}
						else
						{
							if (i>0) {
								if (dummy.indexOf(endeZeichenfolge)>=0) {
									System.out.println("break;");
									kommunikationsdaten.setErrorcode(0x60);
									break;
								}
								else
								{
									buchungVerarbeiten(kommunikationsdaten);
								}
							}
						}
					}
				}
				else
				{
					kommunikationsdaten.setErrorcode(999);
					break;
				}
			}
		}
		else
		{
			kommunikationsdaten.setErrorcode(999);
		}
		return kommunikationsdaten;
	}
	/**
	 * Turns answer into a booking and returns false when it is shorter than 16 characters. Layout
	 * by position: characters 0–11 are the date and time, 13–14 the booking code, and 15 to the
	 * last character (exclusive) the raw card value.
	 */
	public boolean buchungVerarbeiten(Kommunikation daten) {
		String input = daten.getAnswer();
		Buchung buchung;
		if (input.length() >= 16) {
			buchung = new Buchung();
			// Terminal_id
			buchung.setTerminal_id(0);
			try
			{
				// The terminal number must be numeric. If it is non-numeric or null, the exception
				// is logged and terminal_id stays 0.
				buchung.setTerminal_id(Integer.parseInt(getTerminalnummer()));
			} catch (NumberFormatException e) {
				TH_Utility.exceptionlog(e, true, true);
			} catch (NullPointerException e) {
				TH_Utility.exceptionlog(e, true, true);
			}  
			// Ausgelesen Datum & Zeit
			buchung.setAusgelesen(Calendar.getInstance().getTimeInMillis());
			// Daten
			buchung.setDaten(input);
			// Terminaltyp
			buchung.setTerminal_typ(typ);		
			
			//	MELDUNG BEARBEITEN
			Ereignis ereignis = new Ereignis();

			//	Terminal_id
			ereignis.terminal_id = id;	//	Terminal
			ereignis.kennzeichnung = "1";	//	Buchung
			ereignis.meldung = "";
			ereignis.ausweis = getKartennummerFromRohwert(input.substring(15, input.length()-1));
			//ereignis gehoert zu einem Mitarbeiter, sonst beim Personal des Terminals suchen
			ereignis.personal = Main.myPersonalManager.getPersonalFromAusweis(ereignis.ausweis);
			if (ereignis.personal == null) {
				ereignis.personal = myPersonalManager.getPersonalFromAusweis(ereignis.ausweis);
			}
			// A card number of eleven zeros is blanked after lookup, so the status update at the
			// end is skipped for it.
			if ("00000000000".equals(ereignis.ausweis)) ereignis.ausweis = "";
			if (ereignis.personal == null) {
				// A placeholder with empty fields keeps later uses such as ereignis.personal.id
				// from hitting null.
				ereignis.personal = new Personal();
				ereignis.personal.id = "";
				ereignis.personal.vorname = "";
				ereignis.personal.nachname = "";
				ereignis.personal.bild = "";
			}
			ereignis.timestamp.clear();
			ereignis.timestamp = getDatumZeit(input.substring(0, 12));
			// The booking code is "4" plus two characters: "01" gives "401", which maps to "K".
			ereignis.buchcode = "4" + input.substring(13, 15);
			ereignis.meldung = getMeldungFromBuchungscode(ereignis.buchcode);
			ereignis.auftrag = "";
			ereignis.auftragsposition = "";
			ereignis.kostenst = "";
			ereignis.arbeitsplatz = "";
			ereignis.arbeitsgang = "";
			ereignis.menge = 0;
			
			//	CATERWARE Buchungen
			// Eintrag in DB
			if (Main.myAllgemeinManager.connectiontype == 2) {
				try {
					// The id is right-aligned to width 8 with spaces: id 7 becomes "       7".
					String terminal = String.format("%8d", id );
					String datum = "{d '" + String.format("%1$tY-%1$tm-%1$td", ereignis.timestamp ) + "'}";
					//	(Stunde*60+Minute)*60+Sekunden
					String zeit = String.valueOf(((ereignis.timestamp.get(Calendar.HOUR_OF_DAY) * 60 + ereignis.timestamp.get(Calendar.MINUTE)) * 60 + ereignis.timestamp.get(Calendar.SECOND) ));
					//	Queryerstellung
					String insertCW = "INSERT INTO GBUCHUNG ( Terminal, Kennzeichen, Kartennummer, Buchungscode, Buchungsdatum, Buchungszeit, Auftrag, AuftrPos, Kostenstelle, Arbplatz, Arbgang, Menge1) VALUES ( "
											+	"?"
											+	", '" + "1" + "'"
											+	", ?"
											+	", ?"
											+	", " + datum
											+	", " + zeit
											+	", ?"
											+	", ?"
											+	", ?"
											+	", ?"
											+	", ?"
											+	", "  + (String.format("%8d", ereignis.menge)) + " );";
					//	Datenbankzugriff
					try (PreparedStatement stmtCW = Main.myAllgemeinManager.conCW.prepareStatement(insertCW)) {
						// Parameter order follows the placeholders: Terminal, Kartennummer,
						// Buchungscode, then the five order and place columns. Kennzeichen, the
						// date, the time and Menge1 are written into the SQL text itself.
						stmtCW.setString(1, terminal);
						stmtCW.setString(2, ereignis.ausweis);
						stmtCW.setString(3, ereignis.buchcode);
						stmtCW.setString(4, ereignis.auftrag);
						stmtCW.setString(5, ereignis.auftragsposition);
						stmtCW.setString(6, ereignis.kostenst);
						stmtCW.setString(7, ereignis.arbeitsplatz);
						stmtCW.setString(8, ereignis.arbeitsgang);
						//	Query absenden!
						stmtCW.executeUpdate();
						// Committed right after the insert, so each booking is stored on its own.
						Main.myAllgemeinManager.conCW.commit();
					}
					//	Personalinformationen
					buchung.writePersonalInfo(ereignis.personal.id, ereignis.meldung);
				} catch (SQLException e) {
					TH_Utility.exceptionlog(e, true,true);
					// On an SQL error, the method logs, returns true and skips the status update
					// below.
					return true;
				}

				
			}
			
			// 	MA-Status aktualisieren
			if ((maStatusAktualisieren) && (ereignis.ausweis.length()>0))
				Main.getMyTerminalManager().setMAStatus(this, ereignis);
			return true;	
		}
		return false;
	}
	/**
	 * Reads a yymmddhhmmss string by fixed positions and needs at least 12 characters. The year
	 * gets the prefix "20", and the month is reduced by 1 because Calendar months start at 0. A
	 * non-numeric field is logged and keeps its default (year 2000, first month, day 1, time 0).
	 */
	public Calendar getDatumZeit(String datumZeit) {
		Calendar timestamp = Calendar.getInstance();

		int jahr = 2000;
		try {
			jahr = Integer.parseInt("20" + datumZeit.substring(0, 2));
		} catch (NumberFormatException e) {
			TH_Utility.exceptionlog(e, true,true);;
		}
		int monat = 0;
		try {
			monat = Integer.parseInt(datumZeit.substring(2, 4))-1;
		} catch (NumberFormatException e) {
			TH_Utility.exceptionlog(e, true,true);
		}
		int tag 	= 1;
		try {
			tag = Integer.parseInt(datumZeit.substring(4, 6));
		} catch (NumberFormatException e) {
			TH_Utility.exceptionlog(e, true,true);
		}
		int hh 		= 0;
		try {
			hh 	= Integer.parseInt(datumZeit.substring(6, 8));
		} catch (NumberFormatException e) {
			TH_Utility.exceptionlog(e, true,true);
		}
		int mm 		= 0;
		try {
			mm = Integer.parseInt(datumZeit.substring(8, 10));
		} catch (NumberFormatException e) {
			TH_Utility.exceptionlog(e, true,true);
		}
		int ss 		= 0;
		try {
			ss = Integer.parseInt(datumZeit.substring(10, 12));
		} catch (NumberFormatException e) {
			TH_Utility.exceptionlog(e, true,true);
		}
 
		timestamp.clear();	//	ms Bereich wird auf 0 gesetzt.
		timestamp.set(jahr, monat, tag, hh, mm, ss);
		
		return timestamp;
	}

	/**
	 * Booking codes 401 and the even codes 402–420 give "K". Code 400 and the odd codes 403–421
	 * give "G". Any other code gives an empty string; for example, "410" gives "K" and "411" gives
	 * "G".
	 */
	public String getMeldungFromBuchungscode(String buchungscode) {
		String meldung = "";
		if ((buchungscode.compareToIgnoreCase("401")==0)
		||	(buchungscode.compareToIgnoreCase("402")==0)
		||	(buchungscode.compareToIgnoreCase("404")==0)
		||	(buchungscode.compareToIgnoreCase("406")==0)
		||	(buchungscode.compareToIgnoreCase("408")==0)
		||	(buchungscode.compareToIgnoreCase("410")==0)
		||	(buchungscode.compareToIgnoreCase("412")==0)
		||	(buchungscode.compareToIgnoreCase("414")==0)
		||	(buchungscode.compareToIgnoreCase("416")==0)
		||	(buchungscode.compareToIgnoreCase("418")==0)
		||	(buchungscode.compareToIgnoreCase("420")==0)
		){
			meldung = "K";
		}
		if ((buchungscode.compareToIgnoreCase("400")==0)
		||	(buchungscode.compareToIgnoreCase("403")==0)
		||	(buchungscode.compareToIgnoreCase("405")==0)
		||	(buchungscode.compareToIgnoreCase("407")==0)
		||	(buchungscode.compareToIgnoreCase("409")==0)
		||	(buchungscode.compareToIgnoreCase("411")==0)
		||	(buchungscode.compareToIgnoreCase("413")==0)
		||	(buchungscode.compareToIgnoreCase("415")==0)
		||	(buchungscode.compareToIgnoreCase("417")==0)
		||	(buchungscode.compareToIgnoreCase("419")==0)
		||	(buchungscode.compareToIgnoreCase("421")==0)
		){
			meldung = "G";
		}
		return meldung;
	}
	
	@Override
	public boolean maInfoLaden(boolean direkt, String ausweis, String sDatum, String sZeit, boolean anwesend) {
		setBusy(true);
		Kommunikation kommunikationsdaten;

		String datentraeger = getRohwertFromKartennummer(ausweis);
		// The time is padded with zeros and cut to six digits: "0815" becomes "081500".
		sZeit = sZeit + "000000";
		sZeit = sZeit.substring(0,6);

		if (anwesend)
		{
			//Antiback-Objekt für Anwesenheit
			kommunikationsdaten = kommandoAusfuehren("DBU MASTATUS " + "0");
			if (kommunikationsdaten.getErrorcode() == 0) {
				//Ausweis 0 (Keine Mehrfachnutzung)
				kommunikationsdaten = kommandoAusfuehren("DBS "+datentraeger+"0 MASTATUS");
				// Searches for the card with suffixes 0, 1 and 2 in turn. The first hit (code 0
				// and no "?*" in the reply) is replaced via DBC with the new status record. If
				// none is found, DBA adds it.
				if ((kommunikationsdaten.getErrorcode() == 0)	&&	(kommunikationsdaten.answer.indexOf("?*")<0)) {
					kommunikationsdaten = kommandoAusfuehren("DBC "+ datentraeger + "0" + " " + datentraeger + "1" + sDatum + sZeit + " MASTATUS");
					//	Abbruch
					setBusy(false);
					return true;
				}
				else 
				//Ausweis 1 (Mehrfachnutzung 1x)
				{
					kommunikationsdaten = kommandoAusfuehren("DBS "+datentraeger+"1 MASTATUS");
					if ((kommunikationsdaten.getErrorcode() == 0)	&&	(kommunikationsdaten.answer.indexOf("?*")<0)) {
						kommunikationsdaten = kommandoAusfuehren("DBC "+ datentraeger + "1" + " " + datentraeger + "1" + sDatum + sZeit + " MASTATUS");
						//	Abbruch
						setBusy(false);
						return true;
					}
					else 
					//Ausweis 2 (Mehrfachnutzung unbegrenzt)
					{
						kommunikationsdaten = kommandoAusfuehren("DBS "+datentraeger+"2 MASTATUS");
						if ((kommunikationsdaten.getErrorcode() == 0)	&&	(kommunikationsdaten.answer.indexOf("?*")<0)) {
							kommunikationsdaten = kommandoAusfuehren("DBC "+ datentraeger + "2" + " " + datentraeger + "1" + sDatum + sZeit + " MASTATUS");
							//	Abbruch
							setBusy(false);
							return true;
						}
						else
						{
							//	Zufügen
							kommunikationsdaten = kommandoAusfuehren("DBA " + datentraeger + "1" + sDatum + sZeit + " MASTATUS");
							//	Abbruch
							setBusy(false);
							return true;
						}
					}
				}
			}
		}
		else
		{
			//Antiback-Objekt für Abwesenheit
			kommunikationsdaten = kommandoAusfuehren("DBU MASTATUS " + "0");
			if (kommunikationsdaten.getErrorcode() == 0) {
				//Ausweis 0 (Keine Mehrfachnutzung)
				kommunikationsdaten = kommandoAusfuehren("DBS "+datentraeger+"0 MASTATUS");
				if ((kommunikationsdaten.getErrorcode() == 0)	&&	(kommunikationsdaten.answer.indexOf("?*")<0)) {
					kommunikationsdaten = kommandoAusfuehren("DBC "+ datentraeger + "0" + " " + datentraeger + "2" + sDatum + sZeit + " MASTATUS");
					//	Abbruch
					setBusy(false);
					return true;
				}
				else 
				//Ausweis 1 (Mehrfachnutzung 1x)
				{
					kommunikationsdaten = kommandoAusfuehren("DBS "+datentraeger+"1 MASTATUS");
					if ((kommunikationsdaten.getErrorcode() == 0)	&&	(kommunikationsdaten.answer.indexOf("?*")<0)) {
						kommunikationsdaten = kommandoAusfuehren("DBC "+ datentraeger + "1" + " " + datentraeger + "2" + sDatum + sZeit + " MASTATUS");
						//	Abbruch
						setBusy(false);
						return true;
					}
					else 
					//Ausweis 2 (Mehrfachnutzung unbegrenzt)
					{
						kommunikationsdaten = kommandoAusfuehren("DBS "+datentraeger+"2 MASTATUS");
						if ((kommunikationsdaten.getErrorcode() == 0)	&&	(kommunikationsdaten.answer.indexOf("?*")<0)) {
							kommunikationsdaten = kommandoAusfuehren("DBC "+ datentraeger + "2" + " " + datentraeger + "2" + sDatum + sZeit + " MASTATUS");
							//	Abbruch
							setBusy(false);
							return true;
						}
						else
						{
							//	Zufügen
							kommunikationsdaten = kommandoAusfuehren("DBA " + datentraeger + "2" + sDatum + sZeit + " MASTATUS");
							//	Abbruch
							setBusy(false);
							return true;
						}
					}
				}
			}
		}
		setBusy(false);
		return true;
	}

}
