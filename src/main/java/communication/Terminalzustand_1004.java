package communication;

public class Terminalzustand_1004 extends Terminalzustand {

	/**
	 * Funktionsweise Optokoppler 1004:
	 * 
	 * Optokoppler fuer die Tuerueberwachung:
	 * bestromt, solange die Tuer zu lange offen ist.
	 */

	/**
	 * Optokoppler fuer Tuerueberwachung am TerminalGAT
	 */
	public void terminalZustandAktualisieren(TerminalGAT terminal, Optokoppler optokopplerEinstellung) {
		switch(optokopplerEinstellung.einstellung) {

		case 2:
		case 3:	//Tuer zu lange offen
			// Only tuere_zu_lange_offen counts, not tuere_offen. A door that is open but not yet
			// flagged as open too long keeps the coupler off. Settings other than 2 and 3 write no
			// status.
			if(terminal.tuere_zu_lange_offen) {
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
