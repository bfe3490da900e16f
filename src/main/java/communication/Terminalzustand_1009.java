/*
 * Drives optocoupler 1009 with the inverse of status_2 of a GAT_Netzwerkknoten under setting 104,
 * the opposite of 1008 for the same node and setting. Every other overload has an empty body and
 * changes nothing.
 */
package communication;

public class Terminalzustand_1009 extends Terminalzustand {

	/**
	 * Funktionsweise Optokoppler 1009:
	 * 
	 * bestromt bei nicht gesetztem allgemeinem Status 2 des GAT_Netzwerkknotens (Gegenstueck zu 1008).
	 */


	/**
	 * Optokoppler fuer TerminalGAT 
	 */
	public void terminalZustandAktualisieren(TerminalGAT terminal, Optokoppler optokopplerEinstellung) {	
	}
	
    /**
     * Optokoppler fuer GAT_Netzwerkknoten
     */
	public void terminalZustandAktualisieren(GAT_Netzwerkknoten terminal, Optokoppler optokopplerEinstellung) {
		switch(optokopplerEinstellung.einstellung) {
		
		case 104:		
			// Example: status_2 false gives setStatus(true), and status_2 true gives
			// setStatus(false); any setting other than 104 skips this.
			if(!terminal.status_2) {
				setStatus(true, terminal);
			}
			else {
				setStatus(false, terminal);
			}
			break;
		}

}

public void terminalZustandAktualisieren(TerminalKeyFlex terminal, Optokoppler optokopplerEinstellung) {
}

public void terminalZustandAktualisieren(TerminalPAC terminal, Optokoppler optokopplerEinstellung) {
}

public void terminalZustandAktualisieren(TerminalDongel terminal, Optokoppler optokopplerEinstellung) {
}


public void terminalZustandAktualisieren(TerminalWOZ terminal, Optokoppler optokopplerEinstellung) {
}



}
