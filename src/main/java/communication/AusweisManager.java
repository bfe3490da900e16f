package communication;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AusweisManager extends BasisObjektManager
{
	Vector			myAusweise;
	
	/**
	 * Constructor
	 *
	 */
	public AusweisManager()
	{
		super();
		
		myAusweise=new Vector();
	}
	
	
	public void addAusweis(Ausweis ausweis)
	{
		myAusweise.add(ausweis);
	}

	
	/*
	 * Liefert einen Verweis auf Vector mit Objekten vom jeweiligen Typ
	 * 
	 * @return Vector
	 */
	public Vector getVector()
	{
		return myAusweise;
	}

	
		
	/**
	 * Erzeugt Ausweisobjekte und fuegt diese in die Liste ein
	 * 
	 * @param Node node
	 */
	public void getAusweise(Node node)
	{			
		// Knotenliste durchlaufen
		NodeList nl;
		Node n;
		nl = node.getChildNodes();
		int len = nl.getLength();
		int count=0;
		
		// Nullwerte herausfinden
		for (int k = 0; k < len; k++) 
		{ 	//Child_NODE
			n = nl.item(k);
			if(n.getNodeType()==Node.TEXT_NODE)
				count++;
		}
		// Only whitespace text children, or no children, means nothing is added.
		if(len-count<=0)
			return;
		
		//Child_NODE
		count=0;
		for (int k = 0; k < len; k++) 
		{ 
			n = nl.item(k);
			if(n.getNodeType()==Node.TEXT_NODE)
				count++;
			else
			{
				Ausweis ausweis=new Ausweis();
	
				ausweis.id=TH_XML_Node.getChildNode(n,"AUSWEIS-ID").getTextContent();
				ausweis.ausweis=TH_XML_Node.getChildNode(n,"AUSWEIS-EFFEKTIV1").getTextContent();
				ausweis.ausweis2=TH_XML_Node.getChildNode(n,"AUSWEIS-EFFEKTIV2").getTextContent();
				
				this.addAusweis(ausweis);
			}
        } 			
	}

	
   
	/*
	 * Liefert einen Verweis auf den TreeNode zurueck
	 * 
	 * @return DefaultMutableTreeNode
	 */
	public DefaultMutableTreeNode getTreeNodes()
	{
		Ausweis ausweis;
		DefaultMutableTreeNode nodeAusweis;
		Iterator iterator_a;
		
		// Nodes erzeugen
		nodeAusweis=new DefaultMutableTreeNode("Ausweise ("+this.getVector().size()+")");
		
		// Verarbeitungen
		try {
			iterator_a=getVector().iterator();
			while(iterator_a.hasNext())
			{
				ausweis=(Ausweis)iterator_a.next();
				nodeAusweis.add(ausweis.getTreeNode());
			}
		}
		catch(ConcurrentModificationException ce) 
		{
			TH_Utility.exceptionlog(ce, true, true);
		}
		
		return nodeAusweis;
	}

	
}
