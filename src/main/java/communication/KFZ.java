/*
 * Holds one vehicle: id and label, a FACH number, odometer value, whether it stands on the parking
 * place, six query flags, and an AusweisManager for its cards. Leaving the parking place through
 * setAufParkplatz with doWriteInfo stores the operator's name in a file under Daten/kfz, which
 * getName reads back and getXMLTabellenDatenExt shows; returning deletes it. The XML builders and
 * getTreeNode render the current fields, while getKM and kmSpeichern read and write the odometer
 * in the DS_Tag table, keyed by the id right-aligned to eight characters.
 */
package communication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

//##############################################################################
public class KFZ extends BasisObjekt {

  //*****************************************
  public String id;
  public String bezeichnung;
  /**
   * Written out as FACH in getXMLDaten and as a line in getTreeNode.
   */
  private int fach;
  private int kmStand;
  private boolean aufParkplatz;
  private boolean keineKMEingabe;
  /**
   * This and letztesTerminal are only stored and returned by their setter and getter pairs; no
   * other method here uses them.
   */
  private Personal letztesPersonal;
  private Terminal letztesTerminal;
  /**
   * The six abfrage flags start false and change only through their setters; no method of this
   * class reads them itself.
   */
  private boolean abfrage_Berechtigung = false; 
  private boolean abfrage_Plan = false;
  private boolean abfrage_Vieraugenprinzip = false; 
  private boolean abfrage_Grund = false; 
  private boolean abfrage_Kostenst = false; 
  private boolean abfrage_KM = false; 
    
  //*****************************************
  public AusweisManager myAusweisManager = new AusweisManager();
  //*****************************************
  public Vector myListeners = new Vector();
  //*******************
  @Override
  public String toString(){
    // Also the label of the root node built by getTreeNode.
    return id + "/" + bezeichnung;
  }
    
  //*******************
  public void addKFZListener(KFZListener kl){
    myListeners.add(kl);
  }

    public int getFach() {
        return fach;
    }

    public void setFach(int fach) {
        this.fach = fach;
    }

    public int getKMStand() {
        return kmStand;
    }

    public void setKMStand(int kmStand) {
        this.kmStand = kmStand;
    }

    public boolean getAufParkplatz() {
        return aufParkplatz;
    }

    public void setAufParkplatz(boolean aufParkplatz, Personal personal, boolean doWriteInfo) {
        // The state changes even when doWriteInfo is false; only the name file is then left
        // untouched.
        this.aufParkplatz = aufParkplatz;
        if (doWriteInfo) {
            writeInfo(personal, aufParkplatz);
        }
    }

    public boolean getAbfrage_Berechtigung() {
        return abfrage_Berechtigung;
    }

    public void setAbfrage_Berechtigung(boolean abfrage_Berechtigung) {
        this.abfrage_Berechtigung = abfrage_Berechtigung;
    }

    public boolean getAbfrage_Plan() {
        return abfrage_Plan;
    }

    public void setAbfrage_Plan(boolean abfrage_Plan) {
        this.abfrage_Plan = abfrage_Plan;
    }

    public boolean getAbfrage_Vieraugenprinzip() {
        return abfrage_Vieraugenprinzip;
    }

    public void setAbfrage_Vieraugenprinzip(boolean abfrage_Vieraugenprinzip) {
        this.abfrage_Vieraugenprinzip = abfrage_Vieraugenprinzip;
    }

    public boolean getAbfrage_Grund() {
        return abfrage_Grund;
    }

    public void setAbfrage_Grund(boolean abfrage_Grund) {
        this.abfrage_Grund = abfrage_Grund;
    }

    public boolean getAbfrage_Kostenst() {
        return abfrage_Kostenst;
    }

    public void setAbfrage_Kostenst(boolean abfrage_Kostenst) {
        this.abfrage_Kostenst = abfrage_Kostenst;
    }

    public boolean getAbfrage_KM() {
        return abfrage_KM;
    }

    public void setAbfrage_KM(boolean abfrage_KM) {
        this.abfrage_KM = abfrage_KM;
    }

    public boolean getKeineKMEingabe() {
        return keineKMEingabe;
    }

    public void setKeineKMEingabe(boolean keineKMEingabe) {
        this.keineKMEingabe = keineKMEingabe;
    }

    
    /*
     * Methode, um Bediener auf dem Auto anzuzeigen
     */
    public void writeInfo(Personal personal, boolean aufParkplatz) {

        // Keeps one file per vehicle, Daten/kfz/<id>.dat, holding "Nachname Vorname" while the
        // vehicle is away from the parking place. It is deleted on return. mkdir creates only the
        // last directory level, so Daten must already exist; if creation fails nothing is written.
        try {
            String directory = "Daten/kfz";
            File dir = new File(directory);
            if (!dir.exists()) {
                if (!dir.mkdir()) {
                    System.out.println("mkdir war nicht erfolgreich");
                    return;
                } else {
                    System.out.println("mkdir war  erfolgreich");
                }
            }
            // wenn nicht auf dem Parkplatz, dann abspeichern
            if (aufParkplatz == false) {

                // Without a complete name nothing is written, and a file left from an earlier trip
                // stays as it was.
                if (personal == null || personal.nachname == null  || personal.vorname == null) {
                    // keine Aktion
                } else {
                    
                    // The id is trimmed, so ids that differ only in surrounding spaces share one
                    // file; getName builds the same path.
                    String filename = directory + "/" + id.trim() + ".dat";
                    try (FileOutputStream filewrite = new FileOutputStream(filename)) {
                        String name = personal.nachname.trim() + " " + personal.vorname.trim(); 
                        // The bytes use the platform default charset, the same one getName decodes
                        // with.
                        filewrite.write(name.getBytes());
                    }
                }
                
            }
            else {
                // wenn auf dem Parkplatz, dann Datei löschen
                String filename = directory + "/" + id.trim() + ".dat";
                File file = new File(filename);

                if (file.exists()) {
                    file.delete();
                }
            }

        } //  End Speichern
        catch (IOException e) { 
            TH_Utility.exceptionlog(e, true, true);
        } catch (Exception e) {
            TH_Utility.exceptionlog(e, true, true);
        }
    }
    
    /*
     * Methode, um Bediener auf dem Auto anzuzeigen
     */
    public String getName() {

        String daten = ""; 
        // Dateibereich
        byte buffer[] = new byte[4000];

        // Dateiname
        String filename = "Daten/kfz/" + id.trim() + ".dat";

        // A missing file, as after a return to the parking place, makes the IOException be printed
        // and the empty string be returned.
        try (FileInputStream fileread = new FileInputStream(filename)) { 

            // One read call takes at most 4000 bytes, so anything beyond that is not returned.
            int len = fileread.read(buffer, 0, buffer.length);

            daten = new String(buffer, 0, len);

        } // end try 
        catch (IOException e) { 
            System.out.println(e);
        }
        return daten;
    }

    public Personal getLetztesPersonal() {
        return letztesPersonal;
    }

    public void setLetztesPersonal(Personal letztesPersonal) {
        this.letztesPersonal = letztesPersonal;
    }

    public Terminal getLetztesTerminal() {
        return letztesTerminal;
    }

    public void setLetztesTerminal(Terminal letztesTerminal) {
        this.letztesTerminal = letztesTerminal;
    }

    //**********************************
  public Ausweis getAusweis(int index){
    try
    { 
      Iterator iterator = myAusweisManager.getVector().iterator(); 
      if (iterator.hasNext()){
        Ausweis ausweis = (Ausweis)iterator.next();
        return ausweis;
      }
    }
    catch(ConcurrentModificationException e)
    {
        TH_Utility.exceptionlog(e, true, true);
    }
    return null;
  }
  
  //**********************************
    public DefaultMutableTreeNode getTreeNode() {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(toString());
        node.add(new DefaultMutableTreeNode("ID = " + id));
        node.add(new DefaultMutableTreeNode("Bezeichnung = " + bezeichnung));
        node.add(new DefaultMutableTreeNode("Fach = " + fach));
        node.add(new DefaultMutableTreeNode("km-Stand = " + kmStand));
        node.add(new DefaultMutableTreeNode("auf Parkplatz = " + aufParkplatz));
        // The cards appear as one subtree below the vehicle's own field lines.
        node.add(myAusweisManager.getTreeNodes());
        return node;
    }

  //**********************************
    public String getXMLTabellenDaten(boolean detail) {
        String daten = "";
        // Only a vehicle on the parking place produces a row; otherwise the empty string is
        // returned, and appending it adds nothing.
        if (aufParkplatz == true) {
            daten = "<TABELLE>";
            daten = daten + "<SYMBOL>Bildchen</SYMBOL>";
            daten = daten + "<TEXT1>" + TH_Utility.TH_XMLText(bezeichnung) +    "</TEXT1>";
            daten = daten + "<TEXT2></TEXT2>";
            daten = daten + "</TABELLE>";
        }
        return daten;
    }

    public String getXMLTabellenDatenExt(boolean detail) {
        String daten = "";

        // wenn das KFZ an einem Terminal auf dem Parkplatz steht, dann ignorieren...
        try {
            // Looks up this vehicle's id, ignoring case, among the vehicles of every terminal in
            // Main.myTerminalManager; if any of those copies is on the parking place no row is
            // produced. Example: terminals A and B both list id 12, A's copy away and B's on the
            // place, so the result is the empty string.
            Iterator iterator = Main.myTerminalManager.getVector().iterator();
            while (iterator.hasNext()) {
                Terminal terminal = (Terminal) iterator.next();
                Iterator iterator_kfz = terminal.myKFZManager.getVector().iterator();
                while (iterator_kfz.hasNext()) {
                    KFZ kfzExt = (KFZ) iterator_kfz.next();
                    if ((this.id.equalsIgnoreCase(kfzExt.id))) {
                        if (kfzExt.aufParkplatz == true) {
                            // kick it !
                            return "";
                        }
                        // nur der erste Treffer je Terminal zählt
                        break;
                    }
                }
            } // end while
        } catch (ConcurrentModificationException e) {
            // After a concurrent modification the row is still built, as if no copy on the parking
            // place had been found.
            TH_Utility.exceptionlog(e, true, true);
        }
        daten = "<TABELLE>";
        daten = daten + "<SYMBOL>Bildchen</SYMBOL>";
        daten = daten + "<TEXT1>" + TH_Utility.TH_XMLText(bezeichnung) +    "</TEXT1>";
        // TEXT2 carries the operator name from the per-vehicle file, empty when no file exists.
        daten = daten + "<TEXT2>" + getName() + "</TEXT2>";
        daten = daten + "</TABELLE>";
        return daten;
    }
 
  //**********************************
  public String getXMLDaten(boolean detail) {
    String daten = "";

    // All fields are written whatever detail is, with aufParkplatz rendered as true or false.
    daten = "<KFZ>";
    daten = daten + "<KFZ-ID>" + id + "</KFZ-ID>";
    daten = daten + "<BEZEICHNUNG>" + TH_Utility.TH_XMLText(bezeichnung) +    "</BEZEICHNUNG>";
    daten = daten + "<FACH>" + fach +     "</FACH>";
    daten = daten + "<KM-STAND>" + kmStand +  "</KM-STAND>";
    daten = daten + "<AUF-PARKPLATZ>" + aufParkplatz +  "</AUF-PARKPLATZ>";
    daten = daten + "</KFZ>";
    return daten;
  }
  
    public int getKM() {

        // formatieren und Select vorbereiten
        String ds_tag = String.format("%8s", id.trim());
        // einfache Hochkommas verdoppeln, damit die ID den SQL-String nicht verlassen kann
        String ds_tagSql = ds_tag.replace("'", "''");
        String select = " Select KM  From DS_Tag  Where  " + "DS_Tag = '" + ds_tagSql + "'"; 
        String dummy[] = TH_UtilitySQL.TH_SQL_Select(select, 1); 
        
        int km = 0;
        
        try {
        // A null first entry or non-numeric text raises NumberFormatException and a null array
        // raises NullPointerException; both are logged and 0 is returned, so 0 also stands for a
        // missing row.
        km = Integer.parseInt(dummy[0]);
        } catch (NumberFormatException e) {
            TH_Utility.exceptionlog(e, true, true);
        } catch (NullPointerException e) {
            TH_Utility.exceptionlog(e, true, true);
        }
        return km;
    }
    
    /*
     * Methode für SQL-UPDATE des Kilometerstandes beim Fahrzeug
     */
    public boolean kmSpeichern(int km) {

        String updateCW = "";
        // formatieren und Update vorbereiten
        String ds_tag = String.format("%8s", id.trim());
        
        // einfache Hochkommas verdoppeln, damit die ID den SQL-String nicht verlassen kann
        String ds_tagSql = ds_tag.replace("'", "''");
        
        // km is padded to eight characters with %8d, e.g. 1234 gives four spaces followed by 1234,
        // placed unquoted into the statement.
        updateCW = " Update DS_Tag  Set" + " KM = " + String.format("%8d", km) + " Where " + " DS_Tag = " +
                "'" + ds_tagSql + "'";
        TH_UtilitySQL.TH_SQL_Statement(updateCW);
        // true is returned in every case; the outcome of the statement is not passed back.
        return true;
    }
} // end class
//##############################################################################
