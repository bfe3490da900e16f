/*
 * Builds and holds the list of terminal actions read from an XML node, turning each AKTIONEN-ID
 * into the class name communication.Terminalaktion_<id> and instantiating it by reflection. After
 * the XML entries it appends a direct-communication action with id 1, unless loading that class
 * fails. The shared Vector then feeds the Swing tree node, the id lookups and the XML list export,
 * so getTerminalaktionen has to run first for those to return anything. Calling it again appends a
 * second set of entries, because nothing clears the Vector.
 */
package communication;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TerminalaktionManager extends BasisObjektManager {
	/**
	 * Terminalaktion objects in insertion order. getVector hands out this same field, so callers
	 * and this class share one list.
	 */
	Vector myTerminalaktionen = new Vector();

	public void addTerminalaktion(Terminalaktion terminalaktion) {
		myTerminalaktionen.add(terminalaktion);
	}

	public Vector getVector() {
		return myTerminalaktionen;
	}

	/**
	 * Makes two passes over the children. The first counts text nodes, and parsing is skipped when
	 * every child is text. The second builds one action per element child. Example: the children
	 * text, element, text, element, text give length 5 and 3 text nodes, so 2 actions are parsed.
	 */
	public void getTerminalaktionen(Node node) {
		NodeList list = node.getChildNodes();
		int length = list.getLength();
		int whitespaces = 0;
		int typid;

		for (int index = 0; index < length; index++) {
			Node childnode = list.item(index);
			if (childnode.getNodeType() == Node.TEXT_NODE)
				whitespaces++;
		}
		if ((length - whitespaces) > 0) {
			whitespaces = 0;
			for (int index = 0; index < length; index++) {
				Node childnode = list.item(index);
				if (childnode.getNodeType() == Node.TEXT_NODE)
					whitespaces++;
				else {
					try {
						// The reset to 0 means a missing or non-numeric AKTIONEN-ID yields class
						// name communication.Terminalaktion_0. If that class cannot be loaded, the
						// exception is logged and the entry skipped.
						typid = 0;
						try {
							typid = Integer.parseInt(TH_XML_Node.getChildNode(childnode, "AKTIONEN-ID").getTextContent());
						} catch (NumberFormatException e) {
							TH_Utility.exceptionlog(e, true, true);
						} catch (NullPointerException e) {
							TH_Utility.exceptionlog(e, true, true);
						}
						// Example: ID 2101 loads communication.Terminalaktion_2101. newInstance
						// needs an accessible no-argument constructor; otherwise it throws
						// InstantiationException or IllegalAccessException.
						Terminalaktion terminalaktion = (Terminalaktion) Class.forName(getTerminalakiontyp(typid)).newInstance();
						terminalaktion.id = 0;
						try {
							// The ID is parsed again from the same element, with the same fallback
							// of 0 when parsing fails.
							terminalaktion.id = Integer.parseInt(TH_XML_Node.getChildNode(childnode, "AKTIONEN-ID").getTextContent());
						} catch (NumberFormatException e) {
							TH_Utility.exceptionlog(e, true, true);
						} catch (NullPointerException e) {
							TH_Utility.exceptionlog(e, true, true);
						}
						// A NullPointerException here is caught by the outer handler, so this
						// child is not added.
						terminalaktion.bezeichnung = TH_XML_Node.getChildNode(childnode, "AKTIONEN-BEZEICHNUNG").getTextContent();
						addTerminalaktion(terminalaktion);
					} catch (NullPointerException e) {
						TH_Utility.exceptionlog(e, true, true);
					} catch (ClassNotFoundException e) {
						TH_Utility.exceptionlog(e, true, true);
					} catch (InstantiationException e) {
						TH_Utility.exceptionlog(e, true, true);
					} catch (IllegalAccessException e) {
						TH_Utility.exceptionlog(e, true, true);
					}
				}
			}
		}
		// Die Direktkommunikation (Typ 1) wird immer angelegt
		try {
			// If the XML also listed ID 1, two entries with id 1 now exist, and the lookups return
			// the XML one because it was added first.
			typid = 1;
			Terminalaktion terminalaktion = (Terminalaktion) Class.forName(getTerminalakiontyp(typid)).newInstance();
			terminalaktion.id = 1;
			terminalaktion.bezeichnung = "Direktkommunikation";
			addTerminalaktion(terminalaktion);
		} catch (ClassNotFoundException e) {
			TH_Utility.exceptionlog(e, true, true);
		} catch (InstantiationException e) {
			TH_Utility.exceptionlog(e, true, true);
		} catch (IllegalAccessException e) {
			TH_Utility.exceptionlog(e, true, true);
		}
	}

	public DefaultMutableTreeNode getTreeNodes() {
		// The label carries the current count, for example "Aktionen (3)" for three actions.
		DefaultMutableTreeNode nodeAktionen = new DefaultMutableTreeNode(
				"Aktionen (" + getVector().size() + ")");
		try {
			Iterator iterator_tam = getVector().iterator();
			Terminalaktion terminalaktion;
			while (iterator_tam.hasNext()) {
				terminalaktion = (Terminalaktion) iterator_tam.next();
				nodeAktionen.add(terminalaktion.getTreeNode());
			}
		} catch (ConcurrentModificationException e) {
			TH_Utility.exceptionlog(e, true, true);
		}
		return nodeAktionen;
	}

	/**
	 * Linear search that returns the first action with this id, or null when none matches.
	 */
	public Terminalaktion getTerminalaktion(int id) {
		try {
			Iterator iterator_tam = getVector().iterator();
			Terminalaktion terminalaktion;
			while (iterator_tam.hasNext()) {
				terminalaktion = (Terminalaktion) iterator_tam.next();
				if (terminalaktion.id == id) {
					return terminalaktion;
				}
			}
		} catch (ConcurrentModificationException e) {
			TH_Utility.exceptionlog(e, true, true);
		}
		return (Terminalaktion)null;
	}


	/**
	 * Durchsucht den Vector der Aktionen nach der Aktion mit dieser ID und liefert sie zurück, sonst null.
	 */
	public Terminalaktion existTerminalaktion(int checkId) {
		try {
			Iterator iterator_tam = myTerminalaktionen.iterator();
			Terminalaktion terminalaktion;
			while (iterator_tam.hasNext()) {
				terminalaktion = (Terminalaktion) iterator_tam.next();
				if (terminalaktion.id == checkId) {
					return terminalaktion;
				}
			}
		} catch (ConcurrentModificationException e) {
			TH_Utility.exceptionlog(e, true, true);
		}
		return (Terminalaktion)null;
	}

	/**
	 * Concatenates getXMLDaten(true) of each action between the list tags. An empty Vector gives
	 * just the opening and closing tags.
	 */
	public String getXMLListe() {
		String liste = "<AKTIONEN-LISTE>";
		try {
			Iterator iterator_tam = getVector().iterator();
			Terminalaktion terminalaktion;
			while (iterator_tam.hasNext()) {
				terminalaktion = (Terminalaktion) iterator_tam.next();
				liste += terminalaktion.getXMLDaten(true);
			}
		} catch (ConcurrentModificationException e) {
			TH_Utility.exceptionlog(e, true, true);
		}
		liste += "</AKTIONEN-LISTE>";
		return liste;
	}
	/**
	 * Funktion um den Typ der Terminalaktion aus der ID zu erkennen.
	 */
	public String getTerminalakiontyp(int id) {
		// There is no check that the class exists. For example, 1002 gives
		// communication.Terminalaktion_1002.
		String terminalaktionTyp="Terminalaktion_"+id;
		terminalaktionTyp = "communication."+terminalaktionTyp;
		return terminalaktionTyp;
	}


}
