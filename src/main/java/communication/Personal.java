/*
 * Represents one staff member and renders the record as a Swing tree node or as XML fragments for
 * a personnel record, an access event and a table row. The remaining methods read or write single
 * columns of this member's rows through TH_UtilitySQL, always keyed by id right-aligned to eight
 * characters with single quotes doubled. getParkplatzKosten combines three lookups (a booking on
 * the given day, the latest entry booking within a month, then a weekday count) into a parking
 * charge. The getters cache the value they read in the matching field.
 */
package communication;

import java.util.Calendar;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public class Personal extends BasisObjekt {
	/**
	 * Used both as personnel number and, in the XML output, as card number.
	 */
	public String id;
	public int extID;
	public String vorname;
	public String nachname;
	public String bild;
	public String relais;
	public String termgruppe = "";
	public String kostenst = "";
	/**
	 * Caches the last value read by getZusN9; reset to 0 before each read.
	 */
	public int zusN9 = 0;
	public int parkplatzStatus = 0;
	public int betrag = 0;
	
	public AusweisManager myAusweisManager=new AusweisManager();
	
	/**
	 * Collects objects passed to addPersonalListener; it is a raw Vector, so elements are not
	 * type-checked.
	 */
	public Vector myListeners = new Vector();

	/**
	 * For id "17", nachname "Meier" and vorname "Anna" this yields "17/Meier Anna", which also
	 * labels the tree node.
	 */
	public String toString() {
		return id + "/" + nachname + " " + vorname;
	}
	
	public void addPersonalListener(PersonalListener pl){
		myListeners.add(pl);
	}
	
	/**
	 * Builds a root labelled by toString with one leaf per field, then appends the subtree
	 * supplied by myAusweisManager as the last child.
	 */
	public DefaultMutableTreeNode getTreeNode(){
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(this.toString());
		node.add(new DefaultMutableTreeNode("ID = "+id));
		node.add(new DefaultMutableTreeNode("ext-ID = "+extID));
		node.add(new DefaultMutableTreeNode("Nachname = "+nachname));
		node.add(new DefaultMutableTreeNode("Vorname = "+vorname));
		node.add(new DefaultMutableTreeNode("Bild = "+bild));
		node.add(new DefaultMutableTreeNode("Relais = "+relais));
		node.add(myAusweisManager.getTreeNodes()); 
		return node;
	}
	
	/**
	 * Field values are concatenated as they are, so a null field appears as the text "null".
	 */
	public String getXMLDaten(boolean detail){
		String daten = "";
		daten = "<PERSONAL>";
		daten += "<PERSONALNUMMER>"+id+"</PERSONALNUMMER>";
		// Ausweisnummer == ID
		daten += "<AUSWEIS>"+id+"</AUSWEIS>";
		daten += "<NACHNAME>"+nachname+"</NACHNAME>";
		daten += "<VORNAME>"+vorname+"</VORNAME>";
		daten += "<BILD>"+bild+"</BILD>";
		daten += "<RELAIS>"+relais+"</RELAIS>";
		daten += "</PERSONAL>";
		return daten;
	}
	
	/**
	 * Im Gegensatz zur Methode getXMLDaten()
	 * wird hier der Tabelle <EREIGNIS> sofort ein datum "anerzogen"
	 * @param detail
	 * @param datumZeit
	 * @return String xml tabellen Daten  
	 */
	public String getXMLEreignisDaten(boolean detail, Calendar datumZeit){
		String daten = "";
		daten = "<EREIGNIS>";
		daten += "<EREIGNIS-ID>1</EREIGNIS-ID>";
		daten += "<PERSONALNUMMER>"+id+"</PERSONALNUMMER>";
		// Ausweisnummer == ID
		daten += "<AUSWEIS>"+id+"</AUSWEIS>";
		daten += "<NACHNAME>"+nachname+"</NACHNAME>";
		daten += "<VORNAME>"+vorname+"</VORNAME>";
		daten += "<BILD>"+bild+"</BILD>";
		// Calendar.MONTH is zero-based, hence the +1; parts are not zero-padded, so day 5 of month
		// index 2 gives "5.3." followed by the year.
		daten += "<DATUM>"+datumZeit.get(Calendar.DAY_OF_MONTH)+"."+(datumZeit.get(Calendar.MONTH)+1)+"."+datumZeit.get(Calendar.YEAR)+"</DATUM>";
		// Minutes are not zero-padded either: 09:05 is written as "9:5".
		daten += "<ZEIT>"+datumZeit.get(Calendar.HOUR_OF_DAY)+":"+datumZeit.get(Calendar.MINUTE)+"</ZEIT>";
		daten += "<EREIGNISART>1</EREIGNISART>";
		daten += "<EREIGNISBEZEICHNUNG>gueltiger Zutritt</EREIGNISBEZEICHNUNG>";
		daten += "</EREIGNIS>";
		return daten;
	}
	
	public String getXMLTabellenDaten(boolean detail){
		String daten = "";
		daten = "<TABELLE>";
		daten += "<SYMBOL>Bildchen</SYMBOL>";
		daten += "<TEXT1>"+id+"</TEXT1>";
		daten += "<TEXT2>"+nachname+"</TEXT2>";
		daten += "</TABELLE>";
		return daten;
	}
	
	/**
	 * methode checkt den string, ob an einer bestimmten stelle
	 * eine "1" oder "0" vorkommt. Dieses bit regelt die berechtigung,
	 * ein string mit relais-berechtigungen wird vorausgesetzt.
	 * @param relais, bit-index, ab "1" 
	 * @return true / false wenn String "1"
	 */
	public boolean relaisberechtigung(int relais){
		// The index is 1-based: with relais "0101", index 2 reads the character "1" and returns
		// true, while index 1 or 5 returns false.
		if(relais<=0 || relais>this.relais.length())return false;
		int berechtigung = 0;

		try{
			berechtigung = Integer.parseInt(this.relais.substring(relais-1, relais-1+1));
		}catch(NumberFormatException ex){
			TH_Utility.exceptionlog(ex,true,true);
		}catch(NullPointerException ex){
			TH_Utility.exceptionlog(ex,true,true);
		}

		// Only the digit 1 grants access; any other digit, or a non-digit whose parse failure was
		// logged, leaves the result false.
		if(berechtigung==1)return true; else return false;
	}
	
	public int getZusN9(){
		// %8s right-aligns, so id "123" becomes five spaces followed by "123", matching the padded
		// key column; doubled quotes keep the SQL literal intact.
		String arbeitnehm = String.format("%8s", this.id).replace("'", "''");
		String select =
			" Select ZusN9 " +
			" From Arbeitne " +
			" Where " + 
			" Arbeitnehm = '" + arbeitnehm + "'";

		String[] dummy = TH_UtilitySQL.TH_SQL_Select(select, 1);
		// Reset first so that a missing row or an unparsable value returns 0 instead of an older
		// cached value.
		this.zusN9 = 0;
		try{
			this.zusN9 = Integer.parseInt(dummy[0]);
		}catch(NumberFormatException ex){
			TH_Utility.exceptionlog(ex, true, true);
		}catch(NullPointerException ex){
			TH_Utility.exceptionlog(ex, true, true);
		}	
		return this.zusN9;
	}
	
	public int getParkplatzStatus(){
		String arbeitnehm = String.format("%8s", this.id).replace("'", "''");
		String select =
			" Select PP_Status " +
			" From ArbeitPP " +
			" Where " + 
			" Arbeitnehm = '" + arbeitnehm + "'";

		String[] dummy = TH_UtilitySQL.TH_SQL_Select(select, 1);
		// Same reset-then-parse scheme as getZusN9, applied to PP_Status.
		this.parkplatzStatus = 0;
		try{
			this.parkplatzStatus = Integer.parseInt(dummy[0]);
		}catch(NumberFormatException ex){
			TH_Utility.exceptionlog(ex, true, true);
		}catch(NullPointerException ex){
			TH_Utility.exceptionlog(ex, true, true);
		}	
		return this.parkplatzStatus;
	}

	public int getParkplatzBetrag(){
		String arbeitnehm = String.format("%8s", this.id).replace("'", "''");
		String select =
			" Select Betrag " +
			" From ArbeitPP " +
			" Where " + 
			" Arbeitnehm = '" + arbeitnehm + "'";

		String[] dummy = TH_UtilitySQL.TH_SQL_Select(select, 1);
		// Same reset-then-parse scheme, applied to the Betrag column of ArbeitPP.
		this.betrag = 0;
		try{
			this.betrag = Integer.parseInt(dummy[0]);
		}catch(NumberFormatException ex){
			TH_Utility.exceptionlog(ex, true, true);
		}catch(NullPointerException ex){
			TH_Utility.exceptionlog(ex, true, true);
		}	
		return this.betrag;
	}
	
	/**
	 * Returns 0 when the L_Buch row for that day carries a non-zero Betrag. Otherwise it counts
	 * the weekdays between the last entry and the given time on which more than an hour inside the
	 * 08:00 to 18:00 window was used.
	 */
	public int getParkplatzKosten(Calendar timestampOriginal){
		int kosten = 0;
		int betrag = 0;
		// Cloned so the caller's Calendar is never changed by the clamping below.
		Calendar timestamp = (Calendar) timestampOriginal.clone();
		String arbeitnehm = String.format("%8s", this.id).replace("'", "''");
		// JDBC date escape, e.g. {d '2020-01-31'} style, built from the clone.
		String datum = "{d '" + String.format("%1$tY-%1$tm-%1$td", timestamp) + "'}";
		
		Calendar timestampAb = (Calendar) timestamp.clone();
		// Lower bound for the entry search: one calendar month before the given day.
		timestampAb.add(Calendar.MONTH, -1);
		String datumAb = "{d '" + String.format("%1$tY-%1$tm-%1$td", timestampAb) + "'}";

		// Start of the charged span; if no entry booking is found it stays equal to timestamp, and
		// the loop below then yields 0.
		Calendar timestampSeit = (Calendar) timestamp.clone();

		String select =
			" Select Betrag " +
			" From L_Buch " +
			" Where " + 
			" Arbeitnehm = '" + arbeitnehm + "' And " +
			" Datum = " + datum;
		String[] dummy = TH_UtilitySQL.TH_SQL_Select(select, 1);
		
		if(dummy.length>0){
			try{
				betrag = Integer.parseInt(dummy[0]);
			}catch(NumberFormatException ex){
				TH_Utility.exceptionlog(ex, true, true);
			}catch(NullPointerException ex){
				TH_Utility.exceptionlog(ex, true, true);
			}
		}
		
		if(betrag!=0)return 0;

		// letzte gueltige Buchung seit einem Monat suchen
		String select2 =
			" Select Arbeitnehm, Terminal, Datum, Zeit, Status, Eintritt " +
			" From Onl_Buch " +
			" Where " + 
			" Arbeitnehm = '" + arbeitnehm + "' And " +
			" Datum >= " + datumAb +
			" Order By Datum Desc, Zeit Desc";
		String[][] dummy2 = TH_UtilitySQL.TH_SQL_SelectX(select2, 6);
		// Rows come newest first. Rows with status 0 or 2 are skipped, and the first other row
		// ends the search; only when its Eintritt is non-zero does it set the start time.
		for(int row=0; row<dummy2.length; row++){
			int status = 0;
			try{
				status = Integer.parseInt(dummy2[row][4]);
			}catch(NumberFormatException ex){
				TH_Utility.exceptionlog(ex, true, true);
			}catch(NullPointerException ex){
				TH_Utility.exceptionlog(ex, true, true);
			}
			if(status==0 || status==2)continue;
			int eintritt = 0;
			try{
				eintritt = Integer.parseInt(dummy2[row][5]);
			}catch(NumberFormatException ex){
				TH_Utility.exceptionlog(ex, true, true);
			}catch(NullPointerException ex){
				TH_Utility.exceptionlog(ex, true, true);
			}
			if(eintritt!=0){
				int jahr = 2000;
				try{
					// Datum is read by position as yyyy-mm-dd; the month is made zero-based for
					// Calendar.set.
					jahr = Integer.parseInt(dummy2[row][2].substring(0, 4));
				}catch(NumberFormatException ex){
					TH_Utility.exceptionlog(ex, true, true);
				}catch(NullPointerException ex){
					TH_Utility.exceptionlog(ex, true, true);
				}
				int monat = 0;
				try{
					monat = Integer.parseInt(dummy2[row][2].substring(5, 7))-1;
				}catch(NumberFormatException ex){
					TH_Utility.exceptionlog(ex, true, true);
				}catch(NullPointerException ex){
					TH_Utility.exceptionlog(ex, true, true);
				}
				int tag = 1;
				try{
					tag = Integer.parseInt(dummy2[row][2].substring(8, 10));
				}catch(NumberFormatException ex){
					TH_Utility.exceptionlog(ex, true, true);
				}catch(NullPointerException ex){
					TH_Utility.exceptionlog(ex, true, true);
				}
				int zeit = 0;
				try{
					zeit = Integer.parseInt(dummy2[row][3]);
				}catch(NumberFormatException ex){
					TH_Utility.exceptionlog(ex, true, true);
				}catch(NullPointerException ex){
					TH_Utility.exceptionlog(ex, true, true);
				}
				// Zeit is seconds since midnight: 30600 gives hh 8 and mm 30; seconds are dropped.
				int hh = zeit / 3600;
				int mm = (zeit - hh*3600)/60;
				int ss = 0;
				// Gspeicherten Zeitstempel erzeugen
				timestampSeit.clear();
				timestampSeit.set(jahr, monat, tag, hh, mm, ss);
				System.out.println(timestampSeit.getTime());
			}
			break;
		}
		
		// Kosten ermitteln
		try{
			// wenn nötig Zeitgrenzen für Uhrzeit anwenden
			if(timestamp.get(Calendar.HOUR_OF_DAY)<8){
				timestamp.set(Calendar.HOUR_OF_DAY, 8);
				timestamp.set(Calendar.MINUTE, 0);
			}
			if(timestamp.get(Calendar.HOUR_OF_DAY)>=18){
				timestamp.set(Calendar.HOUR_OF_DAY, 18);
				timestamp.set(Calendar.MINUTE, 0);
			}
			
			// Runs at least once. Example: start Monday 09:00, now Wednesday 14:00. Monday gives
			// 840-540 > 60, Tuesday and Wednesday from 08:00 also exceed 60, and Thursday 08:00
			// ends the loop, giving 3.
			while(true){
				// wenn nötig Zeitgrenzen für Uhrzeit anwenden
				if(timestampSeit.get(Calendar.HOUR_OF_DAY)<8){
					timestampSeit.set(Calendar.HOUR_OF_DAY, 8);
					timestampSeit.set(Calendar.MINUTE, 0);
				}
				if(timestampSeit.get(Calendar.HOUR_OF_DAY)>=18){
					timestampSeit.set(Calendar.HOUR_OF_DAY, 18);
					timestampSeit.set(Calendar.MINUTE, 0);
				}
				// massgebenden Startag analysieren
				switch(timestampSeit.get(Calendar.DAY_OF_WEEK)){
					case Calendar.MONDAY:
					case Calendar.TUESDAY:
					case Calendar.WEDNESDAY:
					case Calendar.THURSDAY:
					case Calendar.FRIDAY:
						int seit = timestampSeit.get(Calendar.HOUR_OF_DAY)*60+timestampSeit.get(Calendar.MINUTE);
						int jetzt = timestamp.get(Calendar.HOUR_OF_DAY)*60+timestamp.get(Calendar.MINUTE);
						// Only times of day are compared, so on each weekday the current time is
						// measured against that day's start.
						if(jetzt-seit>60)kosten += 1;
				}
				timestampSeit.add(Calendar.DAY_OF_MONTH, 1);
				// Days after the first are measured from 08:00.
				timestampSeit.set(Calendar.HOUR_OF_DAY, 8);
				timestampSeit.set(Calendar.MINUTE, 0);
				if(timestampSeit.compareTo(timestamp)>=0)break;
			}
		}catch(NumberFormatException ex){
			TH_Utility.exceptionlog(ex, true, true);
		}catch(NullPointerException ex){
			TH_Utility.exceptionlog(ex, true, true);
		}
		
		return kosten;
	}
	
	/**
	 * methode speichert den parkplatzstatus in der datenbank
	 * @param parkplatzStatus in sql eintragbar
	 * @return true
	 */
	public boolean parkplatzStatusSpeichern(int parkplatzStatus){
		String arbeitnehm = String.format("%8s", this.id).replace("'", "''");
		String updateCW = " Update ArbeitPP " +
		" Set PP_Status = " + String.format("%2d", parkplatzStatus) +
		" Where " +
		" Arbeitnehm = " + "'" + arbeitnehm + "'"; 
		TH_UtilitySQL.TH_SQL_Statement(updateCW);

		// Returns true whatever the statement does.
		return true;
	}

	/**
	 * methode speichert den parkplatzbetrag in der datenbank
	 * @param betrag in sql eintragbar
	 * @return true
	 */
	public boolean parkplatzBetragSpeichern(int betrag){
		String arbeitnehm = String.format("%8s", this.id).replace("'", "''");
		String updateCW = " Update ArbeitPP " +
		" Set Betrag = " + String.format("%4d", betrag) +
		" Where " +
		" Arbeitnehm = " + "'" + arbeitnehm + "'"; 
		TH_UtilitySQL.TH_SQL_Statement(updateCW);

		return true;
	}


	/**
	 * methode speichert das zusatzfeld ZusN9
	 * (3 stellig formatiert) in der datenbank
	 * @param wert in sql eintragbar
	 * @return true
	 */
	public boolean zusN9Speichern(int wert){
		String arbeitnehm = String.format("%8s", this.id).replace("'", "''");
		String updateCW = " Update Arbeitne " +
		" Set ZusN9 = " + String.format("%3d", wert) +
		" Where " +
		" Arbeitnehm = " + "'" + arbeitnehm + "'"; 
		TH_UtilitySQL.TH_SQL_Statement(updateCW);

		return true;
	}

}
