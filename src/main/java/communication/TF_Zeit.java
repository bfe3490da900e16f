package communication;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Calendar;

public class TF_Zeit extends TerminalKeyFlex {

	@Override
	public Kommunikation ersterDurchlauf(boolean direkt) {

		Kommunikation kommunikationsdaten=naechsteBuchung(direkt);
		
		return kommunikationsdaten;
	}

	@Override
	public boolean buchungVerarbeiten(String daten) {

		if(daten.length()<39) {								//Mindestlänge ist 39 Zeichen, bei weniger handelt 
															//es sich um einen Kommunikationsfehler

			return false;
		} 

		Buchung buchung=new Buchung();
		buchung.setTerminal_id(id);
		buchung.setAusgelesen(Calendar.getInstance().getTimeInMillis());
		buchung.setDaten(daten);
		buchung.setTerminal_typ(typ);
			
		if(Main.myAllgemeinManager.connectiontype==1) {

			buchung.speichernInDatei();
			
		}
			
		//Verdichtung
			
		Ereignis ereignis=new Ereignis();
		ereignis.terminal_id=id;
		ereignis.ausweis=getKartennummerFromRohwert(daten.substring(6, 28));
		ereignis.personal=Main.myPersonalManager.getPersonalFromAusweis(ereignis.ausweis);						//Vergleich mit aktuellem Personalstamm
		if(ereignis.personal==null) ereignis.personal=myPersonalManager.getPersonalFromAusweis(ereignis.ausweis);	//Vergleich mit dem Personalstamm in der beim Terminal gespeicherten Liste
		if("00000000000".equals(ereignis.ausweis)) ereignis.ausweis="";
		if(ereignis.personal==null) {						//für die im Terminal stehenden Ausweise, die im Personalstamm nicht existieren, wird ein 
															//fiktiver Personaleintrag erzeugt
			ereignis.personal=new Personal();
			ereignis.personal.id="";
			ereignis.personal.vorname="";
			ereignis.personal.nachname="";
			ereignis.personal.bild="";
		}
		int zeitangabe=TH_Utility.TH_HexstringToInt(daten.substring(28, 34));//String in Integerwert umwandeln
		int zeit=zeitangabe&0x003fffff;						//Normierte Zeit "extrahieren" - sie verbleibt in den unteren 22 Bits des Integerwertes
		int tage=zeit/1440;									//Tage seit dem 1.1. des Basisjahres 00:00
		int minuten=zeit%1440;								//Tageszeit in Minuten von 0.00.00 bis 23.59.00
		ereignis.timestamp.clear();							//Timestampfeld muss vor dem "Aufdaddeln" der Tage und Minuten auf das orientierungsjahr 
															//gesetzt werden
		ereignis.timestamp.set(basisjahr,0,1,0,0,0);
		ereignis.timestamp.add(Calendar.DATE,tage);
		ereignis.timestamp.add(Calendar.MINUTE,minuten);
		ereignis.buchcode="";
			
		//Fehlergrund aus den Statusbits dekodieren und als Buchungscode kodieren
		
		int dummy=TH_Utility.TH_HexstringToInt(daten.substring(36,38));
		int lFehlgrund=0;
		int lFehlgrundBasis=0;
		int lBC=99;
		if((dummy&1)==1) {
			lFehlgrundBasis=0;
		} else {
			lFehlgrundBasis=50;
		}
		if((dummy&2)==2) lFehlgrund=1;
		if((dummy&4)==4) lFehlgrund=2;
		if((dummy&8)==8) lFehlgrund=3;
		if((dummy&16)==16) lFehlgrund=4;
		if((dummy&32)==32) lFehlgrund=5;
		if((dummy&64)==64) lFehlgrund=6;
		if((dummy&128)==128) lFehlgrund=7;
		if((dummy&256)==256) lFehlgrund=8;
		if(lFehlgrund!=0)lBC=lFehlgrund+lFehlgrundBasis;
		
		if(dummy==1) lBC=98;
		if(dummy==0) lBC=99;
		
		lBC=300+lBC;
			
		ereignis.buchcode=String.format("%3d",lBC);

		if(Main.myAllgemeinManager.connectiontype==2) {
				
			try {
	
				//Aufaddeln der Buchung

				String terminal=String.format("%8d",id);
				String datumx="{d '"+String.format("%1$tY-%1$tm-%1$td",ereignis.timestamp)+"'}";
				int uhrzeit=(ereignis.timestamp.get(Calendar.HOUR_OF_DAY)*60+ereignis.timestamp.get(Calendar.MINUTE))*60+ereignis.timestamp.get(Calendar.SECOND);
				String zeitx=String.valueOf(uhrzeit);
				
				ereignis.eintritt=0;
				ereignis.zusatzdaten="";
					
				String insertCW= "INSERT INTO GBUCHUNG"+
								 " ( Terminal"+
								 ", Kennzeichen"+
								 ", Kartennummer"+
								 ", Buchungscode"+
								 ", Buchungsdatum"+
								 ", Buchungszeit)"+
								 " VALUES"+
								 " ( ?"+
								 ", "+"'1'"+
								 ", ?"+
								 ", ?"+
								 ", "+datumx+
								 ", "+zeitx+" );";
					
				try (PreparedStatement stmtCW = Main.myAllgemeinManager.conCW.prepareStatement(insertCW)) {
					stmtCW.setString(1, terminal);
					stmtCW.setString(2, ereignis.ausweis);
					stmtCW.setString(3, ereignis.buchcode);
					stmtCW.executeUpdate();
					Main.myAllgemeinManager.conCW.commit();
				}
				buchung.writePersonalInfo(ereignis.personal.id, ereignis.meldung);	//Ereignis in Personalstamm schreiben
				
			} catch (SQLException e) {
				
				TH_Utility.exceptionlog(e,true,true);
				
				return true;								//Datenbankfehler - Paket wird als fehlerfrei übertragen bewertet
				
			}
		}
			
		myEreignisManager.addEreignis(ereignis);		//Letzte interpretierte Buchungen den Terminals		
				
		return true; 										//true - Paket wird als fehlerfrei übertragen bewertet
			
	}
}
