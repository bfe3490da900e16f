/*
 * Mirrors status_2 of a GAT_Netzwerkknoten onto optocoupler 1008 when the setting is 104. The
 * TerminalGAT overload and those for the other terminal types have empty bodies, so they never
 * change the status.
 */
package communication;

public class Terminalzustand_1008 extends Terminalzustand {

	/**
	 * Funktionsweise Optokoppler 1008:
	 * 
	 * bestromt bei gesetztem allgemeinem Status 2 des GAT_Netzwerkknotens.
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
		
		// Any setting other than 104 skips the switch and leaves the status as it was; a set
		// status_2 yields true, a clear one false.
		case 104:		
			if(terminal.status_2) {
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
