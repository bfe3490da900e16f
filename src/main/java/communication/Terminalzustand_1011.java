/*
 * Drives optocoupler 1011 with the inverse of allg_Ueberwachung_2 of a TerminalGAT under setting
 * 14. For the same terminal and setting it reports the opposite of 1010; the other overloads have
 * empty bodies.
 */
package communication;

public class Terminalzustand_1011 extends Terminalzustand {

	/**
	 * Funktionsweise Optokoppler 1011:
	 * 
	 * bestromt bei nicht gesetzter allgemeiner Ueberwachung 2 (Gegenstueck zu 1010).
	 */


	/**
	 * Optokoppler fuer TerminalGAT 
	 */
	public void terminalZustandAktualisieren(TerminalGAT terminal, Optokoppler optokopplerEinstellung) {
		switch(optokopplerEinstellung.einstellung) {


		case 14:
			// Example: allg_Ueberwachung_2 false gives setStatus(true), and true gives
			// setStatus(false); settings other than 14 reach the default branch and change
			// nothing.
			if(!terminal.allg_Ueberwachung_2) {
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
