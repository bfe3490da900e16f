/*
 * Holds the optocouplers in a Vector and builds them from an XML node. Each one gets its own
 * terminal states, read from a second node. The same list then feeds a Swing tree and an XML list
 * of OPTOKOPPLER elements. getVector returns the live Vector, so callers iterate the very list
 * that addOptokoppler appends to.
 */
package communication;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OptokopplerManager extends BasisObjektManager
{
	Vector myOptokoppler = new Vector();
	
	public OptokopplerManager()
	{
	}

	public void addOptokoppler(Optokoppler optokoppler)
	{
		myOptokoppler.add(optokoppler);
	}
	
	public Vector getVector()
	{
		return(myOptokoppler);
	}

	/**
	 * Reads each non-text child of node as one optocoupler. Each field starts at a default of 0 or
	 * an empty label. If reading it throws NumberFormatException or NullPointerException, the
	 * error is logged and the field keeps that default, so a partly broken entry is still added.
	 */
	public void getOptokoppler(Node node, Node nodeTerminalzustand)
	{
        NodeList list = node.getChildNodes();
        int index = 0, size = list.getLength();
		// Text children are the whitespace between elements, so only their count is subtracted
		// from the size.
		int anzahlWhitespaces = 0;
		for (int i = 0; i < size; i++)
		{
            Node childnode = list.item(i);
			if (childnode.getNodeType() == Node.TEXT_NODE)
			{
				anzahlWhitespaces++;
			}
		}
	
//		kommen nur die Whitespaces rein, ist die Liste leer
		if ((size - anzahlWhitespaces) <= 0)
		{
			return;
		}
		
        while (index < size)
        {
            Node childnode = list.item(index);
            if (childnode.getNodeType() != Node.TEXT_NODE)
			{
                Optokoppler optokoppler = new Optokoppler();
                optokoppler.id = 0;
                try
                {
                    optokoppler.id = Integer.parseInt(TH_XML_Node.getChildNode(childnode, "OPTOKOPPLER-ID").getTextContent());
                }
                catch(NumberFormatException nfe)
                {
                    TH_Utility.exceptionlog(nfe, true, true);
                }
                catch(NullPointerException npe)
                {
                    TH_Utility.exceptionlog(npe, true, true);
                }
                optokoppler.bezeichnung = "";
                try
                {
                    optokoppler.bezeichnung = TH_XML_Node.getChildNode(childnode, "OPTOKOPPLER-BEZEICHNUNG").getTextContent();
                }
                catch(NullPointerException npe)
                {
                    TH_Utility.exceptionlog(npe, true, true);
                }
                optokoppler.einstellung = 0;
                try
                {
                    optokoppler.einstellung = Integer.parseInt(TH_XML_Node.getChildNode(childnode, "OPTOKOPPLER-EINSTELLUNG").getTextContent());
                }
                catch(NumberFormatException nfe)
                {
                    TH_Utility.exceptionlog(nfe, true, true);
                }
                catch(NullPointerException npe)
                {
                    TH_Utility.exceptionlog(npe, true, true);
                }
                optokoppler.position_x = 0;
                try
                {
                    optokoppler.position_x = Integer.parseInt(TH_XML_Node.getChildNode(childnode, "OPTOKOPPLER-X").getTextContent());
                }
                catch(NumberFormatException nfe)
                {
                    TH_Utility.exceptionlog(nfe, true, true);
                }
				catch(NullPointerException npe)
				{
					TH_Utility.exceptionlog(npe, true, true);
				}
                optokoppler.position_y = 0;
                try
                {
                    optokoppler.position_y = Integer.parseInt(TH_XML_Node.getChildNode(childnode, "OPTOKOPPLER-Y").getTextContent());
                }
                catch(NumberFormatException nfe)
                {
                    TH_Utility.exceptionlog(nfe, true, true);
                }
				catch(NullPointerException npe)
				{
					TH_Utility.exceptionlog(npe, true, true);
				}
                
				// Every optocoupler fills its own new manager from the same nodeTerminalzustand,
				// e.g. three entries give three managers each loaded from that one node.
				optokoppler.myTerminalzustandManager.getTerminalzustaende(nodeTerminalzustand);
				addOptokoppler(optokoppler);
            }
            index++;
		}
	}
	
	public DefaultMutableTreeNode getTreeNodes()
	{
		// The title uses the count taken before iterating, e.g. "Optokoppler (3)". A
		// ConcurrentModificationException is logged, and the nodes added so far are returned.
		DefaultMutableTreeNode nodeOptokoppler = new DefaultMutableTreeNode("Optokoppler ("+getVector().size()+")");
		try
		{
			Iterator iterator_o = getVector().iterator();
			while (iterator_o.hasNext())
			{
				Optokoppler optokoppler = (Optokoppler)iterator_o.next();
				nodeOptokoppler.add(optokoppler.getTreeNode());
			}
		}
		catch(ConcurrentModificationException cme)
		{
			TH_Utility.exceptionlog(cme, true, true);
		}
		return(nodeOptokoppler);
	}

	/**
	 * Concatenates each optocoupler's getXMLDaten output inside OPTOKOPPLER-LISTE. On a
	 * ConcurrentModificationException, the closing tag is still appended after the entries already
	 * written.
	 */
	public String getXMLListe()
	{
		String liste = "<OPTOKOPPLER-LISTE>";
		try
		{
			Iterator iterator = getVector().iterator();

			while (iterator.hasNext())
			{
				Optokoppler optokoppler = (Optokoppler)iterator.next();
				liste += optokoppler.getXMLDaten(true);
			}
		}
		catch(ConcurrentModificationException cme)
		{
			TH_Utility.exceptionlog(cme, true, true);
		}
	    liste += "</OPTOKOPPLER-LISTE>";
		return(liste);
	}
	
	
}
