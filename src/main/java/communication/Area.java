/*
 * Holds one area's id, name and message, together with its own PAC event manager and a listener
 * list.
 */
package communication;

import java.util.Vector;

public class Area extends BasisObjekt {
	public int id;
	public String bezeichnung;
	public String meldung;

	public PAC_Area_EventManager myPAC_Area_EventManager;
	public Vector myListeners;

	
	/**
	 * Constructor
	 *
	 */
	public Area()
	{
		super();

		myPAC_Area_EventManager=new PAC_Area_EventManager();
		myListeners=new Vector();
	}	

	
	public String toString()
	{
		return id+"/"+bezeichnung;
	}
	
	
	/**
	 * Listener hinzufuegen
	 * 
	 * @param AreaListener al
	 * 
	 *  
	 */
	public void addAreaListener(AreaListener al) 
	{
		myListeners.add(al);
	}

	public String getMeldung()
	{
		// A missing message is returned as an empty string, so callers need not check for null.
		if(meldung==null)
			return "";
		return meldung;
	}
}
