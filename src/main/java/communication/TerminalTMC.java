package communication;

import java.text.DecimalFormat;
import java.util.Calendar;

import org.w3c.dom.Node;

public class TerminalTMC extends Terminal {

	//zusätzliche Attribute, die je nach Terminaltyp später abgelegt werden
	static String Displayformat_ClearDisplay="\033%S\014";    //Controller Display - löschen
	static char Displayformat_NewLine='|';    //Controller Display - neue Zeile
	static char Displayformat_ToEndOfDisplay=11;   //Controller Display - zum Ende des Displays ("Bremse")
	
	
	static char unbedingt='\177';   // Programmaufruf "unbedingt"
	static char EOT=(char) 4;
	static char ESC='\033';
	static char BS=29;
	
	private int paketnummer=1;
	
	@Override
	public void getOptokopplerStatus(boolean direkt, boolean alarmeLoeschen) {
	
	}

	@Override
	public void sendKommandosteuerung(boolean direkt, String kommando) {
		
	}

	@Override
	public void getDaten(boolean direkt) {
	
		
	}

	@Override
	public void pollbetrieb(boolean direkt) {
	
		
	}

	@Override
	public void init() {
	
		
	}

	@Override
	public boolean goOnline() {
		
		return false;
	}

	@Override
	public boolean kfz_laden(boolean direkt, KFZ kfz) {
		
		return false;
	}

	@Override
	public boolean fachinitialisierung(boolean direkt) {
	
		return false;
	}

	@Override
	public boolean relaisSetzen(boolean direkt, boolean setzen) {
	
		return false;
	}

	@Override
	public boolean relaisSetzenSekunden(boolean direkt, int sekunden) {
		
		return false;
	}

	@Override
	public String sendString(boolean direkt, String befehl) {
		return "";
	}

	@Override
	public void melden() {
	
		
	}


	@Override
	public boolean getTerminal(Node node) {
		
		return false;
	}

	@Override
	public String nurLesen(boolean direkt) {
		
		return "";
	}

	@Override
	public boolean datumzeitSetzen(boolean direkt, Calendar now) {
		
		return true;
	}

	public String getTerminalnummer(){

		// Gives at least three digits, so 7 becomes "007".
		return new DecimalFormat("000").format(id);
		
	}
	@Override
	public boolean maInfoLaden(boolean direkt, String ausweis, String sDatum, String sZeit, boolean anwesend) {
		
		return true;
	}

	//je nach Terminaltyp müssen die Rohwerte angepasst werden
	public String getKartennummerFromRohwert(String rohwert)
	{
		if (Main.getHilti()) //Hilti
		{
			try
			{
				long dezimal=0;
					try
					{
						// Drops the last two characters. If the rest does not parse, or the input
						// is null or shorter than two characters, the value stays 0 and is still
						// converted.
						dezimal = Long.parseLong(rohwert.substring(0, rohwert.length()-2));	//letzte zwei Stellen abschneiden

					} catch (NumberFormatException e){TH_Utility.exceptionlog(e, true, true);
					} catch (StringIndexOutOfBoundsException e){TH_Utility.exceptionlog(e, true, true);
					} catch (NullPointerException e){TH_Utility.exceptionlog(e, true, true);}

				String datentraegernummer=TH_Utility.TH_LongToHexstring(dezimal, 10);
				TH_Utility.terminallog(1234, "datentraegernummer:", datentraegernummer, true, true);
				return (datentraegernummer);	

				}catch (NumberFormatException e){TH_Utility.exceptionlog(e, true, true);
				}catch (NullPointerException e){TH_Utility.exceptionlog(e, true, true);}
			// Fallback of 11 zeros, the same width as the card number formats below.
			return "00000000000";			
			
			
		}
		else //Standard
		{
			switch(kartentyp) //je nach Kartenformat
			{
				case 1:
				{
					long dezimal=0;
					try
					{
						dezimal = Long.parseLong(rohwert);

					} catch (NumberFormatException e){TH_Utility.exceptionlog(e, true, true);
					} catch (NullPointerException e){TH_Utility.exceptionlog(e, true, true);}
						
					String hexWert=TH_Utility.TH_LongToHexstring(dezimal, 10);
					hexWert="0000000000"+hexWert;
					// Pads on the left, then keeps the last 10 characters, so longer strings lose
					// digits on the left. For example, "1A" becomes "000000001A".
					return hexWert.substring(hexWert.length()-10);
				}
				
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				{
					try
					{
						// Pads to at least 11 digits, so 12345 becomes "00000012345". Input that
						// does not parse falls through to the all-zero result.
						String datentraegernummer= new DecimalFormat("00000000000").format(Long.parseLong(rohwert));
						return (datentraegernummer);	

						}catch (NumberFormatException e){TH_Utility.exceptionlog(e, true, true);
						}catch (NullPointerException e){TH_Utility.exceptionlog(e, true, true);}
					return "00000000000";
		
				}
				default:
				{
					return "00000000000";
				}
			}			
		}
	}

	public String getRohwertFromKartennummer(String kartennummer)
	{
		String rohWert="";
		
		switch(kartentyp) //je nach Kartenformat
		{
			
			case 1:
			{
				long dezimal=0;
				
				try{
					// the card number is the hex form that case 1 of getKartennummerFromRohwert makes
					dezimal = Long.parseLong(kartennummer, 16);
				} catch (NumberFormatException e){TH_Utility.exceptionlog(e, true, true);
				} catch (NullPointerException e){TH_Utility.exceptionlog(e, true, true);}
						
				// back to the decimal raw value, with leading zeros to at least 10 digits
				return new DecimalFormat("0000000000").format(dezimal);
			}

			case 2:
			case 3:
			case 5:
			case 6:
			{

				try
				{
					// The raw value is 10 digits wide, but the card number for the same types is
					// 11.
					String datentraegernummer= new DecimalFormat("0000000000").format(Long.parseLong(kartennummer));
					return (datentraegernummer);	

				}catch (NumberFormatException e){TH_Utility.exceptionlog(e, true, true);
				}catch (NullPointerException e){TH_Utility.exceptionlog(e, true, true);}
				return "0000000000";
			}
		
			case 4:
			{

				try{
					// Type 4 raw values are padded to 6 digits only. Larger numbers are printed in
					// full, because the pattern sets only a minimum width.
					String datentraegernummer= new DecimalFormat("000000").format(Long.parseLong(kartennummer));
					return (datentraegernummer);	

				}catch (NumberFormatException e){TH_Utility.exceptionlog(e, true, true);
				}catch (NullPointerException e){TH_Utility.exceptionlog(e, true, true);}
				return "000000";
			}

			default:
			{
				return "0000000000";
			}
		}
	}
	
	public int getPaketnummer() {
		return paketnummer;
	}

	public void setPaketnummer(int paketnummer) {
		this.paketnummer = paketnummer;
	}
	 
	//Paketnummer hochzählen, nach 255 wieder bei 1 beginnen
	public void incPaketnummer(){
		// Counts 1 to 255, then wraps from 255 back to 1, so increments never produce 0.
		paketnummer++;
		if(paketnummer>255){
			paketnummer=1;
		}
	}
	
	
}
