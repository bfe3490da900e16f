/*
 * Builds PAC_Area_Event objects from the element children of an XML node and keeps them in a
 * Vector, which getVector hands out directly.
 */
package communication;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PAC_Area_EventManager extends BasisObjektManager
{
	Vector myEvents = new Vector();

	public void addPAC_Area_Event(PAC_Area_Event pae)
	{
		myEvents.add(pae);
	}

	public Vector getVector()
	{
		return(myEvents);
	}

	/**
	 * Returns at once when the node has only text children, which hold the whitespace between
	 * elements.
	 */
	public void getPAC_Area_Events(Node node)
	{
        	NodeList list = node.getChildNodes();
	        int index = 0, size = list.getLength();

		// Anzahl der Whitespaces ermitteln
		int anzahlWhitespaces = 0;
		for (int i = 0; i < size; i++)
		{
            		Node childnode = list.item(i);
			if (childnode.getNodeType() == Node.TEXT_NODE)
				anzahlWhitespaces++;
		}

		// kommen nur die Whitespaces rein, ist die Liste leer
		if ((size - anzahlWhitespaces) <= 0)
			return;

	        while(index < size)
        	{
	            Node childnode = list.item(index);
        	    if (childnode.getNodeType() != Node.TEXT_NODE)
			{
 				PAC_Area_Event pae = new PAC_Area_Event();
				pae.id = 0;
 				// All three fields are read in one try, so an event is added only when its id
 				// parses as a long and all three lookups succeed. For example, an EVENT-ID of "x"
 				// logs a NumberFormatException, and that event is dropped while the loop goes on.
 				try
				{
					pae.id = Long.parseLong(TH_XML_Node.getChildNode(childnode, "EVENT-ID").getTextContent());
					pae.aktion = TH_XML_Node.getChildNode(childnode, "EVENT-AKTION").getTextContent();
					pae.zusatz = TH_XML_Node.getChildNode(childnode, "EVENT-ZUSATZ").getTextContent();

					addPAC_Area_Event(pae);
				}
				catch(NumberFormatException nfe)
				{
					TH_Utility.exceptionlog(nfe, true, true);
				}
				catch(NullPointerException npe)
				{
					TH_Utility.exceptionlog(npe, true, true);
                                }
  			}
 			index++;
		}
	}
}
