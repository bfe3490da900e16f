/*
 * Action that logs its id and name, sends "1S", pauses with TH_sleep(2000), then sends "1R". The
 * calling thread is held during the pause.
 */
package communication;

public class Terminalaktion_2115 extends Terminalaktion {
	@Override
	public boolean ausfuehren(boolean direkt, AbarbeitungEinzeln abarbeitungEinzeln) {
		Main.getMyFensterManager().ausgabeFenster.protokollEintragComServer(id + " (" + bezeichnung + ") wird ausgef¸hrt!\n");
		abarbeitungEinzeln.terminal.sendKommandosteuerung(direkt, "1S");
		TH_Utility.TH_sleep(2000);
		abarbeitungEinzeln.terminal.sendKommandosteuerung(direkt, "1R");
		return true;
	}
}
