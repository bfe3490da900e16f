/*
 * Reports the progress of every queued batch on every terminal as XML. The passed answer is
 * replaced and rebuilt. Each batch gets one ABARBEITUNG element with its id, terminal, total and
 * processed counts, all inside COMM-SERVER. A concurrent change to a list cuts the listing short,
 * but the closing tag is still added and the partial reply is sent.
 */
package communication;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

public class Request_Batchbetrieb_Status extends Request
{
	public boolean ausfuehren(TCP_Kommunikation tcp_Kommunikation, TH_XML tcp_paket, String antwort)
	{
		Main.getMyFensterManager().ausgabeFenster.protokollEintragTCPServer("Request: Status des Batchbetriebes\n");
				
		// Overwrites the caller's answer; with no batches the reply is just an empty COMM-SERVER
		// element.
		antwort = "<COMM-SERVER>";
		
	    try
	    {
			for (Iterator iterator = Main.getMyTerminalManager().getVector().iterator(); iterator.hasNext();)
			{
			    Terminal terminal = (Terminal)iterator.next();
			    
			    for (Iterator iterator_a = terminal.myAbarbeitungBatchManager.getVector().iterator(); iterator_a.hasNext();)
			    {
			        AbarbeitungBatch abarbeitungBatch = (AbarbeitungBatch)iterator_a.next();
			        
			        antwort = antwort + "<ABARBEITUNG>";
			        
			        // id is a double, so a batch id of 42 is printed as 42.0.
			        antwort += "<BATCH-ID>" + abarbeitungBatch.id + "</BATCH-ID>";
			        antwort += "<TERMINAL-ID>" + terminal.id + "</TERMINAL-ID>";
			        antwort += "<SUMME>" + abarbeitungBatch.anzahlBefehle + "</SUMME>";
			        antwort += "<ABGEARBEITET>" + abarbeitungBatch.abgearbeiteteBefehle + "</ABGEARBEITET>";
			        
			        antwort = antwort + "</ABARBEITUNG>";
					
			    }
			}
	    }
		catch (ConcurrentModificationException e)
		{
		    TH_Utility.exceptionlog(e, true, true);
		}

		antwort = antwort + "</COMM-SERVER>";
		tcp_Kommunikation.write(antwort, true, false);

		return true;
	}
}
