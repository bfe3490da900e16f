/*
 * Drives optocoupler 1007 with the negation of the flags 1006 mirrors: allg_Status for a
 * TerminalGAT under setting 12, and status_1 for a GAT_Netzwerkknoten under setting 4. When the
 * flag is clear the status becomes true; when it is set, the status becomes false. Other settings
 * and terminal types change nothing.
 */
package communication;

public class Terminalzustand_1007 extends Terminalzustand {

	/**
	 * Funktionsweise Optokoppler 1007:
	 * 
	 * bestromt bei nicht gesetztem allgemeinem Status (Gegenstueck zu 1006).
	 */


	/**
	 * Optokoppler fuer TerminalGAT 
	 */
	public void terminalZustandAktualisieren(TerminalGAT terminal, Optokoppler optokopplerEinstellung) {
		switch(optokopplerEinstellung.einstellung) {


		case 12:
			if(terminal.allg_Status) {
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
	
    /**
     * Optokoppler fuer GAT_Netzwerkknoten
     */
	public void terminalZustandAktualisieren(GAT_Netzwerkknoten terminal, Optokoppler optokopplerEinstellung) {
		switch(optokopplerEinstellung.einstellung) {
		
		case 4:		
			// Example: status_1 false gives setStatus(true), and status_1 true gives
			// setStatus(false).
			if(!terminal.status_1) {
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
