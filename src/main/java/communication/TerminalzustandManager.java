/*
 * Loads the configured terminal states from an XML node, creating each one by reflection as an
 * instance of communication.Terminalzustand_<ZUSTAND-ID>, and keeps them in a Vector. The same
 * Vector feeds a display tree and an XML list of the states whose status is currently set. Both
 * views are empty until getTerminalzustaende has run.
 */
package communication;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TerminalzustandManager extends BasisObjektManager {

	/**
	 * Shared with callers through getVector, which returns this same Vector.
	 */
	Vector myTerminalzustaende = new Vector();

	public void addTerminalzustand(Terminalzustand terminalzustand) {
		myTerminalzustaende.add(terminalzustand);
	}

	public Vector getVector() {
		return myTerminalzustaende;
	}

	/**
	 * Makes two passes over the children. The first counts text nodes and returns early when there
	 * is no other child. The second builds a state from each non-text child.
	 */
	public void getTerminalzustaende(Node node) {
		NodeList list = node.getChildNodes();
		int length = list.getLength();

		int whitespaces = 0;

		for (int index = 0; index < length; index++) {
			Node childnode = list.item(index);

			if (childnode.getNodeType() == Node.TEXT_NODE) {
				whitespaces++;
			}
		}

		if (length - whitespaces <= 0) {
			return;
		}

		whitespaces = 0;

		for (int index = 0; index < length; index++) {
			Node childnode = list.item(index);

			if (childnode.getNodeType() == Node.TEXT_NODE) {
				whitespaces++;
			} else {
				try {
					int typid = 0;
					// If the ID is missing or not a number, typid stays 0 and the class looked up
					// is communication.Terminalzustand_0.
					try {
						typid = Integer.parseInt(TH_XML_Node.getChildNode(
								childnode, "ZUSTAND-ID").getTextContent());
					} catch (NumberFormatException e) {
						TH_Utility.exceptionlog(e, true, true);
					} catch (NullPointerException e) {
						TH_Utility.exceptionlog(e, true, true);
					}

					// A missing class, failed instantiation or missing text child is logged and
					// skips only this element; the loop goes on.
					Terminalzustand terminalzustand = (Terminalzustand) Class
							.forName(getTerminalzustandtyp(typid))
							.newInstance();

					// Parsed from the same ZUSTAND-ID as typid, so it falls back to 0 in the same
					// cases.
					terminalzustand.id = 0;
					try {
						terminalzustand.id = Integer.parseInt(TH_XML_Node
								.getChildNode(childnode, "ZUSTAND-ID")
								.getTextContent());
					} catch (NumberFormatException e) {
						TH_Utility.exceptionlog(e, true, true);
					} catch (NullPointerException e) {
						TH_Utility.exceptionlog(e, true, true);
					}
					terminalzustand.bezeichnung = TH_XML_Node.getChildNode(
							childnode, "ZUSTAND-BEZEICHNUNG").getTextContent();
					terminalzustand.bild = TH_XML_Node.getChildNode(childnode,
							"ZUSTAND-BILD").getTextContent();
					
					int dummy = 0;
					terminalzustand.std_Terminal_id = 0;
					terminalzustand.std_Aktion = 0;
					
					// One try covers all three numbers. If ZUSTAND-EMAIL fails, terminal and
					// action stay 0; if ZUSTAND-TERMINAL fails, the mail flag is still kept.
					try {
						dummy = Integer.parseInt(TH_XML_Node.getChildNode(childnode, "ZUSTAND-EMAIL").getTextContent());
						terminalzustand.std_Terminal_id = Integer.parseInt(TH_XML_Node.getChildNode(childnode, "ZUSTAND-TERMINAL").getTextContent());
						terminalzustand.std_Aktion = Integer.parseInt(TH_XML_Node.getChildNode(childnode, "ZUSTAND-AKTION").getTextContent());
	 				} catch (NumberFormatException e) {
						TH_Utility.exceptionlog(e, true, true);
	 				} catch (NullPointerException e) {
	 					TH_Utility.exceptionlog(e, true, true);
	 				}
					
					terminalzustand.std_C3_FldText = TH_XML_Node.getChildNode(
							childnode, "ZUSTAND-C3-FLDTEXT").getTextContent();
					terminalzustand.std_C3_Fld1 = TH_XML_Node.getChildNode(
							childnode, "ZUSTAND-C3-FLD1").getTextContent();
					terminalzustand.std_C3_Fld2 = TH_XML_Node.getChildNode(
							childnode, "ZUSTAND-C3-FLD2").getTextContent();
					terminalzustand.std_C3_Fld3 = TH_XML_Node.getChildNode(
							childnode, "ZUSTAND-C3-FLD3").getTextContent();
					terminalzustand.std_C3_Fld4 = TH_XML_Node.getChildNode(
							childnode, "ZUSTAND-C3-FLD4").getTextContent();
					
					// Any number above zero enables mail, for example 1; 0 or a negative number
					// leaves it false.
					if (dummy > 0) {
						terminalzustand.std_EMail = true;
					}

					dummy = 0;
					terminalzustand.zuLangeOffen_Terminal_id = 0;
					terminalzustand.zuLangeOffen_Aktion = 0;
					
					try {
						dummy = Integer.parseInt(TH_XML_Node.getChildNode(childnode, "ZUSTAND-ZULANGEOFFEN-EMAIL").getTextContent());
						terminalzustand.zuLangeOffen_Terminal_id = Integer.parseInt(TH_XML_Node.getChildNode(childnode, "ZUSTAND-ZULANGEOFFEN-TERMINAL").getTextContent());
						terminalzustand.zuLangeOffen_Aktion = Integer.parseInt(TH_XML_Node.getChildNode(childnode, "ZUSTAND-ZULANGEOFFEN-AKTION").getTextContent());
	 				} catch (NumberFormatException e) {
						TH_Utility.exceptionlog(e, true, true);
	 				} catch (NullPointerException e) {
	 					TH_Utility.exceptionlog(e, true, true);
	 				}

					terminalzustand.zuLangeOffen_C3_FldText = TH_XML_Node.getChildNode(
							childnode, "ZUSTAND-ZULANGEOFFEN-C3-FLDTEXT").getTextContent();
					terminalzustand.zuLangeOffen_C3_Fld1 = TH_XML_Node.getChildNode(
							childnode, "ZUSTAND-ZULANGEOFFEN-C3-FLD1").getTextContent();
					terminalzustand.zuLangeOffen_C3_Fld2 = TH_XML_Node.getChildNode(
							childnode, "ZUSTAND-ZULANGEOFFEN-C3-FLD2").getTextContent();
					terminalzustand.zuLangeOffen_C3_Fld3 = TH_XML_Node.getChildNode(
							childnode, "ZUSTAND-ZULANGEOFFEN-C3-FLD3").getTextContent();
					terminalzustand.zuLangeOffen_C3_Fld4 = TH_XML_Node.getChildNode(
							childnode, "ZUSTAND-ZULANGEOFFEN-C3-FLD4").getTextContent();

					if (dummy > 0) {
						terminalzustand.zuLangeOffen_EMail = true;
					}

					// Added only after every field of the element has been read.
					addTerminalzustand(terminalzustand);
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

	/**
	 * The label shows the number of states in parentheses. A concurrent change to the Vector is
	 * logged, and the node then holds the children added so far.
	 */
	public DefaultMutableTreeNode getTreeNodes() {
		DefaultMutableTreeNode nodeTerminalzustand = new DefaultMutableTreeNode(
				"Zust\u2030nde (" + getVector().size() + ")");

		try {
			Iterator iterator_tz = getVector().iterator();
			while (iterator_tz.hasNext()) {
				Terminalzustand terminalzustand = (Terminalzustand) iterator_tz
						.next();
				nodeTerminalzustand.add(terminalzustand.getTreeNode());
			}
		} catch (ConcurrentModificationException e) {
			TH_Utility.exceptionlog(e, true, true);
		}

		return nodeTerminalzustand;
	}

	/**
	 * Inactive states add nothing, so with two states of which one is active, the result holds one
	 * ZUSTAND element inside ZUSTAND-LISTE.
	 */
	public String getXMLListe() {
		String liste = "<ZUSTAND-LISTE>";

		try {
			Iterator iterator = getVector().iterator();
			while (iterator.hasNext()) {
				Terminalzustand terminalzustand = (Terminalzustand) iterator
						.next();
				liste += terminalzustand.getXMLDaten(true);
			}
		} catch (ConcurrentModificationException e) {
			TH_Utility.exceptionlog(e, true, true);
		}

		liste += "</ZUSTAND-LISTE>";

		return liste;
	}

	/**
	 * ID 2 gives communication.Terminalzustand_2; whether that class exists is only found out by
	 * Class.forName in the caller.
	 */
	public String getTerminalzustandtyp(int id) {
		String terminalzustandTyp = "Terminalzustand_" + id;

		terminalzustandTyp = "communication." + terminalzustandTyp;

		return terminalzustandTyp;
	}
}
