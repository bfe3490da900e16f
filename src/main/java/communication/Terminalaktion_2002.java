/*
 * Action that logs its id and name, then calls the terminal's relaisSetzen with direkt and false,
 * returning true afterwards.
 */
package communication;

public class Terminalaktion_2002 extends Terminalaktion {
	@Override
	public boolean ausfuehren(boolean direkt, AbarbeitungEinzeln abarbeitungEinzeln) {
		Main.getMyFensterManager().ausgabeFenster.protokollEintragComServer(id + " (" + bezeichnung + ") wird ausgef¸hrt!\n");
		abarbeitungEinzeln.terminal.relaisSetzen(direkt, false);
		return true;
	}
}
