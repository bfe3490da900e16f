/*
 * Action that logs its id and name, then calls the terminal's relaisSetzenSekunden with direkt and
 * 2, returning true.
 */
package communication;

public class Terminalaktion_2004 extends Terminalaktion {
	@Override
	public boolean ausfuehren(boolean direkt, AbarbeitungEinzeln abarbeitungEinzeln) {
		Main.getMyFensterManager().ausgabeFenster.protokollEintragComServer(id + " (" + bezeichnung + ") wird ausgef¸hrt!\n");
		abarbeitungEinzeln.terminal.relaisSetzenSekunden(direkt,2);
		return true;
	}
}
