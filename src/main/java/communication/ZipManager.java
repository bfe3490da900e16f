/*
 * Background thread that, one hour after start and then every 13 hours, passes the log folders and
 * each existing Daten/<n>/kopie folder to Zip together with a cutoff time.
 */
package communication;

import java.io.File;
import java.util.Calendar;

public class ZipManager extends Thread
{
	static int DATEIALTERINTAGEN = 1;
	
	public void run()
	{
		try
		{
			for ( ; true; )
			{
				sleep(3600000);
				zippen();
				
				sleep(43200000);
			}
		}
		catch (InterruptedException ie) 
		{ 
			TH_Utility.exceptionlog(ie, true, true);
		}
	}
	
	/**
	 * alte Logs und Buchungskopien in Zip-Archive
	 */
	public void zippen()
	{
		Zip th_zip = new Zip();
		// The cutoff for logs is one day back, e.g. now minus 86400000 ms.
		long dateinah = Calendar.getInstance().getTimeInMillis() - (DATEIALTERINTAGEN*24*60*60*1000);
		th_zip.zippen("log", "log/terminal", "terminal.*\\x2Elog", dateinah);
		th_zip.zippen("log", "log/error", "error.*\\x2Elog", dateinah);
		th_zip.zippen("log", "log/tcpip", "tcpip.*\\x2Elog", dateinah);
		// Data copies get the current time as their cutoff.
		dateinah = Calendar.getInstance().getTimeInMillis();
		for (int i=0; i<=999; i++)
		{
			File startdir = new File("Daten/" + i);
			if ( startdir.isDirectory() )
				th_zip.zippen("Daten/" + i + "/kopie", "Daten/" + i +"/kopie/archiv", ".*\\x2Edat", dateinah);
		}
	}
	
}
