package communication;

import java.io.File;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public class AbarbeitungEinzeln extends BasisObjekt 
{
	/**
	 * These are the values of responseTyp. ausfuehren switches on the bare numbers 0 to 4, not on
	 * these names, so both must change together.
	 */
	static int				Response_Normalformat			=0;	// Daten werden normal per write-Methode zurueckgeliefert
	static int				Response_VTerminal				=1;	// Daten werden als XML zurueckgeliefert
	static int				Response_clockWORK				=2;	// Daten werden mit Vorcode zurueckgeliefert
	static int				Response_NoResponse				=3;	// Es soll keine Response an den Server geschickt werden
	static int				Response_Filemanagement			=4;	// Dateimanagement
	
	public double			batchID;

	public String			kommando;
	public String			answer;	
	public int				result;
	public String			resulttext;
	public int				responseTyp;		// Typ der Rueckantwort

	public Terminal			terminal;
	public Terminalaktion 	terminalaktion;
	
	public String			dateiname;			// zu uebergebende Datei
	public String			pfad;				// Verzeichnis, in dem sich die Dateien befinden
	public int				folge;				// im Falle von mehr als einer Datei Nr.
	public boolean			folge_last;			// Folge mehrerer Dateien, dies ist die letzte
	
	public TCP_Kommunikation tcp_Kommunikation;
	public Vector			myListeners;

	
	/**
	 * Constructor
	 *
	 */
	public AbarbeitungEinzeln()
	{
		super();
		
		kommando="";
		answer="";
		result=0;
		batchID=0;
		folge=0;		
		folge_last=false;		
		// If the action fails, result stays 0 and this default text is what gets reported.
		resulttext="Es ist ein unbekannter Fehler aufgetreten!";		

		myListeners=new Vector();

	}	

	/**
	 * Needs terminalaktion to be set, or this throws NullPointerException. getTreeNode has the
	 * same precondition.
	 */
	public String toString()
	{
		return String.valueOf(terminalaktion.id);
	}
	
	
	
	/**
	 * Listener hinzufuegen
	 * 
	 * @param AbarbeitungEinzelnListener al
	 * 
	 *  
	 */
	public void addAbarbeitungEinzelnListener(AbarbeitungEinzelnListener al) 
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
		DefaultMutableTreeNode nodeA;
		
		nodeA=new DefaultMutableTreeNode("Aktionen-ID = "+ terminalaktion.id);
		node.add(nodeA);
		
		nodeA=new DefaultMutableTreeNode("Aktionen-Bez = "+ terminalaktion.bezeichnung);
		node.add(nodeA);

		return node;
	}

	
	/**
	 * Fuehrt das Kommando aus
	 * 
	 * @param void
	 * 
	 * @return boolean erfolgreich ausgefuehrt
	 */
	public boolean ausfuehren()
	{
		System.out.println(terminalaktion.bezeichnung);
		boolean			returnValue=true;
		
		// Aufruf der Terminalaktion
		if(terminalaktion.ausfuehren(true, this))
		{
			result=1;
			resulttext="Aktion wurde ausgefuehrt";
		}
		
		// Erzeugen der Antwort
		String daten="";
		
		switch(responseTyp)
		{
		case 0: // Normal
			break;
		// terminal and tcp_Kommunikation must be set for this response type.
		case 1: // Daten in <COMM-Server> verpacken
			daten="<COMM-SERVER>";
			daten+="<TERMINAL-ID>"+ terminal.id+"</TERMINAL-ID>";
			daten+="<TERMINAL-BEZEICHNUNG>"+ TH_Utility.TH_XMLText(terminal.bezeichnung)+"</TERMINAL-BEZEICHNUNG>";
			daten+="<AKTIONEN-ID>"+ terminalaktion.id+"</AKTIONEN-ID>";
			daten+="<AKTIONEN-BEZEICHNUNG>"+ TH_Utility.TH_XMLText(terminalaktion.bezeichnung)+"</AKTIONEN-BEZEICHNUNG>";
			daten+="<RESULTTYP>"+ result+"</RESULTTYP>";
			daten+="<RESULTTEXT>"+ resulttext+"</RESULTTEXT>";
			daten+="</COMM-SERVER>";
			tcp_Kommunikation.write(daten,false,false);
			break;
		case 2: // clockWORK - uebergeben der Antwort
			// The header is sent unchanged in front of the XML. This type sends answer, not result
			// or resulttext.
			daten="01   -1";	// Header 
			daten+="<COMM-SERVER>";
			daten+="<TERMINAL-ID>"+ terminal.id+"</TERMINAL-ID>";
			daten+="<ANSWER>"+ answer+"</ANSWER>";
			daten+="</COMM-SERVER>";
			tcp_Kommunikation.write(daten,true,true);
			break;
		case 3: // keine Antwort zurueck senden
			break;
		case 4: // Dateimanagement - Datei umbenennen, Verzeichnis loeschen
			if(Main.getMueller())
				answer="02abcxyz03";
			
			// Antwort pruefen
			if(!answer.equalsIgnoreCase("0203"))
			{
				File fromFile = new File(dateiname);
				File toFile = new File(dateiname+".ok");
				fromFile.renameTo(toFile);
				
				// im Falle von mehreren Dateien Verzeichnis loeschen
				if(folge_last)
				{
			        File dir = new File(pfad);
			        if (dir.isDirectory()) 
			        {
			            for (File file : dir.listFiles()) 
			            {
			                if (file.isFile()) 
			                {
			                    file.delete();
			                }
			            }
			            dir.delete();
			        }
				}
			}
			
			if(folge<=2)
			{
				if (answer.equalsIgnoreCase("0203") || answer.length()==0)
					returnValue=false;
				else
					returnValue=true;
			}
			
			if(Main.getMueller())
				returnValue=true;
			
			break;
		}
		
		// Types 0 to 3 return true whatever the action returned.
		return returnValue;
	}
	
}
