/*
 * Reads today's courses that are not cancelled for the room linked to this terminal, switches the
 * door relay, and pushes the course text and the door-open weekly plan to the terminal only when
 * they differ from what was last stored on disk. Each polled row's minute-of-day columns become
 * Calendar values for today. The row whose display window contains now supplies the text, and
 * every row adds a door-open window. The text is compared with Kurs_Text.dat and the plan with
 * Kurs_TO.dat, and each file is rewritten only after a call reports error code 0, so a failed send
 * is retried on the next poll.
 */
package communication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.ListIterator;

public class KF_Max_3_Online extends KF_Max_3 {

  /**
   * Pollbetrieb.
   * Liest die heutigen Kurse des Raums, setzt das Türrelais und sendet Kurstext (nur Display) und
   * Wochenplan an das Terminal, sobald sie sich gegenüber dem zuletzt gespeicherten Stand ändern.
   */
  @Override
  public void pollbetrieb(boolean direkt) {
    String aktuelleZeile1, aktuelleZeile2, aktuelleZeile3, aktuelleZeile4, aktuellerText, letzterText, aktuelleGOZeiten, letzteGOZeiten, filename;

    String  sTerminalZuko, datum, select, sqlDummy[][], sZeit;

    Calendar heutejetzt;
    Calendar kurs_ZeitVon, kurs_ZeitBis, tueroffen_ZeitVon, tueroffen_ZeitBis,
             anzeigeDisplay_ZeitVon, anzeigeDisplay_ZeitBis,  
             aktuellerKurs_ZeitVon, aktuellerKurs_ZeitBis;
 
    Kommunikation kommunikationsdaten;

    Integer von, bis;
    
    int hh, mm, ss, zeit, wochentag, row, rows;
    ArrayList<Integer> aktuelleGOZeitVon, aktuelleGOZeitBis ;

    boolean tuereSollteOffenSein;

    /* Tagesdatum ermitteln */
    heutejetzt = Calendar.getInstance();

    kurs_ZeitVon = Calendar.getInstance(); 
    kurs_ZeitBis = Calendar.getInstance();
    tueroffen_ZeitVon = Calendar.getInstance(); 
    tueroffen_ZeitBis = Calendar.getInstance();

    anzeigeDisplay_ZeitVon = Calendar.getInstance(); 
    anzeigeDisplay_ZeitBis = Calendar.getInstance();

    // Right-aligns id with spaces to eight characters, e.g. 42 becomes six spaces followed by 42;
    // the query compares t.terminal with exactly this padded string.
    sTerminalZuko = String.format("%8s",id);

    /*
     * Datum als ODBC-Datumsliteral, z.B. {d '2019-03-01'}
     */
    datum = "{d '" + String.format( "%1$tY-%1$tm-%1$td", heutejetzt ) + "'}";

    // ss is never changed afterwards, so every course, door and display time built below has zero
    // seconds.
    hh = 0; mm = 0; ss = 0; zeit = 0; wochentag = 0;
    tuereSollteOffenSein = false;
    /*
        Wochentag ermitteln, Montag = 1 bis Sonntag = 7
    */
    switch(heutejetzt.get(Calendar.DAY_OF_WEEK)) {
      case Calendar.MONDAY: wochentag = 1;
        break; 
      case Calendar.TUESDAY: wochentag = 2;
        break; 
      case Calendar.WEDNESDAY: wochentag = 3; 
        break;
      case Calendar.THURSDAY: wochentag = 4;
        break;
      case Calendar.FRIDAY: wochentag = 5;
        break;
      case Calendar.SATURDAY: wochentag = 6;
        break;
      case Calendar.SUNDAY: wochentag = 7;
        break;
    }

    /* 
       Nicht abgesagte Kurse des Raums dieses Terminals für das heutige Datum lesen.
     */
    aktuelleZeile1 = ""; aktuelleZeile2 = ""; aktuelleZeile3 = ""; aktuelleZeile4 = "";
    // Start and end both begin at 23:59 today and so are equal; if no row's display window
    // contains now they stay equal, which the display branch below reads as no current course.
    aktuellerKurs_ZeitVon = Calendar.getInstance(); 
    aktuellerKurs_ZeitVon.set
                          (
                            heutejetzt.get(Calendar.YEAR),
                            heutejetzt.get(Calendar.MONTH),
                            heutejetzt.get(Calendar.DAY_OF_MONTH),
                            23, 59, 0
                          );
    aktuellerKurs_ZeitBis = Calendar.getInstance();
    aktuellerKurs_ZeitBis.set
                          (
                            heutejetzt.get(Calendar.YEAR),
                            heutejetzt.get(Calendar.MONTH),
                            heutejetzt.get(Calendar.DAY_OF_MONTH),
                            23, 59, 0
                          );
    aktuellerText = ""; letzterText = "";  
    aktuelleGOZeiten = ""; letzteGOZeiten = ""; filename = "";
    aktuelleGOZeitVon = new ArrayList<Integer>();
    aktuelleGOZeitBis = new ArrayList<Integer>();
    
    // Column order fixes the indices read below: 2 to 5 are the four text lines, 6/7 course start
    // and end, 8/9 door-open window, 10/11 display window, all as minutes since midnight. Sorting
    // by start time means the last matching row wins when display windows overlap.
    select = " Select " +
             "  k.kurs, " +
             "  k.raum, " +
             "  k.bezeichnung1, k.bezeichnung2, k.bezeichnung3, k.bezeichnung4, " +
             "  k.kurs_zeitvon, k.kurs_zeitbis, " +
             "  k.tueroffen_zeitvon, k.tueroffen_zeitbis, " +
             "  k.anzeigedisplay_zeitvon, k.anzeigedisplay_zeitbis " + 
             " From kurs k, termina2 t " + 
             " Where  " +
             "  t.raum = k.raum And " +
             "  t.terminal = '"  + sTerminalZuko + "' And " +
             " Datum = " + datum + " And " +
             " Abgesagt = 0 " +
             " Order By k.kurs_zeitvon ";

    // One array row per course and twelve columns per row; with zero rows the loop is skipped, the
    // relay drops and the plan string holds only the weekday prefix.
    sqlDummy = TH_UtilitySQL.TH_SQL_SelectX
                           (
                             select, 
                             12
                           );
    rows = sqlDummy.length;
    tuereSollteOffenSein = false;

    for ( row = 0; row < rows; row++ ) {
      /* Zeiten liegen in der DB als Minuten seit Mitternacht vor */

      sZeit = "";
      zeit = 0;
      // A null or non-numeric value is logged and zeit stays 0, so that time becomes 00:00.
      try {
        sZeit = sqlDummy[row][6];
        zeit = Integer.parseInt(sZeit);
      }
      catch (NumberFormatException e) {
        TH_Utility.exceptionlog(e, true, true);
      }
      catch (NullPointerException e) {
        TH_Utility.exceptionlog(e, true, true);
      }
      // Splits minutes into hours and minutes, e.g. 510 gives hh 8 and mm 30, so 08:30 today.
      hh = zeit / 60;
      mm = zeit - ( ( hh * 60 ) );
      // clear() resets every field, including milliseconds, before the date and time are set
      // again, so values from the previous row cannot leak into this one.
      kurs_ZeitVon.clear();
      kurs_ZeitVon.set
                  (
                    heutejetzt.get(Calendar.YEAR),
                    heutejetzt.get(Calendar.MONTH),
                    heutejetzt.get(Calendar.DAY_OF_MONTH),
                    hh, mm, ss
                  );

      zeit = 0;
      try {
        sZeit = sqlDummy[row][7];
        zeit = Integer.parseInt(sZeit);
      }
      catch (NumberFormatException e) {
        TH_Utility.exceptionlog(e, true, true);
      }
      catch (NullPointerException e) {
        TH_Utility.exceptionlog(e, true, true);
      }
      hh = zeit / 60;
      mm = zeit - ( ( hh * 60 ) );
      kurs_ZeitBis.clear();
      kurs_ZeitBis.set
                  (
                    heutejetzt.get(Calendar.YEAR),
                    heutejetzt.get(Calendar.MONTH),
                    heutejetzt.get(Calendar.DAY_OF_MONTH),
                    hh, mm, ss
                  );

      sZeit = "";
      zeit = 0;
      try {
        sZeit = sqlDummy[row][8];
        zeit = Integer.parseInt(sZeit);
      }
      catch (NumberFormatException e) {
        TH_Utility.exceptionlog(e, true, true);
      }
      catch (NullPointerException e) {
        TH_Utility.exceptionlog(e, true, true);
      }
      hh = zeit / 60;
      mm = zeit - ( ( hh * 60 ) );
      tueroffen_ZeitVon.clear();
      tueroffen_ZeitVon.set
                       (
                         heutejetzt.get(Calendar.YEAR),
                         heutejetzt.get(Calendar.MONTH),
                         heutejetzt.get(Calendar.DAY_OF_MONTH),
                         hh, mm, ss
                       );

      sZeit = "";
      zeit = 0;
      try {
        sZeit = sqlDummy[row][9];
        zeit = Integer.parseInt(sZeit);
      }
      catch (NumberFormatException e) {
        TH_Utility.exceptionlog(e, true, true);
      }
      catch (NullPointerException e) {
        TH_Utility.exceptionlog(e, true, true);
      }
      hh = zeit / 60;
      mm = zeit - ( ( hh * 60 ) );
      tueroffen_ZeitBis.clear();
      tueroffen_ZeitBis.set
                       (
                         heutejetzt.get(Calendar.YEAR),
                         heutejetzt.get(Calendar.MONTH),
                         heutejetzt.get(Calendar.DAY_OF_MONTH),
                         hh, mm, ss
                       );

      sZeit = "";
      zeit = 0;
      try {
        sZeit = sqlDummy[row][10];
        zeit = Integer.parseInt(sZeit);
      }
      catch (NumberFormatException e) {
        TH_Utility.exceptionlog(e, true, true);
      }
      catch (NullPointerException e) {
        TH_Utility.exceptionlog(e, true, true);
      }
      hh = zeit / 60;
      mm = zeit - ( ( hh * 60 ) );
      anzeigeDisplay_ZeitVon.clear();
      anzeigeDisplay_ZeitVon.set
                            (
                              heutejetzt.get(Calendar.YEAR),
                              heutejetzt.get(Calendar.MONTH),
                              heutejetzt.get(Calendar.DAY_OF_MONTH),
                              hh, mm, ss
                            );

      sZeit = "";
      zeit = 0;
      try {
        sZeit = sqlDummy[row][11];
        zeit = Integer.parseInt(sZeit);
      }
      catch (NumberFormatException e) {
        TH_Utility.exceptionlog(e, true, true);
      }
      catch (NullPointerException e) {
        TH_Utility.exceptionlog(e, true, true);
      }
      hh = zeit / 60;
      mm = zeit - ( ( hh * 60 ) );
      anzeigeDisplay_ZeitBis.clear();
      anzeigeDisplay_ZeitBis.set
                            (
                              heutejetzt.get(Calendar.YEAR),
                              heutejetzt.get(Calendar.MONTH),
                              heutejetzt.get(Calendar.DAY_OF_MONTH),
                              hh, mm, ss
                            );

      /* keine Anzeigezeit hinterlegt: 15 Minuten vor Kursbeginn bis Kursende anzeigen */
      if ( ( anzeigeDisplay_ZeitVon.get(Calendar.HOUR_OF_DAY) == 0 ) && ( anzeigeDisplay_ZeitVon.get(Calendar.MINUTE) == 0 ) ) {
        // Clones so that add() does not shift the course start itself; the display variables now
        // point to new objects, so later clear() calls act on the clones and not on kurs_ZeitVon.
        // Example: a course from 08:30 to 10:00 is shown from 08:15 to 10:00.
        anzeigeDisplay_ZeitVon = ( Calendar ) kurs_ZeitVon.clone();
        anzeigeDisplay_ZeitVon.add( Calendar.MINUTE, - 15 );
        anzeigeDisplay_ZeitBis = ( Calendar ) kurs_ZeitBis.clone();
      } 
      
      // Both ends are inclusive: a display window from 08:15 to 10:00 still matches at exactly
      // 10:00:00.
      if ( ( heutejetzt.compareTo( anzeigeDisplay_ZeitVon ) >= 0 ) && ( heutejetzt.compareTo( anzeigeDisplay_ZeitBis ) <=0 ) ) {
        aktuelleZeile1 = sqlDummy[row][2]; aktuelleZeile2 = sqlDummy[row][3];
        aktuelleZeile3 = sqlDummy[row][4]; aktuelleZeile4 = sqlDummy[row][5];
        // Clones are needed because kurs_ZeitVon and kurs_ZeitBis are overwritten for the next
        // row; without them the last row's times would appear.
        aktuellerKurs_ZeitVon = ( Calendar ) ( kurs_ZeitVon.clone() );
        aktuellerKurs_ZeitBis = ( Calendar ) ( kurs_ZeitBis.clone() );
      }
      
      // Every row adds its door window, not only the current row, e.g. "07:45 - 10:00, 13:45 -
      // 16:00, " with a trailing comma. The string is used only for change detection and storage.
      aktuelleGOZeiten += String.format( "%1$tH:%1$tM", tueroffen_ZeitVon ) + " - " +  String.format( "%1$tH:%1$tM", tueroffen_ZeitBis ) + ", ";   
      // Minutes since midnight; both lists grow together, so index i in each belongs to the same
      // row.
      aktuelleGOZeitVon.add( tueroffen_ZeitVon.get(Calendar.HOUR_OF_DAY) * 60 + tueroffen_ZeitVon.get(Calendar.MINUTE) );
      aktuelleGOZeitBis.add( tueroffen_ZeitBis.get(Calendar.HOUR_OF_DAY) * 60 + tueroffen_ZeitBis.get(Calendar.MINUTE) );
      
      // The flag is only ever set inside the loop, so one row whose inclusive door window contains
      // now is enough to open the door.
      if ( ( heutejetzt.compareTo( tueroffen_ZeitVon ) >= 0 ) && ( heutejetzt.compareTo( tueroffen_ZeitBis ) <= 0 ) ) { 
         tuereSollteOffenSein = true;
      } 
    } // for
    
    // Reassigned on every poll, so the relay releases on the first poll after the last door window
    // ends.
    if ( tuereSollteOffenSein ) {
       relais1Angezogen = true; 
    }
    else {
      	relais1Angezogen = false;
      }  

    // Joins the trimmed lines without separators, plus the time range. It is used only for
    // comparison and saving. With no current course it ends in "23:59 - 23:59 Uhr".
    aktuellerText = aktuelleZeile1.trim() + aktuelleZeile2.trim() + aktuelleZeile3.trim() + aktuelleZeile4.trim() + 
                    String.format( "%1$tH:%1$tM", aktuellerKurs_ZeitVon ) + " - " +  String.format( "%1$tH:%1$tM", aktuellerKurs_ZeitBis ) + " Uhr";

   filename = "Daten/" + id + "/konfiguration/Kurs_Text.dat";
   letzterText = TH_Utility.TH_InhaltLesenVonDatei(filename);
   opto2Text = aktuelleZeile1.trim() + " " + aktuelleZeile2.trim();
   
   // The comparison ignores case, so a change of letter case alone is not sent; instances that are
   // not KF_Max_3_Display never send text or write Kurs_Text.dat.
   if ( ( this instanceof KF_Max_3_Display ) && ( ! aktuellerText.equalsIgnoreCase( letzterText ) ) ) {
     /*
      * Kurstext nur bei Änderung senden; gleiche Von- und Bis-Zeit bedeutet: kein aktueller Kurs
      */
     if ( ( aktuellerKurs_ZeitVon.get(Calendar.HOUR_OF_DAY) == aktuellerKurs_ZeitBis.get(Calendar.HOUR_OF_DAY) ) &&
          (aktuellerKurs_ZeitVon.get(Calendar.MINUTE) == aktuellerKurs_ZeitBis.get(Calendar.MINUTE) ) )  {
    	       // This clear passes 0 as its last argument instead of 255, and its result is not
    	       // kept.
    	       displayClear( true, 0, 0, 320, 240, 0 );
     }
     else { 
        kommunikationsdaten = displayClear( true, 0, 0, 320, 240, 255 );
        kommunikationsdaten = displayTyp( true, 0 );
        // The four lines are placed at y 1, 40, 80 and 120 and the time range at 180, inside the
        // 320 by 240 area cleared just before.
        kommunikationsdaten = displayText( true, 1,   1,  1, 1, 2, aktuelleZeile1.trim() );
        kommunikationsdaten = displayText( true, 1,  40,  1, 1, 2, aktuelleZeile2.trim() );
        kommunikationsdaten = displayText( true, 1,  80,  1, 1, 2, aktuelleZeile3.trim() );
        kommunikationsdaten = displayText( true, 1, 120,  1, 1, 2, aktuelleZeile4.trim() );
        kommunikationsdaten = displayText( true, 1, 180,  1, 1, 3, String.format( "%1$tH:%1$tM", aktuellerKurs_ZeitVon ) + " - " +
                               String.format( "%1$tH:%1$tM", aktuellerKurs_ZeitBis ) + " Uhr" );
     }
     // kommunikationsdaten is overwritten here, so the check below sees only the displaySave
     // result.
     kommunikationsdaten = displaySave( true );  
     
     // The file keeps the old text unless saving succeeded, so the next poll finds a difference
     // and sends again.
     if ( kommunikationsdaten.getErrorcode() == 0 )  {
       /* gesendeten Stand merken */
       TH_Utility.TH_InhaltSpeichernInDatei( filename, aktuellerText );
     }
   }

   filename = "Daten/" + id + "/konfiguration/Kurs_TO.dat";
   letzteGOZeiten = TH_Utility.TH_InhaltLesenVonDatei(filename);
   // The weekday prefix makes the stored string change at midnight even when the windows match,
   // which forces the plan to be reloaded for the new day, e.g. "Wochentag 3: 07:45 - 10:00, ".
   aktuelleGOZeiten = "Wochentag " + wochentag + ": " + aktuelleGOZeiten;  
   if ( ! aktuelleGOZeiten.equalsIgnoreCase(letzteGOZeiten) ) {
     // The whole plan is deleted first, and then each door window of the day is loaded in order.
     kommunikationsdaten = wochenplanLoeschen( true );
     ListIterator itVon = aktuelleGOZeitVon.listIterator();
     ListIterator itBis = aktuelleGOZeitBis.listIterator();
     // Both lists have the same length, so both iterators run out together.
     while ((itVon.hasNext()) && (itBis.hasNext())) {
    	 von = (Integer) itVon.next();
    	 bis = (Integer) itBis.next();
    	 kommunikationsdaten = wochenplanLaden( true, 0, wochentag, von, bis );
     }
     // Only the result of the last call is checked: the last load, or the delete when there were
     // no windows.
     if ( kommunikationsdaten.getErrorcode() == 0 ) {
    	 TH_Utility.TH_InhaltSpeichernInDatei(filename, aktuelleGOZeiten);
     }
   }
}
}
