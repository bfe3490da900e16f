/*
 * Drives optocoupler 1013 with the inverse of the entriegelt flag of a TerminalGAT under setting
 * 15, so it reports the opposite of 1012 for the same terminal. The overloads for the other
 * terminal types are empty.
 */
package communication;

public class Terminalzustand_1013 extends Terminalzustand {

	/**
	 * Funktionsweise Optokoppler 1013:
	 * 
	 * bestromt, solange das Terminal nicht entriegelt ist (Gegenstueck zu 1012).
	 */


	/**
	 * Optokoppler fuer TerminalGAT 
	 */
	public void terminalZustandAktualisieren(TerminalGAT terminal, Optokoppler optokopplerEinstellung) {
		switch(optokopplerEinstellung.einstellung) {


		case 15:
			// Example: entriegelt false gives setStatus(true), and entriegelt true gives
			// setStatus(false); other settings change nothing.
			if(!terminal.entriegelt) {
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
