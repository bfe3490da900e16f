package communication;

/**
 * Optocoupler 1001 is evaluated only for TerminalGAT. With settings other than 2 and 3, setStatus
 * is not called and the last status stays in effect.
 */
public class Terminalzustand_1001 extends Terminalzustand {

	/**
	 * Funktionsweise Optokoppler 1001:
	 * 
	 * Optokoppler fuer den Status der Entriegelung.
	 * Bestromt, solange das Terminal weder entriegelt noch generell entriegelt und die Tuer nicht offen ist.
	 */


	/**
	 * Optokoppler fuer Entriegelung am TerminalGAT
	 */
	public void terminalZustandAktualisieren(TerminalGAT terminal, Optokoppler optokopplerEinstellung) {
		switch(optokopplerEinstellung.einstellung) {

		case 2:	//Entriegelung Alt
		case 3:	//Entriegelung
			// Being unlocked, having the door open or being generally unlocked each switch the
			// coupler off. It is energised only when all three are false.
			if((terminal.entriegelt || terminal.tuere_offen) || terminal.generell_entriegelt) {
				setStatus(false, terminal);
			}
			else {
				setStatus(true, terminal);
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
