/*
 * Drives one access and time terminal over a framed serial protocol and turns its answers into
 * status flags, events, files and database rows. Requests are built in the inner Kommunikation
 * object as '#', a two-character command, the three-digit terminal number, data, a two-character
 * checksum and a carriage return. kommunizieren either sends such a frame directly and checks the
 * answer, or queues it through the terminal's AbarbeitungEinzelnManager. getDaten and pollbetrieb
 * pull stored bookings one at a time and pass each to buchungVerarbeiten, which picks a record
 * layout from the character at index 6. zutrittsStatusSatz reads the status with command 89, and
 * vorbereitungTerminalzustaende copies the answer's bits into the boolean fields before updating
 * each Optokoppler.
 */
package communication;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

import javax.comm.PortInUseException;

import org.w3c.dom.Node;

public class TerminalGAT extends Terminal {
	/**
	 * Frame delimiters shared by personalInfoLaden and kommunizieren: a frame starts with '#' and
	 * ends with a carriage return (13) after the checksum.
	 */
	static char startZeichen = '#';
	static char endeZeichen = (char)13;
	static char ETX = (char)3; 
	
	/**
	 * Status flags, each one bit of the four status characters in a command 89 answer.
	 * vorbereitungTerminalzustaende rewrites all sixteen together on every error-free answer of at
	 * least 13 characters; after a failed exchange they keep their old values.
	 */
	boolean zutritt_ohne_Berechtigung = false;
	boolean tuere_zu_lange_offen = false;
	boolean bedrohungsalarm = false;
	boolean allg_Alarm_Bit = false;
	boolean berecht_Oeffnungsanforderung_nicht_autonom = false;
	boolean nicht_berecht_Oeffnungsanforderung = false;
	boolean datentraegerinformation_vorhanden = false;
	boolean systemfremder_Datentraeger = false;
	boolean buchung_vorhanden = false;
	boolean generell_entriegelt = false;
	boolean generell_verriegelt = false;
	boolean allg_Ueberwachung_2 = false;
	boolean entriegelt = false;
	boolean tuere_offen = false;
	boolean allg_Status = false;
	boolean schaltrelais_gesetzt = false;

	@Override public void init() {}

	@Override public void melden() {
		System.out.println("Ich bin ein Gantner (" + typ + ") und heisse: " + bezeichnung);
	}

	/**
	 * Terminal number as it appears in frames, padded with leading zeros to three digits: id 7
	 * gives 007.
	 */
	public String getTerminalnummer() {
		return new DecimalFormat("000").format(id);
	}
	
	/**
	 * Does not talk to the terminal at once. The frame built by personalInfoLaden is hex-encoded
	 * and handed to myAbarbeitungEinzelnManager with terminal action 1, so true only means the job
	 * was queued.
	 */
	@Override public boolean maInfoLaden(boolean direkt, String ausweis, String sDatum, String sZeit, boolean anwesend) {
		AbarbeitungEinzeln abarbeitungEinzeln = new AbarbeitungEinzeln();
		abarbeitungEinzeln.terminal = getTerminal();

		// sonderbehandlung fuer Gantner!!!
		// die Zeit muss bis auf Minuten ohne Sekundenangaben eingegeben werden
		sZeit = sZeit + "000000";
		// Padding then cutting forces exactly four characters hhmm: 12 becomes 1200, 1234 stays
		// 1234 and 123456 is cut to 1234.
		sZeit = sZeit.substring(0, 4);

		String output = personalInfoLaden(true, ausweis, sDatum, sZeit, anwesend);
		String hexOutput = TH_Utility.TH_StringToHexString(output);
		abarbeitungEinzeln.kommando = hexOutput;
		abarbeitungEinzeln.terminalaktion = abarbeitungEinzeln.terminal.myTerminalaktionManager
		.getTerminalaktion(1);//TerminalTyp, TerminalAktion 1 = ok
		//interessant bei abweichenden Rueckmeldungen
		abarbeitungEinzeln.responseTyp = AbarbeitungEinzeln.Response_Normalformat;
		getTerminal().myAbarbeitungEinzelnManager
		.addAbarbeitungEinzeln(abarbeitungEinzeln);
		
		return true;
	}	

	/**
	 * Takes a complete frame in hex, decodes it and strips '#' and the command (index 1-3), the
	 * terminal number (3-6) and the trailing checksum and end character. kommunizieren then
	 * rebuilds the frame with this terminal's own number and a fresh checksum.
	 */
	@Override public String sendString(boolean direkt, String hexBefehl) {
		String befehl = TH_Utility.TH_HexStringToString(hexBefehl);
		Kommunikation kommunikationsdaten = new Kommunikation();
		kommunikationsdaten.setKommando_id(befehl.substring(1, 3));
		kommunikationsdaten.setTerminal_nr(getTerminalnummer());
		kommunikationsdaten.setDaten(befehl.substring(6, befehl.length()-3));
		int errorcode = 999;
		int iVersuche = 0;
		int maxVersuche = 20;
		while (iVersuche < maxVersuche) {
			kommunikationsdaten.kommunizieren(direkt, TimeoutStandard);
			errorcode = kommunikationsdaten.getErrorcode();
			// Only 93 (checksum mismatch) and 999 (fewer than 11 characters received) are retried;
			// any other code, including 0, ends the loop. After 20 failed tries the last answer,
			// possibly empty, is returned hex-encoded.
			if (errorcode == 93 || errorcode == 999) {
				//Checksummenfehler / keine Antwort: erneut versuchen
			}
			else {
				break;
			}
			iVersuche++;
		}
		// The answer goes back hex-encoded like the command; with direkt false it is empty,
		// because the call was only queued.
		String hexAnswer = TH_Utility.TH_StringToHexString(kommunikationsdaten.getInput());
		return hexAnswer;
	}
	
	/**
	 * Reads the status record and, when alarmLoeschen is true, sends the clear-all data FF; the
	 * same flag is passed for every clear parameter of zutrittsStatusSatz.
	 */
	@Override public void getOptokopplerStatus(boolean direkt, boolean alarmLoeschen) {
		zutrittsStatusSatz(
				direkt, 
				alarmLoeschen, 
				alarmLoeschen, 
				alarmLoeschen, 
				alarmLoeschen,
				alarmLoeschen,
				alarmLoeschen,
				alarmLoeschen,
				alarmLoeschen);
	}
	
	/**
	 * Sends command 60 with the card number as data and returns the raw answer frame, which is
	 * empty when the call was only queued.
	 */
	public String personalInfoAbfragen(boolean direkt, String sAusweis) {
		Kommunikation kommunikationsdaten = new Kommunikation();
		kommunikationsdaten.setKommando_id("60");
		kommunikationsdaten.setTerminal_nr(getTerminalnummer());
		kommunikationsdaten.setDaten(sAusweis);
		kommunikationsdaten.kommunizieren(direkt, TimeoutStandard);
		return kommunikationsdaten.input;
	}
	
	/**
	 * Builds, but does not send, a complete command 21 frame. The data is a fixed-width record
	 * laid out as in the block below, so sAusweis must have 11 characters, sDatum 6 and sZeit 4 to
	 * keep the later fields in place.
	 */
	public String personalInfoLaden(boolean direkt, String sAusweis, String sDatum, String sZeit, boolean anwesend) {
		Kommunikation kommunikationsdaten = new Kommunikation();
		// Kommunikationsdaten bilden
		kommunikationsdaten.setKommando_id("21");
		kommunikationsdaten.setTerminal_nr(getTerminalnummer());
		String dummy = "";
		/*
		 * Ausweis				11
		 * Datum				6 (JJMMTT)
		 * Uhrzeit				4
		 * ??????				8
		 * ??????				8
		 * ??????				3
		 * ??????				4
		 * anwesend	oder nicht	1
		 * ??????				10
		 */
		dummy =
		sAusweis +
		sDatum + 
		sZeit +
		"00000000" +
		"00000000" +
		"000" +
		"0000";
		
		// The presence flag follows 11+6+4+8+8+3+4 = 44 characters, so it sits at index 44 of the
		// data.
		if (anwesend) {
			dummy = dummy + "1"; //anwesend
		}
		else {
			dummy = dummy + "0"; //nicht anwesend
		}
		
		dummy = dummy + 
		"0000000000";
		
		kommunikationsdaten.setDaten(dummy);
		
		// Hex Output bilden (Kommando von daten.getOutput())
		String body = kommunikationsdaten.getKommando_id() + kommunikationsdaten.getTerminal_nr() + kommunikationsdaten.getDaten();
		// Same checksum rule as kommunizieren: the sum of character codes modulo 256 over command,
		// terminal number and data, not including the '#'.
		String checksumme = TH_Utility.TH_IntToHexstring(kommunikationsdaten.getChecksumme(body),2);
		String output = startZeichen + body + checksumme + endeZeichen;
		return output;		
	}
	
	/**
	 * Requests the status record with command 89, optionally clearing stored alarms, and then
	 * refreshes the status fields from the answer. The Kommunikation is returned so callers can
	 * read the raw input and errorcode.
	 */
	public Kommunikation zutrittsStatusSatz(
			boolean direkt, 
			boolean zutritt_ohne_Berechtigung_loeschen,
			boolean tuere_zu_lange_offen_loeschen,
			boolean bedrohungsalarm_loeschen,
			boolean allg_Alarm_loeschen,
			boolean berecht_Oeffnungsanforderung_nicht_autonom_loeschen,
			boolean nicht_berecht_Oeffnungsanforderung_loeschen,
			boolean datentraegerinformation_vorhanden_loeschen,
			boolean systemfremder_Datentraeger_loeschen) {
		Kommunikation kommunikationsdaten = new Kommunikation();
		kommunikationsdaten.setKommando_id("89");
		kommunikationsdaten.setTerminal_nr(getTerminalnummer());
		// Only the first clear flag decides the data: FF when it is set, 00 otherwise; the other
		// seven flags do not change what is sent.
		if (zutritt_ohne_Berechtigung_loeschen) {
			kommunikationsdaten.setDaten("FF");//alles loeschen
		}
		else {
			kommunikationsdaten.setDaten("00");//nix loeschen
		}
		kommunikationsdaten.kommunizieren(direkt, TimeoutStandard);
		// Also runs for queued calls; there input is empty and errorcode 0, so no field changes.
		vorbereitungTerminalzustaende(kommunikationsdaten);
		return kommunikationsdaten;
	}	
	
	/**
	 * Decodes a status answer into the sixteen flags and then lets each Optokoppler update itself
	 * from this terminal. A positive error code is logged and leaves every flag unchanged.
	 */
	public void vorbereitungTerminalzustaende(Kommunikation kommunikationsdaten) {
		if (kommunikationsdaten.getErrorcode() > 0) {
			TH_Utility.terminallog(id, "Fehler: Terminalzustaende koennen nicht verarbeitet werden", ".", true, true);
			return;
		}
		String input = kommunikationsdaten.getInput();
		// The status characters at indexes 6 to 9 follow '#', command and terminal number, and
		// three more characters (checksum and end) trail them, which gives the minimum of 13.
		if (input.length() >= 13) {
			//Alarmmeldungen
			char alarmmeldungen = input.charAt(6);
			// Each status character gives its low four bits to four flags. For example '5' (code
			// 0x35) has bits 1 and 4 set, so zutritt_ohne_Berechtigung and bedrohungsalarm become
			// true and the other two false.
			if ((alarmmeldungen & 1) == 1) {
				zutritt_ohne_Berechtigung = true;
			} else {
				zutritt_ohne_Berechtigung = false;
			}
			if ((alarmmeldungen & 2) == 2) {
				tuere_zu_lange_offen = true;
			} else {
				tuere_zu_lange_offen = false;
			}
			if ((alarmmeldungen & 4) == 4) {
				bedrohungsalarm = true;
			} else {
				bedrohungsalarm = false;
			}
			if ((alarmmeldungen & 8) == 8) {
				allg_Alarm_Bit = true;
			} else {
				allg_Alarm_Bit = false;
			}
			
			//nicht autonome Meldungen
			char nichtautonome_Meldungen = input.charAt(7);
			if ((nichtautonome_Meldungen & 1) == 1) {
				berecht_Oeffnungsanforderung_nicht_autonom = true;
			} else {
				berecht_Oeffnungsanforderung_nicht_autonom = false;
			}
			if ((nichtautonome_Meldungen & 2) == 2) {
				nicht_berecht_Oeffnungsanforderung = true;
			} else {
				nicht_berecht_Oeffnungsanforderung = false;
			}
			if ((nichtautonome_Meldungen & 4) == 4) {
				datentraegerinformation_vorhanden = true;
			} else {
				datentraegerinformation_vorhanden = false;
			}
			if ((nichtautonome_Meldungen & 8) == 8) {
				systemfremder_Datentraeger = true;
			} else {
				systemfremder_Datentraeger = false;
			}

			//nicht gespeicherte Meldungen 1
			char nicht_gespeicherte_Meldungen_1 = input.charAt(8);
			if ((nicht_gespeicherte_Meldungen_1 & 1) == 1) {
				buchung_vorhanden = true;
			} else {
				buchung_vorhanden = false;
			}
			if ((nicht_gespeicherte_Meldungen_1 & 2) == 2) {
				generell_entriegelt = true;
			} else {
				generell_entriegelt = false;
			}
			if ((nicht_gespeicherte_Meldungen_1 & 4) == 4) {
				generell_verriegelt = true;
			} else {
				generell_verriegelt = false;
			}
			if ((nicht_gespeicherte_Meldungen_1 & 8) == 8) {
				allg_Ueberwachung_2 = true;
			} else {
				allg_Ueberwachung_2 = false;
			}
			
			//nicht gespeicherte Meldungen 2
			char nicht_gespeicherte_Meldungen_2 = input.charAt(9);
			if ((nicht_gespeicherte_Meldungen_2 & 1) == 1) {
				entriegelt = true;
			} else {
				entriegelt = false;
			}
			if ((nicht_gespeicherte_Meldungen_2 & 2) == 2) {
				tuere_offen = true;
			} else {
				tuere_offen = false;
			}
			if ((nicht_gespeicherte_Meldungen_2 & 4) == 4) {
				allg_Status = true;
			} else {
				allg_Status = false;
			}
			if ((nicht_gespeicherte_Meldungen_2 & 8) == 8) {
				schaltrelais_gesetzt = true;
			} else {
				schaltrelais_gesetzt = false;
			}
			
			//Optokoppler ueberpruefen
			//die Liste kann waehrend der Iteration geaendert werden
			try {
				// The Optokoppler list is walked live; if it changes meanwhile, the
				// ConcurrentModificationException is only logged and the remaining Optokoppler
				// miss this update until the next status read.
				Iterator iterator = myOptokopplerManager.getVector().iterator();
				while (iterator.hasNext()) {
					Optokoppler optokoppler = (Optokoppler)iterator.next();
					optokoppler.terminalZustaendeAktualisieren(this);
				}
			}
			catch (ConcurrentModificationException e) {
				TH_Utility.exceptionlog(e, true, true);
			}
		}
	}
	
	/**
	 * Sends the given data under command 83; the answer and error code are not examined, and with
	 * direkt false the frame is only queued.
	 */
	@Override public void sendKommandosteuerung(boolean direkt, String kommando) {
		Kommunikation kommunikationsdaten = new Kommunikation();
		kommunikationsdaten.setKommando_id("83");
		kommunikationsdaten.setTerminal_nr(getTerminalnummer());
		kommunikationsdaten.setDaten(kommando);
		kommunikationsdaten.kommunizieren(direkt, TimeoutStandard);
	}
	
	/**
	 * Reads out the booking memory in up to 10 rounds. Each round opens with command 63
	 * (getBuchung with wiederholung true), processes that record, then fetches with command 61
	 * until buchungVerarbeiten reports no record, which ends the method. A failed fetch anywhere
	 * starts a new round with 63; after 10 failed rounds the method returns without notice.
	 */
	@Override public void getDaten(boolean direkt) {
		int iVersuche = 0;
		int maxVersuche = 10;
		boolean abbruch = false;
		while (iVersuche < maxVersuche) {
			abbruch = false;
			Kommunikation daten = getBuchung(direkt,true);
			// An errorcode of 0 or below counts as success; the result of this first
			// buchungVerarbeiten does not stop the loop, so at least one command 61 fetch always
			// follows.
			if (daten.getErrorcode() <= 0) {
				buchungVerarbeiten(daten);
				while (true) {
					daten = getBuchung(direkt, false);
					if (daten.getErrorcode() > 0) {
						abbruch = true;
						break;
					}
					else {
						// False means the answer was shorter than 56 characters, such as the bare
						// 11-character reply, so abbruch stays false and the method returns.
						if (!buchungVerarbeiten(daten)) {
							break;
						}
					}
				}
				if (!abbruch) {
					return;
				}
			}
			else {
				abbruch = true;
			}
			iVersuche++;
		}	
	}	
	
	/**
	 * Reads records with command 61 until buchungVerarbeiten rejects one. Error codes are not
	 * checked, but a missing answer or a queued call leaves an input too short to be a record,
	 * which ends the loop.
	 */
	@Override public void pollbetrieb(boolean direkt) {
		Kommunikation daten;
		while (true) {
			daten = getBuchung(direkt, false);
			if (!buchungVerarbeiten(daten)) {
				break;
			}
		}
	}	
	
	/**
	 * Fetches one booking record with no data: command 63 when wiederholung is set, 61 otherwise.
	 * The answer, if any, is in the returned object's input.
	 */
	public Kommunikation getBuchung(boolean direkt, boolean wiederholung) {
		Kommunikation kommunikationsdaten = new Kommunikation();
		if (wiederholung) {
			kommunikationsdaten.setKommando_id("63"); 
		}
		else {
			kommunikationsdaten.setKommando_id("61");
		}
		kommunikationsdaten.setTerminal_nr(getTerminalnummer());
		kommunikationsdaten.setDaten("");
		kommunikationsdaten.kommunizieren(direkt, TimeoutStandard);
		return kommunikationsdaten;
	}

	/**
	 * Sends command 70 with three single-digit values and a text right-aligned in 40 characters:
	 * (1, 1, 5, "OK") gives 115 followed by 38 spaces and OK. %40s pads but never cuts, so a
	 * longer text makes the data longer.
	 */
	public Kommunikation antwortAufStatusanfrage(boolean direkt, int displayausgabe, int letzterSatz, int zeilennummer, String text) {
		Kommunikation kommunikationsdaten = new Kommunikation();
		kommunikationsdaten.setKommando_id("70"); 
		kommunikationsdaten.setTerminal_nr(getTerminalnummer());
		// ASCII  str( . ,1)+str( . ,1)+str( . ,1)+text40
		kommunikationsdaten.setDaten(
		String.format("%1d", displayausgabe) +
		String.format("%1d", letzterSatz) +  
		String.format("%1d", zeilennummer) +
		String.format("%40s", text) );
		kommunikationsdaten.kommunizieren(direkt, TimeoutStandard);
		return kommunikationsdaten;
	}	

	/**
	 * Turns one booking answer into an Ereignis and, depending on the record type, into a file,
	 * database rows or a reply to the terminal. Returns false only when the input is shorter than
	 * 56 characters, which the fetch loops read as end of memory; every longer record returns
	 * true, even when saving failed, so reading goes on.
	 */
	public boolean buchungVerarbeiten(Kommunikation daten) {
		if (daten.input.length() >= 56) {
			Buchung buchung = new Buchung();
			buchung.setTerminal_id(0);
			try {
				// The terminal number is parsed back from its padded text, so 007 is stored as 7;
				// on failure the error is logged and 0 remains.
				buchung.setTerminal_id(Integer.parseInt(getTerminalnummer()));
			}
			catch (NumberFormatException e) {
				TH_Utility.exceptionlog(e, true, true);
			}
			catch (NullPointerException e) {
				TH_Utility.exceptionlog(e, true, true);
			}
			buchung.setAusgelesen(Calendar.getInstance().getTimeInMillis());
			buchung.setDaten(daten.input);
			buchung.setTerminal_typ(typ);
			// Raw records are written to a file for connection type 1, for GAT_1005_KFZ terminals
			// and for the terminal with id 100, before any type-specific handling.
			if (
					Main.myAllgemeinManager.connectiontype == 1 ||
					this instanceof GAT_1005_KFZ ||
					id == 100
			) {
				buchung.speichernInDatei();
			}
			Ereignis ereignis = new Ereignis();
			ereignis.terminal_id = id;
			// The record type is the character at index 6: 1 work, 2 access, 3 vehicle passage, 4
			// order booking. Type 2, after its own steps, and any unlisted type go on to the
			// general event coding at the end.
			ereignis.kennzeichnung = daten.input.substring(6, 7);
			
			ereignis.meldung = "";
			//Zutritt
			if (ereignis.kennzeichnung.compareToIgnoreCase("2") == 0) {
				// Access records hold the card at 43-54, date and time at 21-33 and the code at
				// 33. The card is looked up first in the global personnel list, then in this
				// terminal's own list.
				ereignis.ausweis = daten.input.substring(43, 54);
				//ereignis gehoert zu einem Mitarbeiter
				ereignis.personal = Main.myPersonalManager.getPersonalFromAusweis(ereignis.ausweis);
				if (ereignis.personal == null) {
					//sonst beim Personal des Terminals suchen
					ereignis.personal = myPersonalManager.getPersonalFromAusweis(ereignis.ausweis);
				}
				// An all-zero card number is blanked only after the lookup, so both lookups ran
				// with the eleven zeros.
				if ("00000000000".equals(ereignis.ausweis)) {
					ereignis.ausweis = "";
				}
				//Wenn der Ausweis nicht dem Personal zugeordnet wurde
				//Personaldatensatz erzeugen damit die Zeit funktioniert
				if (ereignis.personal == null) {
					ereignis.personal = new Personal();
					ereignis.personal.id = "";
					ereignis.personal.vorname = "";
					ereignis.personal.nachname = "";
					ereignis.personal.bild = "";
				}
				ereignis.timestamp.clear();
				// The 12 characters are YYMMDDhhmmss, turned into a Calendar by getDatumZeit.
				ereignis.timestamp = getDatumZeit(daten.input.substring(21, 33));
				try {
					// The digit at index 42 becomes eintritt; a non-digit is logged and the
					// previous value remains.
					ereignis.eintritt = Integer.parseInt(daten.input.substring(42, 43));
				}
				catch (NumberFormatException e) {
					TH_Utility.exceptionlog(e, true, true);
				}
				catch (NullPointerException e) {
					TH_Utility.exceptionlog(e, true, true);
				}
				ereignis.zt_code = daten.input.substring(33, 34);
				ereignis.zusatzdaten = daten.input.substring(34, 42);
				// Access records from GAT_1005_KFZ terminals skip speichernGBuchung; those from
				// GAT_1002_Polling are also stored as online bookings with parkplatzStatusAuf99
				// set.
				if (!(this instanceof GAT_1005_KFZ)) {
					ereignis.speichernGBuchung();	
				}
				
				//wenn das Gerät online ist, dann den Parkplatzstatus auf 99 setzen
				if (this instanceof GAT_1002_Polling) {
					ereignis.parkplatzStatusAuf99 = true;
					ereignis.speichernOnlinebuchung();	
				}
			}		
			/*
			kennzeichnung:
			1 Arbeit
			2 Zutritt
			3 Fahrzeugdurchfahrt
			4 Auftragsbuchung*/
				
			//Arbeit
			if (ereignis.kennzeichnung.compareToIgnoreCase("1") == 0) {
				// Work records have their own layout: card 13-24, booking code 24-27, date and
				// time 27-39, cost centre 39-47, order 48-56, position 56-59, operation 59-63,
				// workplace 63-69 and quantity 69-77.
				ereignis.ausweis = daten.input.substring(13, 24);
				//ereignis gehoert zu einem Mitarbeiter
				ereignis.personal = Main.myPersonalManager.getPersonalFromAusweis(ereignis.ausweis);
				if (ereignis.personal == null) {
					//sonst beim Personal des Terminals suchen
					ereignis.personal = myPersonalManager.getPersonalFromAusweis(ereignis.ausweis);
				}
				if ("00000000000".equals(ereignis.ausweis)) {
					ereignis.ausweis = "";
				}
				//Wenn der Ausweis nicht dem Personal zugeordnet wurde
				//Personaldatensatz erzeugen damit die Zeit funktioniert
				if (ereignis.personal == null) {
					ereignis.personal = new Personal();
					ereignis.personal.id = "";
					ereignis.personal.vorname = "";
					ereignis.personal.nachname = "";
					ereignis.personal.bild = "";
				}
				ereignis.timestamp.clear();
				ereignis.timestamp = getDatumZeit(daten.input.substring(27, 39));
				ereignis.buchcode = daten.input.substring(24, 27);
				ereignis.meldung = getMeldungFromBuchungscode(ereignis.buchcode);
				ereignis.auftrag = TH_Utility.TH_TrimLeadingChar(daten.input.substring(48, 56).trim(), "0");
				ereignis.auftrag = TH_Utility.TH_TrimLeadingChar(ereignis.auftrag, "?");
				ereignis.auftragsposition = TH_Utility.TH_TrimLeadingChar(daten.input.substring(56, 59).trim(), "0");
				ereignis.auftragsposition = TH_Utility.TH_TrimLeadingChar(ereignis.auftragsposition, "?");
				ereignis.kostenst = TH_Utility.TH_TrimLeadingChar(daten.input.substring(39, 47).trim(), "0");
				ereignis.kostenst = TH_Utility.TH_TrimLeadingChar(ereignis.kostenst, "?");
				ereignis.arbeitsplatz = TH_Utility.TH_TrimLeadingChar(daten.input.substring(63, 69).trim(), "0");
				ereignis.arbeitsplatz = TH_Utility.TH_TrimLeadingChar(ereignis.arbeitsplatz, "?");
				ereignis.arbeitsgang = TH_Utility.TH_TrimLeadingChar(daten.input.substring(59, 63).trim(), "0");
				ereignis.arbeitsgang = TH_Utility.TH_TrimLeadingChar(ereignis.arbeitsgang, "?");
				ereignis.menge = 0;
				try {
					// The quantity must parse as an integer from its 8 characters; otherwise the
					// error is logged and menge stays 0.
					ereignis.menge = Integer.parseInt(daten.input.substring(69, 77));
				}
				catch (NumberFormatException e) {
					TH_Utility.exceptionlog(e, true, true);
				}
				catch (NullPointerException e) {
					TH_Utility.exceptionlog(e, true, true);
				}
				// Connection type 2 writes the booking into GBUCHUNG through conCW and commits
				// each row at once. Card, code and text fields are bound as parameters; terminal,
				// date, time and quantity are formatted into the SQL text.
				if (Main.myAllgemeinManager.connectiontype == 2) {
					try {
						String terminal = String.format("%8d", id);
						String datum = "{d '" + String.format("%1$tY-%1$tm-%1$td", ereignis.timestamp) + "'}";
						// The booking time is stored as seconds since midnight: 13:45:10 gives
						// (13*60+45)*60+10 = 49510.
						String zeit = String.valueOf((ereignis.timestamp.get(Calendar.HOUR_OF_DAY) * 60 + ereignis.timestamp.get(Calendar.MINUTE))*60
		+ ereignis.timestamp.get(Calendar.SECOND));
						String insertCW = 
"INSERT INTO GBUCHUNG ( Terminal, Kennzeichen, Kartennummer, Buchungscode, " +
		"Buchungsdatum, Buchungszeit, Auftrag, AuftrPos, Kostenstelle, Arbplatz," +
		" Arbgang, Menge1) " +
						"VALUES ( '" +
						terminal + "'" +
						", " +
						"'1'" +
						", " +
						"?" +
						", " +
						"?" +
						", " +
						datum +
						", " +
						zeit +
						", " +
						"?" +
						", " +
						"?" +
						", " +
						"?" +
						", " +
						"?" +
						", " +
						"?" +
						", " +
						String.format("%8d", ereignis.menge) +
						" );";
						try (PreparedStatement stmtCW = Main.myAllgemeinManager.conCW.prepareStatement(insertCW)) {
							stmtCW.setString(1, ereignis.ausweis);
							stmtCW.setString(2, ereignis.buchcode);
							stmtCW.setString(3, ereignis.auftrag);
							stmtCW.setString(4, ereignis.auftragsposition);
							stmtCW.setString(5, ereignis.kostenst);
							stmtCW.setString(6, ereignis.arbeitsplatz);
							stmtCW.setString(7, ereignis.arbeitsgang);
							stmtCW.executeUpdate();
							Main.myAllgemeinManager.conCW.commit();
						}
						
						// hier noch eine Anmerkung für die Personalstammdaten setzen
						buchung.writePersonalInfo(ereignis.personal.id, ereignis.meldung);
					}
					catch (SQLException e) {
						TH_Utility.exceptionlog(e, true, true);
						// A database failure is logged and the record still counts as processed,
						// so the fetch loop goes on with the next record.
						return true;
					}
				}
				// The employee status is updated only for an 11-character card, so blanked
				// all-zero cards are skipped. Work records return here without reaching
				// myEreignisManager.
				if (maStatusAktualisieren) {
					if (ereignis.ausweis.length() == 11) {
						Main.getMyTerminalManager().setMAStatus(this, ereignis.ausweis);
					}
				}
				return true;
			}
			
			//Fahrzeugdurchfahrt
			if (ereignis.kennzeichnung.compareToIgnoreCase("3") == 0) {
				// Vehicle records use the access layout. The code character at 33 maps Y, Z, V, W
				// and X to booking codes 901 to 905; any other character leaves the code empty.
				ereignis.ausweis = daten.input.substring(43, 54);
				//ereignis gehoert zu einem Mitarbeiter
				ereignis.personal = Main.myPersonalManager.getPersonalFromAusweis(ereignis.ausweis);
				if (ereignis.personal == null) {
					//sonst beim Personal des Terminals suchen
					ereignis.personal = myPersonalManager.getPersonalFromAusweis(ereignis.ausweis);
				}
				if ("00000000000".equals(ereignis.ausweis)) {
					ereignis.ausweis = "";
				}
				//Wenn der Ausweis nicht dem Personal zugeordnet wurde
				//Personaldatensatz erzeugen damit die Zeit funktioniert
				if (ereignis.personal == null) {
					ereignis.personal = new Personal();
					ereignis.personal.id = "";
					ereignis.personal.vorname = "";
					ereignis.personal.nachname = "";
					ereignis.personal.bild = "";
				}
				ereignis.timestamp.clear();
				ereignis.timestamp = getDatumZeit(daten.input.substring(21, 33));
				
				//Code mit Buchungscode vergleichen
				ereignis.buchcode = "";
				String dummy_zt_code = daten.input.substring(33, 34);

				if (dummy_zt_code.compareToIgnoreCase("Y") == 0) {ereignis.buchcode = "901";}
				if (dummy_zt_code.compareToIgnoreCase("Z") == 0) {ereignis.buchcode = "902";}
				if (dummy_zt_code.compareToIgnoreCase("V") == 0) {ereignis.buchcode = "903";}
				if (dummy_zt_code.compareToIgnoreCase("W") == 0) {ereignis.buchcode = "904";}
				if (dummy_zt_code.compareToIgnoreCase("X") == 0) {ereignis.buchcode = "905";}

				// None of 901 to 905 are in getMeldungFromBuchungscode, so meldung is empty for
				// vehicle records.
				ereignis.meldung = getMeldungFromBuchungscode(ereignis.buchcode);
				if (Main.myAllgemeinManager.connectiontype == 2) {
					try {
						String terminal = String.format("%8d", id);
						String datum = "{d '" + String.format("%1$tY-%1$tm-%1$td", ereignis.timestamp) + "'}";
						String zeit = String.valueOf((ereignis.timestamp.get(Calendar.HOUR_OF_DAY) * 60 + ereignis.timestamp.get(Calendar.MINUTE))*60
								+ ereignis.timestamp.get(Calendar.SECOND));
						// Vehicle passages are inserted with Kennzeichen 3 and no order, cost
						// centre or quantity columns.
						String insertCW = 
								"INSERT INTO GBUCHUNG ( Terminal, Kennzeichen, Kartennummer, Buchungscode, " +
										"Buchungsdatum, Buchungszeit ) " +
										"VALUES ( '" +
										terminal + "'" +
										", " +
										"'3'" +
										", " +
										"?" +
										", " +
										"?" +
										", " +
										datum +
										", " +
										zeit +
										" );";
						try (PreparedStatement stmtCW = Main.myAllgemeinManager.conCW.prepareStatement(insertCW)) {
							stmtCW.setString(1, ereignis.ausweis);
							stmtCW.setString(2, ereignis.buchcode);
							stmtCW.executeUpdate();
							Main.myAllgemeinManager.conCW.commit();
						}
						
						// hier noch eine Anmerkung für die Personalstammdaten setzen
						buchung.writePersonalInfo(ereignis.personal.id, ereignis.meldung);
					}
					catch (SQLException e) {
						TH_Utility.exceptionlog(e, true, true);
						return true;
					}
				}
				return true;
			}
			
			//Auftragsbuchung
			if (ereignis.kennzeichnung.compareToIgnoreCase("4") == 0) {
				// Order bookings hold the booking code at 7-10, the card at 10-21, date and time
				// at 21-33, and from 33 on an order number and a quantity separated by semicolons.
				// Only cards found in a personnel list reach the checks; unknown cards end here
				// with no save and no reply.
				ereignis.ausweis = daten.input.substring(10, 21);
				//ereignis gehoert zu einem Mitarbeiter
				ereignis.personal = Main.myPersonalManager.getPersonalFromAusweis(ereignis.ausweis);
				if (ereignis.personal == null) {
					//sonst beim Personal des Terminals suchen
					ereignis.personal = myPersonalManager.getPersonalFromAusweis(ereignis.ausweis);
				}
				if ("00000000000".equals(ereignis.ausweis)) {
					ereignis.ausweis = "";
				}
				//Wenn der Ausweis nicht dem Personal zugeordnet wurde
				//Personaldatensatz erzeugen damit die Zeit funktioniert
				if (ereignis.personal == null) {
					ereignis.personal = new Personal();
					ereignis.personal.id = "";
					ereignis.personal.vorname = "";
					ereignis.personal.nachname = "";
					ereignis.personal.bild = "";
				}
				else {
					//Code mit Buchungscode vergleichen
					ereignis.buchcode = daten.input.substring(7, 10);
					ereignis.meldung = getMeldungFromBuchungscode(ereignis.buchcode);
					String antwortText = "";
					boolean speichern = false;
					// The labelled block lets each rule set antwortText and jump with break
					// straight to the database step; speichern stays false unless a rule accepts
					// the booking.
					pruefung: {
						//kein gueltiger Ausweis
						if (ereignis.personal == null) {
							antwortText = "DIESER CHIP IST UNBEKANNT!";
						}
						else {
							ereignis.timestamp.clear();
							ereignis.timestamp = getDatumZeit(daten.input.substring(21, 33));

							//letzte Meldung Kommen / Auftrag
							//K = Kommen
							//A = Auftrag	
							String letzteMeldung = buchung.getPersonalInfo(ereignis.personal.id);
							
							//Auftragsnummer
							int tz1 = daten.input.indexOf(";");
							// The order runs from index 33 to the first semicolon; with no
							// semicolon, or one before index 33, Math.max leaves it empty. Leading
							// zeros are then dropped: 00012345678901234 becomes 12345678901234.
							ereignis.auftrag = daten.input.substring(33,Math.max(tz1, 33));
							while (ereignis.auftrag.startsWith("0")){
								ereignis.auftrag = ereignis.auftrag.substring(1, ereignis.auftrag.length());
							}
							
							//Anzahl der produzierten Teile
							if (tz1 > 0) {
								// The quantity is the text between the first and second semicolon,
								// so ;25; gives 25; without a second semicolon menge keeps its
								// previous value.
								int tz2 = daten.input.indexOf(";", tz1 + 1);
								if (tz2 >= 0) {
									try {
										ereignis.menge = Integer.parseInt(daten.input.substring(tz1+1,tz2));
									}
									catch (NumberFormatException e) {
										TH_Utility.exceptionlog(e, true, true);
									}
									catch (NullPointerException e) {
										TH_Utility.exceptionlog(e, true, true);
									}
								}
							}
							
							// A valid order has 14 or 15 characters after zero stripping and no
							// hyphen; the 14-character example above passes.
							if (ereignis.auftrag.length() >= 14 && ereignis.auftrag.length() <= 15) {
								if (ereignis.auftrag.indexOf("-") != -1) {
									antwortText = "UNGUELTIGER AUFTRAG";
								}
								else {
									//Auftrag starten
									if (ereignis.buchcode.compareToIgnoreCase("151") == 0) {
										// letzteMeldung is read with getPersonalInfo, and this
										// method writes K, G, A or E with writePersonalInfo after
										// saving. Starting an order (151) is refused after A or G;
										// ending with 152 or 153 is refused after K, G or E, so it
										// needs an A before it.
										if (letzteMeldung.compareToIgnoreCase("A") == 0) {
											//Auftrag geht nur, wenn vorher Auftrag beendet wurde
											antwortText = "AUFTRAG MUSS VORHER BEENDET WERDEN!";
											break pruefung;
										}
										if (letzteMeldung.compareToIgnoreCase("G") == 0) {
											//Auftrag geht nur, wenn gekommen wurde
											antwortText = "ZUERST EINE KOMMEN-BUCHUNG!";
											break pruefung;
										}
									}
									//Auftrag beenden
									if (ereignis.buchcode.compareToIgnoreCase("152") == 0) {
										if (letzteMeldung.compareToIgnoreCase("K") == 0) {
											antwortText = "AUFTRAG MUSS VORHER BEGONNEN WERDEN!";
											break pruefung;
										}
										if (letzteMeldung.compareToIgnoreCase("G") == 0) {
											antwortText = "AUFTRAG MUSS VORHER BEGONNEN WERDEN!";
											break pruefung;
										}
										if (letzteMeldung.compareToIgnoreCase("E") == 0) {
											antwortText = "AUFTRAG MUSS VORHER BEGONNEN WERDEN!";
											break pruefung;
										}
									}	
									//Auftrag beenden
									if (ereignis.buchcode.compareToIgnoreCase("153") == 0) {
										if (letzteMeldung.compareToIgnoreCase("K") == 0) {
											antwortText = "AUFTRAG MUSS VORHER BEGONNEN WERDEN!";
										}
										else
										if (letzteMeldung.compareToIgnoreCase("G") == 0) {
											antwortText = "AUFTRAG MUSS VORHER BEGONNEN WERDEN!";
										}
										else
										if (letzteMeldung.compareToIgnoreCase("E") == 0) {
											antwortText = "AUFTRAG MUSS VORHER BEGONNEN WERDEN!";
										}
										else {
											antwortText = "DIESE BUCHUNG WURDE UEBERNOMMEN";
											speichern = true;
										}
									}
									else {
										antwortText = "DIESE BUCHUNG WURDE UEBERNOMMEN";
										speichern = true;
									}
								}
							}
							else {
								antwortText = "UNGUELTIGER AUFTRAG";
							}
						}
					}
					// Saving and the reply happen only for connection type 2; otherwise the check
					// result is dropped. The reply is sent directly, with the text right-aligned
					// in 40 characters, whether or not anything was saved.
					if  (Main.myAllgemeinManager.connectiontype == 2) {
						try {
							if (speichern) {
								// Accepted order bookings are inserted with the order in Projekt
								// and the quantity in Menge1.
								String terminal = String.format("%8d", id);
								String datum = "{d '" + String.format("%1$tY-%1$tm-%1$td", ereignis.timestamp) + "'}";
								String zeit = String.valueOf((ereignis.timestamp.get(Calendar.HOUR_OF_DAY) * 60 + ereignis.timestamp.get(Calendar.MINUTE))*60
										+ ereignis.timestamp.get(Calendar.SECOND));
								String insertCW = 
										"INSERT INTO GBUCHUNG ( Terminal, Kennzeichen, Kartennummer, Buchungscode, " +
												"Buchungsdatum, Buchungszeit, Projekt, Menge1 ) " +
												"VALUES ( '" +
												terminal + "'" +
												", " +
												"'3'" +
												", " +
												"?" +
												", " +
												"?" +
												", " +
												datum +
												", " +
												zeit +
												", " +
												"?" +
												", " +
												String.valueOf(ereignis.menge) +
												" );";
								try (PreparedStatement stmtCW = Main.myAllgemeinManager.conCW.prepareStatement(insertCW)) {
									stmtCW.setString(1, ereignis.ausweis);
									stmtCW.setString(2, ereignis.buchcode);
									stmtCW.setString(3, ereignis.auftrag);
									stmtCW.executeUpdate();
									Main.myAllgemeinManager.conCW.commit();
								}
								
								// hier noch eine Anmerkung für die Personalstammdaten setzen
								buchung.writePersonalInfo(ereignis.personal.id, ereignis.meldung);
							}					

							antwortText = antwortText.trim();
							antwortAufStatusanfrage(
							true, 1, 1, 5, antwortText);
						}
						catch (SQLException e) {
							TH_Utility.exceptionlog(e, true, true);
							return true;
						}
					}
				}
				return true;
			}			
			
			
			// The code at index 33 selects a description text, and unlisted codes keep unbekannter
			// Code. Only records that reach this point are added to myEreignisManager.
			ereignis.typ = daten.input.substring(33, 34);
			ereignis.typtext = "unbekannter Code";

			if (ereignis.typ.equalsIgnoreCase("1")) {ereignis.typtext = "gueltiger Zutritt";}
			if (ereignis.typ.equalsIgnoreCase("2")) {ereignis.typtext = "Firmenidentifikation falsch";}
			if (ereignis.typ.equalsIgnoreCase("3")) {ereignis.typtext = "Kartenidentifikation falsch";}
			if (ereignis.typ.equalsIgnoreCase("4")) {ereignis.typtext = "Kartennummer oder Kartenversion ungueltig";}
			if (ereignis.typ.equalsIgnoreCase("5")) {ereignis.typtext = "PIN-Code falsch";}
			if (ereignis.typ.equalsIgnoreCase("6")) {ereignis.typtext = "Zutrittszeit ausserhalb des Zeitplans";}
			if (ereignis.typ.equalsIgnoreCase("7")) {ereignis.typtext = "Zutritt ohne Berechtigung";}
			if (ereignis.typ.equalsIgnoreCase("8")) {ereignis.typtext = "Sommer- Winterzeitumschaltung";}
			if (ereignis.typ.equalsIgnoreCase("9")) {ereignis.typtext = "Statusaenderung allg. Ueberwachung 1";}
			if (ereignis.typ.equalsIgnoreCase("A")) {ereignis.typtext = "Statusaenderung allg. Ueberwachung 2";}
			if (ereignis.typ.equalsIgnoreCase("B")) {ereignis.typtext = "Entriegelung ueber Taster";}
			if (ereignis.typ.equalsIgnoreCase("C")) {ereignis.typtext = "1. Person fuer 2 Personen Zutritt";}
			if (ereignis.typ.equalsIgnoreCase("D")) {ereignis.typtext = "Zutritt abgewiesen, da 2-Personen-Zutritt ohne Meister";}
			if (ereignis.typ.equalsIgnoreCase("E")) {ereignis.typtext = "Zutritt abgewiesen, da Wiederholsperre aktiv";}
			if (ereignis.typ.equalsIgnoreCase("F")) {ereignis.typtext = "Tuere nach Tuere-zu-lange-offen-Alarm geschlossen";}
			if (ereignis.typ.equalsIgnoreCase("G")) {ereignis.typtext = "Zutritt ohne Tueroeffnung";}
			if (ereignis.typ.equalsIgnoreCase("H")) {ereignis.typtext = "Zutritt mit Ueberfalls PIN-Code";}
			if (ereignis.typ.equalsIgnoreCase("I")) {ereignis.typtext = "Power-Up Meldung";}
			if (ereignis.typ.equalsIgnoreCase("J")) {ereignis.typtext = "Anti-Pass Sperre";}
			if (ereignis.typ.equalsIgnoreCase("K")) {ereignis.typtext = "Berechtigungszeitraum der Person nicht gueltig";}
			if (ereignis.typ.equalsIgnoreCase("L")) {ereignis.typtext = "Peripheriegeraetefehler";}
			if (ereignis.typ.equalsIgnoreCase("M")) {ereignis.typtext = "Tuer-zu-lange-offen-Alarm";}
			if (ereignis.typ.equalsIgnoreCase("N")) {ereignis.typtext = "Steuerung ueber Kommando";}
			if (ereignis.typ.equalsIgnoreCase("O")) {ereignis.typtext = "Schaltrelais am Terminal betaetigt";}
			if (ereignis.typ.equalsIgnoreCase("P")) {ereignis.typtext = "Auswahl eines Schliessfachs ohne Berechtigung";}
			if (ereignis.typ.equalsIgnoreCase("Q")) {ereignis.typtext = "Schliessen nach Buerofunktion";}
			if (ereignis.typ.equalsIgnoreCase("R")) {ereignis.typtext = "falscher Fingerprint";}
			if (ereignis.typ.equalsIgnoreCase("S")) {ereignis.typtext = "Sabotage";}
			myEreignisManager.addEreignis(ereignis);
			return true;
		}
		return false;
	}
	
	/**
	 * Maps a three-digit booking code to a last-action letter: 001-010, 154 and 254 give K;
	 * 101-110, 155 and 255 give G; 151 gives A; 152 and 153 give E; any other code gives an empty
	 * string. The groups do not overlap, so at most one assignment fires.
	 */
	public String getMeldungFromBuchungscode(String buchungscode) {
		String meldung = "";
		// Kommen
		if (
				buchungscode.compareToIgnoreCase("001") == 0 ||
				buchungscode.compareToIgnoreCase("002") == 0 ||
				buchungscode.compareToIgnoreCase("003") == 0 ||
				buchungscode.compareToIgnoreCase("004") == 0 ||
				buchungscode.compareToIgnoreCase("005") == 0 ||
				buchungscode.compareToIgnoreCase("006") == 0 ||
				buchungscode.compareToIgnoreCase("007") == 0 ||
				buchungscode.compareToIgnoreCase("008") == 0 ||
				buchungscode.compareToIgnoreCase("009") == 0 ||
				buchungscode.compareToIgnoreCase("010") == 0 ||
				buchungscode.compareToIgnoreCase("154") == 0 ||
				buchungscode.compareToIgnoreCase("254") == 0
				) {
			meldung = "K";
		}
		// Gehen
		if (
				buchungscode.compareToIgnoreCase("101") == 0 ||
				buchungscode.compareToIgnoreCase("102") == 0 ||
				buchungscode.compareToIgnoreCase("103") == 0 ||
				buchungscode.compareToIgnoreCase("104") == 0 ||
				buchungscode.compareToIgnoreCase("105") == 0 ||
				buchungscode.compareToIgnoreCase("106") == 0 ||
				buchungscode.compareToIgnoreCase("107") == 0 ||
				buchungscode.compareToIgnoreCase("108") == 0 ||
				buchungscode.compareToIgnoreCase("109") == 0 ||
				buchungscode.compareToIgnoreCase("110") == 0 ||
				buchungscode.compareToIgnoreCase("155") == 0 ||
				buchungscode.compareToIgnoreCase("255") == 0
				) {
			meldung = "G";
		}
		// Auftrag starten
		if (
				buchungscode.compareToIgnoreCase("151") == 0 
				) {
			meldung = "A";
		}
		// Auftrag beenden
		if (
				buchungscode.compareToIgnoreCase("152") == 0 ||
				buchungscode.compareToIgnoreCase("153") == 0
				) {
			meldung = "E";
		}	
		return meldung;
	}

	/**
	 * Parses YYMMDDhhmmss into a Calendar in the default time zone, with the year read as 20YY,
	 * and needs at least 12 characters. Each field is parsed on its own and falls back to year
	 * 2000, January, day 1 or zero when it is not a number. Month 03 becomes index 2, and 134510
	 * becomes 13:45:10.
	 */
	public Calendar getDatumZeit(String datumZeit) {
		Calendar timestamp = Calendar.getInstance();
		int jahr = 2000;
		try {
			jahr = Integer.parseInt("20" + datumZeit.substring(0,2));
		}
		catch (NumberFormatException e) {
			TH_Utility.exceptionlog(e, true, true);
		}
		int monat = 0;
		try {
			monat = Integer.parseInt(datumZeit.substring(2,4)) - 1; //Monate beginnen im Calendar bei 0
		}
		catch (NumberFormatException e) {
			TH_Utility.exceptionlog(e, true, true);
		}
		int tag = 1;
		try {
			tag = Integer.parseInt(datumZeit.substring(4,6));
		}
		catch (NumberFormatException e) {
			TH_Utility.exceptionlog(e, true, true);
		}
		int hh = 0;
		try {
			hh = Integer.parseInt(datumZeit.substring(6,8));
		}
		catch (NumberFormatException e) {
			TH_Utility.exceptionlog(e, true, true);
		}
		int mm = 0;
		try {
			mm = Integer.parseInt(datumZeit.substring(8,10));
		}
		catch (NumberFormatException e) {
			TH_Utility.exceptionlog(e, true, true);
		}
		int ss = 0;
		try {
			ss = Integer.parseInt(datumZeit.substring(10,12));
		}
		catch (NumberFormatException e) {
			TH_Utility.exceptionlog(e, true, true);
		}
		// clear() zeroes the milliseconds and other fields set by getInstance, so equal input
		// gives equal timestamps.
		timestamp.clear();
		timestamp.set(jahr, monat, tag, hh, mm, ss);
		return timestamp;
	}
	
	/**
	 * Returns false without contacting the terminal, as do kfz_laden and the overrides after the
	 * inner class that return false or an empty string.
	 */
	@Override public boolean goOnline() {
		return false;
	}
	
	@Override public boolean kfz_laden(boolean direkt, KFZ kfz) {
		return false;
	}

	/**
	 * Holds one request and its answer: callers set command, terminal number and data, call
	 * kommunizieren once, then read input and errorcode. Errorcode 0 is success, 93 a checksum
	 * mismatch, 99 a different answer command or an unreadable return value, 999 a short or
	 * missing answer; other values come from the terminal's return field.
	 */
	public class Kommunikation {
		String	terminal_nr;
		String	kommando_id;
		String	daten;
		String	output;
		String	input;
		int		errorcode = 0;
		String	errordesc = "";
		boolean deviceError = false;
		
		public void setTerminal_nr(String terminal_nr) {
			this.terminal_nr = terminal_nr;
		}
		public String getTerminal_nr() {
			return terminal_nr;
		}
		public void setKommando_id(String kommando_id) {
			this.kommando_id = kommando_id;
		}
		public String getKommando_id() {
			return kommando_id;
		}
		public void setDaten(String daten) {
			this.daten = daten;
		}
		public String getDaten() {
			return daten;
		}
		public void setOutput(String output) {
			this.output = output;
		}
		public String getOutput() {
			return output;
		}
		public void setInput(String input) {
			this.input = input;
		}
		public String getInput() {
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
		public void setDeviceError (boolean deviceError) {
			this.deviceError = deviceError;
		}
		public boolean getDeviceError() {
			return deviceError;
		}
		
	    /**
	     * Resets input and errorcode, then either queues the frame (direkt false) or sends it on
	     * the device and checks the answer. Returns false only when the port cannot be opened;
	     * then only deviceError marks the failure, while errorcode stays 0 and input empty.
	     */
	    public boolean kommunizieren(boolean direkt, int timeout) {
			setInput("");
			setErrorcode(0);							
			
			if (direkt) {
				if (!device.getPortOpened(TerminalGAT.this.commDefinition)) {
					//Port oeffnen
					if (!device.open(TerminalGAT.this.commDefinition)) {
						System.out.println("Port kann nicht ge\u02c6ffnet werden!");
						setDeviceError(true);
						return false;
					}
				}
				// Once the device has counted Device.maxErrorCount errors, the port is closed and
				// opened again before this send.
				if (device.getErrorCount() >= Device.maxErrorCount) {
					device.close();
					//Port oeffnen
					if (!device.open(TerminalGAT.this.commDefinition)) {
						System.out.println("Port kann nicht ge\u02c6ffnet werden!");
						setDeviceError(true);
						return false;
					}
				}		
			}					
			
			String body = getKommando_id() + getTerminal_nr() + getDaten();
			String checksumme = TH_Utility.TH_IntToHexstring(getChecksumme(body),2);
			setOutput(startZeichen + body + checksumme + endeZeichen);
		    
		    if (!direkt)
		    {
		      	// Queued calls hand the hex frame to myAbarbeitungEinzelnManager with a new
		      	// Terminalaktion_1 of id 1 and return at once, so the caller sees an empty input
		      	// and errorcode 0.
		      	Terminalaktion terminalaktion = new Terminalaktion_1();
		      	terminalaktion.id = 1;
		      	
		      	AbarbeitungEinzeln abarbeitungEinzeln = new AbarbeitungEinzeln();
				abarbeitungEinzeln.terminal = getTerminal();
				String hexOutput = TH_Utility.TH_StringToHexString(getOutput());
				abarbeitungEinzeln.kommando = hexOutput;
				abarbeitungEinzeln.terminalaktion = terminalaktion;
				//interessant bei abweichenden Rueckmeldungen
				abarbeitungEinzeln.responseTyp = AbarbeitungEinzeln.Response_Normalformat;
				getTerminal().myAbarbeitungEinzelnManager
				.addAbarbeitungEinzeln(abarbeitungEinzeln);				
				
				return true;
		    }
	    
	        try {
	    	  		// Pending input is cleared and a 50 ms pause comes before the write; then one
	    	  		// answer is read within timeout. Both frames are passed to terminallog with
	    	  		// the protokoll flag.
	    	  		device.clear();
	    	  		TH_Utility.TH_sleep(50);
	        		device.setOutput(getOutput().getBytes());
	        		device.write();
	        		TH_Utility.terminallog(TerminalGAT.this.id, "Out:", 
	        				getOutput(), 
	        				TerminalGAT.this.protokoll, 
	        				TerminalGAT.this.protokoll);  
	        		device.read(Device.Hardware_Gantner, timeout);
	            setInput(TH_Utility.TH_ByteArrayToString(device.getInput()));
	        		TH_Utility.terminallog(TerminalGAT.this.id,
	        			"In:", 
	        			getInput(), 
	        			TerminalGAT.this.protokoll, 
	        			TerminalGAT.this.protokoll);        	
	        } 
	        catch (PortInUseException e) {
	        	TH_Utility.exceptionlog(e, true, true);
	        }
	        
	        // The shortest valid answer has 11 characters: '#', 2 command, 3 terminal number, 2
	        // return value, 2 checksum and the end character. Anything shorter gives 999.
	        int lenInput = getInput().length();
	        //Wenn der Input mindestens 11 Zeichen lang ist
	        
	        if (lenInput >= 11) {
	        	//Kommunikation erfolgreich?
		        String kontrolleBody = getInput().substring(1, lenInput-3);
		        // The checksum is the two characters before the end character and covers
		        // everything between '#' and it; the case-insensitive compare accepts hex digits
		        // in either case.
		        String inputChecksumme = getInput().substring(lenInput-3, lenInput-1);                        
		        String kontrolleChecksumme = TH_Utility.TH_IntToHexstring(getChecksumme(kontrolleBody),2);
		        if (inputChecksumme.compareToIgnoreCase(kontrolleChecksumme) != 0) {            	
		        	System.out.println("Checksumme ist falsch");
		        	TH_Utility.terminallog(TerminalGAT.this.id,
		    			"Checksummenfehler:", inputChecksumme+" / "+kontrolleChecksumme,
		    			TerminalGAT.this.protokoll, TerminalGAT.this.protokoll);		
		        	setErrorcode(93);
		        }   
		        
		        //Kommunikation erfolgreich?
		        String antwortKommando = getInput().substring(1, 3); 
		        // A different answer command sets 99, overwriting a 93 from the checksum step.
		        if (getKommando_id().compareToIgnoreCase(antwortKommando) != 0) {
		        	TH_Utility.terminallog(TerminalGAT.this.id, "Fehler: Antwort-Kommando ist unterschiedlich zu Sende-Kommando", ".", TerminalGAT.this.protokoll, TerminalGAT.this.protokoll);		
		        	setErrorcode(99);
		        }
		        
		        //Wenn alles gut ist, kann man jetzt die Ruckgabe auswerten
		        if (getErrorcode() == 0) {
		        	// The return value follows the terminal number at 6-8; if it cannot be parsed
		        	// it stays 99.
		        	String sDummy = getInput().substring(6,8);
		        	
		        	int rueckgabewert = 99;
		        	try {
		        		rueckgabewert = Integer.parseInt(sDummy);
		        	}	
		        	catch (NumberFormatException e) {
		        		TH_Utility.exceptionlog(e, false, false);
		        	}
		        	catch (NullPointerException e) {
		        		TH_Utility.exceptionlog(e, false, false);
		        	}
		        	
		        	// For booking fetches (61, 63) only the bare 11-character reply is checked,
		        	// where 0 and 96 are the accepted values; longer answers are records and keep
		        	// errorcode 0.
		        	if (getKommando_id().compareToIgnoreCase("61") == 0 || getKommando_id().compareToIgnoreCase("63") == 0) {
		        		//Sonderbehandlung nachdem Buchungen gelesen wurden
		        		if (lenInput == 11) {
		        			//keine Buchung
		        			//Pruefen, ob 96 bzw. 0 diesmal wirklich das Ende vom Buchungsspeicher anzeigt
		        			if (rueckgabewert != 0 && rueckgabewert != 96) {
		        				TH_Utility.terminallog(TerminalGAT.this.id, "Fehler bei Rueckgabewert:", sDummy, TerminalGAT.this.protokoll, TerminalGAT.this.protokoll);		
			        			setErrorcode(rueckgabewert);
		        			}
		        		}
		        	}
		        	else {
		        		//Fehlerbehandlung
		        		if (getKommando_id().compareToIgnoreCase("89") != 0 && getKommando_id().compareToIgnoreCase("71") != 0) {
			        		// For commands other than 89 and 71, any nonzero return value becomes
			        		// the error code; a command 89 answer carries status bits at these
			        		// positions, which vorbereitungTerminalzustaende reads.
			        		if (rueckgabewert != 0) {
			        			TH_Utility.terminallog(TerminalGAT.this.id, "Fehler bei Rueckgabewert:", sDummy, TerminalGAT.this.protokoll, TerminalGAT.this.protokoll);		
			        			setErrorcode(rueckgabewert);
			        		}
		        		}
		        	}
		        }
	        }
	        else {	
	        	setErrorcode(999);	        	
	        }
	        return true;
	    }
	    
	    /**
	     * Adds up the character codes and keeps the sum modulo 256. For the body 89007FF the codes
	     * add to 56+57+48+48+55+70+70 = 404, which gives 148.
	     */
	    private int getChecksumme(String basisdaten)
	    {
	        int len = basisdaten.length();
	        int checksumme = 0;
	        for (int i = 0; i < len; i++) {
	        	checksumme += basisdaten.charAt(i);
	        }
	        checksumme = checksumme % 256;
	        return checksumme;
	    }
	}

	@Override public boolean fachinitialisierung(boolean direkt) {
		return false;
	}

	@Override public boolean relaisSetzen(boolean direkt, boolean setzen) {
		return false;
	}
	
	@Override public boolean relaisSetzenSekunden (boolean direkt, int sekunden) {
		return false;
	}

	@Override public boolean getTerminal(Node node) {
		return false;
	}

	@Override public String nurLesen(boolean direkt) {
		return "";
	}

	/**
	 * Sets the terminal clock with command 03. The data is yymmdd, a weekday digit and HHMMSS, and
	 * the weekday is DAY_OF_WEEK-1, so Sunday is 0 and Saturday 6. At 13:45:10 on a Friday the
	 * data ends in 5134510, and true comes back whatever the answer.
	 */
	@Override public boolean datumzeitSetzen(boolean direkt, Calendar now) {
		Kommunikation kommunikationsdaten = new Kommunikation();
		kommunikationsdaten.setKommando_id("03"); 
		kommunikationsdaten.setTerminal_nr(getTerminalnummer());
		kommunikationsdaten.setDaten(
				String.format("%1$ty%1$tm%1$td%2$1d%1$tH%1$tM%1$tS", 
					now, 
					now.get(Calendar.DAY_OF_WEEK)-1
				)
		);	
		kommunikationsdaten.kommunizieren(direkt, TimeoutStandard);
		return true;
	}
}
