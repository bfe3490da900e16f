/*
 * Maps a terminal's input signals to a boolean status through the inherited setStatus, with one
 * overload per terminal type; which overload runs depends on the static type of the argument
 * passed. The GAT, network-node and dongle overloads do nothing, so those terminals keep their
 * status. KeyFlex follows its first optocoupler directly, while PAC and WOZ are inverted: an
 * unpowered optocoupler or a cleared bit yields true. For WOZ, a pending change flag also triggers
 * a one-time event text on the terminal.
 */
package communication;

public class Terminalzustand_2002 extends Terminalzustand{

	/**
	 * Empty, as are the network-node and dongle overloads: calling it leaves the terminal's status
	 * unchanged.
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
		
		// A powered optocoupler 1 means status true; both branches also log the state with the id
		// prefix to standard output.
		if(terminal.optokopplerBestromt)
		{
			System.out.println(id + "Opto 1 bestromt / gesetzt");
			this.setStatus(true, terminal);
		}
		else
		{
			System.out.println(id + "Opto 1 nicht bestromt / nicht gesetzt");
			this.setStatus(false, terminal);
		}
		
	}

	@Override
	public void terminalZustandAktualisieren(TerminalPAC terminal,
			Optokoppler optokoppler) {
		// Inverted relative to KeyFlex: status is true only when the optocoupler is not powered,
		// and nothing is logged.
		if(!terminal.optokopplerBestromt){
			this.setStatus(true, terminal);
		}else
			this.setStatus(false, terminal);
	}

	@Override
	public void terminalZustandAktualisieren(TerminalDongel terminal,
			Optokoppler optokoppler) {
		
	}

	@Override
	public void terminalZustandAktualisieren(TerminalWOZ terminal,
			Optokoppler optokoppler) {
		// einstellung 1 to 8 selects bit0 to bit7; any other value matches no case, so neither
		// status nor event changes. Example: einstellung 3 with bit2 false gives setStatus(true),
		// and if bit2_changed is set the terminal shows "<bezeichnung>: ja" and the flag is
		// cleared, so a later call with the same bit sets the status again but shows no second
		// event.
		switch(optokoppler.einstellung)
		  {
		  case 1: if(!terminal.bit0)    {setStatus(true, terminal);       if(terminal.bit0_changed)  {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": ja");      terminal.bit0_changed  = false;}}
		           else               {setStatus(false, terminal);     if(terminal.bit0_changed)  {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": nein");    terminal.bit0_changed  = false;}} break;
		  case 2: if(!terminal.bit1)    {setStatus(true, terminal);       if(terminal.bit1_changed)  {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": ja");      terminal.bit1_changed  = false;}}   
		           else               {setStatus(false, terminal);     if(terminal.bit1_changed)  {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": nein");    terminal.bit1_changed  = false;}} break;
		  case 3: if(!terminal.bit2)    {setStatus(true, terminal);       if(terminal.bit2_changed)  {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": ja");      terminal.bit2_changed  = false;}}
		           else               {setStatus(false, terminal);     if(terminal.bit2_changed)  {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": nein");    terminal.bit2_changed  = false;}} break;
		  case 4: if(!terminal.bit3)    {setStatus(true, terminal);       if(terminal.bit3_changed)  {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": ja");      terminal.bit3_changed  = false;}}
		           else               {setStatus(false, terminal);     if(terminal.bit3_changed)  {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": nein");    terminal.bit3_changed  = false;}} break;
		  case 5: if(!terminal.bit4)    {setStatus(true, terminal);       if(terminal.bit4_changed)  {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": ja");      terminal.bit4_changed  = false;}}
		           else               {setStatus(false, terminal);     if(terminal.bit4_changed)  {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": nein");    terminal.bit4_changed  = false;}} break;
		  case 6: if(!terminal.bit5)    {setStatus(true, terminal);       if(terminal.bit5_changed)  {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": ja");      terminal.bit5_changed  = false;}}
		           else               {setStatus(false, terminal);     if(terminal.bit5_changed)  {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": nein");    terminal.bit5_changed  = false;}} break;
		  case 7: if(!terminal.bit6)    {setStatus(true, terminal);       if(terminal.bit6_changed)  {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": ja");      terminal.bit6_changed  = false;}}
		           else               {setStatus(false, terminal);     if(terminal.bit6_changed)  {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": nein");    terminal.bit6_changed  = false;}} break;
		  case 8: if(!terminal.bit7)    {setStatus(true, terminal);       if(terminal.bit7_changed)  {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": ja");      terminal.bit7_changed  = false;}}
		           else               {setStatus(false, terminal);     if(terminal.bit7_changed)  {terminal.ereignisAnzeigen(optokoppler.bezeichnung + ": nein");    terminal.bit7_changed  = false;}} break;
		}
	}

}
