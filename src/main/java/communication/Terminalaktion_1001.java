/*
 * Action that only writes its id and name to the output window's com-server log, then returns
 * true.
 */
package communication;

public class Terminalaktion_1001 extends Terminalaktion {
	@Override
	public boolean ausfuehren(boolean direkt, AbarbeitungEinzeln abarbeitungEinzeln) {
		Main.getMyFensterManager().ausgabeFenster.protokollEintragComServer(id + " (" + bezeichnung + ") wird ausgef¸hrt!\n");
		return true;
	}
}
