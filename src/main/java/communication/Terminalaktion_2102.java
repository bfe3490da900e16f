/*
 * Action that logs its id and name, then passes "O" to the terminal's sendKommandosteuerung and
 * returns true.
 */
package communication;

public class Terminalaktion_2102 extends Terminalaktion {
	@Override
	public boolean ausfuehren(boolean direkt, AbarbeitungEinzeln abarbeitungEinzeln) {
		Main.getMyFensterManager().ausgabeFenster.protokollEintragComServer(id + " (" + bezeichnung + ") wird ausgef¸hrt!\n");
		abarbeitungEinzeln.terminal.sendKommandosteuerung(direkt, "O");
		return true;
	}
}
