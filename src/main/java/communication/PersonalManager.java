/*
 * Holds an in-memory list of Personal records read from XML, answers card and external-id lookups
 * against that list, and queries SQL tables to find a card holder, their workstation slots and
 * their time-plan permission. getPersonals fills the shared vector, and the list-based lookups and
 * the tree and XML builders then walk that same vector. The three-argument getPersonalFromAusweis
 * writes the found holder into an Ereignis. berechtigung, getAnzahlPlaetzeFromTerminal and
 * getPlatzNrFromTerminal read ereignis.personal.id, so they depend on that record having been
 * filled in mode 1 first.
 */
package communication;

import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PersonalManager extends BasisObjektManager {
  /**
   * Raw Vector of Personal; getVector hands out this same instance, so callers see and can change
   * the live list.
   */
  Vector myPersonals = new Vector();

  public PersonalManager() {
    // Sets the inherited SerializeFilename field to a path under the Daten directory.
    SerializeFilename = "Daten/PersonalManager.ser";
  }

  /**
   * No duplicate check: the same person can be added twice, and lookups return whichever entry
   * comes first.
   */
  public void addPersonal(Personal personal){
    myPersonals.add(personal);
  }

  /**
   * Only persons already in the list get the listener; any added later do not. If the list changes
   * during the loop, the exception is logged and the remaining persons are skipped.
   */
  public void addAllPersonalsListener(PersonalListener pl) {
      try {
          Iterator i = getVector().iterator();
          while (i.hasNext()) {
              Personal personal = (Personal) i.next();
              personal.addPersonalListener(pl);
          }
      }
      catch(ConcurrentModificationException e) {
          TH_Utility.exceptionlog(e, true, true);
      }
  }

  public Vector getVector() {
    return myPersonals;
  }

  public void getPersonals (Node node) {
    // Each non-text child node becomes one Personal. The first pass counts text nodes so a node
    // with only whitespace text, or no children, returns early without touching the list. For
    // example, 5 children that are all text give 5 - 5 = 0 and an immediate return.
    NodeList list = node.getChildNodes();
    Node childnode;
    int length = list.getLength();
    int whitespaces = 0;

    for (int i = 0; i < length; i++) {
      childnode = list.item(i);
      if (childnode.getNodeType() == Node.TEXT_NODE) {
        whitespaces++;
      }
    }

    if (length-whitespaces <= 0) {
      return;
    }

    whitespaces = 0;

    for (int i = 0; i < length; i++) {
      childnode = list.item(i);
      if (childnode.getNodeType() == Node.TEXT_NODE) {
        whitespaces++;
      }
      else {
        Personal personal = new Personal();
        personal.id = TH_XML_Node.getChildNode(childnode, "PERSONAL-ID").getTextContent();
        // extID defaults to 0. A missing or non-numeric EXT_ID raises an exception that is logged,
        // and extID stays 0.
        personal.extID = 0;
        try {
          personal.extID = Integer.parseInt(TH_XML_Node.getChildNode(childnode, "PERSONAL-EXT_ID").getTextContent());
        }
        catch (NumberFormatException e) { TH_Utility.exceptionlog(e, true, true); }
        catch (NullPointerException e) { TH_Utility.exceptionlog(e, true, true); };
        personal.vorname   = TH_XML_Node.getChildNode(childnode, "PERSONAL-VORNAME").getTextContent();
        personal.nachname  = TH_XML_Node.getChildNode(childnode, "PERSONAL-NACHNAME").getTextContent();
        personal.bild      = TH_XML_Node.getChildNode(childnode, "PERSONAL-BILD").getTextContent();
        // relais is optional: a NullPointerException while reading it is swallowed without
        // logging.
        try {
          personal.relais = TH_XML_Node.getChildNode(childnode, "PERSONAL-RELAIS").getTextContent();
        } catch(NullPointerException e) {}
        // Cards nested under AUSWEIS-LISTE are loaded into this person's own AusweisManager before
        // the person is added.
        personal.myAusweisManager.getAusweise(TH_XML_Node.getChildNode(childnode, "AUSWEIS-LISTE"));

        addPersonal(personal);
      }
    }
  }

  /**
   * Linear search over every person and each of their cards, comparing ausweisdaten
   * case-insensitively with both ausweis and ausweis2. The first hit wins. It returns null when
   * nothing matches, when ausweisdaten is null, or after a logged concurrent modification.
   */
  public Personal getPersonalFromAusweis(String ausweisdaten) {
    try {
      Iterator i = getVector().iterator();
      while (i.hasNext()) {
        Personal personal = (Personal) i.next();
        Iterator ausweisIterator = personal.myAusweisManager.getVector().iterator();
        while (ausweisIterator.hasNext()) {
          Ausweis ausweis = (Ausweis) ausweisIterator.next();
          if(ausweis.ausweis.equalsIgnoreCase(ausweisdaten)) {
            return personal;
          }
          else if(ausweis.ausweis2.equalsIgnoreCase(ausweisdaten)) {
            return personal;
          }
        }
      }
    }
    catch(ConcurrentModificationException e) {
        TH_Utility.exceptionlog(e, true, true);
    }
    return (Personal)null;
  }

  // Doppelt einfache Anführungszeichen, damit der Wert als SQL-Literal sicher ist
  private static String escapeSql(String value) {
    // String.valueOf turns a null value into the text null rather than an empty literal, and it's
    // becomes it''s.
    return String.valueOf(value).replace("'", "''");
  }

  /**
   * With mode 1, the proxy code is taken from ereignis.ausweis and the result goes to
   * ereignis.personal. With any other mode, the code is ausweisdaten and the result goes to
   * personalVieraugenprinzip. The proxy code is first mapped to a card number in Ausweis, then
   * matched against Arbeitne.
   */
  public boolean getPersonalFromAusweis(String ausweisdaten, Ereignis ereignis, int mode) {
    try {
      String select;
      if (mode == 1) {
        select = "Select Nummer From Ausweis Where Proxycode = '"+escapeSql(ereignis.ausweis)+"'";
      }
      else {
        select = "Select Nummer From Ausweis Where Proxycode = '"+escapeSql(ausweisdaten)+"'";
      }
      String[] ausweis = TH_UtilitySQL.TH_SQL_Select(select, 1);
      String[] arbeitne = new String[0];
      // The target record is replaced by a fresh Personal with empty strings before any result is
      // read, so a holder from an earlier call never carries over.
      if (mode == 1) {
        ereignis.personal = new Personal();
        ereignis.personal.id = "";
        ereignis.personal.vorname = "";
        ereignis.personal.nachname = "";
        ereignis.personal.bild = "";
        ereignis.personal.kostenst = "";
      }
      else {
        ereignis.personalVieraugenprinzip = new Personal();
        ereignis.personalVieraugenprinzip.id = "";
        ereignis.personalVieraugenprinzip.vorname = "";
        ereignis.personalVieraugenprinzip.nachname = "";
        ereignis.personalVieraugenprinzip.bild = "";
        ereignis.personalVieraugenprinzip.kostenst = "";
      }

      // A null first column from the Ausweis query means no card number was found, so the method
      // falls through to the failure branch below.
      if (ausweis[0] != null) {
        select = "Select Arbeitnehm, Vorname, Nachname, Picturefile, Termgruppe, Kostenst From Arbeitne Where Ausweis = '" + escapeSql(ausweis[0]) + "'";
        arbeitne = TH_UtilitySQL.TH_SQL_Select(select, 6);
        // The Arbeitne columns Ausweis, then Ausweis2 to Ausweis5, are tried in order, and the
        // search stops at the first column that yields a row.
        if (arbeitne[0] == null) {
          select = "Select Arbeitnehm, Vorname, Nachname, Picturefile, Termgruppe, Kostenst From Arbeitne Where Ausweis2 = '" + escapeSql(ausweis[0]) + "'";
          arbeitne = TH_UtilitySQL.TH_SQL_Select(select, 6);
        }
        if (arbeitne[0] == null) {
          select = "Select Arbeitnehm, Vorname, Nachname, Picturefile, Termgruppe, Kostenst From Arbeitne Where Ausweis3 = '" + escapeSql(ausweis[0]) + "'";
          arbeitne = TH_UtilitySQL.TH_SQL_Select(select, 6);
        }
        if (arbeitne[0] == null) {
          select = "Select Arbeitnehm, Vorname, Nachname, Picturefile, Termgruppe, Kostenst From Arbeitne Where Ausweis4 = '" + escapeSql(ausweis[0]) + "'";
          arbeitne = TH_UtilitySQL.TH_SQL_Select(select, 6);
        }
        if (arbeitne[0] == null) {
          select = "Select Arbeitnehm, Vorname, Nachname, Picturefile, Termgruppe, Kostenst From Arbeitne Where Ausweis5 = '" + escapeSql(ausweis[0]) + "'";
          arbeitne = TH_UtilitySQL.TH_SQL_Select(select, 6);
        }
        // Only columns 0, 1, 2, 4 and 5 are copied. Picturefile at index 3 is not read, so bild
        // keeps the empty string set above.
        if (arbeitne[0] != null) {
          if (mode == 1) {
            ereignis.personal.id = arbeitne[0];
            ereignis.personal.vorname = arbeitne[1];
            ereignis.personal.nachname = arbeitne[2];
            ereignis.personal.termgruppe = arbeitne[4];
            ereignis.personal.kostenst = arbeitne[5];
          }
          else {
            ereignis.personalVieraugenprinzip.id = arbeitne[0];
            ereignis.personalVieraugenprinzip.vorname = arbeitne[1];
            ereignis.personalVieraugenprinzip.nachname = arbeitne[2];
            ereignis.personalVieraugenprinzip.termgruppe = arbeitne[4];
            ereignis.personalVieraugenprinzip.kostenst = arbeitne[5];
          }
          return true;
        }
      }
      // On no match, and in the catch below, the record of this mode is set to null and false
      // is returned.
      if (mode == 1) ereignis.personal = (Personal)null; else ereignis.personalVieraugenprinzip = (Personal)null;
      return false;
    }
    catch(Exception e) {
      TH_Utility.exceptionlog(e, true, true);
      if (mode == 1) ereignis.personal = (Personal)null; else ereignis.personalVieraugenprinzip = (Personal)null;
      return false;
    }
  }

  /**
   * Returns true when the person has a week plan for this terminal and slot, and either
   * abfrage_Plan is false or the event time falls inside one of the day plan's five windows. A
   * null ereignis.personal ends in the catch and returns false.
   */
  public boolean berechtigung(int platz, Ereignis ereignis, boolean abfrage_Plan) {
    String select = "";
    String[] t_pl_arb = new String[0];
    String zeitplan = null;
    String tagesplan = null;
    boolean berechtigung = false;

    try {
      // select wplan from t_pl_arb where arbeitnehm = ereignis.personal.id and terminal = ereignis.terminal.id
      select =
      "Select WPlan From T_Pl_Arb Where Arbeitnehm = '"+escapeSql(ereignis.personal.id)+"' and "+
      "Terminal = "+"'"+String.format("%8d", ereignis.terminal_id)+"' and "+
      "Platz = "+platz;
      // The Terminal column is compared with the id right-aligned in eight characters, so
      // terminal_id 42 is sent as six spaces followed by 42.
      t_pl_arb = TH_UtilitySQL.TH_SQL_Select(select, 1);
      if (t_pl_arb[0] != null) {
        // zeitplan enthält den Namen des Zeitplans
        zeitplan = t_pl_arb[0];
      }

      // abfrage_Plan erlaubt die Abfrage des Zeitplans
      if (zeitplan != null) {
        if (!abfrage_Plan) {
          // zeitplan ist gefüllt
          return true;
        }

        // select tplan_mo, tplan_di, tplan_mi, tplan_do, tplan_fr, tplan_sa, tplan_so from zt_wplp where Wplan = zeitplan
        select =
        "Select TPlan_Mo, TPlan_Di, TPlan_Mi, TPlan_Do, TPlan_Fr, TPlan_Sa, TPlan_So From ZT_WPlP Where WPlan = '"+escapeSql(zeitplan)+"'";
        String[] zt_WPlP = TH_UtilitySQL.TH_SQL_Select(select, 7);
        // wochentag wird auf den ermittelten Eintrag des Zeitplans gelegt
        int wochentag = ereignis.timestamp.get(Calendar.DAY_OF_WEEK)-2;
        // Calendar numbers Sunday as 1 and Saturday as 7, so Monday 2 maps to index 0 (TPlan_Mo)
        // and Saturday 7 maps to 5. Sunday 1 gives -1, which is wrapped to 6 (TPlan_So).
        if (wochentag < 0) {
          wochentag = 6;
        }
        // A null entry for that weekday leaves tagesplan null, so no time check runs and the
        // result is false.
        tagesplan = zt_WPlP[wochentag];
      }

      if (tagesplan != null) {
        // select zeit1von, zeit1bis, zeit2von, zeit2bis, zeit3von, zeit3bis, zeit4von, zeit4bis, zeit5von, zeit5bis From
        // zt_tplp where tplan = tplan_wochentag
        select =
        "Select Zeit1Von, Zeit1Bis, Zeit2Von, Zeit2Bis, Zeit3Von, Zeit3Bis, Zeit4Von, Zeit4Bis, Zeit5Von, Zeit5Bis From ZT_TPlP Where TPlan = '"+escapeSql(tagesplan)+"'";
        String[] zt_TPlP = TH_UtilitySQL.TH_SQL_Select(select, 10);
        // Windows default to 0..0. Parsing stops at the first bad or null value, so that window
        // and every later one keep equal bounds and are skipped in the loop.
        int[] zeitVon = { 0, 0, 0, 0, 0 };
        int[] zeitBis = { 0, 0, 0, 0, 0 };

        try {
          zeitVon[0] = Integer.parseInt(zt_TPlP[0]);
          zeitBis[0] = Integer.parseInt(zt_TPlP[1]);
          zeitVon[1] = Integer.parseInt(zt_TPlP[2]);
          zeitBis[1] = Integer.parseInt(zt_TPlP[3]);
          zeitVon[2] = Integer.parseInt(zt_TPlP[4]);
          zeitBis[2] = Integer.parseInt(zt_TPlP[5]);
          zeitVon[3] = Integer.parseInt(zt_TPlP[6]);
          zeitBis[3] = Integer.parseInt(zt_TPlP[7]);
          zeitVon[4] = Integer.parseInt(zt_TPlP[8]);
          zeitBis[4] = Integer.parseInt(zt_TPlP[9]);
        }
        catch (NumberFormatException e) { TH_Utility.exceptionlog(e, true, true); }
        catch (NullPointerException e) { TH_Utility.exceptionlog(e, true, true); };

        // Es wird geprüft ob eine der Zeiteinträge im Intervall 1 bis 5 den Zeitstempel umfassen
        // ergibt die Prüfung daß der Ereigniszeitstempel in einem der Zeitblöcke liegt ist die
        // Berechtigung gegeben
        for(int i=0; i<5; i++) {
          // Time is counted in minutes since midnight: 14:35 gives 14*60+35 = 875, which lies in a
          // window 480..1020. Both bounds are inclusive. A window whose start exceeds its end,
          // such as 1320..360, never matches.
          int aktuelleZeit = ereignis.timestamp.get(Calendar.HOUR_OF_DAY)*60 + ereignis.timestamp.get(Calendar.MINUTE);
          if (zeitVon[i] != zeitBis[i]) {
            if (zeitVon[i] <= aktuelleZeit) {
              if (zeitBis[i] >= aktuelleZeit) {
                // Zeitstempel liegt im Zeitblock i
                berechtigung = true;
                return berechtigung;
              }
            }
          }
        }
      }
      // Reached with false when there is no week plan, no day plan for the weekday, or no window
      // that covers the event time.
      return berechtigung;
    }
    catch(Exception e) {
      TH_Utility.exceptionlog(e, true, true);
      return false;
    }
  }



  /**
   * Counts the T_Pl_Arb rows for this person and terminal. It returns 0 when there are no rows,
   * the count cannot be parsed, or any exception occurs, such as a null ereignis.personal.
   */
  public int getAnzahlPlaetzeFromTerminal(Ereignis ereignis) {
    int anzahl = 0;
    try {
      String select =
      "Select Count(*) From t_pl_arb Where Arbeitnehm = '"+escapeSql(ereignis.personal.id)+"' and "+
      "Terminal = '"+String.format("%8d", ereignis.terminal_id)+"'";
      String[] t_pl_arb = TH_UtilitySQL.TH_SQL_Select(select, 1);
      if (t_pl_arb[0] != null)
      {
        try {
          anzahl = Integer.parseInt(t_pl_arb[0]);
        }
        catch (NumberFormatException e) { TH_Utility.exceptionlog(e, true, true); }
        catch (NullPointerException e) { TH_Utility.exceptionlog(e, true, true); };
      }
    }
    catch(Exception e){ TH_Utility.exceptionlog(e, true, true); }
    return anzahl;
  }

  /**
   * Reads only index 0 of the Platz result as the slot number. It yields 0 when nothing is found
   * or parsing fails.
   */
  public int getPlatzNrFromTerminal(Ereignis ereignis) {
    int platz = 0;
    try
    {
      String select =
      "Select Platz From t_pl_arb Where Arbeitnehm = '"+escapeSql(ereignis.personal.id)+"' and "+
      "Terminal = '"+String.format("%8d", ereignis.terminal_id)+"'";
      String[] t_pl_arb = TH_UtilitySQL.TH_SQL_Select(select, 1);
      if (t_pl_arb[0] != null)
      {
        try {
          platz = Integer.parseInt(t_pl_arb[0]);
        }
        catch (NumberFormatException e) { TH_Utility.exceptionlog(e, true, true); }
        catch (NullPointerException e) { TH_Utility.exceptionlog(e, true, true); };
      }
    }
    catch(Exception e) { TH_Utility.exceptionlog(e, true, true); }
    return platz;
  }

  /**
   * Returns the first person whose extID is equal. Since persons whose EXT_ID failed to parse hold
   * 0, asking for 0 returns the first of those.
   */
  public Personal getPersonalFromextID(int extID) {
    try {
      Iterator i = getVector().iterator();
      while (i.hasNext()) {
        Personal personal = (Personal) i.next();
        if (personal.extID == extID) {
          return personal;
        }
      }
    }
    catch(ConcurrentModificationException e) { TH_Utility.exceptionlog(e, true, true); }
    return (Personal)null;
  }

  /**
   * Builds a standalone model whose root is labelled Personen, with one subtree per person in list
   * order. On concurrent modification, the model holds the persons added so far.
   */
  public TreeModel getTreeModel() {
    DefaultMutableTreeNode root = new DefaultMutableTreeNode("Personen");
    try {
      Iterator i = myPersonals.iterator();
      while(i.hasNext()){
        Personal personal = (Personal)i.next();
        root.add(personal.getTreeNode());
      }
    }
    catch(ConcurrentModificationException e) { TH_Utility.exceptionlog(e, true, true); }
    TreeModel treeModel = new DefaultTreeModel(root);
    return treeModel;
  }

  public DefaultMutableTreeNode getTreeNodes() {
    // The label shows the size at call time, e.g. three persons give Personen (3).
    DefaultMutableTreeNode nodePersonals = new DefaultMutableTreeNode("Personen ("+getVector().size()+")");
    try {
      Iterator i_p = getVector().iterator();
      while (i_p.hasNext()) {
        Personal personal = (Personal)i_p.next();
        nodePersonals.add(personal.getTreeNode());
      }
    }
    catch(ConcurrentModificationException e) { TH_Utility.exceptionlog(e, true, true); }
    return nodePersonals;
  }

  public String getXMLListe() {
    // Each person's XML from getXMLDaten(true) is concatenated between the list tags. After a
    // logged concurrent modification, the partial list still receives its closing tag.
    String liste = "<PERSONAL-LISTE>";
    try {
      Iterator i = getVector().iterator();
      while (i.hasNext()) {
        Personal personal = (Personal) i.next();
        liste += personal.getXMLDaten(true);
      }
    }
    catch(ConcurrentModificationException e) { TH_Utility.exceptionlog(e, true, true); }
    liste += "</PERSONAL-LISTE>";
    return liste;
  }



    /**
     * Builds test events by moving a single Calendar backwards for each person in turn. Every step
     * subtracts 1 to 10 random minutes plus 60 times testBetriebTerminalZaehler. For example, with
     * a counter of 2 each step is 121 to 130 minutes, so the third person lands 363 to 390 minutes
     * before now.
     */
    public String getXMLEreignisListe(int testBetriebTerminalZaehler) {


    Calendar datumZeit = Calendar.getInstance();
    int zufall = 0;

    String liste = "<EREIGNIS-LISTE>";
    try {
      Iterator i = getVector().iterator();

      while (i.hasNext()) {
        // 1-10
        zufall = (int)((Math.random()*10)+1);
        zufall = zufall+(testBetriebTerminalZaehler*60);
        datumZeit.add(Calendar.MINUTE, -zufall);

        Personal personal = (Personal) i.next();
        liste += personal.getXMLEreignisDaten(true, datumZeit);
      }
    }
    catch(ConcurrentModificationException e) { TH_Utility.exceptionlog(e, true, true); }
    liste += "</EREIGNIS-LISTE>";
    return liste;
  }

  /**
   * Same pattern as getXMLListe, appending each person's getXMLTabellenDaten(true) inside
   * TABELLEN-LISTE tags.
   */
  public String getXMLTabellenListe() {
    String liste = "<TABELLEN-LISTE>";
    try {
      Iterator i = getVector().iterator();
      while (i.hasNext()) {
        Personal personal = (Personal) i.next();
        liste += personal.getXMLTabellenDaten(true);
      }
    }
    catch(ConcurrentModificationException e) { TH_Utility.exceptionlog(e, true, true); }
    liste += "</TABELLEN-LISTE>";
    return liste;
  }
}
