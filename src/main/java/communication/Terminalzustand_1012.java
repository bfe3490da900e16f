/*
 * Mirrors the entriegelt flag of a TerminalGAT onto optocoupler 1012 under setting 15. Unlike
 * 1003, it ignores generell_entriegelt and settings 2 and 3; every other terminal type has an
 * empty overload.
 */
package communication;

public class Terminalzustand_1012 extends Terminalzustand {

	/**
	 * Funktionsweise Optokoppler 1012:
	 * 
	 * bestromt, solange das Terminal entriegelt ist.
	 */


	/**
	 * Optokoppler fuer TerminalGAT 
	 */
	public void terminalZustandAktualisieren(TerminalGAT terminal, Optokoppler optokopplerEinstellung) {
		switch(optokopplerEinstellung.einstellung) {


		// Setting 15 is the only one acted on: entriegelt true gives setStatus(true) and false
		// gives setStatus(false), on every call.
		case 15:
			if(terminal.entriegelt) {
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
