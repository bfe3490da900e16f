/*
 * Static helpers that run SQL on database connections stored in Main.myAllgemeinManager.
 * TH_SQL_openConnection must run first: it loads the JDBC-ODBC bridge driver, opens three
 * connections and sets their connected flags. The query and update helpers use only the conCW
 * connection, echo each SQL string to the console, commit, and on SQLException log through
 * TH_Utility.exceptionlog and return an empty or false result. TH_SQL_closeConnection closes all
 * three connections.
 */
package communication;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class TH_UtilitySQL
{
     // Fuehrt SQL-befehl aus und liefert 0-indiziertes Array mit "anzahl" Eintraegen zurueck
     public static String[] TH_SQL_Select(String select, int anzahl)
     {
          System.out.println(select);
          // Entries stay null when the query returns no row, so an array of nulls means "no
          // match", while the length-0 array from the catch means an SQL error.
          String[] fields = new String[anzahl];
          try
          {
               Statement stmtCW = Main.myAllgemeinManager.conCW.createStatement();
               ResultSet rSetCW = stmtCW.executeQuery(select);
               // Only the first row is read; any further rows are ignored.
               if(rSetCW.next())
               {
                    for (int i = 0; i < anzahl; i++)
                    {
                         // JDBC columns are 1-based, so array index i reads column i+1.
                         fields[i] = rSetCW.getString((i+1));
                    }
               }
               Main.myAllgemeinManager.conCW.commit();
               stmtCW.close();
               return fields;
          }
          catch (SQLException e)
          {
               TH_Utility.exceptionlog(e, true, true);
               return new String[0];
          }
     } // TH_SQL_Select

     // Fuehrt SQL-befehl aus und liefert 0-indiziertes Array mit je "spalten" Eintraegen pro Zeile zurueck
     public static String[][] TH_SQL_SelectX(String select, int spalten)
     {
          // spalten: Anzahl der gewuenschten Felder in der Abfrage
          System.out.println(select);
          try
          {
               Statement stmtCW = Main.myAllgemeinManager.conCW.createStatement();
               ResultSet rSetCW = stmtCW.executeQuery(select);
               rSetCW.setFetchDirection(ResultSet.FETCH_FORWARD);
               // A query with no rows returns this empty array, which has the same shape as the
               // error result.
               String[][] fields = new String[0][0];
               int zeile = 0;
               while (rSetCW.next())
               {
                    if (zeile == 0)
                    {
                         fields = new String[1][spalten];
                    }
                    else
                    {
                         // The array grows by one row per result row: the existing row references
                         // are copied out and back into an array that is one row longer.
                         String[][] fieldscopy = new String[zeile][spalten];
                         System.arraycopy(fields, 0, fieldscopy, 0, zeile);
                         fields = new String[zeile + 1][spalten];
                         System.arraycopy(fieldscopy, 0, fields, 0, zeile);
                    }
                    for (int i = 0; i < spalten; i++)
                    {
                         fields[zeile][i] = rSetCW.getString((i+1));
                    }
                    zeile++;
               }

               Main.myAllgemeinManager.conCW.commit();
               stmtCW.close();
               return fields;
          }
          catch (SQLException e)
          {
               TH_Utility.exceptionlog(e, true, true);
               return new String[0][0];
          }
     } // TH_SQL_SelectX


     // Fuehrt SQL-befehl aus
     public static boolean TH_SQL_Statement(String statement)
     {
          System.out.println(statement);
          try
          {
               Statement stmtCW = Main.myAllgemeinManager.conCW.createStatement();
               // The affected row count from executeUpdate is discarded; true only means that no
               // SQLException occurred.
               stmtCW.executeUpdate(statement);
               Main.myAllgemeinManager.conCW.commit();
               stmtCW.close();
               return true;
          }
          catch (SQLException e)
          {
               TH_Utility.exceptionlog(e, true, true);
               return false;
          }
     } // TH_SQL_Statement


     // ***********************************************************************************************

     public static boolean TH_SQL_openConnection()
     {
          boolean ok = true;
          try
          {
               // The driver must be loaded before DriverManager can open the ODBC URLs; if it is
               // missing, nothing is opened and false is returned.
               Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
          }
          catch (ClassNotFoundException e)
          {
               TH_Utility.exceptionlog(e, true, true);
               return false;
          }

          try
          {
               String urlCW = "jdbc:odbc:CS_CW";
               Main.myAllgemeinManager.conCW = DriverManager.getConnection(urlCW, "", "");
               // Auto-commit is on, so each statement is committed as it runs.
               Main.myAllgemeinManager.conCW.setAutoCommit(true);
               Main.myAllgemeinManager.connectedCW = true;
          }
          catch (SQLException e)
          {
               TH_Utility.exceptionlog(e, true, true);
               ok = false;
          }

          try
          {
               String urlC3 = "jdbc:odbc:CS_C3";
               Main.myAllgemeinManager.conC3 = DriverManager.getConnection(urlC3, "", "");
               Main.myAllgemeinManager.conC3.setAutoCommit(true);
               Main.myAllgemeinManager.connectedC3 = true;
          }
          catch (SQLException e)
          {
               TH_Utility.exceptionlog(e, true, true);
               ok = false;
          }

          // A failure on this third connection is only logged and does not turn the result to
          // false, unlike the two connections above.
          try
          {
               String urlPAC = "jdbc:odbc:EasiNetLog";

                if (Main.getHilti()){
               Main.myAllgemeinManager.conPAC = DriverManager.getConnection(urlPAC, "cw_pac", "PASSWORD");
            }else{
               Main.myAllgemeinManager.conPAC = DriverManager.getConnection(urlPAC, "", "");
            }
               Main.myAllgemeinManager.conPAC.setAutoCommit(true);
               Main.myAllgemeinManager.connectedPAC = true;
          }
          catch (SQLException e)
          {
               TH_Utility.exceptionlog(e, true, true);
          }
          return ok;
     } // TH_SQL_openConnection

     public static boolean TH_SQL_closeConnection()
     {
          boolean ok = true;
          try
          {
               // Each close has its own try block, so one failed close does not stop the others;
               // only a failure on conCW makes the result false.
               Main.myAllgemeinManager.conCW.close();
          }
          catch (SQLException e)
          {
               TH_Utility.exceptionlog(e, true, true);
               ok = false;
          }
          catch (Exception e)
          {
               TH_Utility.exceptionlog(e, true, true);
               ok = false;
          }
          try
          {
               Main.myAllgemeinManager.conC3.close();
          }
          catch (SQLException e)
          {
               TH_Utility.exceptionlog(e, true, true);
          }
          catch (Exception e)
          {
               TH_Utility.exceptionlog(e, true, true);
          }
          try
          {
               Main.myAllgemeinManager.conPAC.close();
          }
          catch (SQLException e)
          {
               TH_Utility.exceptionlog(e, true, true);
          }
          catch (Exception e)
          {
               TH_Utility.exceptionlog(e, true, true);
          }

          return ok;
     } // TH_SQL_closeConnection

} // class TH_UtilitySQL
