/*
 * Abstract base for a numbered, named terminal action that subclasses carry out through
 * ausfuehren. It also keeps a listener list and renders itself as id/name text, as a Swing tree
 * node and as an XML fragment.
 */
package communication;

import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public abstract class Terminalaktion extends BasisObjekt
{
	public int id;
	public String bezeichnung;
	public String personal_id = "";
	public int platz_id = 0;

	// Vector aller Listener
	public Vector myListeners = new Vector();

	public abstract boolean ausfuehren(boolean direkt, AbarbeitungEinzeln ae);
		
	public String toString()
	{
		return id + "/" + bezeichnung;
	}
	
	// Listener registrieren
	public void addTerminalaktionListener(TerminalaktionListener zl)
	{
		myListeners.add(zl);
	}

	public DefaultMutableTreeNode getTreeNode()
	{
		DefaultMutableTreeNode tn = new DefaultMutableTreeNode(toString());
		return tn;
	}


	public String getXMLDaten(boolean detail)
	{
		// Only ids of 1000 and above are exported. For example, id 1005 gives
		// <AKTION><AKTIONEN-ID>1005</AKTIONEN-ID>…, with the name passed through TH_XMLText.
		if (id < 1000) return "";
		String daten = "";

		// XML - Zeug
		daten = "<AKTION>";
		daten = daten + "<AKTIONEN-ID>" + id + "</AKTIONEN-ID>";
		daten = daten + "<AKTIONEN-BEZEICHNUNG>" + TH_Utility.TH_XMLText(bezeichnung) + "</AKTIONEN-BEZEICHNUNG>";
		daten = daten + "</AKTION>";

		return daten;
	}

}
