/*
 * Abstract base for a terminal. It holds the terminal's configuration, its device, its own manager
 * objects, and for each of four periodic tasks a cycle length plus two Calendar timestamps exposed
 * through getters and setters. Listeners added with addTerminalListener receive onlineTerminal and
 * offlineTerminal callbacks from private notify methods. getTreeNode and getXMLDaten render the
 * state as a Swing tree and as an XML string. setBusy works as a flag lock with bounded waiting,
 * and subclasses implement the device protocol through the abstract methods.
 */
package communication;

import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Node;

public abstract class Terminal extends BasisObjekt
{
	
	
	/**
	 * Class-wide defaults; each new terminal's timeout field starts at TimeoutStandard.
	 */
	static int TimeoutStandard = 2000;
	static int TimeoutOnline = 1000;
	
	/**
	 * Card type codes kept as plain ints. The kartentyp field starts at 0, which matches none of
	 * these codes.
	 */
	static int Kartentyp_Proxy = 1;
	static int Kartentyp_Mifare_Unikat = 2;
	static int Kartentyp_Legic_Unikat = 3;
	static int Kartentyp_Legic_Gantner = 4;
	static int Kartentyp_Legic_datamobile = 5;

	static int Kartentyp_WBA34B = 20;
	static int Kartentyp_Funk = 21;
	static int Kartentyp_GSM = 22;
	static int Kartentyp_Funk_Proxy = 23;
	
	
	private boolean online = false;
	private boolean onlinefaehig = false;
	

	
	public int id;
	public int extID;
	public String bezeichnung;
	public String email_betreff;
	public String symbol;
	public boolean protokoll = false;
	public String typ;
	public int position_x;
	public int position_y;
	/**
	 * Serial line settings; getTreeNode shows baud, data bits, parity and stop bits from this
	 * object.
	 */
	public CommDefinition commDefinition = new CommDefinition();
	public int timeout = TimeoutStandard;
	public boolean datumzeitSetzen = false;
	public boolean datentraegerEinlesen = false;
	public boolean eintritt = true;
	public int kartentyp = 0;
	public boolean maStatusAktualisieren = false;

	/**
	 * volatile so that a flag written by one thread is seen by threads reading getBusy without
	 * locking; setBusy synchronizes only the claim step.
	 */
	public volatile boolean busy = false;


	/**
	 * Secondary id, address and port. TMC_ProxSafe.init copies them into its helper and device,
	 * and port2 decides the device class there.
	 */
	public int id2;
	public String ip2;
	public int port2;

	
	/**
	 * Cycle lengths are data fetch 5000, status query 1000, action 500 and polling 500. All
	 * Calendar fields start at construction time. The getters and setters hand out and replace the
	 * Calendar objects themselves, so changing a returned Calendar changes this terminal's state.
	 */
	private int zyklusGetDaten = 5000;
	/**
	 * Starts at 0 and is read and written only through its getter and setter.
	 */
	private int zyklusGetDatenKopie = 0;
	private Calendar letzterZugriffGetDaten = Calendar.getInstance();
	private Calendar letzterGueltigerZugriffGetDaten = Calendar.getInstance();

	private int zyklusStatusAbfragen = 1000;
	private Calendar letzterZugriffStatusAbfragen = Calendar.getInstance();
	private Calendar letzterGueltigerZugriffStatusAbfragen = Calendar.getInstance();

	private int zyklusAktionAusfuehren = 500;
	private Calendar letzterZugriffAktionAusfuehren = Calendar.getInstance();
	private Calendar letzterGueltigerZugriffAktionAusfuehren = Calendar.getInstance();
	
	private int zyklusPollbetrieb = 500;
	private Calendar letzterZugriffPollbetrieb = Calendar.getInstance();
	private Calendar letzterGueltigerZugriffPollbetrieb = Calendar.getInstance();
	
	
	public Device device;
	

	/**
	 * Each terminal gets its own manager instances; getTreeNode and getXMLDaten read from them.
	 */
	public Gebaeude gebaeude = new Gebaeude();
	public PersonalManager myPersonalManager = new PersonalManager();
	public AbarbeitungBatchManager myAbarbeitungBatchManager = new AbarbeitungBatchManager();
	public AbarbeitungEinzelnManager myAbarbeitungEinzelnManager = new AbarbeitungEinzelnManager();
	public KFZManager myKFZManager = new KFZManager();
	public TerminalaktionManager myTerminalaktionManager = new TerminalaktionManager();
	public OptokopplerManager myOptokopplerManager = new OptokopplerManager();
	public EreignisManager myEreignisManager = new EreignisManager();

	public int oneclickterminalaktion_id = 0;
	public String oneclickterminalaktion_bezeichnung = "";

	/**
	 * Raw Vector holding TerminalListener objects. Its iterator is fail-fast: if another thread
	 * adds a listener during notification, the iterator throws ConcurrentModificationException.
	 * The notify methods catch and log this, and the remaining listeners are skipped.
	 */
	public Vector myListeners;
	

	private String lastInput;

	public boolean relais1Angezogen = false;
	public String opto2Text = "";
	
	
	public Terminal()
	{
		myListeners = new Vector();
	}
	
	
	public String toString()
	{
		// For example, id 7 and bezeichnung "Tor" give "7/Tor". This string is also the root label
		// in getTreeNode.
		return id + "/" + bezeichnung;
	}

	public void addTerminalListener(TerminalListener tl)
	{
		myListeners.add(tl);
	}
	
	public Device getDevice()
	{
		return device;
	}

	private void onlineTerminal()
	{
		try
		{
			// Listeners are called in the order they were added.
			Iterator it = myListeners.iterator();
			while(it.hasNext())
			{
				TerminalListener tl = (TerminalListener) it.next();
				tl.onlineTerminal(this);
			}
		}
		catch(ConcurrentModificationException e)
		{
			TH_Utility.exceptionlog(e, true, true);
		}
		
	}

	private void offlineTerminal()
	{
		try
		{
			Iterator it = myListeners.iterator();
			while(it.hasNext())
			{
				TerminalListener tl = (TerminalListener) it.next();
				tl.offlineTerminal(this);
			}
		}
		catch(ConcurrentModificationException e)
		{
			TH_Utility.exceptionlog(e, true, true);
		}
		
	}
	
	
	public boolean getOnline()
	{
		return online;
	}

	public void setOnline(boolean online)
	{
		// Only stores the flag; no listener is notified here.
		this.online = online;

	}

	public boolean getOnlinefaehig()
	{
		return onlinefaehig;
	}

	public void setOnlinefaehig(boolean onlinefaehig)
	{
		this.onlinefaehig = onlinefaehig;
	}

	public int getZyklusGetDaten()
	{
		return this.zyklusGetDaten;
	}

	public void setZyklusGetDaten(int zyklus)
	{
		this.zyklusGetDaten = zyklus;
	}

	public int getZyklusGetDatenKopie()
	{
		return this.zyklusGetDatenKopie;
	}

	public void setZyklusGetDatenKopie(int zyklus)
	{
		this.zyklusGetDatenKopie = zyklus;
	}

	public Calendar getLetzterZugriffGetDaten()
	{
		return this.letzterZugriffGetDaten;
	}

	public void setLetzterZugriffGetDaten(Calendar letzterZugriff)
	{
		this.letzterZugriffGetDaten = letzterZugriff;
	}
	
	public Calendar getLetzterGueltigerZugriffGetDaten()
	{
		return this.letzterGueltigerZugriffGetDaten;
	}

	public void setLetzterGueltigerZugriffGetDaten(Calendar letzterGueltigerZugriff)
	{
		this.letzterGueltigerZugriffGetDaten = letzterGueltigerZugriff;
	}

	public int getZyklusStatusAbfragen()
	{
		return this.zyklusStatusAbfragen;
	}

	public void setZyklusStatusAbfragen(int zyklus)
	{
		this.zyklusStatusAbfragen = zyklus;
	}

	public Calendar getLetzterZugriffStatusAbfragen()
	{
		return this.letzterZugriffStatusAbfragen;
	}

	public void setLetzterZugriffStatusAbfragen(Calendar letzterZugriff)
	{
		this.letzterZugriffStatusAbfragen = letzterZugriff;
	}

	public Calendar getLetzterGueltigerZugriffStatusAbfragen()
	{
		return this.letzterGueltigerZugriffStatusAbfragen;
	}

	public void setLetzterGueltigerZugriffStatusAbfragen(Calendar letzterGueltigerZugriff)
	{
		this.letzterGueltigerZugriffStatusAbfragen = letzterGueltigerZugriff;
	}

	public int getZyklusAktionAusfuehren()
	{
		return this.zyklusAktionAusfuehren;
	}

	public void setZyklusAktionAusfuehren(int zyklus)
	{
		this.zyklusAktionAusfuehren = zyklus;
	}

	public Calendar getLetzterZugriffAktionAusfuehren()
	{
		return this.letzterZugriffAktionAusfuehren;
	}

	public void setLetzterZugriffAktionAusfuehren(Calendar letzterZugriff)
	{
		this.letzterZugriffAktionAusfuehren = letzterZugriff;
	}

	public Calendar getLetzterGueltigerZugriffAktionAusfuehren()
	{
		return this.letzterGueltigerZugriffAktionAusfuehren;
	}

	public void setLetzterGueltigerZugriffAktionAusfuehren(Calendar letzterGueltigerZugriff)
	{
		this.letzterGueltigerZugriffAktionAusfuehren = letzterGueltigerZugriff;
	}
	
	public int getZyklusPollbetrieb()
	{
		return this.zyklusPollbetrieb;
	}

	public void setZyklusPollbetrieb(int zyklus)
	{
		this.zyklusPollbetrieb = zyklus;
	}

	public Calendar getLetzterZugriffPollbetrieb()
	{
		return this.letzterZugriffPollbetrieb;
	}

	public void setLetzterZugriffPollbetrieb(Calendar letzterZugriff)
	{
		this.letzterZugriffPollbetrieb = letzterZugriff;
	}
	
	public Calendar getLetzterGueltigerZugriffPollbetrieb()
	{
		return this.letzterGueltigerZugriffPollbetrieb;
	}

	public void setLetzterGueltigerZugriffPollbetrieb(Calendar letzterGueltigerZugriff)
	{
		this.letzterGueltigerZugriffPollbetrieb = letzterGueltigerZugriff;
	}

	public DefaultMutableTreeNode getTreeNode()
	{
		// One child is added per setting, then subtrees from gebaeude, device and the managers.
		// device must already be set, for example by a subclass's init, or device.getTreeNode
		// throws a NullPointerException.
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(this.toString());
		
		node.add(new DefaultMutableTreeNode("ID = " + id));
		node.add(new DefaultMutableTreeNode("Bezeichnung = " + bezeichnung));
		node.add(new DefaultMutableTreeNode("Symbol = " + symbol));
		node.add(new DefaultMutableTreeNode("Protokoll = " + protokoll));
		
		node.add(gebaeude.getTreeNode());

		node.add(new DefaultMutableTreeNode("Typ = " + typ));
		node.add(new DefaultMutableTreeNode("Position x = " + position_x));
		node.add(new DefaultMutableTreeNode("Position y = " + position_y));
		node.add(new DefaultMutableTreeNode("Baudrate = " + commDefinition.baud));
		node.add(new DefaultMutableTreeNode("Datenbits = " + commDefinition.data));
		node.add(new DefaultMutableTreeNode("Parit\u2030t = " + commDefinition.paritaet));
		node.add(new DefaultMutableTreeNode("Stopbits = " + commDefinition.stop));
		node.add(new DefaultMutableTreeNode("One-Click-Terminalaktion = " + oneclickterminalaktion_id));
		node.add(new DefaultMutableTreeNode("One-Click-Terminalaktion-Bezeichnung = " + oneclickterminalaktion_bezeichnung));
		node.add(device.getTreeNode());
		node.add(myPersonalManager.getTreeNodes());
		node.add(myKFZManager.getTreeNodes());
		node.add(myAbarbeitungEinzelnManager.getTreeNodes());
		node.add(myTerminalaktionManager.getTreeNodes());
		node.add(myOptokopplerManager.getTreeNodes());
		node.add(myEreignisManager.getTreeNodes());

		
		return node;
	
	}

	/**
	 * The XML is built by string concatenation. Both bezeichnung texts go through
	 * TH_Utility.TH_XMLText, while symbol and the numbers are inserted as they are. Without detail
	 * only id, name, symbol and position are written. With detail a section chosen by
	 * darstellungstyp is added; any type other than 1 to 5 adds nothing.
	 */
	public String getXMLDaten(boolean detail, int darstellungstyp, int testBetriebTerminalZaehler)
	{
		String daten = "";
		
		daten = "<TERMINAL>";
		daten += "<TERMINAL-ID>" + id + "</TERMINAL-ID>";
		daten += "<TERMINAL-BEZEICHNUNG>" + TH_Utility.TH_XMLText(bezeichnung) + "</TERMINAL-BEZEICHNUNG>";
		daten += "<TERMINAL-SYMBOL>" + symbol + "</TERMINAL-SYMBOL>";
		daten += "<TERMINAL-X>" + position_x + "</TERMINAL-X>";
		daten += "<TERMINAL-Y>" + position_y + "</TERMINAL-Y>";

		if(detail)
		{
			switch(darstellungstyp)
			{
				case 1:
				case 2:

					daten += "<TERMINAL-ZUSTANDSLISTE></TERMINAL-ZUSTANDSLISTE>";
					daten += this.myOptokopplerManager.getXMLListe();
					// In test mode the event list comes from the global Main.myPersonalManager,
					// keyed by testBetriebTerminalZaehler, instead of this terminal's
					// EreignisManager.
					if(Main.getTestBetrieb() == false)
					{
						daten += this.myEreignisManager.getXMLListe();
					}
					else
					{
						daten += Main.myPersonalManager.getXMLEreignisListe(testBetriebTerminalZaehler);
					}
					daten += this.myTerminalaktionManager.getXMLListe();
					break;

				case 3:
					daten += "<TERMINAL-ZUSTANDSLISTE></TERMINAL-ZUSTANDSLISTE>";
					daten += this.myOptokopplerManager.getXMLListe();
					daten += this.myKFZManager.getXMLTabellenListe();
					daten += this.myTerminalaktionManager.getXMLListe();
					break;

				case 4:

					// Type 4 produces the type 1/2 output preceded by the one-click action id and
					// name.
					daten += "<ONE-CLICK-AKTIONEN-ID>" + oneclickterminalaktion_id + "</ONE-CLICK-AKTIONEN-ID>";
					daten += "<ONE-CLICK-AKTIONEN-BEZEICHNUNG>" + TH_Utility.TH_XMLText(oneclickterminalaktion_bezeichnung) + "</ONE-CLICK-AKTIONEN-BEZEICHNUNG>";

					daten += "<TERMINAL-ZUSTANDSLISTE></TERMINAL-ZUSTANDSLISTE>";
					daten += this.myOptokopplerManager.getXMLListe();
					if(Main.getTestBetrieb() == false)
					{
						daten += this.myEreignisManager.getXMLListe();
					}
					else
					{
						daten += Main.myPersonalManager.getXMLEreignisListe(testBetriebTerminalZaehler);
					}
					daten += this.myTerminalaktionManager.getXMLListe();
					break;

				case 5:
					daten += "<TERMINAL-ZUSTANDSLISTE></TERMINAL-ZUSTANDSLISTE>";
					daten += this.myOptokopplerManager.getXMLListe();
					daten += "<TABELLEN-LISTE>";
					// Slots 1 to 32 are scanned in order. A slot is written only if a KFZ is found
					// for it and its getFach value lies in 1..32, so empty slots are left out
					// rather than written empty.
					for(int platz = 1; platz <= 32; platz++)
					{
						KFZ kfz = this.myKFZManager.getKFZFromFach(platz);
						if(kfz != null)
						{
							if( (kfz.getFach() > 0) && (kfz.getFach() <= 32) )
							{
								daten += "<PLATZ>";
								daten += "<PLATZNR>" + platz + "</PLATZNR>";
								// The symbol is gruen when getAufParkplatz is true, otherwise rot.
								if(kfz.getAufParkplatz() == true)
								{
									daten += "<SYMBOL>gruen</SYMBOL>";
								}
								else
								{
									daten += "<SYMBOL>rot</SYMBOL>";
								}
								daten += "<TEXT1>" + TH_Utility.TH_XMLText(kfz.bezeichnung) + "</TEXT1>";
								daten += "<TEXT2>" + "</TEXT2>";
								
								
								daten += "<AKTIONEN-LISTE>";
		
								daten += "<AKTION>";
								// Every listed slot offers the same two fixed actions, with ids
								// 2401 and 2402.
								daten += "<AKTIONEN-ID>2401</AKTIONEN-ID>";
								daten += "<SYMBOL></SYMBOL>";
								daten += "<AKTIONEN-BEZEICHNUNG>Entnahme</AKTIONEN-BEZEICHNUNG>";
								daten += "</AKTION>";
								
								daten += "<AKTION>";
								daten += "<AKTIONEN-ID>2402</AKTIONEN-ID>";
								daten += "<SYMBOL></SYMBOL>";
								daten += "<AKTIONEN-BEZEICHNUNG>Rueckgabe</AKTIONEN-BEZEICHNUNG>";
								daten += "</AKTION>";
								
								daten += "</AKTIONEN-LISTE>";
								daten += "</PLATZ>";
							}
						}
					}
					daten += "</TABELLEN-LISTE>";
					
					daten += this.myTerminalaktionManager.getXMLListe();
					break;
			}
		}

		daten += "</TERMINAL>";
		
		return daten;
	
	}
	
	public boolean getBusy()
	{
		return this.busy;
	}

	public void setBusy(boolean busy)
	{
		// Releasing (busy false) skips the loop and clears the flag directly. Claiming tries up to
		// 2500 times with TH_sleep(250) between tries, for 2500 × 250 = 625000 sleep units in
		// total.
		if(busy)
		{
			// The loop ends early as soon as this thread takes the free flag; the test and the
			// set are one step, so two threads never both take it.
			for(int i = 0; i < 2500; i++)
			{
				synchronized(this)
				{
					if(this.busy == false)
					{
						this.busy = true;
						return;
					}
				}
				TH_Utility.TH_sleep(250);
			}
		}
		
		// Reached when releasing, or when claiming after all 2500 tries found the flag taken. In
		// both cases the flag is written without the lock, so an exhausted claim still sets busy
		// to true and returns.
		this.busy = busy;
	}

	/**
	 * Returns this terminal itself; the abstract getTerminal(Node) overload below is a separate
	 * method.
	 */
	public Terminal getTerminal()
	{
		return this;
	}

	
	/**
	 * Subclasses supply the device protocol. Every method below except init, melden, goOnline and
	 * getTerminal(Node) takes direkt as its first argument.
	 */
	public abstract void init();
	public abstract void melden();
	
	public abstract String sendString(boolean direkt, String kommando);
	public abstract void getOptokopplerStatus(boolean direkt, boolean anzeigen);
	public abstract void sendKommandosteuerung(boolean direkt, String kommando);
	public abstract void getDaten(boolean direkt);
	public abstract void pollbetrieb(boolean direkt);
	public abstract boolean goOnline();
	public abstract boolean kfz_laden(boolean direkt, KFZ kfz);
	public abstract boolean fachinitialisierung(boolean direkt);
	public abstract boolean relaisSetzen(boolean direkt, boolean an);
	public abstract boolean relaisSetzenSekunden(boolean direkt, int sekunden);
	public abstract boolean getTerminal(Node node);
	public abstract String nurLesen(boolean direkt);
	public abstract boolean datumzeitSetzen(boolean direkt, Calendar zeitpunkt);
	public abstract boolean maInfoLaden(boolean direkt, String nummer, String name, String vorname, boolean alle);
}
