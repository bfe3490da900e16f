package communication;

public class Terminalzustand_1003 extends Terminalzustand {

	/**
	 * Funktionsweise Optokoppler 1003:
	 * 
	 * Optokoppler fuer den Status der Entriegelung (ähnlich wie 1001):
	 * bestromt, sobald das Terminal entriegelt oder generell entriegelt ist.
	 */

	/**
	 * Optokoppler fuer Entriegelung am TerminalGAT
	 */
	public void terminalZustandAktualisieren(TerminalGAT terminal, Optokoppler optokopplerEinstellung) {
		switch(optokopplerEinstellung.einstellung) {		
		
		case 2:	
		case 3:	//Entriegelung oder generelle Entriegelung
			// Energised as soon as entriegelt or generell_entriegelt is set. Unlike 1001, an open
			// door on its own does not affect this coupler. Settings other than 2 and 3 leave the
			// status unchanged.
			if(!terminal.entriegelt && !terminal.generell_entriegelt) {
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
