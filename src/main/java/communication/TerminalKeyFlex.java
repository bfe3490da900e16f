/*
 * Drives a KeyFlex-type access terminal by building framed command strings, sending them, and
 * parsing the replies. Every command goes through the inner Kommunikation class: a caller sets
 * terminal number, command id and data, calls kommunizieren, then reads getInput or the error
 * code. getTerminal loads the last known booking marker from a per-terminal file (or the XML
 * configuration) and the base year. getDaten then walks the terminal's booking memory from the
 * newest entry and hands each record to buchungVerarbeiten, which turns it into an Ereignis and,
 * depending on the connection type, a file entry or a database row. Both values are instance state
 * read by getDaten and buchungVerarbeiten, so getTerminal must run before bookings are fetched.
 */
package communication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

import javax.comm.PortInUseException;

import org.w3c.dom.Node;

public class TerminalKeyFlex extends Terminal
{
	/**
	 * Calls in this class that pass Terminal.TimeoutStandard read the superclass value, not this
	 * field.
	 */
	static int TimeoutStandard = 21000;		//Timeout in Millisekunden
	/**
	 * kommunizieren frames every request as two STX, body, checksum and one ETX, and strips these
	 * markers again from each reply.
	 */
	static char STX = 02;					//Anfang der Sendung
	static char ETX = 03;					//Ende der Sendung
	static char Blank = 32;					//Leerzeichen
	
	/**
	 * Marker of the newest booking already processed. When it is empty, getDaten cannot stop on a
	 * known booking and reads until an end-of-memory pattern, a wrap or the count limit.
	 */
	String letzteJuengsteBuchung = new String("");	//Variable zum Speichern der juengsten ausgelesenen Buchung
	/**
	 * Year whose first day at midnight is the zero point of the day and minute count in each
	 * booking; set by getTerminal.
	 */
	int basisjahr;
	/**
	 * Both flags are refreshed from chars 6 and 7 of a status reply just before each Optokoppler
	 * is told to update from this terminal.
	 */
	boolean optokopplerBestromt=false;			// Status des Optokopplers
	boolean optokoppler2Bestromt=false;			// Status des Optokopplers
	
	public void init()
	{

	}
	
	public void melden()
	{
		System.out.println("Ich bin ein KeyFlex (" + typ + ") und heisse: "+bezeichnung);
	}
	
	//*****************************************
	public String getTerminalnummer()
	{
		// The id rendered by TH_IntToHexstring with width 4 is the address at the start of every
		// frame body, and kommunizieren compares it with the first four characters of each reply.
		// Display commands address id+1 instead.
		return(TH_Utility.TH_IntToHexstring(this.id, 4));	
	}
	//********************************************
	
	
	//***************************************************************
	//******************* Mitarbeiter in EEprom laden ***************
	//***************************************************************	
		
	public boolean maInfoLaden(boolean direkt, String ausweis, String sDatum, String sZeit, boolean anwesend)
	{
		// wird nicht unterstuetzt, meldet aber immer Erfolg
		return true;	
	}
	
	//***************************************************************
	//******************* String senden *****************************
	//***************************************************************	

	public String sendString(boolean direkt, String hexBefehl)
	{
		// The argument is a hex-encoded complete frame: after decoding, chars 0-1 are the two STX,
		// 2-5 the terminal number (ignored here and replaced by this terminal's), 6-7 the command
		// id, and everything up to the four checksum characters and the ETX is data. The decoded
		// frame must be at least 13 characters long or substring throws.
		String befehl = TH_Utility.TH_HexStringToString(hexBefehl);
		Kommunikation kommunikationsdaten = new Kommunikation();
		kommunikationsdaten.setKommando_id(befehl.substring(6,8));
		kommunikationsdaten.setTerminal_nr(this.getTerminalnummer());
		kommunikationsdaten.setDaten(befehl.substring(8,befehl.length()-5));

		// The last matching test wins. indexOf(...)>0 never counts a match at index 0, which holds
		// the STX anyway.
		int timeout = Terminal.TimeoutStandard;
		if(befehl.indexOf("BCL")>0) timeout = 21000;		
		if(befehl.indexOf("BW")>0) timeout = 11000;		
		if(befehl.indexOf("Reset")>0) timeout = 21000;		
		if(befehl.indexOf("BXR")>0) timeout = 21000;		
		
		// In queued mode kommunizieren returns before reading, so the input is still the empty
		// string it set and the answer is just the two wrapper bytes.
		kommunikationsdaten.kommunizieren(direkt, timeout);		

		String hexAnswer = TH_Utility.TH_StringToHexString(kommunikationsdaten.getInput());
		// Re-adds the hex forms of the STX and ETX bytes that kommunizieren stripped from the
		// reply, so callers receive a full frame.
		hexAnswer = "02"+hexAnswer+"03";
		return hexAnswer;
	}

	//***************************************************************
	//******************* Optokoppler-Status abfragen ***************
	//***************************************************************	

	public void getOptokopplerStatus(boolean direkt, boolean alarmLoeschen)
	{
		// Only the status query is sent; the flag argument is not passed on.
		zutrittsStatusSatz(direkt);  // Optokoppler-Status abfragen
	}
	
	/**
	 * Sends "BE" and accepts a reply containing "ME" with at least eight characters. Worked: a
	 * reply of "0001ME10" has '1' at index 6 and '0' at index 7, so the first coupler is energized
	 * and the second is not. Any other reply leaves both flags unchanged.
	 */
	private void zutrittsStatusSatz(boolean direkt)
	{
		Kommunikation kommunikationsdaten = new Kommunikation();
		kommunikationsdaten.setTerminal_nr(this.getTerminalnummer());
		kommunikationsdaten.setKommando_id("BE");
		kommunikationsdaten.setDaten("");
		// In queued mode the input stays empty, so neither flag changes.
		kommunikationsdaten.kommunizieren(direkt, TimeoutOnline);		
	    String input = kommunikationsdaten.getInput();
	    if(input.indexOf("ME") != -1)
	    {
	    	if(input.length()>=8)
	    	{
		    		char status = input.charAt(6);
	    		 	if(status == '1') optokopplerBestromt = true;
	    		 	else optokopplerBestromt = false;
		    		status = input.charAt(7);
	   		 		if(status == '1') optokoppler2Bestromt = true;
	   		 		else optokoppler2Bestromt = false;
		    		// If the manager's vector is changed while it is iterated, the exception is
		    		// logged and the remaining Optokoppler objects are not updated in this call.
		    		try {
		    		    
		    		    Iterator i = myOptokopplerManager.getVector().iterator();
		    			while (i.hasNext()) 
		    			{
		    				Optokoppler optokoppler =(Optokoppler) i.next();
		    				optokoppler.terminalZustaendeAktualisieren(this);
		    			}
		    		} catch (ConcurrentModificationException e)
		    		{
		    			TH_Utility.exceptionlog(e, true, true);
		    		}
		    		
	    	}
	    }
	}	
	
	//***************************************************
	//******************* Relaiskontakt *****************
	//***************************************************	
	
	public boolean relaisSetzen(boolean direkt, boolean setzen)
	{
		// The command id is three characters long here. kommunizieren just concatenates the
		// fields, so ids of any length work. The method returns true whatever the reply.
		Kommunikation kommunikationsdaten = new Kommunikation();
		kommunikationsdaten.setTerminal_nr(this.getTerminalnummer());
		if(setzen)kommunikationsdaten.setKommando_id("BR1");
		else kommunikationsdaten.setKommando_id("BR0");
		kommunikationsdaten.setDaten("");
		kommunikationsdaten.kommunizieren(direkt, Terminal.TimeoutStandard);
		kommunikationsdaten.getInput();
		return true;
	}	

	//***************************************************
	//******************* Relaiskontakt *****************
	//***************************************************	
	
	public boolean relaisSetzenSekunden(boolean direkt, int sekunden)
	{	
		Kommunikation kommunikationsdaten = new Kommunikation();
		kommunikationsdaten.setTerminal_nr(this.getTerminalnummer());
		// The seconds are formatted as a single hex digit, so only 0 to 15 fit the one-character
		// field.
		kommunikationsdaten.setKommando_id("BR"+TH_Utility.TH_IntToHexstring(sekunden,1));
		kommunikationsdaten.setDaten("");
		kommunikationsdaten.kommunizieren(direkt, Terminal.TimeoutStandard);
		kommunikationsdaten.getInput();
		return true;		
	}

	//***************************************************************
	//******************* laden aller  Terminalparameter ************
	//***************************************************************	

	public boolean getTerminal(Node node)
	{		
		//Juengste Buchung in Datei suchen
		String filename = "Daten/"+id+"/konfiguration/juengsteBuchung.dat";
		// An existing marker file takes precedence over the configuration. The XML value is read
		// only when the file is missing and is then written to the file, which also sets
		// letzteJuengsteBuchung.
		File file = new File(filename);
		if(file.exists())
		{
			letzteJuengsteBuchung=juengsteBuchungLesen(filename);
		}
		else
		{	//Juengste Buchung aus der Konfiguration lesen und Datei schreiben
			String juengsteBuchung = new String("");
			
			try
			{
				// The configured marker is hex-encoded. A NullPointerException from this lookup is
				// logged and the empty marker is stored instead.
				juengsteBuchung = TH_XML_Node.getChildNode(node, "TERMINAL-JUENGSTEBUCHUNG").getTextContent();
				juengsteBuchung = TH_Utility.TH_HexStringToString(juengsteBuchung);
				
			}
			catch(NullPointerException e)
			{
				TH_Utility.exceptionlog(e, true, true);
			}
			juengsteBuchungSpeichern(juengsteBuchung);
		}
		// Basisjahr
		basisjahr = 2004;
		// The default year set just above is kept when the node is missing or its text is not an
		// integer.
		try
		{
			basisjahr = Integer.parseInt(TH_XML_Node.getChildNode(node, "TERMINAL-BASISJAHR").getTextContent());
		}
		catch(NumberFormatException e)
		{
			TH_Utility.exceptionlog(e, true, true);
		}
		catch(NullPointerException e)
		{
			TH_Utility.exceptionlog(e, true, true);
		}
		
		// Returns true even when both configuration lookups failed.
		return true;
	}
	
	//*********************************************
	//******************* Check *******************
	//*********************************************

	public String nurLesen(boolean direkt)
	{		
		// The empty command id makes kommunizieren read without writing, with one attempt and no
		// terminal-number check, so whatever arrives is returned.
		Kommunikation kommunikationsdaten = new Kommunikation();
		kommunikationsdaten.setTerminal_nr("");
		kommunikationsdaten.setKommando_id("");
		kommunikationsdaten.setDaten("");
		kommunikationsdaten.kommunizieren(direkt, TimeoutOnline);
		kommunikationsdaten.getInput();
		return kommunikationsdaten.getInput();  
	}
	
	//***************************************************************
	//******************* Datum und Zeit ****************************
	//***************************************************************
	
	public boolean datumzeitSetzen(boolean direkt, Calendar now)
	{
		    Kommunikation kommunikationsdaten = new Kommunikation();
			kommunikationsdaten.setTerminal_nr(this.getTerminalnummer());
			kommunikationsdaten.setKommando_id("BD");
			// Formats as two-digit day and month, four-digit year, then two-digit hour and minute,
			// separated as "dd.MM.yyyy HH:mm". Returns true without looking at the reply.
			kommunikationsdaten.setDaten(String.format("%1$td.%1$tm.%1$tY %1$tH:%1$tM", now));
			kommunikationsdaten.kommunizieren(direkt, Terminal.TimeoutStandard);
			return true;
	}			
	
	//////////////////////////////////////////////////////////////
	///////////////////////Buchungen suchen///////////////////////
	//////////////////////////////////////////////////////////////
		
	//*****************************************
	//juengsteBuchung speichern
	//*****************************************
	
	public boolean juengsteBuchungSpeichern(String juengsteBuchung)
	{						
			
			// The file is overwritten on each call and its directory must already exist.
			// letzteJuengsteBuchung changes only after a successful write; on IOException the
			// method returns false and the in-memory marker keeps its old value.
			String filename = "Daten/"+id+"/konfiguration/juengsteBuchung.dat";
			try
			{
					FileOutputStream filewrite = new FileOutputStream(filename);
					// getBytes uses the platform default charset, and juengsteBuchungLesen decodes
					// with the same default.
					filewrite.write(juengsteBuchung.getBytes());
					filewrite.close();
					
			}
			catch(IOException e)
			{				 
				TH_Utility.exceptionlog(e, true, true);
				return false;
			}
			letzteJuengsteBuchung=juengsteBuchung;
			return true;
	}	
	
	//*****************************************
	//juengsteBuchung einlesen
	//*****************************************
	
	public String juengsteBuchungLesen(String filename)
	{						
			String juengsteBuchung = new String("");
			
			byte buffer[] = new byte[4000];
			FileInputStream fileread = null;
			try
			{
				fileread = new FileInputStream(filename);
				// A single read of at most 4000 bytes is made. Only content of 1 to 99 bytes is
				// accepted as a marker; an empty or longer file yields the empty string.
				int len = fileread.read(buffer, 0, 4000);
				if(len > 0 && len < 100){
					juengsteBuchung = new String(buffer, 0, len);
				}
				else{
					juengsteBuchung = "";}
				fileread.close();
			}
			catch(IOException e)
			{
				// On IOException the empty marker is returned.
				System.out.println(e);
			}
			return juengsteBuchung;
	}	
	
	//*********************************************
	//******************* Ueberpruefen auf Daten
	//*********************************************

	public void sendKommandosteuerung(boolean direkt, String kommando)
	{		
	}
	

	
	//***********************************************************************************************************
	//************************** Zeitbuchungen holen und verarbeiten ********************************************
	//***********************************************************************************************************
	
	/*
	 * Liest die neuen Buchungen aus dem Terminal aus.
	 */
	public void getDaten(boolean direkt)
	{	
		// The first fetched booking is requested differently from all later ones; see the
		// ersterDurchlauf branch below.
		boolean ersterDurchlauf = true;	//Fuer die Anfangsbedingungen
		boolean abbruchDurchFehler = true;				//Abbruchbedingungen
		
		// "CZ1" returns the newest booking in the terminal. A reply shorter than 39 characters
		// ends the method without reading anything or saving a new marker.
		Kommunikation kommunikationsdaten = juengsteBuchung(direkt);
		String daten = kommunikationsdaten.getInput();
		
		int buchungsanzahl = 0;
		String neueJuengsteBuchung;
		String aktuelleBuchung = "";
		
		//wenn die gelesene Anzahl zu gering ist macht das Lesen keinen Sinn
		if(daten.length()>=39) 
		{	neueJuengsteBuchung = daten.substring(6,daten.length()-4);
			// The current record drops the four trailing checksum characters. The new marker also
			// drops the first six characters and is saved only if the whole run ends without
			// error.
			aktuelleBuchung=daten.substring(0,daten.length()-4);
			while(true)
			{		
				
				//Abbruchbedingungen
				if(aktuelleBuchung.indexOf("20202020202020202020")>=0) 			//Speicherende
				{
					abbruchDurchFehler=false;							//kein Fehler hier!
					break;
				}
				// A run of 0xFF characters is treated as unwritten memory, so it ends reading
				// normally.
				if(aktuelleBuchung.indexOf("\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff")>=0)
				{
					abbruchDurchFehler=false;						//kein Fehler hier!
					break;
				}
				// Reaching the marker saved last time means every newer booking has now been
				// processed.
				if(letzteJuengsteBuchung.length()>0 && aktuelleBuchung.indexOf(letzteJuengsteBuchung)>=0)			//Bekannte Buchung gefunden.
				{
					abbruchDurchFehler=false; 						//kein Fehler hier!
					break;
				}
				// buchungVerarbeiten returns false only for records shorter than 39 characters.
				// This stops the run as an error, so the old marker stays and the next call
				// processes the same bookings again.
				if(!buchungVerarbeiten(aktuelleBuchung))				//Buchung nicht lesbar
				{
					abbruchDurchFehler=true;
					break;
				}
				buchungsanzahl++;				
				//Anweisung senden
				if(ersterDurchlauf)		//Anfangsbedingung
				{
					// ersterDurchlauf sends nothing and returns null. The result is overwritten
					// right away by sendeBuchung, so the first step sends only "CZs" and each
					// later step sends "CZn" and then "CZs".
					kommunikationsdaten=ersterDurchlauf(direkt);
					ersterDurchlauf=false;
				}
				else 	
				{
					kommunikationsdaten=naechsteBuchung(direkt);
				}				
				//Buchung senden und auswerten
				kommunikationsdaten = sendeBuchung(direkt);
				aktuelleBuchung="";
				daten = kommunikationsdaten.getInput();
				//wenn die gelesene Anzahl zu gering ist wird abgebrochen
				if(daten.length()<39)
				{
					// A short reply ends the run as an error, so the marker is not advanced.
					abbruchDurchFehler=true;
					break;
				}					
				else	
				{
					aktuelleBuchung=daten.substring(0,daten.length()-4);
					
					// Meeting the booking that this run started with means the read has wrapped
					// around the terminal's whole ring memory.
					if(aktuelleBuchung.indexOf(neueJuengsteBuchung)>=0)				//Terminal wiederholt sich, einmal rundherum gelesen
					{
						abbruchDurchFehler=false; 						//kein Fehler hier!
						TH_Utility.donelog("speicher", "Abbruch bei Terminal (rundherum): "+id, false, true);
						break;
					}
					// The limit is checked after processing, so at most 7001 bookings are handled
					// per call: the 7001st raises the count to 7001, and the next pass stops.
					if(buchungsanzahl>7000)
					{
						abbruchDurchFehler=false; 						//kein Fehler hier!
						TH_Utility.donelog("speicher", "Abbruch bei Terminal (7000 Buchungen wurden ausgelesen): "+id, false, true);
						break;
					}
				}
			}
			// When the very first record already matches the known marker, the count is 0 and the
			// file is left untouched.
			if(buchungsanzahl >0 && !abbruchDurchFehler)
			{
				juengsteBuchungSpeichern(neueJuengsteBuchung);
			}
		}	
	}	

	public void pollbetrieb(boolean direkt)
	{	
	}	

	//'**********************************************************************
	//' juengsteBuchung
	//'**********************************************************************
	
	//'Auslesen der juengsten Buchung
		
	public Kommunikation juengsteBuchung(boolean direkt)
	{					
		Kommunikation kommunikationsdaten = new Kommunikation();
		kommunikationsdaten.setTerminal_nr(this.getTerminalnummer());
		kommunikationsdaten.setKommando_id("CZ1");
		kommunikationsdaten.setDaten("");
		kommunikationsdaten.kommunizieren(direkt, TimeoutOnline);
		kommunikationsdaten.getInput();		
		
		// Callers read the reply from the returned object; no check of the answer is made here.
		return kommunikationsdaten;
	}
	
	//'Buchung senden
	
	public Kommunikation sendeBuchung(boolean direkt)
	{					
		Kommunikation kommunikationsdaten = new Kommunikation();
		kommunikationsdaten.setTerminal_nr(this.getTerminalnummer());
		// "CZs" fetches the booking the terminal currently points at; getDaten evaluates only this
		// reply.
		kommunikationsdaten.setKommando_id("CZs");
		kommunikationsdaten.setDaten("");
		kommunikationsdaten.kommunizieren(direkt, TimeoutOnline);		
		kommunikationsdaten.getInput();
		
		
	return kommunikationsdaten; 
	}

	//'naechste Buchung
	
	public Kommunikation naechsteBuchung(boolean direkt)
	{					
		Kommunikation kommunikationsdaten = new Kommunikation();
		kommunikationsdaten.setTerminal_nr(this.getTerminalnummer());
		// "CZn" advances the terminal to the next booking; its reply is not used by getDaten.
		kommunikationsdaten.setKommando_id("CZn");
		kommunikationsdaten.setDaten("");
		kommunikationsdaten.kommunizieren(direkt, TimeoutOnline);		
		kommunikationsdaten.getInput();
		
		return kommunikationsdaten; 
	}

	//'Ersten Durchlauf durchfuehren
	
	public Kommunikation ersterDurchlauf(boolean direkt)
	{	
		return null;
	}
		
	//'Permanentsende-Modus starten
	
	public Kommunikation permanentSenden(boolean direkt, boolean aktivieren)
	{					
		// The two command ids differ only in letter case and switch the permanent sending mode on
		// or off.
		Kommunikation kommunikationsdaten = new Kommunikation();
		kommunikationsdaten.setTerminal_nr(this.getTerminalnummer());
		if(aktivieren)kommunikationsdaten.setKommando_id("BP");
		else kommunikationsdaten.setKommando_id("Bp");
		kommunikationsdaten.setDaten("");
		kommunikationsdaten.kommunizieren(direkt, TimeoutOnline);		
		kommunikationsdaten.getInput();
		
		return kommunikationsdaten; 
	}
	
	//*****************************************
	public boolean buchungVerarbeiten(String daten)
	{
		// Every index used below lies within 34 characters, so the 39-character minimum guarantees
		// they are present. Records of 39 characters or more always return true, even after a
		// database error.
		if(daten.length()>=39)
		{
				 //Buchungen speichern!
				 Buchung buchung = new Buchung();
				 // The raw record is stored with the time it was read, in epoch milliseconds.
				 buchung.setTerminal_id(id);
				 buchung.setAusgelesen(Calendar.getInstance().getTimeInMillis());
				 buchung.setDaten(daten);				 
				 buchung.setTerminal_typ(typ);
				 // With connection type 1 the booking is written to a file. With type 2 it goes to
				 // the database further below; the event is reported in every case.
				 if(Main.myAllgemeinManager.connectiontype == 1) buchung.speichernInDatei();
				 
				 Ereignis ereignis = new Ereignis();
				 ereignis.terminal_id=id;
				 // Characters 6 to 27 (22 characters) are the raw card value passed to
				 // getKartennummerFromRohwert.
				 ereignis.ausweis=getKartennummerFromRohwert(daten.substring(6,28));	
				 // The global personnel manager is asked first and this terminal's own manager
				 // second; an unknown card gets a blank Personal so later code never sees null.
				 ereignis.personal=Main.myPersonalManager.getPersonalFromAusweis(ereignis.ausweis);
				 if(ereignis.personal == null) ereignis.personal=myPersonalManager.getPersonalFromAusweis(ereignis.ausweis);				 				 				 
				 //Kartennummer 0 wird leer
				 if(ereignis.ausweis== "00000000000") ereignis.ausweis="";
				 if(ereignis.personal == null)
				 {
					 ereignis.personal = new Personal();		//Namenlose Personaldaten
					 ereignis.personal.id="";
					 ereignis.personal.vorname="";
					 ereignis.personal.nachname="";
					 ereignis.personal.bild="";					 
				 }								 								   
				 // Six hex characters form a 24-bit value. The low 22 bits count minutes since the
				 // start of the base year, and bit 22 marks an unauthorized attempt. Worked:
				 // "400A28" gives 0x0A28 = 2600 minutes, which is 1 day and 1160 minutes, so the
				 // second day of the base year at 19:20, flagged as an invalid attempt.
				 int zeitangabe = TH_Utility.TH_HexstringToInt(daten.substring(28, 34));
				 int zeit = zeitangabe & 0x003FFFFF;
				 int tage = zeit / 1440;
				 int minuten = zeit % 1440;
				 // clear() removes the current time so that no seconds or milliseconds carry over
				 // into the booking time.
				 ereignis.timestamp.clear();
				 ereignis.timestamp.set(basisjahr, 0,1,0,0,0); //java: Januar=0 Tag=1
				 ereignis.timestamp.add(Calendar.DATE, tage);
				 ereignis.timestamp.add(Calendar.MINUTE, minuten);
	
				 int optoZustand = zeitangabe & 0x00800000;
				 
				 //Fehlzugriff 
				 int unberechtigt = zeitangabe & 0x00400000;
				 // The flag is tested as a nonzero bit: 0 means a valid access with code "1", and
				 // any set bit gives code "x".
				 if(unberechtigt <=0)
				 {
					 ereignis.typtext = "gueltiger Zutritt";
					 ereignis.zt_code = "1";
				 }
				 else
				 {
					 ereignis.typtext = "ungueltiger Zutrittsversuch";
					 ereignis.zt_code = "x";
				 }
				 
				if(Main.myAllgemeinManager.connectiontype == 2)
				{
					//connectware
					try (Statement stmtCW = Main.myAllgemeinManager.conCW.createStatement()) {
					    // The terminal id is right-aligned with spaces to width 8, e.g. 12 becomes
					    // six spaces followed by "12".
					    String terminal = String.format("%8d", id);
					    // Builds the JDBC date escape {d 'yyyy-mm-dd'} from the event time.
					    String datumx = "{d '"+String.format("%1$tY-%1$tm-%1$td", ereignis.timestamp)+"'}";
					    // The time is stored as seconds since midnight: 19:20 gives (19*60+20)*60
					    // = 69600. Seconds are always 0 because the timestamp is built from whole
					    // minutes.
					    String zeitx = String.valueOf(((ereignis.timestamp.get(Calendar.HOUR_OF_DAY)*60) + ereignis.timestamp.get(Calendar.MINUTE))*60 + ereignis.timestamp.get(Calendar.SECOND));
					    ereignis.eintritt=0;
					    ereignis.zusatzdaten = "";
					    String insertCW = "INSERT INTO GBUCHUNG ( Terminal, Kennzeichen, Kartennummer, ZT_Code, Zusatzdaten, Eintritt, Buchungsdatum, Buchungszeit) VALUES ( '"+terminal+"'"+", "+"'2'"+", "+"'"+ereignis.ausweis+"'"+", "+"'"+ereignis.zt_code+"'"+", "+"'"+ereignis.zusatzdaten+"'"+", "+String.format("%1d", ereignis.eintritt)+", "+datumx+", "+zeitx+" );";																	
						stmtCW.executeUpdate(insertCW);	
						// The insert is committed explicitly, so the connection is expected not to
						// auto-commit.
						Main.myAllgemeinManager.conCW.commit();
						buchung.writePersonalInfo(ereignis.personal.id, ereignis.meldung);
						
					} catch (SQLException e) {
						TH_Utility.exceptionlog(e, true, true);
						// Returning here also skips addEreignis, so a booking whose insert failed
						// is not reported as an event.
						return true; //stimmt zwar nicht, soll aber das weitere Einlesen nicht fuer immer aufhalten!
					}
				}
				
				//Gemeldet
				myEreignisManager.addEreignis(ereignis);			
				return true;
			}
			return false;	
	
	}
	
	//'****************Kartennummer aus dem Rohwert ermitteln
	//'Aus je zwei Hex-Zeichen des Rohwerts wird ein Hex-Zeichen der Kartennummer gebildet,
	//'anschliessend wird die Kartennummer je nach Kartentyp umgestellt
		
	public String getKartennummerFromRohwert(String rohwert)
	{
		// Only the first 20 of the 22 characters are used, but 22 are required. A shorter value
		// yields eleven zeros, while every decoded result has ten digits.
		if(rohwert.length()<22) return "00000000000";
		String hexWert = new String("");
		for(int i=0;i<20;i+=2)
		{
			// Each character pair gives one hex digit: bit 0 of the first character becomes bit 3,
			// and bits 1-3 of the second become bits 0-2. Worked: "3B" gives (3&1)<<3 = 8 plus
			// (11&14)>>1 = 5, so 13, the digit "D".
			int erstesZeichen = TH_Utility.TH_HexstringToInt(rohwert.substring(i, i+1));
			erstesZeichen &= 1 ;					
			int zweitesZeichen = TH_Utility.TH_HexstringToInt(rohwert.substring(i+1, i+1+1));
			zweitesZeichen &= 14;
			int neuesZeichen = (erstesZeichen << 3) + (zweitesZeichen >> 1);
			hexWert +=TH_Utility.TH_IntToHexstring(neuesZeichen, 1);
		}
		// The ten digits are then rearranged by kartentyp. Type 1 keeps all ten; 2, 3, 5 and 22
		// zero the first two; 4 keeps only the two digit pairs at 4-5 and 6-7 in swapped order; 20
		// reverses the four pairs after the first; 21, and 23 when the value starts with "E1",
		// also zero the fourth digit. Any other type keeps the ten digits unchanged.
		switch (kartentyp)
		{
		    case 1:
				hexWert = hexWert.substring(0, 10);
				break;
		    case 2:
				hexWert = "00" + hexWert.substring(2, 10);
				break;
		    case 3:
				hexWert = "00" + hexWert.substring(2, 10);
				break;
		    case 4:
				hexWert = "000000" + hexWert.substring(6, 8) + hexWert.substring(4, 6);
				break;
		    case 5:
				hexWert = "00" + hexWert.substring(2, 10);
				break;
		    case 20:
				hexWert = "00" + hexWert.substring(2, 4) + hexWert.substring(8, 10) + hexWert.substring(6, 8) + hexWert.substring(4, 6);
				break;
		    case 21:
				hexWert = "00" + hexWert.substring(2, 3) + "0" + hexWert.substring(4, 10);
				break;
		    case 22:
				hexWert = "00" + hexWert.substring(2, 10);
				break;
		    case 23:
				if (hexWert.substring(0, 2).equalsIgnoreCase("E1"))
				{
					hexWert = "00" + hexWert.substring(2, 3) + "0" + hexWert.substring(4, 10);
				}
				break;
		}		
		return (hexWert);
	}

	public boolean goOnline() {
		return false;
	}
	
	 /**
	  * Kfz-Daten werden von diesem Terminal nicht unterstuetzt
	  */
	 public boolean kfz_laden(boolean direkt, KFZ kfz)
	 {
		 return false;
	 }
	 /***********************************************************
	  * Fachinitialisierung wird von diesem Terminal nicht unterstuetzt
	  */
	 public boolean fachinitialisierung(boolean direkt)
	 {
		 return false;
	 }
	 /***********************************************************
	  * Die Funktion schickt einen Displayauftrag ans Terminal
	  */
	 public Kommunikation displayClear(boolean direkt, int x, int y, int width, int height, int typ)
	 {
			Kommunikation kommunikationsdaten = new Kommunikation();
			// Display commands are sent to the address one above this terminal's own number.
			kommunikationsdaten.setTerminal_nr(TH_Utility.TH_IntToHexstring(id+1, 4));
			kommunikationsdaten.setKommando_id("DispClr");
			// Parameters are comma-separated decimal values with a trailing comma, e.g.
			// "0,0,128,64,1,".
			kommunikationsdaten.setDaten(""+x+","+y+","+width+","+height+","+typ+",");
			kommunikationsdaten.kommunizieren(direkt, Terminal.TimeoutStandard);
			String input = kommunikationsdaten.getInput();
			// Success means a reply of at least 7 characters containing "M002E", which gives error
			// code 0. In queued mode the input is empty, so the error code is always 1.
			if(input.length()>=7 && input.indexOf("M002E")!=-1)
			{
				kommunikationsdaten.setErrorcode(0);
			}
			else
			{
				kommunikationsdaten.setErrorcode(1);
			}
	        return kommunikationsdaten;
	 }
	 /***********************************************************
		 * Die Funktion schickt einen Typ-Auftrag ans Terminal
	  */
	 public Kommunikation displayTyp(boolean direkt, int typ)
	 {
			Kommunikation kommunikationsdaten = new Kommunikation();
			kommunikationsdaten.setTerminal_nr(TH_Utility.TH_IntToHexstring(id+1, 4));
			kommunikationsdaten.setKommando_id("DispTYP");
			kommunikationsdaten.setDaten(typ+",");
			kommunikationsdaten.kommunizieren(direkt, Terminal.TimeoutStandard);
			String input = kommunikationsdaten.getInput();
			if(input.length()>=7 && input.indexOf("M002E")!=-1)
			{
				kommunikationsdaten.setErrorcode(0);
			}
			else
			{
				kommunikationsdaten.setErrorcode(1);
			}
	        return kommunikationsdaten;
	 }	 	 
	 /**********************************************************
	  * Die Funktion schickt einen Textauftrag ans Terminal
	  */
	 public Kommunikation displayText(boolean direkt, int x, int y, int font, int xZoom, int yZoom, String text)
	 {
			Kommunikation kommunikationsdaten = new Kommunikation();
			kommunikationsdaten.setTerminal_nr(TH_Utility.TH_IntToHexstring(id+1, 4));
			kommunikationsdaten.setKommando_id("DispTextXY");
			// The text is placed in double quotes as the sixth field, e.g. "10,20,1,1,1,\"Hi\",".
			kommunikationsdaten.setDaten(""+x+","+y+","+font+","+xZoom+","+yZoom+",\""+text+"\",");		
			kommunikationsdaten.kommunizieren(direkt, Terminal.TimeoutStandard);
			String input = kommunikationsdaten.getInput();
			if(input.length()>=7 && input.indexOf("M002E")!=-1)
			{
				kommunikationsdaten.setErrorcode(0);
			}
			else
			{
				kommunikationsdaten.setErrorcode(1);
			}
	        return kommunikationsdaten;
	 }
	 	/*******************************************************
	 	 * Die Funktion schickt einen speichern-Auftrag an Terminal
	 	 */
	 	public Kommunikation displaySave(boolean direkt)
	 	{
		Kommunikation kommunikationsdaten = new Kommunikation();
		kommunikationsdaten.setTerminal_nr(TH_Utility.TH_IntToHexstring(id+1, 4));
		kommunikationsdaten.setKommando_id("DispSave");
		kommunikationsdaten.setDaten(","); 	
		// Saving gets five times the standard timeout. Since this is likely at least 10000 ms,
		// kommunizieren would then allow only two read attempts.
		kommunikationsdaten.kommunizieren(direkt, Terminal.TimeoutStandard*5);
		String input = kommunikationsdaten.getInput();
		if(input.length()>=7 && input.indexOf("M002E")!=-1)
		{
			kommunikationsdaten.setErrorcode(0);
		}
		else
		{
			kommunikationsdaten.setErrorcode(1);
		}
        return kommunikationsdaten;
	 	}
	 	
	 	public Kommunikation wochenplanLoeschen(boolean direkt)
	 	{
	 		Kommunikation kommunikationsdaten = new Kommunikation();
			// Weekly-plan commands use the terminal's own address, unlike the display commands.
			kommunikationsdaten.setTerminal_nr(TH_Utility.TH_IntToHexstring(id, 4));
			kommunikationsdaten.setKommando_id("BTP");
			// The fourteen zeros have the same length as the payload built by wochenplanLaden.
			kommunikationsdaten.setDaten("00000000000000"); 	
			kommunikationsdaten.kommunizieren(direkt, Terminal.TimeoutStandard);		
			String input = kommunikationsdaten.getInput();
			// Weekly-plan replies are acknowledged with "M002D" rather than the "M002E" used by
			// the display commands.
			if(input.length()>=7 && input.indexOf("M002D")!=-1)
			{
				kommunikationsdaten.setErrorcode(0);
			}
			else
			{
				kommunikationsdaten.setErrorcode(1);
			}
	        return kommunikationsdaten;
	 	}
	 	public Kommunikation wochenplanLaden(boolean direkt, int wochenplan, int wochentag, int startzeit, int endezeit)
	 	{
	 		// Start and end are minutes since midnight, split into hour and minute. Worked: 545
	 		// gives 9 and 5; 1020 gives 17 and 0.
	 		int starthh = startzeit/60;
	 		int startmm = startzeit-starthh*60;
	 		int endehh = endezeit/60;
	 		int endemm = endezeit-endehh*60;
	 		Kommunikation kommunikationsdaten = new Kommunikation();
			kommunikationsdaten.setTerminal_nr(TH_Utility.TH_IntToHexstring(id, 4));
			kommunikationsdaten.setKommando_id("BTP");
			// Seven two-digit hex fields: plan, a fixed 00, weekday, start hour, start minute, end
			// hour, end minute. With the example above the times become "09", "05", "11", "00".
			kommunikationsdaten.setDaten(TH_Utility.TH_IntToHexstring(wochenplan,2)+TH_Utility.TH_IntToHexstring(0,2)+TH_Utility.TH_IntToHexstring(wochentag,2)+TH_Utility.TH_IntToHexstring(starthh,2)+TH_Utility.TH_IntToHexstring(startmm,2)+TH_Utility.TH_IntToHexstring(endehh,2)+TH_Utility.TH_IntToHexstring(endemm,2)); 	
			kommunikationsdaten.kommunizieren(direkt, Terminal.TimeoutStandard);			
			String input = kommunikationsdaten.getInput();
			if(input.length()>=7 && input.indexOf("M002D")!=-1)
			{
				kommunikationsdaten.setErrorcode(0);
			}
			else
			{
				kommunikationsdaten.setErrorcode(1);
			}
	        return kommunikationsdaten;
	 		
	 	}
	 	
	//####################################################################################
	//####################################################################################
	//####################################################################################
	//Klasse fuer saemtliche Kommunikation
	 public class Kommunikation
	 {
		/**
		 * Non-static inner class: each instance uses the enclosing terminal's device,
		 * commDefinition, id and protokoll, and carries one request together with its reply.
		 */
		String terminal_nr;
		String kommando_id;
		String daten;		
		
		/**
		 * The output holds the full frame that was sent; the input holds the reply with framing
		 * removed, or the empty string.
		 */
		String output;
		String input;
		
		/**
		 * The error code is set only by the display and weekly-plan methods; the device error flag
		 * is set when the port cannot be opened.
		 */
		int errorcode = 0;
		String errordesc = "";    	
		boolean deviceError = false;
			
		public void setTerminal_nr(String terminal_nr){this.terminal_nr=terminal_nr;	}
		public String getTerminal_nr(){	return terminal_nr;	}	
		public void setKommando_id(String kommando_id){this.kommando_id=kommando_id;	}
		public String getKommando_id(){	return kommando_id;	}	
		public void setDaten(String daten){	this.daten = daten;	}
		public String getDaten(){ return daten;	}					
		
		public void setOutput(String output){this.output=output;}
		public String getOutput(){	return output;	}	
		public void setInput(String input){this.input=input;	}
		public String getInput(){ return input;	}				
		
		public void setErrorcode(int errorcode){this.errorcode=errorcode;}
		public int getErrorcode(){	return errorcode;	}	
		public void setErrordesc(String errordesc){this.errordesc=errordesc;	}
		public String getErrordesc(){ return errordesc;	}
		public void setDeviceError(boolean deviceError){this.deviceError=deviceError;	}
		public boolean getDeviceError(){ return deviceError;}
		
		//Funktion zum Zusammenfuegen und Senden der Sendestruktur
		 
		 public boolean kommunizieren(boolean direkt, int timeout)
		{
		 	// read is never cleared here; write and readCheck depend only on whether a command id
		 	// is present.
		 	boolean write = true;					//schreiben
		 	boolean read = true;					//lesen
		 	boolean readCheck = true;			//Pruefung nach dem Lesen
			 	

		 	  // ohne Kommando wird nur gelesen
			if(getKommando_id().length()<=0)
			{
				// Without a command id nothing is written, only one attempt is made, and the reply
				// is not matched against a terminal number.
				write=false;
				readCheck=false;
			}
			// Resetting first means every early return leaves getInput() as an empty string rather
			// than a stale value.
			setInput("");
		 	//Port oeffnen, wenns nicht schon offen ist
			if(direkt)
			{
				// In direct mode the port is opened lazily. If it cannot be opened, the method
				// returns false with the device error flag set.
				if(!device.getPortOpened(commDefinition))
				{
					boolean opend = device.open(commDefinition);
				
					// keine Verbindung gefunden
					if(!opend)
					{
						System.out.println("Port kann nicht ge\u02c6ffnet werden!");
						setDeviceError(true);
						return false;
					}
				}
				
				// wenn zu viele Fehler, dann port noch mal schliessen
				if(device.getErrorCount() >= Device.maxErrorCount)
				{
					// Once the device's error count reaches Device.maxErrorCount, the port is
					// closed and reopened before sending. The count grows further below each time
					// an attempt gets no answer.
					device.close();
					
					if(!device.open(commDefinition))
					{
						System.out.println("Port kann nicht ge\u02c6ffnet werden!");
						setDeviceError(true);
						return false;
					}
				}
			}
			//Checksumme ermitteln
		 	String body = getTerminal_nr() + getKommando_id() +getDaten();
		 	// The checksum covers only the body, without STX or ETX, and is sent as four hex
		 	// characters.
		 	String checksumme = TH_Utility.TH_IntToHexstring(getChecksumme(body),4);
			//Checksumme anfuegen
		 	setOutput(""+STX+STX+body+checksumme +ETX);
			
		 	//Sequentieller Betrieb
		 	if(write && !direkt)
		 	{
		 		// Queued mode applies only to writing commands. The frame is hex-encoded into an
		 		// AbarbeitungEinzeln that is added to the terminal's queue, and the method returns
		 		// true without reading, so the input stays empty.
		 		Terminalaktion terminalaktion = new Terminalaktion_1();
		 		terminalaktion.id = 1;
		 		AbarbeitungEinzeln abarbeitungEinzeln = new AbarbeitungEinzeln();
		 		abarbeitungEinzeln.terminal = getTerminal();
		 		String hexOutput = TH_Utility.TH_StringToHexString(getOutput());
		 		abarbeitungEinzeln.kommando = hexOutput;
		 		abarbeitungEinzeln.terminalaktion = terminalaktion;
		 		abarbeitungEinzeln.responseTyp = AbarbeitungEinzeln.Response_Normalformat;
		 		getTerminal().myAbarbeitungEinzelnManager.addAbarbeitungEinzeln(abarbeitungEinzeln);

		 		return true;
		 	}
		 	
		 	//Direkter Betrieb
			try
			{
				//Buffer leeren
			 	if(write)
			 	{
			 		// Clearing before writing keeps stale bytes from being taken as the reply; the
			 		// 50 ms pauses surround the write.
			 		device.clear();
					TH_Utility.TH_sleep(50);
			 		device.setOutput(getOutput().getBytes());
			 		device.write();
			 		
					TH_Utility.terminallog(id, "Out:", getOutput(), protokoll, protokoll);
					TH_Utility.TH_sleep(50);
			 	}
				
				// Worked: a timeout of 11000 ms allows two attempts, so up to about 22 seconds of
				// waiting. Read-only calls and runs where Main.getMueller() is true get one
				// attempt.
				int maxVersuche = 3;
				if(timeout >= 10000) maxVersuche = 2;
				if(!readCheck) maxVersuche = 1;
				if(Main.getMueller()) maxVersuche = 1;
				
				for(int versuche = 1; versuche <= maxVersuche; versuche++)
				{
					device.read(Device.Hardware_KeyFlex, timeout);
					//einschwingzeit
					TH_Utility.TH_sleep(20);		
					byte inputBytes[] = device.getInput();
					//Rohdaten
					setInput(TH_Utility.TH_ByteArrayToString(inputBytes));
					// After the raw bytes are logged, the loops below drop leading zero bytes,
					// then leading ETX bytes, then everything before the first STX, then all
					// consecutive STX bytes, and finally cut at the first ETX. Worked: 00, ETX,
					// 'x', STX, STX, 'A', 'B', ETX, 'C' becomes "AB". Without any STX the result
					// is empty; without a closing ETX the rest is kept.
					TH_Utility.terminallog(id, "In-all:",TH_Utility.TH_ByteArrayToString(inputBytes), protokoll, protokoll);
					
					//den Anfang suchen
					for(;inputBytes.length>0 && inputBytes[0]== 0x00; ){byte[] dummy = new byte[inputBytes.length-1];System.arraycopy(inputBytes, 1, dummy, 0, inputBytes.length-1);inputBytes = dummy;}					
					//wenn ende gefunden wurde, davor suchen
					for(;inputBytes.length>0 && inputBytes[0]== ETX; ){byte[] dummy = new byte[inputBytes.length-1];System.arraycopy(inputBytes, 1, dummy, 0, inputBytes.length-1);inputBytes = dummy;}					
					//davor suchen
					for(;inputBytes.length>0 && inputBytes[0]!= STX; ){byte[] dummy = new byte[inputBytes.length-1];System.arraycopy(inputBytes, 1, dummy, 0, inputBytes.length-1);inputBytes = dummy;}					
					//wieder richtig Suchen
					for(;inputBytes.length>0 && inputBytes[0]== STX; ){byte[] dummy = new byte[inputBytes.length-1];System.arraycopy(inputBytes, 1, dummy, 0, inputBytes.length-1);inputBytes = dummy;}					
					//endzeichen finden					
					loop:
					for(int i=0;i<inputBytes.length;i++){
						if(inputBytes[i]==ETX){
							byte[] dummy = new byte[i];
							System.arraycopy(inputBytes, 0, dummy, 0, i);
							inputBytes = dummy;
							break loop;
						}
					}
					
					setInput(TH_Utility.TH_ByteArrayToString(inputBytes));
					TH_Utility.terminallog(id, "In:",getInput(), protokoll, protokoll);
					
					// A reply counts only if its first four characters equal the terminal number
					// at positions 2-5 of the sent frame, ignoring case. A mismatching reply is
					// cleared and the next attempt is read.
					if(readCheck)
					{
						//Checkroutine
						if(getOutput().length()>=6 && getInput().length()>=4){
							//Terminalnummer der Antwort mit der gesendeten vergleichen
							if(getOutput().substring(2, 6).equalsIgnoreCase(getInput().substring(0, 4)))
							{
								return true;
							}
							setInput("");
							
						}
						//keine Antwort
						if(getInput().length()==0) device.incErrorCount();
					}
				}
			}
			catch(PortInUseException e)
			{
				// Failing attempts still fall through to return true, so callers can detect
				// failure only from getInput().
				TH_Utility.exceptionlog(e, true, true);
			}
			return true; 
		}
		
		/**
		 * Adds the character codes and reduces the sum modulo 65535, which always fits four hex
		 * digits. Worked: "0001BE" sums 48*3+49+66+69 = 328, sent as "0148".
		 */
		private int getChecksumme(String basisdaten)
		{
			int len = basisdaten.length();
			int checksumme = 0;
			for(int i=0;i<len;i++)
			{
				checksumme+=basisdaten.charAt(i);
			}
			checksumme = checksumme % ((256*256)-1);		
			return checksumme;
		}
	}//eof Kommunikation


}//eof Keyflex
