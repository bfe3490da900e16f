/*
 * Action that logs its id and name, then passes "S" to the terminal's sendKommandosteuerung and
 * returns true.
 */
package communication;

public class Terminalaktion_2105 extends Terminalaktion {
	@Override
	public boolean ausfuehren(boolean direkt, AbarbeitungEinzeln abarbeitungEinzeln) {
		Main.getMyFensterManager().ausgabeFenster.protokollEintragComServer(id + " (" + bezeichnung + ") wird ausgef¸hrt!\n");
		abarbeitungEinzeln.terminal.sendKommandosteuerung(direkt, "S");
		return true;
	}
}
