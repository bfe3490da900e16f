/*
 * Models one optocoupler with its id, label, position and setting, and drives the terminal states
 * held in its own TerminalzustandManager. Each terminalZustaendeAktualisieren overload takes a
 * terminal of one kind and passes it, together with this optocoupler, to the stored states in list
 * order. The TerminalKeyFlex overload also records that terminal's id, which getXMLDaten later
 * uses to look up the terminal and, for optocoupler 2, to swap the label for the terminal's
 * opto2Text. The same data feeds a Swing tree view and an XML fragment.
 */
package communication;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public class Optokoppler extends BasisObjekt
{
	public int id, position_x, position_y, einstellung;
	public String bezeichnung;
	/**
	 * Stays 0 until a TerminalKeyFlex update sets it; while it is 0, getXMLDaten does no terminal
	 * lookup and writes bezeichnung.
	 */
	public int zugehoerige_terminal_id = 0;

// 	myTerminalzustandManager enthält verschiedenen Terminalzustaende, die sich aus den Funktionen
// 	der assoziierten Terminals bestimmen lassen
	public TerminalzustandManager myTerminalzustandManager = new TerminalzustandManager();
	public Vector myListeners = new Vector();

	public String toString()
	{
		// Joins id and label with a slash, e.g. id 2 and label "Tor" give "2/Tor"; used as the
		// title of the tree node.
		return(id+"/"+bezeichnung);		
	}

	public void addOptokopplerListener(OptokopplerListener ol)
	{
		myListeners.add(ol);
	}

	/**
	 * Returns a node titled by toString with one child per field, followed by the subtree supplied
	 * by the state manager.
	 */
	public DefaultMutableTreeNode getTreeNode()
	{
		DefaultMutableTreeNode nodeDetail = new DefaultMutableTreeNode(this.toString());
		nodeDetail.add(new DefaultMutableTreeNode("ID = "+id));
		nodeDetail.add(new DefaultMutableTreeNode("Bezeichnung = "+bezeichnung));
		nodeDetail.add(new DefaultMutableTreeNode("Position x = "+position_x));
		nodeDetail.add(new DefaultMutableTreeNode("Position y = "+position_y));
		nodeDetail.add(new DefaultMutableTreeNode("Einstellung = "+einstellung));
		nodeDetail.add(myTerminalzustandManager.getTreeNodes());
		
		return(nodeDetail);
	}

	/**
	 * Builds the OPTOKOPPLER element by string concatenation in a fixed order: id, label, x, y,
	 * then the state list from the manager.
	 */
	public String getXMLDaten(boolean detail)
	{
		String daten = "";

		daten = "<OPTOKOPPLER>";
		daten += "<OPTOKOPPLER-ID>"+id+"</OPTOKOPPLER-ID>";
		
// Hat das zugehoerige Terminal einen eigenen Text fuer Optokoppler 2 (opto2Text),
//	wird dieser fuer Optokoppler 2 statt seiner Bezeichnung verwendet:
		String alternativerText = "";
		// Only an optocoupler with id 2 whose terminal has a non-empty opto2Text gets the other
		// label; for id 1, alternativerText stays empty and bezeichnung is written.
		if(zugehoerige_terminal_id>0)
		{
			Terminal terminaldummy = Main.myTerminalManager.getTerminal(zugehoerige_terminal_id);
			if (id == 2 && terminaldummy.opto2Text.length()>0)
			{
				alternativerText = terminaldummy.opto2Text;
			}
		}
		if(alternativerText.length()==0)
		{
			daten += "<OPTOKOPPLER-BEZEICHNUNG>"+bezeichnung+"</OPTOKOPPLER-BEZEICHNUNG>";
		}
		else
		{
			daten += "<OPTOKOPPLER-BEZEICHNUNG>"+alternativerText+"</OPTOKOPPLER-BEZEICHNUNG>";
		}
		
		daten += "<OPTOKOPPLER-X>"+position_x+"</OPTOKOPPLER-X>";
		daten += "<OPTOKOPPLER-Y>"+position_y+"</OPTOKOPPLER-Y>";
		
		daten += myTerminalzustandManager.getXMLListe();

		daten += "</OPTOKOPPLER>";

		return(daten);
	}

	/**
	 * A ConcurrentModificationException is logged and ends the pass, so the states after that
	 * point are not updated in this call.
	 */
	public void terminalZustaendeAktualisieren(TerminalGAT terminal)
	{
		try
		{
			Iterator iterator = myTerminalzustandManager.getVector().iterator();
			while(iterator.hasNext())
			{
				Terminalzustand terminalzustand = (Terminalzustand) iterator.next();
				terminalzustand.terminalZustandAktualisieren(terminal, this);
			}
		}
		catch(ConcurrentModificationException cme)
		{
			TH_Utility.exceptionlog(cme, true, true);
		}
	}

	/**
	 * Same pass as the TerminalGAT overload, here for a GAT_Netzwerkknoten.
	 */
	public void terminalZustaendeAktualisieren(GAT_Netzwerkknoten terminal)
	{
		try
		{
			Iterator iterator = myTerminalzustandManager.getVector().iterator();
			while(iterator.hasNext())
			{
				Terminalzustand terminalzustand = (Terminalzustand) iterator.next();
				terminalzustand.terminalZustandAktualisieren(terminal, this);
			}
		}
		catch(ConcurrentModificationException cme)
		{
			TH_Utility.exceptionlog(cme, true, true);
		}
	}

	public void terminalZustaendeAktualisieren(TerminalKeyFlex terminal)
	{
		// Set before the loop, so getXMLDaten can find this terminal even when the pass stops
		// early.
		zugehoerige_terminal_id = terminal.id;
		try
		{
			Iterator iterator = myTerminalzustandManager.getVector().iterator();
			while(iterator.hasNext())
			{
				// An optocoupler whose id is neither 1 nor 2 updates no state in this overload.
				Terminalzustand terminalzustand = (Terminalzustand) iterator.next();
				// Optokoppler 1 bedient die Zustaende 2001/2002, Optokoppler 2 die Zustaende 2003/2004
				if ((id == 1) && ((terminalzustand.id == 2001) || (terminalzustand.id == 2002)))
				{
					terminalzustand.terminalZustandAktualisieren(terminal, this);
				}
				if ((id == 2) && ((terminalzustand.id == 2003) || (terminalzustand.id == 2004)))
				{
					terminalzustand.terminalZustandAktualisieren(terminal, this);
				}

			}
		}
		catch(ConcurrentModificationException cme)
		{
			TH_Utility.exceptionlog(cme, true, true);
		}
	}

	/**
	 * Same pass as the TerminalGAT overload, for a TerminalPAC.
	 */
	public void terminalZustaendeAktualisieren(TerminalPAC terminal)
	{
		try
		{
			Iterator iterator = myTerminalzustandManager.getVector().iterator();
			while(iterator.hasNext())
			{
				Terminalzustand terminalzustand = (Terminalzustand) iterator.next();
				terminalzustand.terminalZustandAktualisieren(terminal, this);
			}
		}
		catch(ConcurrentModificationException cme)
		{
			TH_Utility.exceptionlog(cme, true, true);
		}
	}

	/**
	 * Same pass as the TerminalGAT overload, for a TerminalDongel.
	 */
	public void terminalZustaendeAktualisieren(TerminalDongel terminal)
	{
		try
		{
			Iterator iterator = myTerminalzustandManager.getVector().iterator();
			while(iterator.hasNext())
			{
				Terminalzustand terminalzustand = (Terminalzustand) iterator.next();
				terminalzustand.terminalZustandAktualisieren(terminal, this);
			}
		}
		catch(ConcurrentModificationException cme)
		{
			TH_Utility.exceptionlog(cme, true, true);
		}
	}

	/**
	 * Same pass as the TerminalGAT overload, for a TerminalWOZ.
	 */
	public void terminalZustaendeAktualisieren(TerminalWOZ terminal)
	{
		try
		{
			Iterator iterator = myTerminalzustandManager.getVector().iterator();
			while(iterator.hasNext())
			{
				Terminalzustand terminalzustand = (Terminalzustand) iterator.next();
				terminalzustand.terminalZustandAktualisieren(terminal, this);
			}
		}
		catch(ConcurrentModificationException cme)
		{
			TH_Utility.exceptionlog(cme, true, true);
		}
	}

}
