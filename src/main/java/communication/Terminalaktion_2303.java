/*
 * Action that logs its id and name, sends "open", pauses with TH_sleep(5000), then sends "normal".
 * The calling thread is held throughout.
 */
package communication;

public class Terminalaktion_2303 extends Terminalaktion {
	@Override
	public boolean ausfuehren(boolean direkt, AbarbeitungEinzeln abarbeitungEinzeln) {
		Main.getMyFensterManager().ausgabeFenster.protokollEintragComServer(id + " (" + bezeichnung + ") wird ausgef¸hrt!\n");
		abarbeitungEinzeln.terminal.sendKommandosteuerung(direkt, "open");
		TH_Utility.TH_sleep(5000);
		abarbeitungEinzeln.terminal.sendKommandosteuerung(direkt, "normal");
		return true;
	}
}
