/*
 * Drives optocoupler 1005 from the unauthorized-entry flag. For a TerminalGAT whose setting is 2
 * or 3, it passes terminal.zutritt_ohne_Berechtigung straight to setStatus. Any other setting, and
 * every other terminal type, leaves the status untouched.
 */
package communication;

public class Terminalzustand_1005 extends Terminalzustand {

	/**
	 * Funktionsweise Optokoppler 1005:
	 * 
	 * Optokoppler fuer die Tuerueberwachung:
	 * bestromt bei Zutritt ohne Berechtigung.
	 */

	/**
	 * Optokoppler fuer Tuerueberwachung am TerminalGAT
	 */
	public void terminalZustandAktualisieren(TerminalGAT terminal, Optokoppler optokopplerEinstellung) {
		switch(optokopplerEinstellung.einstellung) {

		// Settings 2 and 3 share one branch, so both give the same result; the status is rewritten
		// on every call, not only when the flag changes.
		case 2:
		case 3:	//unberechtigter offener Zutritt
			if(terminal.zutritt_ohne_Berechtigung) {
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
