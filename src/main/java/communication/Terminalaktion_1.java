/*
 * Action that logs its id and name, then sends the job's kommando through its terminal and stores
 * the reply in answer.
 */
package communication;

public class Terminalaktion_1 extends Terminalaktion {
	@Override
	public boolean ausfuehren(boolean direkt, AbarbeitungEinzeln abarbeitungEinzeln) {
		Main.getMyFensterManager().ausgabeFenster.protokollEintragComServer(id + " (" + bezeichnung + ") wird ausgef¸hrt!\n");
		abarbeitungEinzeln.answer = abarbeitungEinzeln.terminal.sendString(direkt, abarbeitungEinzeln.kommando);
		return true;
	}
}
