package communication;

import java.util.Calendar;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Bildet ein Ereignis ab
 */
public class Ereignis extends BasisObjekt{

	public int id;
	
	// Mitarbeiter / FK
	public Personal personal = new Personal();
	
	/**
	 * Its id is written as Arbeitnehm_Vieraugenprinzip in DS_Buch. A null id there is turned into
	 * an empty one before parsing.
	 */
	public Personal personalVieraugenprinzip = new Personal(); 
	
	// Fahrzeugdaten
	public KFZ kfz = new KFZ();; 
	
	// die ID des Terminals
	public int terminal_id = 0;
	
	// die eigentliche Kartennummer
	public String ausweis;
	
	// Datum als String
	public String datum;
	
	// Uhrzeit als String
	public String uhrzeit;
	
	// EreignisTyp
	public String typ;
	
	//Bezeichnung des Typs
	public String typtext = "";
		
	// Zeitpunkt der Meldung
	public Calendar timestamp = Calendar.getInstance();
	
	//Menge
	public int menge = 0;
	
	//Buchungscode
	public String buchcode = "";
	
	//// zusätzlich anzuzeigende Meldung zur Buchung
	public String meldung = "";
	
	// für die GBUchung (Rauchklappen)
	public String kennzeichnung = "";
	/**
	 * zt_code also decides the Onl_Buch status: N skips the booking, 1 gives status 1, and
	 * anything else gives 2.
	 */
	public String zt_code = "";
	public String zusatzdaten = "";
	public int eintritt = 0; 
	
	//Ob der parkplatzStatus auf 99 gesetzt werden muss, wenn der Parkplatz außergemäß ist
	public boolean parkplatzStatusAuf99 = false;
	
	
	// für den PARKPLATZSTATUS
	public int parkplatzStatus = 2;
	
	
	
	
	//Kilometerstand
	public int km = 0;
	//Grund
	public String grund = "";
	//Auftrag
	public String auftrag = "";
	//Auftragsposition
	public String auftragsposition ="";
	//Kostenstelle / ohne Arbeitsplatz
	public String kostenst = "";
	public String arbeitsplatz = "";
	//Arbeitsgang (nicht über CIM-Terminal) / ohne Auftrag und Auftragsposition
	public String arbeitsgang = "";
	
	
	//Um informiert zu werden, was ausgeführt wurde
	public Vector myListeners;
	
	//----------------------------------------------------------------------------------------------------------------------------------------------
	

	/**
	 * Konstruktor
	 */
	public Ereignis(){
		myListeners = new Vector();
		
		//leerer String, weil es davon ausgegangen wird
		this.personal.id = "";
		// speichernOnlinebuchung and speichernLeistungsbuchung call personal.id.length(), so the
		// id must not be null.
		this.kfz.id = "";
	}//Ereignis
	
	
	//----------------------------------------------------------------------------------------------------------------------------------------------
	
	
	/**
	 * Anzeige in der Trees
	 * @return
	 */
	public String toString(){
		return this.personal.nachname + "/" + this.typtext;
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------
	
	
	
	/**
	 * Hinzufügen eines EreignisListeners
	 * @param el der EreignisListener
	 */
	public void addEreignisListener(EreignisListener el){
		this.myListeners.add(el);
	}//addEreignisListener
	
	
	
	//----------------------------------------------------------------------------------------------------------------------------------------------
	
	
	
	/**
	 * die Daten für die den Trees der entsprechenden Maske
	 * @return der Node mit den Ereignisdaten
	 */
	public DefaultMutableTreeNode getTreeNode(){
		
		DefaultMutableTreeNode nodeDetail = new DefaultMutableTreeNode(toString());
		
		nodeDetail.add(new DefaultMutableTreeNode("Ausweis = " + this.ausweis));
		nodeDetail.add(new DefaultMutableTreeNode("Personal = " + this.personal.id));
		nodeDetail.add(new DefaultMutableTreeNode("Vorname = " + this.personal.vorname));
		nodeDetail.add(new DefaultMutableTreeNode("Nachname = " + this.personal.nachname));
		// Calendar.MONTH counts from 0, hence the +1. The fields are not zero padded, so 9:05:07
		// shows as 9:5:7.
		nodeDetail.add(new DefaultMutableTreeNode("Datum = " + this.timestamp.get(Calendar.DAY_OF_MONTH) + 
				"." + (this.timestamp.get(Calendar.MONTH) + 1) +
				"." + this.timestamp.get(Calendar.YEAR)));
		nodeDetail.add(new DefaultMutableTreeNode("Uhrzeit = " + this.timestamp.get(Calendar.HOUR_OF_DAY) +
				":" + this.timestamp.get(Calendar.MINUTE) + 
				":"  + this.timestamp.get(Calendar.SECOND)));

		nodeDetail.add(new DefaultMutableTreeNode("Typ = " + this.typ));
		nodeDetail.add(new DefaultMutableTreeNode("Text = " + this.typtext));


		return nodeDetail;
	}//getTreeNode

	//----------------------------------------------------------------------------------------------------------------------------------------------
	
	
	
	/**
	 * Abspeichern der Ereignisdaten in das "XML-Format"
	 * @param detail
	 * @return
	 */
	public String getXMLDaten(boolean detail){
		// Values are inserted as they are, and a null field appears as the text null. EREIGNIS-ID
		// is always 1.
		String daten = "";
		
		// Beginn
		daten = "<EREIGNIS>";
		// die Ereignis-ID
		daten += "<EREIGNIS-ID>" + "1" + "</EREIGNIS-ID>";
		// die interne Personalnummer
		daten += "<PERSONALNUMMER>" + personal.id + "</PERSONALNUMMER>";
		// die Kartennummer
		daten += "<AUSWEIS>" + ausweis + "</AUSWEIS>";
		// die Zubehördaten (z.B. Nachname, Vorname, bild)
		if ((personal != null) && (personal.nachname != null)){
			daten += "<NACHNAME>" + personal.nachname + "</NACHNAME>";
			daten += "<VORNAME>" + personal.vorname + "</VORNAME>";
			System.out.println("Bild: " + personal.bild);
			daten += "<BILD>" + personal.bild + "</BILD>";
		}else{
			daten += "<NACHNAME></NACHNAME>";
			daten += "<VORNAME></VORNAME>";
			daten += "<BILD>STATUS1</BILD>";
			System.out.println("Bild: STATUS1");
		}
		// die Systemzeit (Datum / Uhrzeit)
		daten += "<DATUM>" + this.timestamp.get(Calendar.DAY_OF_MONTH) + "." + (this.timestamp.get(Calendar.MONTH) + 1) + "." + this.timestamp.get(Calendar.YEAR) + "</DATUM>";
		daten += "<ZEIT>" + this.timestamp.get(Calendar.HOUR_OF_DAY) + ":" + this.timestamp.get(Calendar.MINUTE) + ":" + this.timestamp.get(Calendar.SECOND) + "</ZEIT>";
		// die Ereignisart - nun noch der Typ
		if (typ == null){
			// A missing typ is sent as Ereignisart 1.
			daten += "<EREIGNISART>1</EREIGNISART>";
			daten += "<EREIGNISBEZEICHNUNG>" + typtext + "</EREIGNISBEZEICHNUNG>";
		}else{
			daten += "<EREIGNISART>" + typ + "</EREIGNISART>";
			daten += "<EREIGNISBEZEICHNUNG>" + typtext + "</EREIGNISBEZEICHNUNG>";
		}
		// Ende
		daten += "</EREIGNIS>";
		
	return daten;
	}//getXMLDaten
	

	//----------------------------------------------------------------------------------------------------------------------------------------------
	
	
	
	/**
	 * Verdoppelt einfache Hochkommas, damit der Wert im SQL-Text ein Literal bleibt
	 */
	private static String sqlText(String wert){
		// Example: O'Neil becomes O''Neil. A null value becomes the text null.
		return String.valueOf(wert).replace("'", "''");
	}//sqlText
	
	
	
	public boolean speichernGBuchung(){
		
		// Only connection type 2 writes to the database. Otherwise nothing is stored and false is
		// returned.
		if (Main.myAllgemeinManager.connectiontype!=2){
			return false;
		}
		
		// Right-aligned to 8 characters, so terminal 42 becomes six spaces followed by 42.
		String terminal = String.format("%8d", this.terminal_id);
		String datum = "{d '" + String.format("%1$tY-%1$tm-%1$td", this.timestamp) + "'}";
		
		
		// Seconds since midnight: 13:45:30 gives (13*60+45)*60+30 = 49530.
		String zeit = String.valueOf(((((this.timestamp.get(Calendar.HOUR_OF_DAY))*60) + this.timestamp.get(Calendar.MINUTE) )*60) + 
				this.timestamp.get(Calendar.SECOND));
				
		
		String insertCW =  "INSERT INTO GBUCHUNG ( Terminal, Kennzeichen, Kartennummer, ZT_Code, Zusatzdaten, Eintritt, Buchungsdatum, Buchungszeit) VALUES " + 
							"( '" +
							terminal + "'" +
							", " + "'" +
							sqlText(this.kennzeichnung) + "'" +
							", " + "'" +
							sqlText(this.ausweis) +  "'" +
							", " + "'" + 
							sqlText(this.zt_code) +  "'" +
							", " + "'" +
							sqlText(this.zusatzdaten) + "'" +														
							", " + 
							String.format("%1d", this.eintritt) + 
							", " + 
							datum + 
							", " + 
							zeit + " );"; 
        
							return TH_UtilitySQL.TH_SQL_Statement(insertCW);
		
	}//speichernGBuchung
	
	

	
	
	public boolean speichernZeitbuch(){
		
		
		if (Main.myAllgemeinManager.connectiontype!=2){
			return false;
		}
		
		// personal.id wird rechtsbündig auf 8 Zeichen ohne führende Nullen formatiert
		try{
			// Example: " 0042" becomes "      42". On a parse failure the id stays as it was and
			// the insert still runs. A second call gives the same result.
			this.personal.id = String.format("%8s", Integer.parseInt(personal.id.trim()));
		}catch(NumberFormatException e){
			TH_Utility.exceptionlog(e,true,true);
		}catch(NullPointerException e){
			TH_Utility.exceptionlog(e,true,true);
		}
		
		String terminal = String.format("%8d", this.terminal_id);
		String datum = "{d '" + String.format("%1$tY-%1$tm-%1$td", this.timestamp) + "'}";
		
		
				// Minuten des Tages, Sekunden als Hundertstel
				double dzeit =0.0;
				// Zeitbuch stores the minutes of the day with the seconds as hundredths. 13:45:30
				// gives 825 + 0.30 = 825.3, and 13:45:05 gives 825.05.
				dzeit = ((this.timestamp.get(Calendar.HOUR_OF_DAY))*60) + 
			       this.timestamp.get(Calendar.MINUTE) ;
			    dzeit += (this.timestamp.get(Calendar.SECOND)/100.0);
		
		String zeit = String.valueOf(dzeit);
		
		String insertCW =  "INSERT INTO Zeitbuch ( Arbeitnehm, Datum, Zeit, Typ, Meldung, Terminal, Kommentar ) VALUES " + 
							"( '" +
							sqlText(this.personal.id) + "'" +
							", " + 
							datum + 
							", " + 
							zeit + 
							", " + "'" +
							sqlText(this.typ) + "'" +
							", " + "'" +
							sqlText(this.meldung) +  "'" +
							", " + "'" +
							terminal +  "'" +
							", " + "'" +
							""  +  "'" +
							" );"; 

		return TH_UtilitySQL.TH_SQL_Statement(insertCW);

	}//speichernZeitbuch

	
	
	
	
	
	
	public boolean speichernDS_Buch(){

		if (Main.myAllgemeinManager.connectiontype!=2){
			return false;
		}
		
		String terminal = String.format("%8d", this.terminal_id);
		String datum = "{d '" + String.format("%1$tY-%1$tm-%1$td", this.timestamp) + "'}";
		
		String zeit = String.valueOf(((((this.timestamp.get(Calendar.HOUR_OF_DAY))*60) + this.timestamp.get(Calendar.MINUTE) )*60) + 
				this.timestamp.get(Calendar.SECOND));
				
	
				
				// All conversions share one try. The first failing parse stops the rest, so
				// earlier fields end up converted and later ones stay raw. A null or empty
				// Vieraugenprinzip id stays empty.
				try{
					this.kfz.id = String.format("%8s", Integer.parseInt(this.kfz.id.trim()));
					this.personal.id = String.format("%8s", Integer.parseInt(this.personal.id.trim()));
					if(this.personalVieraugenprinzip.id==null){
						this.personalVieraugenprinzip.id = "";
					}
					if(this.personalVieraugenprinzip.id.trim().length()>0)
						this.personalVieraugenprinzip.id = String.format("%8s", Integer.parseInt(this.personalVieraugenprinzip.id.trim()));
					this.grund = String.format("%8s", Integer.parseInt(this.grund.trim()));
					this.kostenst = String.format("%8s", Integer.parseInt(this.kostenst.trim()));
				}catch(NumberFormatException e){
					TH_Utility.exceptionlog(e,true,true);
				}catch(NullPointerException e){
					TH_Utility.exceptionlog(e,true,true);
				}
				
				
				String insertCW =  "INSERT INTO DS_Buch ( Terminal, Arbeitnehm, DS_Tag, Meldung, Datum, Zeit, Arbeitnehm_Vieraugenprinzip, km, Grund, Kostenst) VALUES " + 
				"( '" +
				terminal + "'" +
				", " + "'" +
				sqlText(this.personal.id) + "'" +
				", " + "'" +
				sqlText(this.kfz.id) +  "'" +
				", " + "'" +
				sqlText(this.meldung) +  "'" +
				", " + 
				datum + 
				", " + 
				zeit + 
				", " + "'" +
				sqlText(this.personalVieraugenprinzip.id) +  "'" +
				", " + String.valueOf(this.km) +
				", " + "'" +
				sqlText(this.grund) +  "'" +
				", " + "'" +
				sqlText(this.kostenst) + "'" +
				
				" );"; 
				
				// With connection type 2 the method returns whether both statements succeeded.
				boolean gespeichert = TH_UtilitySQL.TH_SQL_Statement(insertCW);
				

				
				// The tag row is matched by kfz.id in its 8-character form from above, or in its
				// raw form if parsing failed.
				insertCW =  "Update DS_Tag Set LastTerminal = '" + terminal  +	"', " +			
							"LastMeldung = '" +  sqlText(this.meldung)   + "' " +			
							"Where " +
							"DS_Tag = '" + sqlText(this.kfz.id) +  "' ;"; 				
							
		
                                gespeichert = TH_UtilitySQL.TH_SQL_Statement(insertCW) && gespeichert;
                                    
				
		return gespeichert;
	}//speichernDS_Buch
	
	

	
	
	public boolean speichernOnlinebuchung(){
		
		//Ohne Personalnummer wird die Onlinebuchung nicht abgespeichert
		if (this.personal.id.length() == 0){
			// Skipped bookings also return true, so callers cannot tell a skip from a stored
			// booking.
			return true;
		}
		
		
		// Das Kz der Online-Buchung als parkplatzStatus
		if (this.zt_code.compareToIgnoreCase("N") == 0){
			// N or n skips the booking. zt_code must not be null.
			return true;
		
		}else if(this.zt_code.compareToIgnoreCase("1")==0){
			this.parkplatzStatus = 1;
		}else{
			this.parkplatzStatus = 2;
		}
				
		if (Main.myAllgemeinManager.connectiontype!=2){
			return true;
		}else{
			
			String terminal = String.format("%8d", this.terminal_id);
			// This only pads to 8 characters without parsing, so leading zeros and spaces in the
			// id are kept and longer ids are not cut.
			String arbeitnehm = String.format("%8s", this.personal.id );
			
			String datum = "{d '" + String.format("%1$tY-%1$tm-%1$td", this.timestamp)  + "'}";
			
			String zeit = String.valueOf(((((this.timestamp.get(Calendar.HOUR_OF_DAY))*60) + this.timestamp.get(Calendar.MINUTE) )*60) + 
					 									this.timestamp.get(Calendar.SECOND));
			
				
			// Status is formatted two characters wide, so 1 gives " 1".
			String insertCW =  "INSERT INTO Onl_Buch ( Arbeitnehm, Terminal, Eintritt, Status, Datum, Zeit) VALUES " + 
								"( '" +
								sqlText(arbeitnehm) + "'" +
								", " + "'" +
								terminal + "'" +
								", " + 
								String.format("%1d", this.eintritt) +  
								", " + 
								String.format("%2d", this.parkplatzStatus) +
								", " + 
								datum + 
								", " + 
								zeit + " );"; 
			
			
			if (!TH_UtilitySQL.TH_SQL_Statement(insertCW)) return false;
			
			
			
			//Bei einer HWParkplatzbuchung "Parkplatz" wird der parkplatzstatus des Personals auf 99 gesetzt
			if (this.parkplatzStatusAuf99 && this.parkplatzStatus == 1){
				// 99 is saved only after the insert, and only when the flag is set and the status
				// is 1.
				this.personal.parkplatzStatusSpeichern(99);
			}
			
			return true;
		}
		
	}//speichernOnlinebuchung
	
	
	

	public boolean speichernLeistungsbuchung(){
		
		//Ohne Personalnummer wird die Leistungsbuchung nicht abgespeichert
		if (this.personal.id.length() == 0){
			return true;
		}
				
		
		//-------------------------		
		// Einfach eine L_Buch direkt in die Tabelle schreiben			
		if (Main.myAllgemeinManager.connectiontype==2){
			
			String terminal = String.format("%8d", this.terminal_id);
			String arbeitnehm = String.format("%8s", this.personal.id );
			
			String datum = "{d '" + String.format("%1$tY-%1$tm-%1$td", this.timestamp)  + "'}";
			
			String zeit = String.valueOf(((((this.timestamp.get(Calendar.HOUR_OF_DAY))*60) + this.timestamp.get(Calendar.MINUTE) )*60) + 
					 									this.timestamp.get(Calendar.SECOND));
			
				
			// Leistung is always the 8-character code 1 and Betrag is always -1.
			String insertCW =  "INSERT INTO L_Buch ( Arbeitnehm, Terminal, Datum, Zeit, Leistung, Betrag) VALUES " + 
								"( '" +
								sqlText(arbeitnehm) + "'" +
								", " + "'" +
								terminal + "'" +
								", " + 
								datum + 
								", " + 
								zeit +
								", " + 
								"'       1'"  + 
								", " + 
								"-1" + ");"; 
								
			
			if (!TH_UtilitySQL.TH_SQL_Statement(insertCW)) return false;
			
			//Bei einer HWParkplatzbuchung "Parkplatz" wird der parkplatzstatus des Personals auf 99 gesetzt
			if (this.parkplatzStatusAuf99 && this.parkplatzStatus == 1){
				// parkplatzStatus is not set in this method. It is still 2 unless
				// speichernOnlinebuchung set it to 1 on this object beforehand.
				this.personal.parkplatzStatusSpeichern(99);
			}
		}
		
		return true;
	}//speichernLeistungsbuchung
	
	
	
}//class Ereignis
