package communication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;

/**
 * Polls the C3 table every 5 seconds for new alarms and writes one PAC request file per alarm.
 */
public class C3Manager extends Thread {

	/**
	 * run - overrides the run-method of the Thread-class
	 * @param void
	 * 
	 */

	public void run() 
	{
		try
		{
		while (true)
		{
			// Pause zwischen zwei Abfragen
			sleep(5000); // 5 seconds
			
			abfrage();
				
		}
		}
		catch(InterruptedException ie)
		{
			TH_Utility.exceptionlog(ie, true, true);
			return;
		}

	}
	
	/**
	 * C3-Abfrage ueber die clockWORK-Verbindung
	 * @param void
	 */
	private void abfrage()
	{
		// If conCW is null, the NullPointerException is caught below and this poll is skipped.
		try (Statement stmtCW = Main.myAllgemeinManager.conCW.createStatement())
		{
			// Only rows with Status 0 are read, in ascending id. After the update to 1, each alarm
			// is handled once.
			String sqlQueryCW = "SELECT Alarm_ID, Status FROM C3 WHERE Status = 0 ORDER BY Alarm_ID";
			ResultSet rSetCW = stmtCW.executeQuery(sqlQueryCW); // C3
			
			while(rSetCW.next())
			{
				String field1 = rSetCW.getString(1);
				String field2 = rSetCW.getString(2);
				int alarm_id=0;
				try {
				alarm_id= Integer.parseInt(field1.trim());
				} catch (NumberFormatException e) {TH_Utility.exceptionlog(e, true, true);} 	
				  catch (NullPointerException e) {TH_Utility.exceptionlog(e, true, true);}
				int status=0;
				try {
				status= Integer.parseInt(field2.trim());
				} catch (NumberFormatException e) {TH_Utility.exceptionlog(e, true, true);} 	
				  catch (NullPointerException e) {TH_Utility.exceptionlog(e, true, true);}
				
				{
					System.out.println("Aktion aufgrund einer Alarm_ID von C3 ausf\u00b8hren!");

					// Nachricht an Pac schicken
					try
					{
						// Dateinamen mit Zeit erzeugen - im Falle, dass Datei bereits existiert
						String filename;
						File file; 
						// Same free-name loop as Buchung. The path is relative to the working
						// directory.
						do
						{
							filename="../../pac/request/request"+Calendar.getInstance().getTimeInMillis()+".txt";
							file=new File(filename);
						}
						while (file.exists());
						
						// Datei Schreiben
						FileOutputStream filewrite = new FileOutputStream(filename);
						// The line order is the request format. The content is the same for every
						// alarm.
						filewrite.write("130\n".getBytes());			// 130 - Meldung
						filewrite.write("1\n".getBytes());
						filewrite.write(String.format("%d\n", 6).getBytes());		// Meldungs-Index
						filewrite.write("\n".getBytes());				// KommandoID, hier nicht belegt
						filewrite.write("Y\n".getBytes());				// FreigabeFlag immer auf "Y"
						filewrite.close();
					}
					catch (IOException e) 
					{
						TH_Utility.exceptionlog(e, true, true);
						// without its request file the alarm stays unhandled and is tried again
						continue;
					}

					// Markiert die C3-Einträge als bearbeitet
					String updateCW = "Update C3 Set Status = 1 Where Alarm_ID = '" + String.valueOf(field1).replace("'", "''") + "' ;";
					TH_UtilitySQL.TH_SQL_Statement(updateCW);
				}
			}   // End While
		}
		catch (SQLException e) {TH_Utility.exceptionlog(e, true, true);}
		  catch (NullPointerException e) {TH_Utility.exceptionlog(e, true, true);}
		
	}
	
}
