/*
 * Keeps a list of KFZ records, loads it from an XML node, and answers lookups by Ausweis data or
 * by Fach. getKFZs parses child elements into KFZ objects and appends them through addKFZ.
 * Listener registration, lookups, tree building and XML export all walk the same Vector that
 * getVector returns. The second getKFZFromAusweis overload does not use the list: it builds a
 * fresh KFZ for an Ereignis from chained SQL queries. The loops catch and log
 * ConcurrentModificationException, so a list changed during a walk gives a partial result instead
 * of an exception.
 */
package communication;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class KFZManager extends BasisObjektManager {
	/**
	 * The individual Vector calls are synchronized, but walking it with an iterator is not, which
	 * is why every loop below catches ConcurrentModificationException.
	 */
	Vector<KFZ> myKFZs;

	public KFZManager() {
		myKFZs = new Vector<KFZ>();

		SerializeFilename = "Daten/KFZManager.ser";
	}

	/**
	 * There is no duplicate check, so the same KFZ or id can appear twice, and the lookups then
	 * return the first one.
	 */
	public void addKFZ(KFZ istKFZ) {
		myKFZs.add(istKFZ);
	}

	/**
	 * Only KFZs already in the list get the listener; a KFZ added later has to be registered
	 * separately.
	 */
	public void addAllKFZsListener(KFZListener listener) {
		try {
			KFZ tempKFZ;
			for (Iterator<KFZ> iter = getVector().iterator(); iter.hasNext();) {
				tempKFZ = iter.next();
				tempKFZ.addKFZListener(listener);
			}
		} catch (ConcurrentModificationException e) {
			TH_Utility.exceptionlog(e, true, true);
		}
	}

	public Vector<KFZ> getVector() {
		return myKFZs;
	}

	/**
	 * Treats every child of aNode that is not a text node as one KFZ element, so comment nodes
	 * would also be parsed as KFZs.
	 */
	public void getKFZs(Node aNode) {
		Node tempNode = null;
		KFZ tempKFZ = null;
		int anzKFZ;
		int listLenght;

		NodeList Listnode = aNode.getChildNodes();
		listLenght = Listnode.getLength();
		// Trick Anzahl der Elemente ohne Zeilenvorschub
		anzKFZ = 0;
		// Counts whitespace text nodes first. For three elements separated by line breaks there
		// are 7 children, 4 of them text nodes, which leaves 3 KFZs.
		for (int i = 0; i < listLenght; i++) {
			tempNode = Listnode.item(i);
			if (tempNode.getNodeType() == Node.TEXT_NODE) {
				// Kein Element
				anzKFZ++;
			}
		}

		// Returns without change when there are no children or when all children are text.
		if (listLenght - anzKFZ <= 0) {
			return;
		}

		anzKFZ = 0;
		for (int i = 0; i < listLenght; i++) {
			tempNode = Listnode.item(i);
			if (tempNode.getNodeType() == Node.TEXT_NODE) {
				// Kein Element
				anzKFZ++;
				continue;
			}
			tempKFZ = new KFZ();
			// These two reads sit outside any try block, so a failure here ends the whole method
			// and KFZs already added stay in the list.
			tempKFZ.id = TH_XML_Node.getChildNode(tempNode, "KFZ-ID").getTextContent();
			tempKFZ.bezeichnung = TH_XML_Node.getChildNode(tempNode, "KFZ-BEZEICHNUNG").getTextContent();

			// Defaults are set before parsing so that any field that fails to parse keeps a known
			// value.
			tempKFZ.setFach(0);
			tempKFZ.setKMStand(0);
			tempKFZ.setKeineKMEingabe(false);
			// The three parses share one try block, so a bad KFZ-FACH also skips KFZ-KMSTAND and
			// KFZ-KEINE-KM-EINGABE, and those keep their defaults.
			try {
				int intWert = Integer.parseInt(TH_XML_Node.getChildNode(tempNode, "KFZ-FACH").getTextContent());
				tempKFZ.setFach(intWert);
				intWert = Integer.parseInt(TH_XML_Node.getChildNode(tempNode, "KFZ-KMSTAND").getTextContent());
				tempKFZ.setKMStand(intWert);
				intWert = Integer.parseInt(TH_XML_Node.getChildNode(tempNode, "KFZ-KEINE-KM-EINGABE").getTextContent());
				if (intWert == 1) {
					tempKFZ.setKeineKMEingabe(true);

				}
			} catch (NumberFormatException e1) {
				TH_Utility.exceptionlog(e1, true, true);
			} catch (NullPointerException e1) {
				TH_Utility.exceptionlog(e1, true, true);
			}
			// Abfragen
			tempKFZ.setAbfrage_Berechtigung(true);
			try {
				int intWert = Integer.parseInt(TH_XML_Node.getChildNode(tempNode, "ABFRAGE-BERECHTIGUNG")
						.getTextContent());
				tempKFZ.setAbfrage_Berechtigung(intWert == 1);
			} catch (NumberFormatException e1) {
				TH_Utility.exceptionlog(e1, true, true);
			} catch (NullPointerException e1) {
				TH_Utility.exceptionlog(e1, true, true);
			}

			tempKFZ.setAbfrage_Plan(false);
			try {
				int intWert = Integer.parseInt(TH_XML_Node.getChildNode(tempNode, "ABFRAGE-PLAN").getTextContent());
				if (intWert == 1) {
					tempKFZ.setAbfrage_Plan(true);
				}
			} catch (NumberFormatException e1) {
				TH_Utility.exceptionlog(e1, true, true);
			} catch (NullPointerException e1) {
				TH_Utility.exceptionlog(e1, true, true);
			}

			tempKFZ.setAbfrage_Vieraugenprinzip(false);
			try {
				int intWert = Integer.parseInt(TH_XML_Node.getChildNode(tempNode, "ABFRAGE-VIERAUGENPRINZIP")
						.getTextContent());
				if (intWert == 1) {
					tempKFZ.setAbfrage_Vieraugenprinzip(true);
				}
			} catch (NumberFormatException e1) {
				TH_Utility.exceptionlog(e1, true, true);
			} catch (NullPointerException e1) {
				TH_Utility.exceptionlog(e1, true, true);
			}

			tempKFZ.setAbfrage_Grund(false);
			try {
				int intWert = Integer.parseInt(TH_XML_Node.getChildNode(tempNode, "ABFRAGE-GRUND").getTextContent());
				if (intWert == 1) {
					tempKFZ.setAbfrage_Grund(true);
				}
			} catch (NumberFormatException e1) {
				TH_Utility.exceptionlog(e1, true, true);
			} catch (NullPointerException e1) {
				TH_Utility.exceptionlog(e1, true, true);
			}

			tempKFZ.setAbfrage_Kostenst(false);
			try {
				int intWert = Integer.parseInt(TH_XML_Node.getChildNode(tempNode, "ABFRAGE-KOSTENST").getTextContent());
				if (intWert == 1) {
					tempKFZ.setAbfrage_Kostenst(true);
				}
			} catch (NumberFormatException e1) {
				TH_Utility.exceptionlog(e1, true, true);
			} catch (NullPointerException e1) {
				TH_Utility.exceptionlog(e1, true, true);
			}

			tempKFZ.setAbfrage_KM(false);
			try {
				int intWert = Integer.parseInt(TH_XML_Node.getChildNode(tempNode, "ABFRAGE-KM").getTextContent());
				if (intWert == 1) {
					tempKFZ.setAbfrage_KM(true);
				}
			} catch (NumberFormatException e1) {
				TH_Utility.exceptionlog(e1, true, true);
			} catch (NullPointerException e1) {
				TH_Utility.exceptionlog(e1, true, true);
			}

			// "A" is the fallback when KFZ-LETZTEMELDUNG cannot be read. Only "E" (in any case)
			// marks the KFZ as on the Parkplatz; every other value marks it as off.
			String string = "A";
			try {
				string = TH_XML_Node.getChildNode(tempNode, "KFZ-LETZTEMELDUNG").getTextContent();
			} catch (NullPointerException e1) {
				TH_Utility.exceptionlog(e1, true, true);
			}
			if (string.equalsIgnoreCase("E")) {
				tempKFZ.setAufParkplatz(true, null, false);
			} else {
				tempKFZ.setAufParkplatz(false, null, false);
			}

			// This read is not guarded, unlike the fields above.
			tempKFZ.myAusweisManager.getAusweise(TH_XML_Node.getChildNode(tempNode, "AUSWEIS-LISTE"));

			// The KFZ is appended even when optional fields fell back to their defaults.
			addKFZ(tempKFZ);

		}
	}

	/**
	 * Searches linearly and returns the first KFZ that has an Ausweis whose ausweis or ausweis2
	 * matches, ignoring case. Returns null when nothing matches or when the list changes during
	 * the walk.
	 */
	public KFZ getKFZFromAusweis(String ausweisDaten) {

		KFZ tempKFZ;
		Ausweis tempAusweis;

		try {
			for (Iterator<KFZ> myIterator = getVector().iterator(); myIterator.hasNext();) {
				tempKFZ = myIterator.next();

				for (Iterator<Ausweis> ausweisIterator = tempKFZ.myAusweisManager.getVector().iterator(); ausweisIterator
						.hasNext();) {
					tempAusweis = ausweisIterator.next();
					if (tempAusweis.ausweis.equalsIgnoreCase(ausweisDaten)) {
						return tempKFZ;
					}
					if (tempAusweis.ausweis2.equalsIgnoreCase(ausweisDaten)) {
						return tempKFZ;
					}
				}
			}
		} catch (ConcurrentModificationException e) {
			TH_Utility.exceptionlog(e, true, true);
		}

		return null;
	}

	/**
	 * Returns the first KFZ with an equal Fach. Because getKFZs defaults Fach to 0, searching for
	 * 0 can match a KFZ whose KFZ-FACH could not be read.
	 */
	public KFZ getKFZFromFach(int fach) {

		KFZ tempKFZ;

		try {
			for (Iterator<KFZ> myIterator = getVector().iterator(); myIterator.hasNext();) {
				tempKFZ = myIterator.next();

				if (tempKFZ.getFach() == fach) {
					return tempKFZ;
				}
			}
		} catch (ConcurrentModificationException e) {
			TH_Utility.exceptionlog(e, true, true);
		}

		return null;
	}

	/**
	 * Chains three queries: the card's Proxycode gives a Nummer, the Nummer gives a DS_Tag row,
	 * and the terminal plus tag give a Platz. The method returns true and leaves istEreignis.kfz
	 * set only when all three queries find a row; otherwise kfz is null and the result is false.
	 */
	public boolean getKFZFromAusweis(String ausweisDaten, Ereignis istEreignis) {

		try {
			// Hochkommas im Kartencode verdoppeln, damit er den SQL-Text nicht aufbrechen kann
			String stringVar = "Select Nummer From Ausweis Where Proxycode = '"
					+ String.valueOf(istEreignis.ausweis).replace("'", "''") + "'";
			// The code treats a null first entry as "no row found".
			String[] AusweisListe = TH_UtilitySQL.TH_SQL_Select(stringVar, 1);

			// Starts from a fresh KFZ with empty id and bezeichnung. The flags below are only
			// switched on when their column equals 1; otherwise they keep whatever the KFZ
			// constructor set.
			istEreignis.kfz = new KFZ();
			istEreignis.kfz.id = "";
			istEreignis.kfz.bezeichnung = "";
			if (AusweisListe[0] != null) {
				stringVar = "Select DS_Tag, Bez, abfrage_Berechtigung, abfrage_Plan, abfrage_Vieraugenprinzip, abfrage_Grund, abfrage_Kostenst, abfrage_KM From DS_Tag Where Ausweis = '"
						+ AusweisListe[0].replace("'", "''") + "'";
				String[] tagListe = TH_UtilitySQL.TH_SQL_Select(stringVar, 8);
				if (tagListe[0] != null) {

					istEreignis.kfz.id = tagListe[0];
					istEreignis.kfz.bezeichnung = tagListe[1];

					try {
						int intWert = Integer.parseInt(tagListe[2]);
						if (intWert == 1) {
							istEreignis.kfz.setAbfrage_Berechtigung(true);
						}
					} catch (NumberFormatException e1) {
						TH_Utility.exceptionlog(e1, true, true);
					} catch (NullPointerException e1) {
						TH_Utility.exceptionlog(e1, true, true);
					}

					try {
						int intWert = Integer.parseInt(tagListe[3]);
						if (intWert == 1) {
							istEreignis.kfz.setAbfrage_Plan(true);
						}
					} catch (NumberFormatException e1) {
						TH_Utility.exceptionlog(e1, true, true);
					} catch (NullPointerException e1) {
						TH_Utility.exceptionlog(e1, true, true);
					}

					try {
						int intWert = Integer.parseInt(tagListe[4]);
						if (intWert == 1) {
							istEreignis.kfz.setAbfrage_Vieraugenprinzip(true);
						}
					} catch (NumberFormatException e1) {
						TH_Utility.exceptionlog(e1, true, true);
					} catch (NullPointerException e1) {
						TH_Utility.exceptionlog(e1, true, true);
					}

					try {
						int intWert = Integer.parseInt(tagListe[5]);
						if (intWert == 1) {
							istEreignis.kfz.setAbfrage_Grund(true);
						}
					} catch (NumberFormatException e1) {
						TH_Utility.exceptionlog(e1, true, true);
					} catch (NullPointerException e1) {
						TH_Utility.exceptionlog(e1, true, true);
					}

					try {
						int intWert = Integer.parseInt(tagListe[6]);
						if (intWert == 1) {
							istEreignis.kfz.setAbfrage_Kostenst(true);
						}
					} catch (NumberFormatException e1) {
						TH_Utility.exceptionlog(e1, true, true);
					} catch (NullPointerException e1) {
						TH_Utility.exceptionlog(e1, true, true);
					}

					try {
						int intWert = Integer.parseInt(tagListe[7]);
						if (intWert == 1) {
							istEreignis.kfz.setAbfrage_KM(true);
						}
					} catch (NumberFormatException e1) {
						TH_Utility.exceptionlog(e1, true, true);
					} catch (NullPointerException e1) {
						TH_Utility.exceptionlog(e1, true, true);
					}

					// %8d right-aligns the terminal id in eight characters padded with spaces, for
					// example 42 becomes six spaces followed by "42", so the padding in the
					// Terminal column must match.
					stringVar = "Select Platz From t_pl_tag Where Terminal = '"
							+ String.format("%8d", istEreignis.terminal_id) + "' and " + "DS_Tag = " + "'"
							+ istEreignis.kfz.id.replace("'", "''") + "'";
					tagListe = TH_UtilitySQL.TH_SQL_Select(stringVar, 1);
					if (tagListe[0] != null) {

						// Platz
						try {
							int intWert = Integer.parseInt(tagListe[0]);
							istEreignis.kfz.setFach(intWert);
						} catch (NumberFormatException e1) {
							TH_Utility.exceptionlog(e1, true, true);
						} catch (NullPointerException e1) {
							TH_Utility.exceptionlog(e1, true, true);
						}

						// A Platz that cannot be parsed is logged, but the method still returns
						// true with Fach unchanged.
						return true;
					}

				}
			}
			// Reached when the Ausweis, DS_Tag or t_pl_tag query finds no row.
			istEreignis.kfz = null;
			return false;

		} catch (Exception e1) {
			// Any other failure, for example a null event field, is logged and reported as "not
			// found".
			TH_Utility.exceptionlog(e1, true, true);
			istEreignis.kfz = null;
			return false;
		}
	}

	/**
	 * Produziert das TreeModel fuer den im Swing-Tree angezeigten Baum.
	 * 
	 * @return TreeModel mit allen KFZ
	 */
	public TreeModel getTreeModel() {

		// The root label is just "KFZ", while getTreeNodes below adds the count.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("KFZ");
		try {
			for (Iterator<KFZ> KFZIterator = myKFZs.iterator(); KFZIterator.hasNext();) {
				KFZ tempKFZ = KFZIterator.next();
				root.add(tempKFZ.getTreeNode());
			}
		} catch (ConcurrentModificationException e) {
			TH_Utility.exceptionlog(e, true, true);
		}
		return new DefaultTreeModel(root);
	}

	/**
	 * Produziert den TreeNode fuer den im Swing-Tree angezeigten Baum.
	 * 
	 * @return TreeNode mit allen KFZ und deren Anzahl
	 */
	public DefaultMutableTreeNode getTreeNodes() {
		// The count is read before the walk, so the label reads for example "KFZ (3)" even if the
		// list changes during the loop.
		DefaultMutableTreeNode Node = new DefaultMutableTreeNode("KFZ (" + getVector().size() + ")");
		try {
			for (Iterator<KFZ> KFZIterator = getVector().iterator(); KFZIterator.hasNext();) {
				KFZ tempKFZ = KFZIterator.next();
				Node.add(tempKFZ.getTreeNode());
			}
		} catch (ConcurrentModificationException e) {
			TH_Utility.exceptionlog(e, true, true);
		}
		return Node;
	}

	public String getXMLTabellenListe() {
		String tempString;
		KFZ tempKFZ;

		// Builds the XML by string concatenation. The closing tag is still added after a logged
		// ConcurrentModificationException, so the output stays well-formed even when it is
		// incomplete.
		tempString = "<TABELLEN-LISTE>";
		try {
			for (Iterator<KFZ> myIterator = getVector().iterator(); myIterator.hasNext();) {
				tempKFZ = myIterator.next();

				tempString += tempKFZ.getXMLTabellenDaten(true);

			}
		} catch (ConcurrentModificationException e) {
			TH_Utility.exceptionlog(e, true, true);
		}
		tempString += "</TABELLEN-LISTE>";

		return tempString;
	}
	/**
	 * Same wrapper as getXMLTabellenListe, but each KFZ supplies its extended table data.
	 */
	public String getXMLTabellenListeExt() {
		String tempString;
		KFZ tempKFZ;

		tempString = "<TABELLEN-LISTE>";
		try {
			for (Iterator<KFZ> myIterator = getVector().iterator(); myIterator.hasNext();) {
				tempKFZ = myIterator.next();

				tempString += tempKFZ.getXMLTabellenDatenExt(true);

			}
		} catch (ConcurrentModificationException e) {
			TH_Utility.exceptionlog(e, true, true);
		}
		tempString += "</TABELLEN-LISTE>";

		return tempString;
	}
	/**
	 * Wraps each KFZ's getXMLDaten output in KFZ-LISTE tags; an empty list gives just the opening
	 * and closing tags.
	 */
	public String getXMLListe() {
		String tempString;
		KFZ tempKFZ;

		tempString = "<KFZ-LISTE>";
		try {
			for (Iterator<KFZ> myIterator = getVector().iterator(); myIterator.hasNext();) {
				tempKFZ = myIterator.next();

				tempString += tempKFZ.getXMLDaten(true);

			}
		} catch (ConcurrentModificationException e) {
			TH_Utility.exceptionlog(e, true, true);
		}
		tempString += "</KFZ-LISTE>";

		return tempString;
	}
}
