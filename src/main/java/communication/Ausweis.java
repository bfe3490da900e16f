/*
 * Holds one card number with its two effective values and a listener list, and shows itself as a
 * leaf tree node.
 */
package communication;

import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public class Ausweis extends BasisObjekt {
	public String id;			// Ausweisnummer
	public String ausweis;
	public String ausweis2;
	public Vector myListeners;

	
	/**
	 * Constructor
	 *
	 */
	public Ausweis()
	{
		super();
		
		myListeners=new Vector();

	}	

	public String toString()
	{
		// Joins the three values with slashes; an unset value appears as null, for example
		// 4711/null/null.
		return id+"/"+ausweis+"/"+ausweis2;
	}
	
	
	/**
	 * Listener hinzufuegen
	 * 
	 * @param AusweisListener al
	 * 
	 *  
	 */
	public void addAusweisListener(AusweisListener al) 
	{
		myListeners.add(al);
	}


	/**
	 * Liefert den TreeNode zurueck
	 * 
	 * @param void
	 * 
	 * @return DefaultMutableTreeNode
	 */
	public DefaultMutableTreeNode getTreeNode()
	{
		DefaultMutableTreeNode node=new DefaultMutableTreeNode(toString());
		
		return node;
	}
	
}
