/*
 * Runs an external command in a background thread at intervals. Every ten seconds it reads the
 * refresh cycle from the general manager. Once that many milliseconds have passed since the last
 * run, it executes Main.command. A cycle of zero turns it off, and an interrupt ends the loop and
 * is logged.
 */
package communication;

import java.io.IOException;
import java.util.Calendar;

public class RefreshManager extends Thread 
{
	private int zyklus = 0;
	/**
	 * Set when the object is built, so the first run comes one cycle after construction, not at
	 * once.
	 */
	private Calendar letzterZugriffZyklus = Calendar.getInstance();

	public void run()
	{
		try
		{
			while (true)
			{
				sleep(10000);

				zyklus = Main.getMyAllgemeinManager().refreshZyklus;
				
				if (zyklus == 0) continue;
				
				Calendar now = Calendar.getInstance();
				Calendar naechsterZugriff = Calendar.getInstance();

				naechsterZugriff = (Calendar)getLetzterZugriffZyklus().clone();
				naechsterZugriff.add(Calendar.MILLISECOND, zyklus);
				
				// With zyklus 60000 and a last run at 12:00:00, a check at 12:00:05 is skipped.
				// The first check after 12:01:00 runs the command, so a run can come up to ten
				// seconds late.
				if (now.compareTo(naechsterZugriff) > 0)
				{
					try
					{
						String[] command = Main.command;
						if (command.length > 0) Runtime.getRuntime().exec(command);
					}
					catch (IOException ioe)
					{
						System.err.println("IO error: " + ioe);
					}

					// Set even when exec fails or the command array is empty, so the next attempt
					// waits a full cycle.
					setLetzterZugriffZyklus(now);					
				}
				
			}
		}
		catch (InterruptedException ie)
		{
		    TH_Utility.exceptionlog(ie, true, true);
		}
	}
	
	public Calendar getLetzterZugriffZyklus() { return letzterZugriffZyklus; }
	public void setLetzterZugriffZyklus(Calendar letzterZugriff) { letzterZugriffZyklus = letzterZugriff; }

}
