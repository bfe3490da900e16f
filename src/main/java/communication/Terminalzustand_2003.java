/*
 * Applies the same kind of status mapping as its sibling classes, with its own polarity per
 * terminal type, passed to the inherited setStatus. Only the KeyFlex and WOZ overloads act; the
 * other four are empty and leave the status unchanged. A KeyFlex terminal that is a
 * KF_Max_3_Display is judged by relay 1, true when pulled in, and every other KeyFlex terminal by
 * optocoupler 2, true when not powered. For WOZ, the bit chosen by einstellung maps straight to
 * the status, and a set change flag shows a one-time "ja" or "nein" event.
 */
package communication;

public class Terminalzustand_2003 extends Terminalzustand{

	/**
	 * Empty: a TerminalGAT keeps whatever status it had before the call.
	 */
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
			// Relay 1 pulled in gives true, released gives false; no console output on this path.
			if(terminal.relais1Angezogen)
			{
				this.setStatus(true, terminal);
			}
			else
			{
				this.setStatus(false, terminal);
			}
			
			// The return keeps the optocoupler check below from overwriting the relay-based
			// status.
			return;
			
		}
		
		// Inverted: optocoupler 2 unpowered gives true, powered gives false, each logged with the
		// id prefix.
		if(!terminal.optokoppler2Bestromt)
		{
			System.out.println(id + "Opto 2 nicht bestromt / gesetzt");
			this.setStatus(true, terminal);
		}
		else
		{
			System.out.println(id + "Opto 2 bestromt / nicht gesetzt");
			this.setStatus(false, terminal);
		}

	}

	/**
	 * Empty, like the GAT, network-node and dongle overloads: PAC status is not touched by this
	 * class.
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
		
		// einstellung 1 to 8 picks bit0 to bit7; other values do nothing. Not inverted here: with
		// einstellung 1 and bit0 true, status becomes true and, if bit0_changed was set,
		// "<bezeichnung>: ja" is shown once and the flag cleared; bit0 false gives false and
		// "nein".
		switch(optokoppler.einstellung)
		  {
		  case 1: if(terminal.bit0)     {setStatus(true, terminal);      if(terminal.bit0_changed) {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": ja");      terminal.bit0_changed = false;}}
		           else                  {setStatus(false, terminal);    if(terminal.bit0_changed) {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": nein");    terminal.bit0_changed = false;}} break;
		  case 2: if(terminal.bit1)     {setStatus(true, terminal);      if(terminal.bit1_changed) {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": ja");      terminal.bit1_changed = false;}}   
		           else                  {setStatus(false, terminal);    if(terminal.bit1_changed) {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": nein");    terminal.bit1_changed = false;}} break;
		  case 3: if(terminal.bit2)      {setStatus(true, terminal);     if(terminal.bit2_changed) {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": ja");      terminal.bit2_changed = false;}}
		           else                   {setStatus(false, terminal);   if(terminal.bit2_changed) {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": nein");    terminal.bit2_changed = false;}} break;
		  case 4: if(terminal.bit3)      {setStatus(true, terminal);     if(terminal.bit3_changed) {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": ja");      terminal.bit3_changed = false;}}
		           else                   {setStatus(false, terminal);   if(terminal.bit3_changed) {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": nein");    terminal.bit3_changed = false;}} break;
		  case 5: if(terminal.bit4)      {setStatus(true, terminal);     if(terminal.bit4_changed) {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": ja");      terminal.bit4_changed = false;}}
		           else                   {setStatus(false, terminal);   if(terminal.bit4_changed) {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": nein");    terminal.bit4_changed = false;}} break;
		  case 6: if(terminal.bit5)      {setStatus(true, terminal);     if(terminal.bit5_changed) {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": ja");      terminal.bit5_changed = false;}}
		           else                   {setStatus(false, terminal);   if(terminal.bit5_changed) {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": nein");    terminal.bit5_changed = false;}} break;
		  case 7: if(terminal.bit6)      {setStatus(true, terminal);     if(terminal.bit6_changed) {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": ja");      terminal.bit6_changed = false;}}
		           else                   {setStatus(false, terminal);   if(terminal.bit6_changed) {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": nein");    terminal.bit6_changed = false;}} break;
		  case 8: if(terminal.bit7)      {setStatus(true, terminal);     if(terminal.bit7_changed) {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": ja");      terminal.bit7_changed = false;}}
		           else                   {setStatus(false, terminal);   if(terminal.bit7_changed) {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": nein");    terminal.bit7_changed = false;}} break;
		} 
	}

}
