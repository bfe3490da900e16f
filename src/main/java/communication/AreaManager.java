package communication;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AreaManager extends BasisObjektManager
{
	Vector		myArea;
	
	/**
	 * Constructor
	 *
	 */
	public AreaManager()
	{
		super();

		myArea=new Vector();
		// Replaces the default file name set by BasisObjektManager. It is a relative Windows-style
		// path, resolved against the working directory.
		SerializeFilename="Daten/AreaManager.ser";
	}
	
	/*
	 * Objekt hinzufuegen
	 * 
	 * @param Area area
	 */
	public void addArea(Area area)
	{
		myArea.add(area);
	}
	
	/*
	 * Liefert einen Verweis auf Vector mit Objekten vom jeweiligen Typ
	 * 
	 * @return Vector
	 */
	public Vector getVector()
	{
		return myArea;
	}
	
	/**
	 * Erzeugt Bereichobjekte und fuegt diese in die Liste ein
	 * 
	 * @param Node node
	 * 
	 */
	public void getAreas(Node node)
	{			
		// Knotenliste durchlaufen
		try {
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
			// Whitespace text between elements is counted. If there are only text children, or
			// none at all, no area is added.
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
					Area area=new Area();
		
					// AREA-ID
					area.id=0;
					try{
						// If AREA-ID is missing or not a number, id stays 0. BEZEICHNUNG is then
						// never read and stays null.
						area.id=Integer.parseInt(TH_XML_Node.getChildNode(n,"AREA-ID").getTextContent());
						area.bezeichnung=TH_XML_Node.getChildNode(n,"BEZEICHNUNG").getTextContent();
					}
					catch(NumberFormatException ne)
					{
						TH_Utility.exceptionlog(ne, true, true);
					}
					catch(NullPointerException ne)
					{
						TH_Utility.exceptionlog(ne, true, true);
					}

					// PAC-Events lesen und PAC-Eventobjekte hinzufuegen
					area.myPAC_Area_EventManager.getPAC_Area_Events(TH_XML_Node.getChildNode(n,"EVENT-LISTE"));
					
					this.addArea(area);
				}
            } 			
		}
		catch (Exception e) {
			// Any other failure ends the loop. Areas added before it stay in the list.
			TH_Utility.exceptionlog(e, true, true);
		}		
	}
	
	/**
	 * Sucht in der Liste nach einem Bereich und gibt eine Referenz auf das Objekt zurueck
	 * 
	 * @param int id - Area-ID
	 * @return Area
	 */
	public Area getArea(int id)
	{
		Iterator iterator_t;
		Area area;
		
		try {
			iterator_t=getVector().iterator();
			while(iterator_t.hasNext())
			{
				area=(Area)iterator_t.next();
				if(area.id == id)
					return area;
			}
		}
		catch(ConcurrentModificationException ce) 
		{
			TH_Utility.exceptionlog(ce, true, true);
		}
		
		return null;
	}
	

}
