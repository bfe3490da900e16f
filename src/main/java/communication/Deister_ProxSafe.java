package communication;

import java.util.Calendar;

public class Deister_ProxSafe extends TerminalDeister
{

	/**
	 * Schaltet nacheinander die LEDs 30, 31 und 32 ein und danach alle LEDs aus.
	 * Vor dem Einschalten der LEDs 31 und 32 werden alle LEDs ausgeschaltet.
	 */
	@Override
	public void sendKommandosteuerung(boolean commandReceipt, String kommando)
	{
		// In test mode nothing is sent. The query methods further down have no such check and
		// always communicate.
		if(Main.getTestBetriebOhneDeister())
	  		   return;
		// Only LED 30 is switched on without clearing first, while LEDs 31 and 32 each clear all
		// LEDs before they are set, so only one of them stays lit at a time. The sequence always
		// ends with all LEDs off.
		setzeLED(commandReceipt,30,true,false);
		setzeLED(commandReceipt,31,true,true);
		setzeLED(commandReceipt,32,true,true);
		clearAllLEDs( commandReceipt);
	}
	
	/**
	 * Schaltet alle LEDs aus
	 */
	public void clearAllLEDs( boolean commandReceipt)
	{
		if(Main.getTestBetriebOhneDeister())
	  		   return;
		Kommunikation kommunikationsdaten=new Kommunikation();
		kommunikationsdaten.setDestination(this.getTerminalnummer());
		kommunikationsdaten.setSource("11");
		kommunikationsdaten.setCommand("0F"); 
		String daten="";
		daten=daten+"00"; // Parameter 1
		daten=daten+"00"; // Parameter 2
		daten=daten+"00000000";  //Relaisausgang
		// Data block is a state byte, a second parameter byte, an 8-digit relay mask and an
		// 8-digit LED mask. State 00 with every LED bit set switches all LEDs off.
		daten=daten+"FFFFFFFF";  //LED
		kommunikationsdaten.setDaten(daten);
		kommunikationsdaten.setExtension("");
		kommunikationsdaten.kommunizieren(Terminal.TimeoutStandard);
	}

	/**
	 * Schaltet eine bestimmte LED ein bzw. aus.
	 * ledNumber=Nummer der LED siehe Parametrierung Terminal UserLEDFunction
	 * aktivieren=true: LED einschalten
	 * clearAll=true: Erst alle LEDs Ausschalten
	 */
	public void setzeLED(boolean commandReceipt,int ledNumber,boolean aktivieren,boolean clearAll)
	{
		if(Main.getTestBetriebOhneDeister())
	  		   return;
		System.out.println("Setze LED: "+ledNumber);
		if(clearAll)
		{
			clearAllLEDs( commandReceipt);
		}	
		Kommunikation kommunikationsdaten=new Kommunikation();
		kommunikationsdaten.setDestination(this.getTerminalnummer());
		kommunikationsdaten.setSource("11");
		kommunikationsdaten.setCommand("0F"); 
		String daten="";
		if(aktivieren)
		{
			daten="FF";
		}
		else
		{
			daten="00";
		}		
		daten=daten+"00";
		daten=daten+"00000000";  //Relaisausgang 
		// LED n maps to bit n-1 of the mask. For example, ledNumber 3 gives 2^2 = 4, and ledNumber
		// 32 gives 2^31. A ledNumber below 1 yields mask 0, so no LED is addressed.
		daten=daten+TH_Utility.TH_LongToHexstring((long)Math.pow(2,ledNumber-1),8); //LED
		kommunikationsdaten.setDaten(daten);
		kommunikationsdaten.setExtension("");
		kommunikationsdaten.kommunizieren(Terminal.TimeoutStandard);
	}
	
	/**
	 * Schaltet alle Relais aus
	 */
	public void clearAllRelais( boolean commandReceipt)
	{
		if(Main.getTestBetriebOhneDeister())
	  		   return;
		Kommunikation kommunikationsdaten=new Kommunikation();
		kommunikationsdaten.setDestination(this.getTerminalnummer());
		kommunikationsdaten.setSource("11");
		kommunikationsdaten.setCommand("0F"); 
		String daten="";
		daten=daten+"00"; // Parameter 1
		daten=daten+"00"; // Parameter 2
		daten=daten+"FFFFFFFF";  //Relaisausgang 
		daten=daten+"00000000";  //LED
		kommunikationsdaten.setDaten(daten);
		kommunikationsdaten.setExtension("");
		kommunikationsdaten.kommunizieren(Terminal.TimeoutStandard);
	}

	/**
	 * Schaltet ein bestimmtes Relais ein bzw. aus.
	 * relaisNumber=Nummer des Relais siehe Parametrierung Terminal Relaisfunction
	 * aktivieren=true: Relais einschalten
	 * clearAll=true: Erst alle Relais Ausschalten
	 */
	public void setzeRelais(boolean commandReceipt,int relaisNumber,boolean aktivieren,boolean clearAll)
	{
		if(Main.getTestBetriebOhneDeister())
	  		   return;
		System.out.println("Setze Relais: "+relaisNumber);
		if(clearAll)
		{
			clearAllRelais( commandReceipt);
		}	
		Kommunikation kommunikationsdaten=new Kommunikation();
		kommunikationsdaten.setDestination(this.getTerminalnummer());
		kommunikationsdaten.setSource("11");
		kommunikationsdaten.setCommand("0F"); 
		String daten="";
		if(aktivieren)
		{
			daten="FF";
		}
		else
		{
			daten="00";
		}		
		daten=daten+"00";
		// Same bit mapping as for LEDs, but placed in the relay field while the LED field stays
		// 00000000.
		daten=daten+TH_Utility.TH_LongToHexstring((long)Math.pow(2,relaisNumber-1),8);
		daten=daten+"00000000";   //LED
		kommunikationsdaten.setDaten(daten);
		kommunikationsdaten.setExtension("");
		kommunikationsdaten.kommunizieren(Terminal.TimeoutStandard);
	}
	
	/**
	 * schaltet den Beeper ein, bzw aus
	 * aktivieren=true: Beeper einschalten
	 */
	public void setzeBeeper(boolean commandReceipt,boolean aktivieren)
	{
		if(Main.getTestBetriebOhneDeister())
	  		   return;
		System.out.println("Setze Beeper: ");
		Kommunikation kommunikationsdaten=new Kommunikation();
		kommunikationsdaten.setDestination(this.getTerminalnummer());
		kommunikationsdaten.setSource("11");
		kommunikationsdaten.setCommand("0F"); 
		String daten="";
		if(aktivieren)
		{
			daten="FF";
		}
		else
		{
			daten="00";
		}		
		// Same frame as the LED and relay commands. Only the second parameter byte differs, and
		// both masks stay zero.
		daten=daten+"04";
		daten=daten+"00000000";  //Relaisausgang
		daten=daten+"00000000";   //LED
		kommunikationsdaten.setDaten(daten);
		kommunikationsdaten.setExtension("");
		kommunikationsdaten.kommunizieren(Terminal.TimeoutStandard);
	}
	
	/**
	 * veranlasst das Öffnen, bzw. Schliessen der Absperung
	 * oeffnen=true: Absperrung öffnen
	 * ohneCheck=false: vor dem Schliessen wird der Status gelesen, um unnoetiges Schliessen zu vermeiden
	 */
	public void setzeAbsperrung(boolean commandReceipt,boolean oeffnen,boolean ohneCheck)
	{
		if(Main.getTestBetriebOhneDeister())
	  		   return;
		System.out.println("Setze Absperrung: ");
		// The status is read only when closing with the check enabled. Opening, or closing with
		// ohneCheck, always sends the command.
		if(oeffnen==false && ohneCheck==false)
		{
			Kommunikation getStatusKommunikationsdaten=getStatus(true);
			String input=getStatusKommunikationsdaten.getInput();
			// Requires at least 16 characters so that substring(14,16) is in range. A shorter or
			// empty response skips the check, and the close command is sent anyway.
			if(input.length()>15)
			{
				String teildaten=input.substring(14,16);
				int status=TH_Utility.TH_HexstringToInt(teildaten);
				// If the low two bits of this status byte equal 01, the method returns without
				// sending anything.
				if((status&3)==1)
				{
					System.out.println("Absperrung schliessen: (status & 3) == 1");
					return;
				}
			}
		}	
		Kommunikation kommunikationsdaten=new Kommunikation();
		kommunikationsdaten.setDestination(this.getTerminalnummer());
		kommunikationsdaten.setSource("11");
		kommunikationsdaten.setCommand("0F"); 
		String daten="";
		if(oeffnen)
		{
			daten="FF";
			System.out.println("Absperrung oeffnen");
		}
		else
		{
			daten="00";
			System.out.println("Absperrung schliessen");
		}		
		daten=daten+"20";
		daten=daten+"00000000";  //Relaisausgang
		daten=daten+"00000000";   //LED
		kommunikationsdaten.setDaten(daten);
		kommunikationsdaten.setExtension("");
		kommunikationsdaten.kommunizieren(Terminal.TimeoutStandard);
		// Only after closing does the method block for 1000 ms before returning.
		if(!oeffnen)
		{
			TH_Utility.TH_sleep(1000);
		}	
	}	
	
	/**
	 * Es wird ein Pollingrequest gesendet und auf das Ergebnis gewartet
	 */
	public Kommunikation pollingRequest (boolean commandReceipt)
	{
		System.out.println("pollingRequest");
		Kommunikation kommunikationsdaten=new Kommunikation();
		kommunikationsdaten.setDestination(this.getTerminalnummer());
		kommunikationsdaten.setSource("11");
		kommunikationsdaten.setCommand("0B");
		kommunikationsdaten.setDaten("");
		kommunikationsdaten.setExtension("");
		kommunikationsdaten.kommunizieren(Terminal.TimeoutStandard);
		return (kommunikationsdaten);
	}

	/**
	 * Versionsinformationen abfragen
	 */
	public Kommunikation getVersion (boolean commandReceipt)
	{
		System.out.println("getVersion");
		Kommunikation kommunikationsdaten=new Kommunikation();
		kommunikationsdaten.setDestination(this.getTerminalnummer());
		kommunikationsdaten.setSource("11");
		kommunikationsdaten.setCommand("02");
		kommunikationsdaten.setDaten("");
		kommunikationsdaten.setExtension("");
		kommunikationsdaten.kommunizieren(Terminal.TimeoutStandard);
		return (kommunikationsdaten);
	}

	/**
	 * Informationen über den Terminalstatus abfragen
	 */
	public Kommunikation getStatus (boolean commandReceipt)
	{
		System.out.println("getStatus");
		Kommunikation kommunikationsdaten=new Kommunikation();
		kommunikationsdaten.setDestination(this.getTerminalnummer());
		kommunikationsdaten.setSource("11");
		kommunikationsdaten.setCommand("0D");
		kommunikationsdaten.setDaten("");
		kommunikationsdaten.setExtension("");
		kommunikationsdaten.kommunizieren(Terminal.TimeoutStandard);
		return (kommunikationsdaten);
	}
	
	/**
	 * Informationen über den Terminalstatus loeschen
	 */
	public boolean resetStatus(boolean commandReceipt)
	{
		System.out.println("resetStatus");
		Kommunikation kommunikationsdaten=new Kommunikation();
		kommunikationsdaten.setDestination(this.getTerminalnummer());
		kommunikationsdaten.setSource("11");
		kommunikationsdaten.setCommand("0E");
		kommunikationsdaten.setDaten("");
		kommunikationsdaten.setExtension("");
		kommunikationsdaten.kommunizieren(Terminal.TimeoutStandard);
		// Returns true whatever the terminal answered.
		return true;
	}		
	
	/**
	 * wartet bis Key im diesem Steckplatz des Terminals entfernt wurde
	 */
	public boolean wartenBisKeyEntfernt(boolean commandReceipt,int steckplatz,int timeout)
	{
		System.out.println("wartenBisKeyEntfernt");
		Calendar maximaleZeit=Calendar.getInstance();
		maximaleZeit.add(Calendar.MILLISECOND,timeout);
		while(true)
		{
			Calendar now=Calendar.getInstance();
			// The deadline is checked before every status poll, so at most one poll runs after the
			// timeout has passed.
			if(now.compareTo(maximaleZeit)>0)
			{
				return false;
			}	
			Kommunikation kommunikationsdaten=getStatus(commandReceipt);
			if(kommunikationsdaten.getInput().length()>=24)
			{
				// Characters 16 to 23 are read as a 32-bit slot mask; a shorter response is polled
				// again.
				String skeys=kommunikationsdaten.getInput().substring(16,24);
				long keys=TH_Utility.TH_HexstringToLong(skeys);
				long wertigkeit=(long)Math.pow(2,steckplatz-1);
				// Returns true as soon as the bit for steckplatz is set. A short response is
				// treated as not set.
				if((keys & wertigkeit)==wertigkeit)
				{
					return true;
				}	
			}
			// Polls every 500 ms until the bit appears or the timeout expires.
			TH_Utility.TH_sleep(500);
		}
	}
	
}
