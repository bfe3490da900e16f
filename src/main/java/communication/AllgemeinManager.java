package communication;

import java.sql.Connection;

import org.w3c.dom.Node;

public class AllgemeinManager extends BasisObjekt
{
	/**
	 * Stays 0 until getDaten reads REFRESH.
	 */
	public int refreshZyklus=0;		// Refresh-Zyklus in Millisekunden
	
	public String pac_Pfad="";		// Pfad, in welchem PAC - XML-Dateien erzeugt werden
	public int connectiontype=1;		// zur Verbindung mit der DB -  1 = connectionpool, 2 = verbindung schliessen
	
	public Connection conCW;
	public boolean connectedCW=false;
	public Connection conC3;
	public boolean connectedC3=false;
	public Connection conPAC;
	public boolean connectedPAC=false;
	
	/**
	 * Constructor
	 *
	 */
	public AllgemeinManager()
	{
		super();
		
	}	

	
	public String toString()
	{
		// An empty label, so this object shows as a blank entry.
		return "";
	}

	
	/**
	 * Daten in das Objekt eintragen
	 * 
	 * @param Node node
	 */
	public void getDaten(Node node)
	{
		// Refresh lesen
		try{
			// REFRESH is in minutes. For example, 5 becomes 5*60*1000 = 300000 ms. Values above
			// 35791 overflow int.
			refreshZyklus= (Integer.parseInt(TH_XML_Node.getChildNode(node,"REFRESH").getTextContent()))*60*1000;		// Minuten in Millisekunden
		}
		catch(NumberFormatException ne)
		{
			// A missing or non-numeric value keeps the previous value.
			TH_Utility.exceptionlog(ne, true, true);
		} 	
		catch(NullPointerException ne)
		{
			TH_Utility.exceptionlog(ne, true, true);
		}

		// PAC-Pfad lesen
		try{
			pac_Pfad= TH_XML_Node.getChildNode(node,"PAC-Pfad").getTextContent();
		}
		catch(NullPointerException ne)
		{
			TH_Utility.exceptionlog(ne, true, true);
		}
		
		// Connectiontype lesen - Verbindung verbleibend(1) oder Verbindung schliessen(2)
		try{
			connectiontype=Integer.parseInt(TH_XML_Node.getChildNode(node,"CONNECTIONTYPE").getTextContent());
		}
		catch(NumberFormatException ne)
		{
			TH_Utility.exceptionlog(ne, true, true);
		} 	
		catch(NullPointerException ne)
		{
			TH_Utility.exceptionlog(ne, true, true);
		}
		// Only 0 is mapped to 1. Any other unknown value is kept as read.
		if(connectiontype==0)
			connectiontype=1;
		
		// DB-Verbindung schliessen und neu oeffnen
		if(connectiontype==2)
		{
			TH_UtilitySQL.TH_SQL_closeConnection();
			if(!TH_UtilitySQL.TH_SQL_openConnection())
			{
			}
		}
		
	}

}
