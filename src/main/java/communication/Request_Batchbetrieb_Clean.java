/*
 * Removes finished batches. For every terminal, each AbarbeitungBatch whose processed count has
 * reached its command count is dropped through the iterator. The prepared answer is then written.
 */
package communication;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

public class Request_Batchbetrieb_Clean extends Request
{
	public boolean ausfuehren(TCP_Kommunikation tcp_Kommunikation, TH_XML tcp_paket, String antwort)
	{
		Main.getMyFensterManager().ausgabeFenster.protokollEintragTCPServer("Request: Batchbetrieb Clean\n");
				
	    try
	    {
			for (Iterator iterator = Main.getMyTerminalManager().getVector().iterator(); iterator.hasNext();)
			{
			    Terminal terminal = (Terminal)iterator.next();
			    
			    for (Iterator iterator_a = terminal.myAbarbeitungBatchManager.getVector().iterator(); iterator_a.hasNext();)
			    {
			        AbarbeitungBatch abarbeitungBatch = (AbarbeitungBatch)iterator_a.next();
					
					// A batch with anzahlBefehle 0 counts as finished at once.
					if (abarbeitungBatch.abgearbeiteteBefehle >= abarbeitungBatch.anzahlBefehle)
					{
					    iterator_a.remove();
					}
			    }
			}
	    }
		catch (ConcurrentModificationException e)
		{
		    // A concurrent change ends the sweep early; batches already removed stay removed, and
		    // the answer is still sent.
		    TH_Utility.exceptionlog(e, true, true);
		}

		tcp_Kommunikation.write(antwort, true, false);
		return true;
	}
}
