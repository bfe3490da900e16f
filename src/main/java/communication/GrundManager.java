package communication;

import java.util.Vector;

/*
 *   Datenbank:  DS_Grund
 *               
 *   Klasse zur Kontrolle ob ein erfasster Grund in DS_Grund eingetragen ist
 *  
 */

public class GrundManager extends BasisObjektManager { 
  
//*****************************************
    Vector myGrund = new Vector();
    
//*****************************************
    public GrundManager() { 
        SerializeFilename = "Daten/GrundManager.ser";
  }

    
  /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    *   Überprüft, ob Grund in DS_Grund enthalten ist oder nicht ...
    *   Parameter: Grund 
    *         
    */
    public boolean checkGrund(String Grund) {
        
        // True only when the select returns a non-null first column. Any exception, including a
        // database failure, also yields false. A null Grund is searched as the text "null".
        try {
            // einfache Hochkommas verdoppeln, damit der Grund den SQL-String nicht verlassen kann
            String grundSql = String.valueOf(Grund).replace("'", "''");
            String select = "Select DS_Grund From DS_Grund Where DS_Grund = '" + grundSql + "'"; 
            String[] GrundKontrolle = TH_UtilitySQL.TH_SQL_Select(select, 1);
            if (GrundKontrolle[0] == null){    
                return false;}
            else
                return true;
        }
        catch (Exception e) {
            TH_Utility.exceptionlog(e, true, true);
            return false;
        }
                 
    } // end checkGrund()
  
} // end class
