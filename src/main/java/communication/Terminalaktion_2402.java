/*
 * Action that logs its id and name, then prints ":personal_id/platz_id" to standard output. It
 * does not use the terminal.
 */
package communication;

public class Terminalaktion_2402 extends Terminalaktion {
	@Override
	public boolean ausfuehren(boolean direkt,
			AbarbeitungEinzeln abarbeitungEinzeln) {
		Main.getMyFensterManager().ausgabeFenster
				.protokollEintragComServer(id + " (" + bezeichnung
						+ ") wird ausgef¸hrt!\n");
		System.out.println(":"+personal_id+"/"+platz_id);
		return true;
	}
}
