/*
 * Holds one area event's id, action and extra text, plus a listener Vector; toString joins them as
 * id/aktion/zusatz.
 */
package communication;

import java.util.Vector;

public class PAC_Area_Event extends BasisObjekt
{
	public long id = 0;
	public Vector myListeners = new Vector();
	public String aktion = "", zusatz = "";

	public String toString()
	{
		return(id+"/"+aktion+"/"+zusatz);
	}

	public void addPAC_Area_EventListener(PAC_Area_EventListener pael)
	{
		myListeners.add(pael);
	}
}
