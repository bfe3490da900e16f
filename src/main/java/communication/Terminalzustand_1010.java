/*
 * Mirrors allg_Ueberwachung_2 of a TerminalGAT onto optocoupler 1010 when the setting is 14. The
 * overloads for every other terminal type, including GAT_Netzwerkknoten, have empty bodies.
 */
package communication;

public class Terminalzustand_1010 extends Terminalzustand {

	/**
	 * Funktionsweise Optokoppler 1010:
	 * 
	 * bestromt bei gesetzter allgemeiner Ueberwachung 2.
	 */


	/**
	 * Optokoppler fuer TerminalGAT 
	 */
	public void terminalZustandAktualisieren(TerminalGAT terminal, Optokoppler optokopplerEinstellung) {
		switch(optokopplerEinstellung.einstellung) {


		// Only setting 14 is acted on; the status is written on each call, true while
		// allg_Ueberwachung_2 is set and false otherwise.
		case 14:
			if(terminal.allg_Ueberwachung_2) {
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
