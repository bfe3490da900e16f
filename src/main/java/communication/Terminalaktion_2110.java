/*
 * Action that logs its id and name, then calls the terminal's getOptokopplerStatus with direkt and
 * true, and returns true regardless.
 */
package communication;

public class Terminalaktion_2110 extends Terminalaktion {
	@Override
	public boolean ausfuehren(boolean direkt, AbarbeitungEinzeln abarbeitungEinzeln) {
		Main.getMyFensterManager().ausgabeFenster.protokollEintragComServer(id + " (" + bezeichnung + ") wird ausgef¸hrt!\n");
		abarbeitungEinzeln.terminal.getOptokopplerStatus(direkt,true);
		return true;
	}
}
