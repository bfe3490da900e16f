/*
 * Polls a database table of access events for this terminal and turns each new row into an
 * Ereignis, then runs the actions configured for the row's area and event type. Progress is kept
 * in lastEventID, which each query uses as a lower bound and which is written to a per-terminal
 * file after every row. getTerminal reads that file back, so it has to run before polling for the
 * terminal to resume where it stopped. Commands travel the other way as request text files dropped
 * into a directory. Most of the remaining terminal operations do nothing and return fixed values.
 */
package communication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

import org.w3c.dom.Node;

/**
* Terminal, dessen Ereignisse aus der PAC-Datenbank gelesen werden.
*/
public class TerminalPAC extends Terminal {

  /**
  * Speichert die eventID von PAC als Marker, wie weit das letzte Auslesen durchgeführt wurde.
  */
  int lastEventID = 0;

  /**
  * Merkt sich den Status des Optokopplers vom letzten Auslesen.
  */
  boolean optokopplerBestromt = false;

  public TerminalPAC() { }

  /**
   * Nothing to prepare here; the only state, the event marker, is loaded in getTerminal.
   */
  public void init() {
  }

  /**
  * Schreibt das Kommando als Request-Datei in das PAC-Verzeichnis.
  */
  public void sendKommandosteuerung(boolean direkt, String kommando) {
    // Picks a file name from the current time in milliseconds and retries while that file already
    // exists, so two commands in the same millisecond get distinct files.
    try {
      String dateiName;
      File fileExist;
      do {
        dateiName = "../../pac/request/request" + Calendar.getInstance().getTimeInMillis() + ".txt";
        fileExist = new File(dateiName);
      } while (fileExist.exists());
      FileOutputStream filewrite = new FileOutputStream(dateiName);
      if(kommando.equalsIgnoreCase("open")) {
        filewrite.write("23\n".getBytes());
        filewrite.write((String.format("%d\n", extID)).getBytes());
        filewrite.write("0\n".getBytes());
        filewrite.write("1\n".getBytes());
      }
      else if(kommando.equalsIgnoreCase("normal")) {
        filewrite.write("23\n".getBytes());
        filewrite.write((String.format("%d\n", extID)).getBytes());
        filewrite.write("3\n".getBytes());
      }
      filewrite.close();
    }
    catch (IOException e) {
      TH_Utility.exceptionlog(e, true, true);
    }
}

public void melden() {
  System.out.println("Ich bin ein PAC und heisse: " + this.bezeichnung);
}

/**
 * Sends nothing and always returns an empty string.
 */
public String sendString(boolean direkt, String befehl) {
return "";
}

  /**
   * Does nothing; the coupler state is updated from the event stream in xxxgetDaten instead.
   */
  public void getOptokopplerStatus(boolean direkt, boolean alarmeLoeschen) {

  }

public void getDaten(boolean direkt) {
  // Uses the connection shared through Main.myAllgemeinManager and skips the whole poll while it
  // is not connected.
  if(!Main.myAllgemeinManager.connectedPAC) return;

  try {
    Statement stmtPAC = Main.myAllgemeinManager.conPAC.createStatement();

    // Selects only events for this terminal's extID that lie above the marker, in ascending
    // EventID order, so the marker advanced per row only ever grows; with lastEventID 120, rows
    // 121 and 125 come back in that order.
    String sqlQueryPAC = "SELECT EventID, EventTypeID, KeyholderID, EventSourceID, DateTime, ExtraSourceID FROM Events WHERE EventSourceID = " + this.extID + " AND " + " EventID > " + this.lastEventID + " " + "ORDER BY EventID";
    ResultSet rSetPAC = stmtPAC.executeQuery(sqlQueryPAC);
    while(rSetPAC.next()) {
      // hole die Daten
      String id = rSetPAC.getString(1);
      String eventTypeID = rSetPAC.getString(2);
      String keyholderID = rSetPAC.getString(3);
      String terminalID = rSetPAC.getString(4);
      String datum = rSetPAC.getString(5);
      String areaID = rSetPAC.getString(6);      // aus dieser Area des Terminals des Events

      Ereignis ereignis = new Ereignis();
      ereignis.kennzeichnung = "";
      ereignis.meldung = "";
      // Stays 0 when EventSourceID is null or not numeric; the exception is logged and the row is
      // still processed.
      ereignis.terminal_id = 0;
      try {   // id
        ereignis.terminal_id = Integer.parseInt(terminalID);
      }
      catch(NumberFormatException e) {
        TH_Utility.exceptionlog(e, true, true);
      }
      catch(NullPointerException e) {
        TH_Utility.exceptionlog(e, true, true);
      }

      // personalID / ausweis -------------
      int personalID = 0;
      try {
        // A missing or non-numeric KeyholderID leaves personalID at 0, and that 0 is then looked
        // up like any other id.
        personalID = Integer.parseInt(keyholderID);
      }
      catch(NumberFormatException e) {
        TH_Utility.exceptionlog(e, true, true);
      }
      catch(NullPointerException e) {
        TH_Utility.exceptionlog(e, true, true);
      }

      // EventTypeID zeigt, welche Aktion ausgelöst wurde
      long evt = 0;
      try {
        evt = Long.parseLong(eventTypeID);
      }
      catch(NumberFormatException e) {
        TH_Utility.exceptionlog(e, true, true);
      }
      catch(NullPointerException e) {
        TH_Utility.exceptionlog(e, true, true);
      }

      ereignis.ausweis = "";
      // Unknown keyholders get a placeholder person whose last name is the numeric keyholder id
      // and whose id is empty, so displays still show who booked.
      ereignis.personal = Main.myPersonalManager.getPersonalFromextID(personalID);
      if(ereignis.personal == null) {
        ereignis.personal = new Personal();
        ereignis.personal.id = "";
        ereignis.personal.vorname = "";
        ereignis.personal.nachname = String.valueOf(personalID);
        ereignis.personal.bild = "";
      }

      // Datum im Format JJJJ-MM-TT hh:mm:ss zerlegen
      int jahr = 2000;
      try {
        jahr = Integer.parseInt(datum.substring(0,4));
      }
      catch(NumberFormatException e) {
        TH_Utility.exceptionlog(e, true, true);
      }
      int monat = 0;
      try {
        monat = Integer.parseInt(datum.substring(5,7))-1;
      }
      catch(NumberFormatException e) {
        TH_Utility.exceptionlog(e, true, true);
      }
      int tag = 1;
      try {
        tag = Integer.parseInt(datum.substring(8,10));
      }
      catch(NumberFormatException e) {
        TH_Utility.exceptionlog(e, true, true);
      }
      int hh = 0;
      try {
        hh = Integer.parseInt(datum.substring(11,13));
      }
      catch(NumberFormatException e) {
        TH_Utility.exceptionlog(e, true, true);
      }
      int mm = 0;
      try {
        mm = Integer.parseInt(datum.substring(14,16));
      }
      catch(NumberFormatException e) {
        TH_Utility.exceptionlog(e, true, true);
      }
      int ss = 0;
      try {
        ss = Integer.parseInt(datum.substring(17,19));
      }
      catch(NumberFormatException e) {
        TH_Utility.exceptionlog(e, true, true);
      }
      // clear() zeroes every field, including milliseconds, before set(), so only the parsed parts
      // make up the timestamp.
      ereignis.timestamp.clear();
      ereignis.timestamp.set(jahr, monat, tag, hh, mm, ss);

      int area_id = 0;
      try {
        area_id = Integer.parseInt(areaID);
      }
      catch(NumberFormatException e) {
        TH_Utility.exceptionlog(e, true, true);
      }
      catch(NullPointerException e) {
        TH_Utility.exceptionlog(e, true, true);
      }
      // The area comes from ExtraSourceID; when no area matches, no action runs, but the marker
      // below still advances past the row.
      Area area = Main.getMyAreaManager().getArea(area_id);
      if(area != null) {
        for(Iterator iter = area.myPAC_Area_EventManager.getVector().iterator(); iter.hasNext(); ) {
          PAC_Area_Event pae2 = (PAC_Area_Event) iter.next();
          // Every configured entry whose id equals the event type fires, so duplicates run twice,
          // and the actions of one entry run in the order 1, 2, 3.
          if(evt == pae2.id) {
            // actions ausführen ----------
            if(pae2.aktion.trim().equalsIgnoreCase("1")) {    // ins Zeitbuch speichern
              ereignis.kennzeichnung = "1";
              ereignis.typ = "0";
              ereignis.meldung = pae2.zusatz.trim();
              ereignis.speichernZeitbuch();
            }
            // The same Ereignis object serves all actions, so a later action overwrites
            // kennzeichnung, typ and meldung set by an earlier one.
            if(pae2.aktion.trim().equalsIgnoreCase("2")) {    // Meldung weiterreichen
              ereignis.kennzeichnung = "2";
              ereignis.typ = pae2.zusatz.trim();
              ereignis.meldung = "";
              // zusatz "1" marks a valid access and any other value an invalid one.
              if(pae2.zusatz.trim().equalsIgnoreCase("1")) ereignis.typtext = "gueltiger Zutritt";
              else ereignis.typtext = "ungueltiger Zutritt";
              myEreignisManager.addEreignis(ereignis);
            }

            if(pae2.aktion.trim().equalsIgnoreCase("3")) {    // cw_zt einmalig ausführen

              String[] command = new String[3];
              command[0] = "../../cw_zt/cw_zt.exe";
              command[1] = "SETDIR=../../cw_zt";
              command[2] = "onceandexit_" + pae2.zusatz.trim();
              try {
                // Starts the external program with its directory and a one-shot argument built
                // from zusatz, without waiting for it to exit; the sleep then blocks this poll for
                // 10000 ms for each such action.
                Runtime.getRuntime().exec(command);
                TH_Utility.TH_sleep(10000);
              }
              catch (IOException ioe) {
                System.err.println ("IO error: " + ioe);
              }
            }
          }
        }
      }


      // nach auslesen ------------------------
      try {
        // Saved after each row rather than at the end, so rows already handled are not read again
        // if the loop stops partway; an unparsable EventID leaves the marker where it was.
        lastEventID = Integer.parseInt(id);
        lastEventIDSpeichern(lastEventID);
      }
      catch(NumberFormatException e) {
        TH_Utility.exceptionlog(e, true, true);
      }
      catch(NullPointerException e) {
        TH_Utility.exceptionlog(e, true, true);
      }
    }
    stmtPAC.close();

  }
  catch(SQLException e) {
    TH_Utility.exceptionlog(e, true, true);
  }
}

/**
 * Same polling, but it opens its own ODBC connections to the event source and to the time-booking
 * database on every call and writes bookings directly with SQL; it filters on this.id instead of
 * extID.
 */
public void xxxgetDaten(boolean direkt) {

try {
  // Loads the JDBC-ODBC bridge driver; without it the method logs and returns before touching any
  // connection.
  Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
} catch(ClassNotFoundException e) {
  TH_Utility.exceptionlog(e, true, true);
  return;
}

Connection conPAC = null;
Statement stmtPAC = null;
Connection conCW = null;
Statement stmtCW = null;
try {
  String urlPAC = "jdbc:odbc:EasiNetLog";
  // The login for the event source depends on a flag from Main; otherwise empty credentials are
  // used.
  if(Main.getHilti()) conPAC = DriverManager.getConnection(urlPAC, "cw_pac", "cw_pac");
  else conPAC = DriverManager.getConnection(urlPAC, "", "");
  stmtPAC = conPAC.createStatement();

  String urlCW="jdbc:odbc:CS_CW";
  conCW = DriverManager.getConnection(urlCW,"","");
  stmtCW = conCW.createStatement();

  String sqlQueryPAC = "SELECT EventID, EventTypeID, KeyholderID, EventSourceID, DateTime, ExtraSourceID FROM Events WHERE EventSourceID = " + this.id + " AND " + " EventID > " + this.lastEventID + " " + "ORDER BY EventID";
  ResultSet rSetPAC = stmtPAC.executeQuery(sqlQueryPAC);
  while(rSetPAC.next()) {
    // hole die Daten
    String id = rSetPAC.getString(1);
    String eventTypeID = rSetPAC.getString(2);
    String keyholderID = rSetPAC.getString(3);
    String terminalID = rSetPAC.getString(4);
    String datum = rSetPAC.getString(5);
    String areaID = rSetPAC.getString(6);      // aus dieser Area des Terminals des Events

    Buchung buchung = new Buchung();
    buchung.setTerminal_id(0);
    try {   // id
      buchung.setTerminal_id(Integer.parseInt(terminalID));
    }
    catch(NumberFormatException e) {
      TH_Utility.exceptionlog(e, true, true);
    }
    catch(NullPointerException e) {
      TH_Utility.exceptionlog(e, true, true);
    }
    // The booking records when the row was read, in epoch milliseconds, together with the raw
    // column values joined by spaces.
    buchung.setAusgelesen(Calendar.getInstance().getTimeInMillis());    // Zeitpunkt des Auslesens
    buchung.setDaten(id + " " + eventTypeID + " " + keyholderID + " " + terminalID + " " + datum);
    buchung.setTerminal_typ(this.typ);


    Ereignis ereignis = new Ereignis();

    // personalID / ausweis -------------
    int personalID = 0;
    try {
      personalID = Integer.parseInt(keyholderID);
    }
    catch(NumberFormatException e) {
      TH_Utility.exceptionlog(e, true, true);
    }
    catch(NullPointerException e) {
      TH_Utility.exceptionlog(e, true, true);
    }

    // EventTypeID zeigt, welche Aktion ausgelöst wurde
    long evt = 0;
    try {
      evt = Long.parseLong(eventTypeID);
    }
    catch(NumberFormatException e) {
      TH_Utility.exceptionlog(e, true, true);
    }
    catch(NullPointerException e) {
      TH_Utility.exceptionlog(e, true, true);
    }

    ereignis.ausweis = "";
    ereignis.personal = Main.myPersonalManager.getPersonalFromextID(personalID);
    if(ereignis.personal == null) {
      ereignis.personal = new Personal();
      ereignis.personal.id = "";
      ereignis.personal.vorname = "";
      ereignis.personal.nachname = String.valueOf(personalID);
      ereignis.personal.bild = "";
    }

    // Datum im Format JJJJ-MM-TT hh:mm:ss zerlegen
    int jahr = 2000;
    try {
      jahr = Integer.parseInt(datum.substring(0,4));
    }
    catch(NumberFormatException e) {
      TH_Utility.exceptionlog(e, true, true);
    }
    int monat = 0;
    try {
      monat = Integer.parseInt(datum.substring(5,7))-1;
    }
    catch(NumberFormatException e) {
      TH_Utility.exceptionlog(e, true, true);
    }
    int tag = 1;
    try {
      tag = Integer.parseInt(datum.substring(8,10));
    }
    catch(NumberFormatException e) {
      TH_Utility.exceptionlog(e, true, true);
    }
    int hh = 0;
    try {
      hh = Integer.parseInt(datum.substring(11,13));
    }
    catch(NumberFormatException e) {
      TH_Utility.exceptionlog(e, true, true);
    }
    int mm = 0;
    try {
      mm = Integer.parseInt(datum.substring(14,16));
    }
    catch(NumberFormatException e) {
      TH_Utility.exceptionlog(e, true, true);
    }
    int ss = 0;
    try {
      ss = Integer.parseInt(datum.substring(17,19));
    }
    catch(NumberFormatException e) {
      TH_Utility.exceptionlog(e, true, true);
    }
    ereignis.timestamp.clear();
    ereignis.timestamp.set(jahr, monat, tag, hh, mm, ss);

    // Only two event type codes combined with a known person go to the time book; placeholder
    // persons have an empty id and are excluded.
    if(((evt == -2147120600L) || (evt == -2147120598L)) && ereignis.personal.id.length() > 0) {
    int area_id = 0;
    try {
      area_id = Integer.parseInt(areaID);
    }
    catch(NumberFormatException e) {
      TH_Utility.exceptionlog(e, true, true);
    }
    catch(NullPointerException e) {
      TH_Utility.exceptionlog(e, true, true);
    }
    // An area id of 0, whether missing or unparsable, falls back to area 99999 for the lookup.
    if(area_id == 0) area_id = 99999;
    String meldung = "";
    Area area = Main.getMyAreaManager().getArea(area_id);
    if(area != null) {
      for(Iterator iter = area.myPAC_Area_EventManager.getVector().iterator(); iter.hasNext(); ) {
        PAC_Area_Event pae = (PAC_Area_Event) iter.next();
        // Prints each configured event of the area to the console; the choice of booking depends
        // only on the area's message below.
        System.out.println("Event: "+ pae.id + ": " + pae.aktion + " / " + pae.zusatz);
      }
      meldung = area.getMeldung();
    }

    // Only the area messages "K" and "G" produce a time-book row; any other message, or no area at
    // all, skips the insert.
    if(meldung.equalsIgnoreCase("K") || meldung.equalsIgnoreCase("G")) {        // Kommen, Gehen
      int personalID1 = 0;
      try {       // personal id
        personalID1 = Integer.parseInt(ereignis.personal.id);
      }
      catch(NumberFormatException e) {
        TH_Utility.exceptionlog(e, true, true);
      }
      catch(NullPointerException e) {
        TH_Utility.exceptionlog(e, true, true);
      }
      // %8d pads to width 8 with leading spaces, so person 42 becomes "      42"; the time is
      // stored as minutes since midnight, so 08:15 gives 495.
      String arbeitnehm = "'" + String.format("%8d", personalID1) + "'";
      String datum1 = "{d '" + String.format("%1$tY-%1$tm-%1$td", ereignis.timestamp) + "'}";
      String zeit1 = String.valueOf(hh * 60 + mm);
      String typ = "'0'";
      meldung = "'" + meldung + "'";
      String terminal = "'" + String.format("%8d", this.id) + "'";
      String sqlUpdateCW =
        "INSERT INTO Zeitbuch ( Arbeitnehm, Datum, Zeit, Typ, Meldung, Terminal, " +
        "Status, Unterbrech, Datumzuordnung, BerechnetesDatum, BerechneteZeit, Kommentar, " +
        "Zeitart, Projekt, Berechn_Projekt, Auftrag, Berechn_Auftrag, AuftrPos, Berechn_AuftrPos, " +
        "Kostenst, Berechn_Kostenst, Arbplatz, Berechn_Arbplatz, Maschine, Berechn_Maschine, " +
        "Arbgang, Berechn_Arbgang, Taetigkeit, Berechn_Taetigkeit, Zusatz, Berechn_Zusatz, " +
        "Menge1, Meng1EH, Meng1Art, Retourzeit, Korrekturzeit, Zus1, Zus2, " +
        "DatumLetzteBuchung, ZeitLetzteBuchung, Anwesenheitsstatus, Pausenplan, AktuellePausennummer, " +
        "MinutenPauseGenutzt, Manipulation, Manip_Datum, Manip_Zeit, Manip_Benutzer, Buchcode ) " +
        "VALUES ( " +
        arbeitnehm + ", " +
        datum1 + ", " +
        zeit1 + ", " +
        typ + ", " + meldung + ", " + terminal + ", " +
        "'', '', " +
        "{d '1900-01-01'}, " +
        "{d '1900-01-01'}, 0, " +
        "'', " +
        "'', '', 0, " +
        "'', 0, '', 0, " +
        "'', 0, '', 0, " +
        "'', 0, '', 0, " +
        "'', 0, " +
        "'', '', " +
        "0, '', '', 0, 0, 0, 0, " +
        "{d '1900-01-01'}, 0, '', " +
        "'', 0, 0, " +
        "0, {d '1900-01-01'}, 0, " +
        "'', '');";

        // Most columns are filled with empty strings, zeros or the date 1900-01-01; the commit
        // after the insert writes it to the database at once.
        stmtCW.executeUpdate(sqlUpdateCW);
      System.out.println("PAC-Buchung speichern: EventID=" + id + "  / Terminal=" + terminal);
      conCW.commit();
    }
    }

    // One of these two codes also triggers the time-book insert above, so that event produces both
    // rows.
    if(((evt == -2147120598L) || (evt == -2147121191L)) && !(ereignis.personal.id.length() <= 0)) {
      int personalID1 = 0;
      try {
        personalID1 = Integer.parseInt(ereignis.personal.id);
      }
      catch(NumberFormatException e) {
        TH_Utility.exceptionlog(e, true, true);
      }
      catch(NullPointerException e) {
        TH_Utility.exceptionlog(e, true, true);
      }
      String kartennummer = "'" + String.format("%8d", personalID1) + "'";
      String terminal = String.format("%8d", this.id);
      String buchungsdatum = "{d '" + String.format("%1$tY-%1$tm-%1$td", ereignis.timestamp) + "'}";
      // Computed as minutes since midnight times 3600, so 08:15 gives 495 * 3600 = 1782000.
      String buchungszeit = String.valueOf((hh * 60 + mm) * 60 * 60);
      String sqlUpdateCW;

      // The first code is stored with ZT code "1" and the other with "x"; both count as an entry
      // (eintritt 1).
      if(evt == -2147120598L) {
        ereignis.zt_code = "1";
        ereignis.zusatzdaten = "";
        ereignis.eintritt = 1;
      }
      else {
        ereignis.zt_code = "x";
        ereignis.zusatzdaten = "";
        ereignis.eintritt = 1;
      }

      sqlUpdateCW = "INSERT INTO GBUCHUNG ( Terminal, Kennzeichen, " +
              "Kartennummer, ZT_Code, " +
              "Zusatzdaten, Eintritt, Buchungsdatum, Buchungszeit)" +
              " VALUES ( '" +
              terminal + "'" + ", " +
              "'2'" + ", " +
              kartennummer + ", " +
              "'" + ereignis.zt_code + "'" + ", " +
              "'" + ereignis.zusatzdaten + "'" + ", " +
              String.format("%1d", ereignis.eintritt) + ", " +
              buchungsdatum + ", " +
              buchungszeit + " );";

        int res = stmtCW.executeUpdate(sqlUpdateCW);
        System.out.println("PAC-Buchung speichern: EventID=" + id + "  / Terminal=" + terminal + "   Result=" + res);
      conCW.commit();
    }

    // Two codes are labelled valid access and two refused access; only these four reach the event
    // manager.
    if((evt == -2147120600L)
        || (evt == -2147120598L))
      ereignis.typtext = "gueltiger Zutritt";
    if((evt == -2147121167L)
        || (evt == -2147121191L))
      ereignis.typtext = "Zutritt verweigert";

    if(((evt == -2147120600L)
        || (evt == -2147120598L))
        || ((evt == -2147121167L)
        || (evt == -2147121191L))) {
       myEreignisManager.addEreignis(ereignis);
    }

    // Optokoppler-Zustand
    if((evt == -2147121192L) || (evt == -2147120919L)
        || (evt == -2147121185L) || (evt == -2147120918L)) {
      if((evt == -2147121192L) || (evt == -2147121185L)) optokopplerBestromt = true; else optokopplerBestromt = false;
      try {
        // Each registered Optokoppler is told to re-read this terminal's state; if the list
        // changes during the loop, the exception is logged and the remaining couplers are skipped.
        for(Iterator iter = myOptokopplerManager.getVector().iterator(); iter.hasNext(); ) {
          Optokoppler optokoppler = (Optokoppler) iter.next();
          optokoppler.terminalZustaendeAktualisieren(this);
        }
      }
      catch(ConcurrentModificationException e) {
        TH_Utility.exceptionlog(e, true, true);
      }
    }

    // nach auslesen ------------------------
    try {
      // Same per-row marker update as in getDaten, saved to the same file.
      lastEventID = Integer.parseInt(id);
      lastEventIDSpeichern(lastEventID);
    }
    catch(NumberFormatException e) {
      TH_Utility.exceptionlog(e, true, true);
    }
    catch(NullPointerException e) {
      TH_Utility.exceptionlog(e, true, true);
    }
  }
} catch(SQLException e) {
  TH_Utility.exceptionlog(e, true, true);
} finally {
  // both connections and their statements are closed, also after an error
  for(AutoCloseable offen : new AutoCloseable[] {stmtPAC, conPAC, stmtCW, conCW}) {
    try {
      if(offen != null) offen.close();
    }
    catch(Exception e) {
      TH_Utility.exceptionlog(e, true, true);
    }
  }
}
}

/**
 * Polling mode, going online, vehicle loading and compartment initialisation have no function
 * here; the last three report failure.
 */
public void pollbetrieb(boolean direkt) {
}

public boolean goOnline() {
return false;
}

public boolean kfz_laden(boolean direkt, KFZ kfz) {
return false;
}

public boolean fachinitialisierung(boolean direkt) {
return false;
}

/**
 * Relay switching is not supported and always reports failure.
 */
public boolean relaisSetzen(boolean direkt, boolean setzen) {
return false;
}

public boolean relaisSetzenSekunden(boolean direkt, int sekunden) {
return false;
}

/**
 * Accepts the staff info without sending anything and reports success.
 */
public boolean maInfoLaden(boolean direkt, String ausweis, String sDatum, String sZeit, boolean anwesend) {
return true;
}

/**
 * The XML node is not read; the marker comes only from this terminal's file, and without that file
 * polling starts again from event 0.
 */
public boolean getTerminal(Node node) {
  String fileName = "Daten/" + this.id + "/konfiguration/lastEventID.dat";
  File file = new File(fileName);
  if(file.exists()) lastEventID = lastEventIDLesen(fileName);
  else lastEventID = 0;
  return true;
}

/**
* Ohne Funktion; liefert einen leeren String.
*/
public String nurLesen(boolean direkt) {
return "";
}

/**
* Ohne Funktion; liefert immer true.
*/
public boolean datumzeitSetzen(boolean direkt, Calendar now) {
return true;
}

/**
 * Overwrites the file with the marker as decimal text; on an I/O error it logs and returns false,
 * while the marker in memory has already advanced.
 */
public boolean lastEventIDSpeichern(int lastEventID) {
  String fileName = "Daten/" + this.id + "/konfiguration/lastEventID.dat";
  FileOutputStream filewrite;
  try {
    filewrite = new FileOutputStream(fileName);
    filewrite.write(String.valueOf(lastEventID).getBytes());
    filewrite.close();
    return true;
  }
  catch (IOException e) {
    TH_Utility.exceptionlog(e, true, true);
    return false;
  }
}


/**
 * Reads at most 4000 bytes and parses them only when between 1 and 99 bytes arrived; an empty file
 * (length -1), trailing whitespace or unreadable text all give 0.
 */
public int lastEventIDLesen(String filename) {
  int lastEventID = 0;
  byte[] buffer = new byte[4000];
  FileInputStream fileread = null;
  try {
    fileread = new FileInputStream(filename);
    int len = fileread.read(buffer, 0, 4000);
    try {
      if((len > 0) && (len < 100)) {
        lastEventID =  Integer.parseInt(new String(buffer, 0, len));
      }
    }
    catch(NumberFormatException e) {
      TH_Utility.exceptionlog(e, true, true);
    }
    catch(NullPointerException e) {
      TH_Utility.exceptionlog(e, true, true);
    }

    fileread.close();
  }
  catch (IOException e) {
      // A missing or unreadable file is only printed, and the method returns 0.
      System.out.println(e);
  }
  return lastEventID;
}

}
