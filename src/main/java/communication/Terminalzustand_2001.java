/*
 * Maps the reported state of a signalling device's optocouplers onto this status for three
 * terminal types; the GAT, network-node and dongle overloads are empty. A TerminalKeyFlex is read
 * with inverted logic, a TerminalPAC directly from optokopplerBestromt, and a TerminalWOZ by
 * picking one of eight bits with the setting. For the WOZ the status is written on every call, but
 * an event is shown only while that bit's changed flag is set, and the flag is then cleared, so
 * each flagged change is shown once.
 */
package communication;

public class Terminalzustand_2001 extends Terminalzustand {
	
	/**
	 * Funktionsweise Optokoppler 2001:
	 * 
	 * hier der jew. Status der Optokoppler eines Meldegeraetes
	 * 
	 */
	
	
	//TerminalGAT
	public void terminalZustandAktualisieren(TerminalGAT terminal, Optokoppler optokopplerEinstellung)	{
	}

	//GAT-Netzwerkknoten
	public void terminalZustandAktualisieren(GAT_Netzwerkknoten terminal, Optokoppler optokopplerEinstellung) {
	}
		
	//TerminalKeyflex
	public void terminalZustandAktualisieren(TerminalKeyFlex terminal, Optokoppler optokopplerEinstellung) {
		
		// The result does not depend on the setting: an unpowered optocoupler yields true and a
		// powered one false, and each call prints the outcome with this object's id.
		if(!terminal.optokopplerBestromt)
		{ System.out.println(id + "Opto 1 nicht bestromt / gestzt");  //da neg. Logik
		  setStatus(true, terminal);
		}
		else
		{ System.out.println(id + "Opto 1 bestromt / nicht gesetzt" );
		  setStatus(false, terminal);
		}

	}

	//TerminalPAC
	public void terminalZustandAktualisieren(TerminalPAC terminal, Optokoppler optokopplerEinstellung) {

		// Unlike the KeyFlex case, the status follows optokopplerBestromt directly, whatever the
		// setting: powered gives true and unpowered gives false.
		if(terminal.optokopplerBestromt)
		{ setStatus(true, terminal);
		}
		else
			setStatus(false, terminal);
		

	}

	//TerminalDongle
	public void terminalZustandAktualisieren(TerminalDongel terminal, Optokoppler optokopplerEinstellung) {
	}
	
	//TerminalWOZ: je Einstellung ein Bit; Ereignis wird nur bei einer Aenderung angezeigt
	public void terminalZustandAktualisieren(TerminalWOZ terminal, Optokoppler optokopplerEinstellung) {
		
		// Setting n from 1 to 8 selects bit n-1; any other setting matches no case and leaves both
		// the status and the flags untouched. Example: setting 3 with bit2 true and bit2_changed
		// true sets the status true, shows "bezeichnung: ja" and clears bit2_changed. The next
		// call with bit2 still true only sets the status again.
		switch(optokopplerEinstellung.einstellung) {
		
		case 1:
			
			if(terminal.bit0) {
				setStatus(true, terminal);
				// Clearing the flag right after the event keeps the same change from being shown
				// again on later calls while the bit stays the same.
				if(terminal.bit0_changed) {
					terminal.ereignisAnzeigen(optokopplerEinstellung.bezeichnung + ": ja");
					terminal.bit0_changed = false;
					}
				}
			
			else {
				setStatus(false, terminal);
				// The same flag is reported with ": nein" when the bit is clear, so a change in
				// either direction produces one event per set flag.
				if(terminal.bit0_changed) {
				terminal.ereignisAnzeigen(optokopplerEinstellung.bezeichnung + ": nein");
				terminal.bit0_changed = false;
				}
			}
			
			break;
		
		case 2:
			
			if(terminal.bit1) {
				setStatus(true, terminal);
				if(terminal.bit1_changed) {
					terminal.ereignisAnzeigen(optokopplerEinstellung.bezeichnung + ": ja");
					terminal.bit1_changed = false;
					}
				}
			
			else {
				setStatus(false, terminal);
				if(terminal.bit1_changed) {
				terminal.ereignisAnzeigen(optokopplerEinstellung.bezeichnung + ": nein");
				terminal.bit1_changed = false;
				}
			}
			
			break;
			
			case 3:
			
			if(terminal.bit2) {
				setStatus(true, terminal);
				if(terminal.bit2_changed) {
					terminal.ereignisAnzeigen(optokopplerEinstellung.bezeichnung + ": ja");
					terminal.bit2_changed = false;
					}
				}
			
			else {
				setStatus(false, terminal);
				if(terminal.bit2_changed) {
				terminal.ereignisAnzeigen(optokopplerEinstellung.bezeichnung + ": nein");
				terminal.bit2_changed = false;
				}
			}
			
			break;
			
			case 4:
			
			if(terminal.bit3) {
				setStatus(true, terminal);
				if(terminal.bit3_changed) {
					terminal.ereignisAnzeigen(optokopplerEinstellung.bezeichnung + ": ja");
					terminal.bit3_changed = false;
					}
				}
			
			else {
				setStatus(false, terminal);
				if(terminal.bit3_changed) {
				terminal.ereignisAnzeigen(optokopplerEinstellung.bezeichnung + ": nein");
				terminal.bit3_changed = false;
				}
			}
			
			break;
			
			case 5:
			
			if(terminal.bit4) {
				setStatus(true, terminal);
				if(terminal.bit4_changed) {
					terminal.ereignisAnzeigen(optokopplerEinstellung.bezeichnung + ": ja");
					terminal.bit4_changed = false;
					}
				}
			
			else {
				setStatus(false, terminal);
				if(terminal.bit4_changed) {
				terminal.ereignisAnzeigen(optokopplerEinstellung.bezeichnung + ": nein");
				terminal.bit4_changed = false;
				}
			}
			
			break;
			
			case 6:
			
			if(terminal.bit5) {
				setStatus(true, terminal);
				if(terminal.bit5_changed) {
					terminal.ereignisAnzeigen(optokopplerEinstellung.bezeichnung + ": ja");
					terminal.bit5_changed = false;
					}
				}
			
			else {
				setStatus(false, terminal);
				if(terminal.bit5_changed) {
				terminal.ereignisAnzeigen(optokopplerEinstellung.bezeichnung + ": nein");
				terminal.bit5_changed = false;
				}
			}
			
			break;
			
			case 7:
			
			if(terminal.bit6) {
				setStatus(true, terminal);
				if(terminal.bit6_changed) {
					terminal.ereignisAnzeigen(optokopplerEinstellung.bezeichnung + ": ja");
					terminal.bit6_changed = false;
					}
				}
			
			else {
				setStatus(false, terminal);
				if(terminal.bit6_changed) {
				terminal.ereignisAnzeigen(optokopplerEinstellung.bezeichnung + ": nein");
				terminal.bit6_changed = false;
				}
			}
			
			break;
			
			case 8:
			
			if(terminal.bit7) {
				setStatus(true, terminal);
				if(terminal.bit7_changed) {
					terminal.ereignisAnzeigen(optokopplerEinstellung.bezeichnung + ": ja");
					terminal.bit7_changed = false;
					}
				}
			
			else {
				setStatus(false, terminal);
				if(terminal.bit7_changed) {
				terminal.ereignisAnzeigen(optokopplerEinstellung.bezeichnung + ": nein");
				terminal.bit7_changed = false;
				}
			}
			
			break;
			
		}

		
	}


	
	

}
