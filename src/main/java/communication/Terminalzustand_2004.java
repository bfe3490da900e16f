/*
 * Uses the opposite polarity to Terminalzustand_2003 for KeyFlex and WOZ, feeding the inherited
 * setStatus. KF_Max_3_Display terminals use relay 1 inverted, true when released; other KeyFlex
 * terminals use optocoupler 2 directly, true when powered. WOZ terminals take the bit selected by
 * einstellung inverted, so a cleared bit gives true, with a one-time event text when that bit's
 * change flag is set. The GAT, network-node, PAC and dongle overloads are empty and leave the
 * status as it was.
 */
package communication;

public class Terminalzustand_2004 extends Terminalzustand{

	@Override
	public void terminalZustandAktualisieren(TerminalGAT terminal,
			Optokoppler optokoppler) {
		
	}

	@Override
	public void terminalZustandAktualisieren(GAT_Netzwerkknoten terminal,
			Optokoppler optokoppler) {
		
		
	}

	@Override
	public void terminalZustandAktualisieren(TerminalKeyFlex terminal,
			Optokoppler optokoppler) {
		
		// KF_Max_3_Display wertet das Relais statt des Optokopplers aus
		if (terminal instanceof KF_Max_3_Display)
		{
			// A released relay gives true and a pulled-in relay gives false, the reverse of the
			// Terminalzustand_2003 rule.
			if(!terminal.relais1Angezogen)
			{
				this.setStatus(true, terminal);
			}
			else
			{
				this.setStatus(false, terminal);
			}
			
			// Early return, so the optocoupler branch below never runs for this display type.
			return;
			
		}
		
		// A powered optocoupler 2 gives true; both branches log the state with the id prefix to
		// standard output.
		if(terminal.optokoppler2Bestromt)
		{
			System.out.println(id + "Opto 2 bestromt / gesetzt");
			this.setStatus(true, terminal);
		}
		else
		{
			System.out.println(id + "Opto 2 nicht bestromt / gesetzt");
			this.setStatus(false, terminal);
		}

	}

	/**
	 * Empty: unlike Terminalzustand_2002, this class leaves PAC status unchanged.
	 */
	@Override
	public void terminalZustandAktualisieren(TerminalPAC terminal,
			Optokoppler optokoppler) {
		
	}

	@Override
	public void terminalZustandAktualisieren(TerminalDongel terminal,
			Optokoppler optokoppler) {
		
	}

	@Override
	public void terminalZustandAktualisieren(TerminalWOZ terminal,
			Optokoppler optokoppler) {
		
		// The selected bit is inverted: einstellung 5 with bit4 false gives setStatus(true) and,
		// if bit4_changed is set, "<bezeichnung>: ja" is shown once; bit4 true gives false and
		// "nein". Values outside 1 to 8 change nothing.
		switch(optokoppler.einstellung)
		  {
			case 1: if(!terminal.bit0)    {setStatus(true, terminal);   if(terminal.bit0_changed){terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": ja");      terminal.bit0_changed = false;}}
		           else                  {setStatus(false, terminal);  if(terminal.bit0_changed)  {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": nein");    terminal.bit0_changed = false;}} break;
		  case 2: if(!terminal.bit1)     {setStatus(true, terminal);   if(terminal.bit1_changed) {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": ja");      terminal.bit1_changed = false;}}   
		           else                  {setStatus(false, terminal);  if(terminal.bit1_changed) {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": nein");    terminal.bit1_changed = false;}} break;
		  case 3: if(!terminal.bit2)     {setStatus(true, terminal);   if(terminal.bit2_changed) {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": ja");      terminal.bit2_changed = false;}}
		           else                   {setStatus(false, terminal);   if(terminal.bit2_changed) {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": nein");    terminal.bit2_changed = false;}} break;
		  case 4: if(!terminal.bit3)      {setStatus(true, terminal);   if(terminal.bit3_changed) {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": ja");      terminal.bit3_changed = false;}}
		           else                   {setStatus(false, terminal);   if(terminal.bit3_changed) {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": nein");    terminal.bit3_changed = false;}} break;
		  case 5: if(!terminal.bit4)      {setStatus(true, terminal);   if(terminal.bit4_changed) {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": ja");      terminal.bit4_changed = false;}}
		           else                   {setStatus(false, terminal);   if(terminal.bit4_changed) {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": nein");    terminal.bit4_changed = false;}} break;
		  case 6: if(!terminal.bit5)      {setStatus(true, terminal);   if(terminal.bit5_changed) {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": ja");      terminal.bit5_changed = false;}}
		           else                   {setStatus(false, terminal);   if(terminal.bit5_changed) {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": nein");    terminal.bit5_changed = false;}} break;
		  case 7: if(!terminal.bit6)      {setStatus(true, terminal);   if(terminal.bit6_changed) {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": ja");      terminal.bit6_changed = false;}}
		           else                   {setStatus(false, terminal);   if(terminal.bit6_changed) {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": nein");    terminal.bit6_changed = false;}} break;
		  case 8: if(!terminal.bit7)      {setStatus(true, terminal);   if(terminal.bit7_changed) {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": ja");      terminal.bit7_changed = false;}}
		           else                   {setStatus(false, terminal);   if(terminal.bit7_changed) {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": nein");    terminal.bit7_changed = false;}} break;
		} 
	}

}
