/*
 * Collects batch objects in one vector and can give a single listener to every batch in it.
 * getVector exposes that same vector, not a copy.
 */
package communication;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Vector;

public class AbarbeitungBatchManager extends BasisObjektManager
{
	Vector			myAbarbeitungBatch;
	
	/**
	 * Constructor
	 *
	 */
	public AbarbeitungBatchManager()
	{
		// The base constructor sets SerializeFilename to Daten/BasisObjekt.ser, and this manager
		// keeps that name.
		super();
		
		myAbarbeitungBatch=new Vector();
	}
	
	
	public void addAbarbeitungBatch(AbarbeitungBatch abarbeitungBatch)
	{
		myAbarbeitungBatch.add(abarbeitungBatch);
	}

	
	/**
	 * AbarbeitungBatchListener allen AbarbeitungBatch-Objekten hinzufuegen
	 * 
	 * @param AbarbeitungBatchListener al
	 * 
	 */
	public void addAllAbarbeitungBatchListener(AbarbeitungBatchListener al) 
	{
		Iterator iterator_t;
		AbarbeitungBatch abarbeitungBatch;
		
		try{
			// Walks the live vector; if it changes during the loop, the
			// ConcurrentModificationException is logged and the remaining batches get no listener.
			iterator_t=getVector().iterator();
			while(iterator_t.hasNext())
			{
	   			abarbeitungBatch=(AbarbeitungBatch)iterator_t.next();
	   			abarbeitungBatch.addAbarbeitungBatchListener(al);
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
		return myAbarbeitungBatch;
	}

	
}
