package communication;

/**
 * Optocoupler 1002 follows the door-open flag of a TerminalGAT.
 */
public class Terminalzustand_1002 extends Terminalzustand {

	/**
	 * Funktionsweise Optokoppler 1002:
	 * 
	 * Optokoppler fuer den Status der Offentuerueberwachung:
	 * bestromt, solange die Tuer offen ist.
	 */

	/**
	 * Optokoppler fuer Tuerueberwachung am TerminalGAT
	 */
	public void terminalZustandAktualisieren(TerminalGAT terminal, Optokoppler optokopplerEinstellung) {
		switch(optokopplerEinstellung.einstellung) {

		case 2:	//Tuer offen Alt
		case 3:	//Tuer offen
			// For settings 2 and 3 the status is a direct copy of tuere_offen. Any other setting
			// writes nothing, so the previous status remains.
			if(terminal.tuere_offen) {
				setStatus(true, terminal);
			}
			else {
				setStatus(false, terminal);
			}
			break;
			
		default:
			break;
		}
	}


public void terminalZustandAktualisieren(TerminalKeyFlex terminal, Optokoppler optokopplerEinstellung) {
}

public void terminalZustandAktualisieren(GAT_Netzwerkknoten terminal, Optokoppler optokopplerEinstellung) {
}

public void terminalZustandAktualisieren(TerminalPAC terminal, Optokoppler optokopplerEinstellung) {
}

public void terminalZustandAktualisieren(TerminalDongel terminal, Optokoppler optokopplerEinstellung) {
}


public void terminalZustandAktualisieren(TerminalWOZ terminal, Optokoppler optokopplerEinstellung) {
}



}
