/*
 * Keeps the program's list of terminal objects, builds them from an XML configuration, and answers
 * lookups, tree and XML list requests over that list. getTerminals walks the child elements of a
 * node, creates each terminal by reflection from its type text, fills its fields and sub-lists,
 * calls init and then appends it to myTerminals. Every other method iterates the same Vector, so
 * terminals exist for them only after getTerminals has run or deserialize has replaced
 * Main.myTerminalManager. The two setMAStatus and two setKFZStatus overloads push a presence or
 * vehicle change from one terminal into every matching terminal.
 */
package communication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TerminalManager extends BasisObjektManager {

	/**
	 * Liste der angelegten Terminals
	 */
	Vector myTerminals = new Vector();

	/**
	 * Konstruktor
	 */
	public TerminalManager() {

		// Inherited path, relative to the working directory, that deserialize reads from.
		SerializeFilename = "Daten/TerminalManager.ser";

	}

	/**
	 * Hinzufügen eines Terminals
	 * 
	 * @param terminal
	 */
	public void addTerminal(Terminal terminal) {

		// Appends without checking for an existing terminal with the same id, so getTerminal would
		// then return only the earlier one.
		myTerminals.add(terminal);

	}

	/**
	 * Anmelden eines Listeners an allen Terminals
	 * 
	 * @param tl
	 */
	public void addAllTerminalsListener(TerminalListener tl) {

		// Vector iterators are fail-fast; if the list changes during the loop the exception is
		// logged and terminals not yet reached stay without the listener.
		try {
			Iterator iterator = getVector().iterator();
			while (iterator.hasNext()) {
				Terminal terminal = (Terminal) iterator.next();
				terminal.addTerminalListener(tl);
			}
		} catch (ConcurrentModificationException e) {
			TH_Utility.exceptionlog(e, true, true);
		}

	}

	/**
	 * Interface
	 * 
	 * @return
	 */
	public Vector getVector() {
		// Returns the list itself, not a copy.
		return myTerminals;
	}

	/**
	 * Erzeugen der Terminals aus dem XML-Schema
	 * 
	 * @param node
	 */
	public void getTerminals(Node node) {

		/** Current child */
		Node childnode;

		int numberOfChildren;

		int whitespaces;

		NodeList list;
		list = node.getChildNodes();
		// Whitespace between elements arrives as text children, which is why they are counted
		// separately from the terminal elements.
		numberOfChildren = list.getLength();

		whitespaces = 0;
		for (int index = 0; index < numberOfChildren; index++) {
			childnode = list.item(index);
			if (childnode.getNodeType() == Node.TEXT_NODE)
				whitespaces++;
		}

		// A node whose children are all text nodes, or that has no children, yields no terminals.
		if (numberOfChildren - whitespaces <= 0)
			return;

		whitespaces = 0;
		for (int index = 0; index < numberOfChildren; index++) {
			childnode = list.item(index);
			if (childnode.getNodeType() == Node.TEXT_NODE) {
				whitespaces++;
			} else {

				try {

					int dummy;
					String typ;

					// A missing TERMINAL-TYP element surfaces as an unchecked exception here,
					// which the surrounding catch blocks do not handle.
					typ = TH_XML_Node.getChildNode(childnode, "TERMINAL-TYP").getTextContent();

					Terminal terminal;
					// Reflection needs a public no-argument constructor on the mapped class; an
					// unknown type falls through to the outer catches, is logged, and only this
					// child is skipped.
					terminal = (Terminal) Class.forName(getTerminaltyp(typ)).newInstance();

					// Each numeric field is preset before parsing so a missing element
					// (NullPointerException) or bad number is logged and the preset value stays.
					terminal.id = 0;
					try {
						terminal.id = Integer
								.parseInt(TH_XML_Node.getChildNode(childnode, "TERMINAL-ID").getTextContent());
					} catch (NumberFormatException e) {
						TH_Utility.exceptionlog(e, true, true);
					} catch (NullPointerException e) {
						TH_Utility.exceptionlog(e, true, true);
					}

					terminal.extID = 0;
					try {
						terminal.extID = Integer
								.parseInt(TH_XML_Node.getChildNode(childnode, "TERMINAL-EXT_ID").getTextContent());
					} catch (NumberFormatException e) {
						TH_Utility.exceptionlog(e, true, true);
					} catch (NullPointerException e) {
						TH_Utility.exceptionlog(e, true, true);
					}

					terminal.id2 = 0;
					try {
						// Unlike the other fields, a non-numeric TERMINAL-ID2 is ignored without
						// logging and leaves id2 at 0, which later skips reading IP2 and PORT2.
						terminal.id2 = Integer
								.parseInt(TH_XML_Node.getChildNode(childnode, "TERMINAL-ID2").getTextContent());
					} catch (NumberFormatException e) {
						/** Kein Fehler, Zweitserver nicht vorhanden */
					} catch (NullPointerException e) {
						TH_Utility.exceptionlog(e, true, true);
					}

					terminal.bezeichnung = TH_XML_Node.getChildNode(childnode, "TERMINAL-BEZEICHNUNG").getTextContent();
					terminal.typ = TH_XML_Node.getChildNode(childnode, "TERMINAL-TYP").getTextContent();
					terminal.symbol = TH_XML_Node.getChildNode(childnode, "TERMINAL-BILD").getTextContent();

					dummy = 0;
					try {
						dummy = Integer
								.parseInt(TH_XML_Node.getChildNode(childnode, "TERMINAL-PROTOKOLL").getTextContent());
					} catch (NumberFormatException e) {
						TH_Utility.exceptionlog(e, true, true);
					} catch (NullPointerException e) {
						TH_Utility.exceptionlog(e, true, true);
					}
					// Any value other than 0, including negative ones, switches protocol logging
					// on.
					if (dummy == 0)
						terminal.protokoll = false;
					else
						terminal.protokoll = true;

					terminal.position_x = 0;
					try {
						terminal.position_x = Integer
								.parseInt(TH_XML_Node.getChildNode(childnode, "TERMINAL-X").getTextContent());
					} catch (NumberFormatException e) {
						TH_Utility.exceptionlog(e, true, true);
					} catch (NullPointerException e) {
						TH_Utility.exceptionlog(e, true, true);
					}

					terminal.position_y = 0;
					try {
						terminal.position_y = Integer
								.parseInt(TH_XML_Node.getChildNode(childnode, "TERMINAL-Y").getTextContent());
					} catch (NumberFormatException e) {
						TH_Utility.exceptionlog(e, true, true);
					} catch (NullPointerException e) {
						TH_Utility.exceptionlog(e, true, true);
					}

					File dir;
					// Daten
					String directory = "Daten/" + terminal.id;
					dir = new File(directory);
					// File.mkdir creates one level only, so "Daten" must already exist; if either
					// directory can neither be found nor created, this terminal is dropped without
					// any log entry.
					if (dir.exists() || dir.mkdir()) {
						// Konfiguration
						directory = "Daten/" + terminal.id + "/" + "konfiguration";
						dir = new File(directory);
						if (dir.exists() || dir.mkdir()) {

							dummy = 0;
							try {
								// The four cycle values are handed to setters as parsed, with 0
								// when the element is missing or malformed.
								dummy = Integer.parseInt(TH_XML_Node.getChildNode(childnode, "TERMINAL-ZYKLUS_GETDATEN")
										.getTextContent());
							} catch (NumberFormatException e) {
								TH_Utility.exceptionlog(e, true, true);
							} catch (NullPointerException e) {
								TH_Utility.exceptionlog(e, true, true);
							}
							terminal.setZyklusGetDaten(dummy);

							dummy = 0;
							try {
								dummy = Integer.parseInt(TH_XML_Node
										.getChildNode(childnode, "TERMINAL-ZYKLUS_GETOPTO").getTextContent());
							} catch (NumberFormatException e) {
								TH_Utility.exceptionlog(e, true, true);
							} catch (NullPointerException e) {
								TH_Utility.exceptionlog(e, true, true);
							}
							terminal.setZyklusStatusAbfragen(dummy);

							dummy = 0;
							try {
								dummy = Integer.parseInt(TH_XML_Node
										.getChildNode(childnode, "TERMINAL-ZYKLUS_AKTIONEN").getTextContent());
							} catch (NumberFormatException e) {
								TH_Utility.exceptionlog(e, true, true);
							} catch (NullPointerException e) {
								TH_Utility.exceptionlog(e, true, true);
							}
							terminal.setZyklusAktionAusfuehren(dummy);

							dummy = 0;
							try {
								dummy = Integer.parseInt(TH_XML_Node
										.getChildNode(childnode, "TERMINAL-ZYKLUS_POLLBETRIEB").getTextContent());
							} catch (NumberFormatException e) {
								TH_Utility.exceptionlog(e, true, true);
							} catch (NullPointerException e) {
								TH_Utility.exceptionlog(e, true, true);
							}
							terminal.setZyklusPollbetrieb(dummy);

							// The building is resolved from the same terminal node by the global
							// building manager; getXMLListe later compares its id.
							terminal.gebaeude = Main.myGebaeudeManager.getGebaeude(childnode);

							String devicename = "COM1";
							String deviceIP = "";
							int devicePort = 0;

							terminal.device = (Device) Class.forName(DeviceManager.getDeviceTyp(devicename, deviceIP, devicePort)).newInstance();
							// The device that stays on the terminal is whatever
							// Main.myDeviceManager.getDevices returns for this node.
							terminal.device = Main.myDeviceManager.getDevices(childnode);

			     			terminal.ip2 = "";
							terminal.port2 = 0;
							// IP2 and PORT2 are read only when TERMINAL-ID2 parsed to a positive
							// number; otherwise ip2 stays empty and port2 stays 0.
							if (terminal.id2 > 0) {
								terminal.ip2 = TH_XML_Node.getChildNode(childnode, "TERMINAL-IP2").getTextContent();
								try {
									terminal.port2 = Integer.parseInt(TH_XML_Node.getChildNode(childnode, "TERMINAL-PORT2").getTextContent());
								} catch (NumberFormatException e) {
									TH_Utility.exceptionlog(e, true, true);
								} catch (NullPointerException e) {
									TH_Utility.exceptionlog(e, true, true);
								}
							}

							terminal.commDefinition.baud = 0;
							try {
								terminal.commDefinition.baud = Integer.parseInt(TH_XML_Node
										.getChildNode(childnode, "TERMINAL-BAUDRATE").getTextContent());
							} catch (NumberFormatException e) {
								TH_Utility.exceptionlog(e, true, true);
							} catch (NullPointerException e) {
								TH_Utility.exceptionlog(e, true, true);
							}

							// Serial defaults when the element is missing or malformed: baud 0,
							// data bits 7, stop bits 1.
							terminal.commDefinition.data = 7;
							try {
								terminal.commDefinition.data = Integer.parseInt(TH_XML_Node
										.getChildNode(childnode, "TERMINAL-DATABITS").getTextContent());
							} catch (NumberFormatException e) {
								TH_Utility.exceptionlog(e, true, true);
							} catch (NullPointerException e) {
								TH_Utility.exceptionlog(e, true, true);
							}

							terminal.commDefinition.paritaet = TH_XML_Node.getChildNode(childnode, "TERMINAL-PARITAET")
									.getTextContent();

							terminal.commDefinition.stop = 1;
							try {
								terminal.commDefinition.stop = Integer.parseInt(TH_XML_Node
										.getChildNode(childnode, "TERMINAL-STOPPBITS").getTextContent());
							} catch (NumberFormatException e) {
								TH_Utility.exceptionlog(e, true, true);
							} catch (NullPointerException e) {
								TH_Utility.exceptionlog(e, true, true);
							}

							/** Ein-/Austritt */
							terminal.eintritt = true;
							// Entry is the default; codes 1 and 3 mark an exit terminal, so for
							// example 2 keeps eintritt true while 3 sets it false.
							try {
								dummy = Integer.parseInt(TH_XML_Node.getChildNode(childnode, "TERMINAL-EINAUSTRITT")
										.getTextContent());
								if (dummy == 1 || dummy == 3)
									terminal.eintritt = false;
							} catch (NumberFormatException e) {
								TH_Utility.exceptionlog(e, true, true);
							} catch (NullPointerException e) {
								TH_Utility.exceptionlog(e, true, true);
							}

							terminal.kartentyp = 0;
							try {
								terminal.kartentyp = Integer.parseInt(TH_XML_Node
										.getChildNode(childnode, "TERMINAL-KARTENTYP").getTextContent());
							} catch (NumberFormatException e) {
								TH_Utility.exceptionlog(e, true, true);
							} catch (NullPointerException e) {
								TH_Utility.exceptionlog(e, true, true);
							}

							terminal.maStatusAktualisieren = false;
							try {
								// Only the exact value 1 enables presence syncing; this flag
								// selects which terminals the setMAStatus overloads update.
								dummy = Integer.parseInt(TH_XML_Node.getChildNode(childnode, "MAStatus").getTextContent());
								if (dummy == 1)
									terminal.maStatusAktualisieren = true;
							} catch (NumberFormatException e) {
								TH_Utility.exceptionlog(e, true, true);
							} catch (NullPointerException e) {
								TH_Utility.exceptionlog(e, true, true);
							}

							// Type-specific settings are read by the terminal itself after the
							// shared fields above are in place.
							terminal.getTerminal(childnode);

							/** Personal-, KFZ-, Aktions- und Optokopplerlisten laden */
							terminal.myPersonalManager
									.getPersonals(TH_XML_Node.getChildNode(childnode, "PERSONAL-LISTE"));
							terminal.myKFZManager.getKFZs(TH_XML_Node.getChildNode(childnode, "KFZ-LISTE"));
							terminal.myTerminalaktionManager
									.getTerminalaktionen(TH_XML_Node.getChildNode(childnode, "AKTIONEN-LISTE"));
							// The optocoupler manager receives both the coupler list and the state
							// list of the same terminal node.
							terminal.myOptokopplerManager.getOptokoppler(
									TH_XML_Node.getChildNode(childnode, "OPTOKOPPLER-LISTE"),
									TH_XML_Node.getChildNode(childnode, "ZUSTAND-LISTE"));

							terminal.oneclickterminalaktion_id = 0;
							terminal.oneclickterminalaktion_bezeichnung = "";
							try {

								terminal.oneclickterminalaktion_id = Integer.parseInt(TH_XML_Node
										.getChildNode(childnode, "ONE-CLICK-AKTION-ID").getTextContent());

								terminal.oneclickterminalaktion_bezeichnung = TH_XML_Node
										.getChildNode(childnode, "ONE-CLICK-AKTION-BEZEICHNUNG").getTextContent();

								/**
								 * Falls noch nicht vorhanden, anlegen der
								 * 1-Klick-Aktion
								 */
								Terminalaktion terminalaktion;
								// This runs after AKTIONEN-LISTE has been loaded, so an action
								// already in that list is found by existTerminalaktion and not
								// added twice.
								terminalaktion = (Terminalaktion) Class
										.forName(terminal.myTerminalaktionManager
												.getTerminalakiontyp(terminal.oneclickterminalaktion_id))
										.newInstance();
								terminalaktion.id = terminal.oneclickterminalaktion_id;
								terminalaktion.bezeichnung = terminal.oneclickterminalaktion_bezeichnung;

								if (terminal.myTerminalaktionManager
										.existTerminalaktion(terminal.oneclickterminalaktion_id) == null) {
									terminal.myTerminalaktionManager.addTerminalaktion(terminalaktion);
								}
							} catch (ClassNotFoundException e) {
								TH_Utility.exceptionlog(e, true, true);
							} catch (InstantiationException e) {
								TH_Utility.exceptionlog(e, true, true);
							} catch (IllegalAccessException e) {
								TH_Utility.exceptionlog(e, true, true);
							} catch (NumberFormatException e) {
								// A missing one-click element ends this block silently; the id and
								// description then keep whatever was set before the failure.
								TH_Utility.exceptionlog(e, true, true);
							} catch (NullPointerException e) {

							}

							// init runs before the terminal is listed, so listeners and lookups
							// never see a terminal that has not been initialised.
							terminal.init();

							/** in die Verwaltungsliste eintragen */
							addTerminal(terminal);

						}
					}
				} catch (ClassNotFoundException e) {
					// These catches cover the terminal class reflection; only the failing child is
					// skipped, later children are still processed.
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
	 * Interface
	 * 
	 * 
	 */
	public TreeModel getTreeModel() {

		DefaultMutableTreeNode root;
		// A fresh model is built on each call from each terminal's own tree node, so later list
		// changes do not reach an already returned model.
		root = new DefaultMutableTreeNode("Terminals");

		try {
			Iterator iterator = myTerminals.iterator();
			while (iterator.hasNext()) {
				Terminal terminal = (Terminal) iterator.next();
				DefaultMutableTreeNode terminalKnoten = terminal.getTreeNode();
				root.add(terminalKnoten);
			}
		} catch (ConcurrentModificationException e) {
			TH_Utility.exceptionlog(e, true, true);
		}

		TreeModel treeModel = new DefaultTreeModel(root);

		return treeModel;
	}

	/**
	 * Abfrage eines Terminals
	 * 
	 * @param id
	 * @return
	 */
	public Terminal getTerminal(int id) {

		// Linear search returning the first terminal with this id, or null when none matches or
		// the list changes during the search.
		try {
			Iterator iterator = getVector().iterator();
			while (iterator.hasNext()) {
				Terminal terminal = (Terminal) iterator.next();
				if (terminal.id == id)
					return terminal;
			}
		} catch (ConcurrentModificationException e) {
			TH_Utility.exceptionlog(e, true, true);
		}

		return null;
	}

	/**
	 * Liste fuer das Persterminal (mit Stammdaten)
	 * 
	 * @param gebaeude
	 *            , detail
	 * @return
	 */
	public String getXMLListe(Gebaeude gebaeude, boolean detail) {

		String liste;

		liste = "<TERMINALLISTE>";

		Calendar cal;
		cal = Calendar.getInstance();

		/** Zaehler fuer Testbetrieb-Terminals */
		int testBetriebTerminalZaehler;
		testBetriebTerminalZaehler = 0;

		try {
			Iterator iterator = getVector().iterator();
			while (iterator.hasNext()) {
				Terminal terminal = (Terminal) iterator.next();
				// Only terminals whose building id equals the requested building's id are written;
				// terminal.gebaeude must be set for every terminal.
				if (gebaeude.id == terminal.gebaeude.id) {
					// The counter passed in counts only the terminals already written for this
					// building, so the first matching terminal gets 0, the second 1, and so on.
					liste += terminal.getXMLDaten(true, gebaeude.typ, testBetriebTerminalZaehler);
					testBetriebTerminalZaehler++;
				}
			}
		} catch (ConcurrentModificationException e) {
			TH_Utility.exceptionlog(e, true, true);
		}

		// For building type 3 with detail requested, a fixed pseudo-terminal with id 999 is
		// appended that carries the global vehicle table list and empty symbol, state, coupler and
		// action lists.
		if (gebaeude.typ == 3 && detail) {
			/** Dummy-Terminal "entnommen" mit der Fahrzeugliste des KFZ-Managers */
			liste += "<TERMINAL>";
			liste += "<TERMINAL-ID>999</TERMINAL-ID>";
			liste += "<TERMINAL-BEZEICHNUNG>entnommen</TERMINAL-BEZEICHNUNG>";
			liste += "<TERMINAL-SYMBOL></TERMINAL-SYMBOL>";
			liste += "<TERMINAL-X>0</TERMINAL-X>";
			liste += "<TERMINAL-Y>0</TERMINAL-Y>";
			liste += "<TERMINAL-ZUSTANDSLISTE></TERMINAL-ZUSTANDSLISTE>";
			liste += "<OPTOKOPPLER-LISTE></OPTOKOPPLER-LISTE>";
			liste += Main.myKFZManager.getXMLTabellenListeExt();
			liste += "<AKTIONEN-LISTE></AKTIONEN-LISTE>";
			liste += "</TERMINAL>";
		}

		liste += "</TERMINALLISTE>";

		return liste;

	}

	/**
	 * Ermittlung der Terminal-Klasse
	 * 
	 * @return
	 */
	public String getTerminaltyp(String typ) {

		String terminalTyp;
		// Maps the configured type text to a class name in this package; for example "Turnst. A-1"
		// becomes "Turnst A-1", then "Turnst A_1", then "Turnst_A_1", giving
		// "communication.Turnst_A_1".
		terminalTyp = typ;
		/** Korrekturen der Originalbezeichnungen */
		terminalTyp = terminalTyp.replace("W.O.Z.", "WOZ");
		terminalTyp = terminalTyp.replace("Turnst.", "Turnst");
		terminalTyp = terminalTyp.replace(".", "_");
		terminalTyp = terminalTyp.replace("-", "_");
		terminalTyp = terminalTyp.replace("/", "_");
		terminalTyp = terminalTyp.replace(" ", "_");
		terminalTyp = "communication." + terminalTyp;

		return terminalTyp;

	}

	/**
	 * Abfrage eines Transponderwechsel und setzen des neuen Stati
	 * 
	 * @param terminal
	 *            , ausweis
	 */
	public void setMAStatus(TerminalGAT terminal, String ausweis) {

		String kommunikation;

		// Queries the triggering terminal for this badge; the reply is read as fixed columns
		// afterwards.
		kommunikation = terminal.personalInfoAbfragen(true, ausweis);
		/** Statusinfo vorhanden */
		if (kommunikation.length() <= 28)
			return;

		/** Ausweis pruefen */
		String sAusweisKontrolle;
		sAusweisKontrolle = kommunikation.substring(6, 17);
		// The 11-character badge field must match the requested badge ignoring case, so a badge of
		// another length never matches.
		if (sAusweisKontrolle.compareToIgnoreCase(ausweis) != 0)
			return;

		/** Datum/Uhrzeit/Status */
		String sDatum, sZeit, sStatus;
		sDatum = kommunikation.substring(17, 23);
		sZeit = kommunikation.substring(23, 27);
		/** Pruefen von Datum und Zeit */
		long zeit = 0;
		try {
			zeit = Long.parseLong(sDatum + sZeit);
		} catch (NumberFormatException e) {
			TH_Utility.exceptionlog(e, true, true);
		} catch (NullPointerException e) {
			TH_Utility.exceptionlog(e, true, true);
		}
		// An unparsable or all-zero date and time leaves zeit at 0 and ends the update.
		if (zeit == 0)
			return;

		// A blank status stops here; "k" in either case means present, and "g" or any other letter
		// leaves the default of absent.
		sStatus = kommunikation.substring(27, 28);
		/** abwesend ist als Default vorgesehen */
		boolean anwesend = false;
		/** nicht definiert */
		if (sStatus.compareToIgnoreCase(" ") == 0)
			return;
		/** Kommt */
		if (sStatus.compareToIgnoreCase("k") == 0)
			anwesend = true;
		/** Geht */
		if (sStatus.compareToIgnoreCase("g") == 0)
			anwesend = false;

		try {
			Iterator iterator = getVector().iterator();
			while (iterator.hasNext()) {
				Terminal terminalDummy = (Terminal) iterator.next();
				/** Nur Terminals mit abzugleichender Anwesenheitsliste */
				if (terminalDummy.maStatusAktualisieren) {
					Terminal terminalAktualisieren;
					terminalAktualisieren = terminalDummy;
					// Every terminal with presence syncing enabled is updated, including the one
					// that reported the change.
					terminalAktualisieren.maInfoLaden(true, ausweis, sDatum, sZeit, anwesend);
				}
			}
		} catch (ConcurrentModificationException e) {
			TH_Utility.exceptionlog(e, true, true);
		}

	}

	/**
	 * Abfrage eines Transponderwechsel und setzen des neuen Stati
	 * 
	 * @param terminal
	 *            , ereignis
	 */
	public void setMAStatus(Profitime terminal, Ereignis ereignis) {

		/** Datum/Uhrzeit */
		String sDatum, sZeit;
		// The date becomes two-digit year, month and day, and the time six digits of hour, minute
		// and second, so 14:07:09 gives "140709", unlike the four-digit time of the other
		// overload.
		sDatum = String.format("%1$ty%1$tm%1$td", ereignis.timestamp);
		sZeit = String.format("%1$tH%1$tM%1$tS", ereignis.timestamp);

		/** abwesend ist als Default vorgesehen */
		boolean anwesend = false;
		/** Kommt */
		if (ereignis.meldung.compareToIgnoreCase("k") == 0 || ereignis.meldung.compareToIgnoreCase("K") == 0)
			anwesend = true;
		/** Geht */
		if (ereignis.meldung.compareToIgnoreCase("g") == 0 || ereignis.meldung.compareToIgnoreCase("G") == 0)
			anwesend = false;

		try {
			Iterator iterator = getVector().iterator();
			while (iterator.hasNext()) {
				Terminal terminalDummy = (Terminal) iterator.next();
				/**
				 * Nur Terminals mit abzugleichender Anwesenheitsliste ohne das
				 * ausloesende Terminal
				 */
				if (terminalDummy.maStatusAktualisieren && (terminal.id != terminalDummy.id)) {
					Terminal terminalAktualisieren;
					terminalAktualisieren = terminalDummy;
					terminalAktualisieren.maInfoLaden(true, ereignis.ausweis, sDatum, sZeit, anwesend);
				}
			}
		} catch (ConcurrentModificationException e) {
			TH_Utility.exceptionlog(e, true, true);
		}

	}

	/**
	 * Einsetzen des KMStandes zu einem KFZ
	 * 
	 * @param letztesTerminal
	 * @param kfz
	 * @param kmStand
	 */
	public void setKFZStatus(Terminal letztesTerminal, KFZ kfz, int kmStand) {

		System.out.println("R¸ckgabe des KFZ");
		System.out.println("KFZ: " + kfz.id + " " + kfz.bezeichnung);
		System.out.println("neuer KM-Stand: " + kmStand);

		try {

			Iterator iterator = getVector().iterator();

			// Every terminal is scanned, since the same vehicle can appear in the lists of several
			// terminals.
			while (iterator.hasNext()) {
				Terminal terminal = (Terminal) iterator.next();

				Iterator iterator_kfz = terminal.myKFZManager.getVector().iterator();
				while (iterator_kfz.hasNext()) {
					KFZ kfz_i = (KFZ) iterator_kfz.next();
					/** KFZ gefunden */
					if (kfz_i.id.trim().equalsIgnoreCase(kfz.id.trim())) {

						// Only the terminal where the vehicle was returned gets the parked-here
						// arguments; every other terminal holding it is told it is not parked
						// there.
						if (letztesTerminal.id == terminal.id) {
							/** Fahrzeug am aktuellen Terminal */
							kfz_i.setAufParkplatz(true, null, true);
						} else {
							/** Fahrzeug nicht am aktuellen Terminal */
							kfz_i.setAufParkplatz(false, null, false);
						}

						kfz_i.setKMStand(kmStand);
						kfz_i.setLetztesTerminal(letztesTerminal);

						/** Speichern */
						terminal.kfz_laden(false, kfz_i);
						terminal.fachinitialisierung(false);
						// Stops at the first match on this terminal only; the outer loop still
						// visits the remaining terminals.
						break;
					}

				}

			}

		} catch (ConcurrentModificationException e) {
			TH_Utility.exceptionlog(e, true, true);
		}

	}
	
	/**
	 * Setzen des letzten Terminals und Personals zu einem KFZ
	 * 
	 * @param letztesTerminal
	 * @param kfz
	 * @param letztesPersonal
	 */
	public void setKFZStatus(Terminal letztesTerminal, KFZ kfz, Personal letztesPersonal) {

		try {

			Iterator iterator = getVector().iterator();

			while (iterator.hasNext()) {
				Terminal terminal = (Terminal) iterator.next();

				Iterator iterator_kfz = terminal.myKFZManager.getVector().iterator();
				while (iterator_kfz.hasNext()) {
					KFZ kfz_i = (KFZ) iterator_kfz.next();
					/** KFZ gefunden */
					if (kfz_i.id.trim().equalsIgnoreCase(kfz.id.trim())) {

						// Unlike the mileage overload, the terminal where the vehicle was taken
						// also receives the person and a first argument of false.
						if (letztesTerminal.id == terminal.id) {
							/** Fahrzeug am aktuellen Terminal */
							kfz_i.setAufParkplatz(false, letztesPersonal, true);
						} else {
							/** Fahrzeug nicht am aktuellen Terminal */
							kfz_i.setAufParkplatz(false, null, false);
						}

						kfz_i.setLetztesTerminal(letztesTerminal);
						kfz_i.setLetztesPersonal(letztesPersonal);

						/** Speichern */
						terminal.kfz_laden(false, kfz_i);
						terminal.fachinitialisierung(false);
						break;
					}

				}

			}

		} catch (ConcurrentModificationException e) {
			TH_Utility.exceptionlog(e, true, true);
		}

	}	

	/* (non-Javadoc)
	 * @see communication.BasisObjektManager#deserialize()
	 */
	@Override
	public void deserialize(){

		try (FileInputStream file = new FileInputStream(SerializeFilename)) {

			ObjectInputStream i = new ObjectInputStream(file);

			// The read object replaces the global manager rather than this instance, so existing
			// references to the old manager keep the old list.
			Main.myTerminalManager = (TerminalManager) i.readObject();

			// An IOException or ClassNotFoundException during reading leaves
			// Main.myTerminalManager unchanged, because the assignment happens only after
			// readObject returns.
			i.close();

		} catch (IOException e) {
			TH_Utility.exceptionlog(e, true, true);
		} catch (ClassNotFoundException e) {
			TH_Utility.exceptionlog(e, true, true);
		}

	}	

}
