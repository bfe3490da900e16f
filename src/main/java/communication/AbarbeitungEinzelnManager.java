/*
 * Holds the single-step work items in one vector and lets one listener be added to all of them. It
 * also builds a Swing tree with a counted root and one child per item.
 */
package communication;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public class AbarbeitungEinzelnManager extends BasisObjektManager
{
	Vector			myAbarbeitungEinzeln;
	
	/**
	 * Constructor
	 *
	 */
	public AbarbeitungEinzelnManager()
	{
		super();
		
		myAbarbeitungEinzeln=new Vector();
	}
	
	
	public void addAbarbeitungEinzeln(AbarbeitungEinzeln abarbeitungEinzeln)
	{
		myAbarbeitungEinzeln.add(abarbeitungEinzeln);
	}

	
	/**
	 * AbarbeitungEinzelnListener allen AbarbeitungEinzeln-Objekten hinzufuegen
	 * 
	 * @param AbarbeitungEinzelnListener al
	 * 
	 */
	public void addAllAbarbeitungEinzelnListener(AbarbeitungEinzelnListener al) 
	{
		Iterator iterator_t;
		AbarbeitungEinzeln abarbeitungEinzeln;
		
		try{
			// Walks the live vector returned by getVector; a concurrent change aborts the loop,
			// the exception is logged, and the remaining items get no listener.
			iterator_t=getVector().iterator();
			while(iterator_t.hasNext())
			{
	   			abarbeitungEinzeln=(AbarbeitungEinzeln)iterator_t.next();
	   			abarbeitungEinzeln.addAbarbeitungEinzelnListener(al);
			}
		}
		catch(ConcurrentModificationException ce) 
		{
			TH_Utility.exceptionlog(ce, true, true);
		}
		
	}
	
	/*
	 * Liefert einen Verweis auf Vector mit Objekten vom jeweiligen Typ
	 * 
	 * @return Vector
	 */
	public Vector getVector()
	{
		return myAbarbeitungEinzeln;
	}

	/*
	 * Liefert einen Verweis auf den TreeNode zurueck
	 * 
	 * @return DefaultMutableTreeNode
	 */
	public DefaultMutableTreeNode getTreeNodes()
	{
		AbarbeitungEinzeln abarbeitungEinzeln;
		DefaultMutableTreeNode nodeAbarbeitungEinzeln;
		Iterator iterator_a;
		
		// Nodes erzeugen
		nodeAbarbeitungEinzeln=new DefaultMutableTreeNode("Abarbeitungen ("+this.getVector().size()+")");
		
		// Verarbeitungen
		try {
			// The root label's count is read before this loop, and each item's getTreeNode reads
			// its terminalaktion, so every stored item needs one set.
			iterator_a=getVector().iterator();
			while(iterator_a.hasNext())
			{
				abarbeitungEinzeln=(AbarbeitungEinzeln)iterator_a.next();
				nodeAbarbeitungEinzeln.add(abarbeitungEinzeln.getTreeNode());
			}
		}
		catch(ConcurrentModificationException ce) 
		{
			TH_Utility.exceptionlog(ce, true, true);
		}
		
		// After a logged ConcurrentModificationException this root holds only the children added
		// so far, though its label may show a larger count.
		return nodeAbarbeitungEinzeln;
	}
	
}
