/*
 * Mirrors a general status flag onto optocoupler 1006, choosing the flag by terminal type: a
 * TerminalGAT reads allg_Status under setting 12, a GAT_Netzwerkknoten reads status_1 under
 * setting 4. The status is true when the flag is set and false otherwise.
 */
package communication;

public class Terminalzustand_1006 extends Terminalzustand {

	/**
	 * Funktionsweise Optokoppler 1006:
	 * 
	 * bestromt bei gesetztem allgemeinem Status.
	 */


	/**
	 * Optokoppler fuer TerminalGAT 
	 */
	public void terminalZustandAktualisieren(TerminalGAT terminal, Optokoppler optokopplerEinstellung) {
		switch(optokopplerEinstellung.einstellung) {
		

		case 12:
			if(terminal.allg_Status) {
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
	
    /**
     * Optokoppler fuer GAT_Netzwerkknoten
     */
	public void terminalZustandAktualisieren(GAT_Netzwerkknoten terminal, Optokoppler optokopplerEinstellung) {
		// Only setting 4 is handled; with no default branch, any other setting leaves the status
		// as it was.
		switch(optokopplerEinstellung.einstellung) {
		
		case 4:		
			if(terminal.status_1) {
				setStatus(true, terminal);
				// Each update is printed to standard output with the node id, whether or not the
				// value changed.
				System.out.println("1006: allgemeiner Status: true: " + terminal.id);
			}
			else {
				setStatus(false, terminal);
				System.out.println("1006: allgemeiner Status: false: " + terminal.id);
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
