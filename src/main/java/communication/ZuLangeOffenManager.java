/*
 * Fills per-weekday from/to values and the alarm and SMTP mail settings from an XML configuration
 * node. getDaten reads the element entries of ZU-LANGE-OFFEN-ERLAUBT-LISTE, maps each entry's
 * weekday 1 to 7 onto the mo to so fields, then reads the REST node. Fields keep their prior
 * values wherever nothing is read.
 */
package communication;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ZuLangeOffenManager extends BasisObjekt
{
	public String	emailAdresse	= "";
	public String	smtpServer 		= "";
	public int		smtpPort		= 0;
	public String	smtpUser		= "";
	public String	smtpPassword	= "";
	public String	smtpAbsender	= "";
	
	/**
	 * Each weekday pair stays 0 unless an entry for that day is read, and a later entry for the
	 * same day overwrites an earlier one.
	 */
	public int alarmAb 	= 0;
	public int moVon	= 0;
	public int moBis	= 0;
	public int diVon	= 0;
	public int diBis	= 0;
	public int miVon	= 0;
	public int miBis	= 0;
	public int doVon	= 0;
	public int doBis	= 0;
	public int frVon	= 0;
	public int frBis	= 0;
	public int saVon	= 0;
	public int saBis	= 0;
	public int soVon	= 0;
	public int soBis	= 0;

	@Override
	public String toString() { return ""; }

	public void getDaten(Node node) 
	{
		Node nodeZuLangeOffenErlaubtListe 	= TH_XML_Node.getChildNode(node, "ZU-LANGE-OFFEN-ERLAUBT-LISTE");
		Node nodeRest						= TH_XML_Node.getChildNode(node, "REST");
		
		// TEXT_NODEs zählen
		NodeList list = nodeZuLangeOffenErlaubtListe.getChildNodes();
		int	length	 = list.getLength();
		int dummyI	 = 0;
		for (int i=0; i<length; ++i)
		{
		    Node childnode = list.item(i);
		    if ( childnode.getNodeType() == Node.TEXT_NODE )
		    {
		    	++dummyI;
		    }
		}
		// Only element children count here, since whitespace between tags yields text nodes, so a
		// list holding only text has length 0.
		length = length - dummyI;
		
		dummyI = 0;
		if ( length > 0 )
		{
			for (int i=0; i<list.getLength(); ++i)
			{
				Node childnode = list.item(i);

				if ( childnode.getNodeType() == Node.TEXT_NODE )
				{
					++dummyI;
				}
				else
				{
					int dummyWochentag 		= 0;
					int dummyVon			= 0;
					int dummyBis 			= 0;
					try
					{
						// If a parse fails partway, the values parsed so far stay and the rest
						// remain 0, e.g. weekday 3 with a bad Bis sets miBis to 0.
						dummyWochentag 		= Integer.parseInt(TH_XML_Node.getChildNode(childnode, "Wochentag").getTextContent());
						dummyVon			= Integer.parseInt(TH_XML_Node.getChildNode(childnode, "Von").getTextContent());
						dummyBis 			= Integer.parseInt(TH_XML_Node.getChildNode(childnode, "Bis").getTextContent());
					} 
					catch (NumberFormatException e)
					{
						TH_Utility.exceptionlog(e, true, true);
					}
					catch (NullPointerException e)
					{
						TH_Utility.exceptionlog(e, true, true);
					}
					
					switch ( dummyWochentag )
					{
					case 	1:
							moVon	= dummyVon;
							moBis	= dummyBis;
							break;
					case	2: 
							diVon	= dummyVon;
							diBis	= dummyBis;
							break;
					case	3:
							miVon	= dummyVon;
							miBis	= dummyBis;
							break;
					case	4:
							doVon	= dummyVon;
							doBis	= dummyBis;
							break;
					case	5:
							frVon	= dummyVon;
							frBis	= dummyBis;
							break;
					case	6:
							saVon	= dummyVon;
							saBis	= dummyBis;
							break;
					case	7:
							soVon	= dummyVon;
							soBis	= dummyBis;
							break;
					// Weekday 0, which results from a failed parse, or any value outside 1 to 7
					// changes no field.
					default	:
							break;
					}
				}
			}
		}
		else
		{
			// ohne Einträge in der Liste wird REST nicht gelesen
			return;
		}
		
		try
		{
			// ALARM-AB is scaled by 1000, e.g. 30 becomes 30000; a failure stops the block, so the
			// fields after the failing one keep their previous values.
			alarmAb						= Integer.parseInt(TH_XML_Node.getChildNode(nodeRest, "ALARM-AB").getTextContent()) * 1000;
			emailAdresse				= TH_XML_Node.getChildNode(nodeRest, "MAILADRESSE").getTextContent();
			smtpServer					= TH_XML_Node.getChildNode(nodeRest, "SMTPSERVER").getTextContent();
			smtpPort					= Integer.parseInt(TH_XML_Node.getChildNode(nodeRest, "SMTPPORT").getTextContent());
			smtpUser					= TH_XML_Node.getChildNode(nodeRest, "SMTPUSER").getTextContent();
			smtpPassword				= TH_XML_Node.getChildNode(nodeRest, "SMTPPASSWORD").getTextContent();
			smtpAbsender				= TH_XML_Node.getChildNode(nodeRest, "SMTPABSENDER").getTextContent();
		} 
		catch (NumberFormatException e)
		{
			TH_Utility.exceptionlog(e, true, true);
		}
		catch (NullPointerException e)
		{
			TH_Utility.exceptionlog(e, true, true);
		}
	}
}
