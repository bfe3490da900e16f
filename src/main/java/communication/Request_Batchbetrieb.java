package communication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;

public class Request_Batchbetrieb extends Request
{
	public boolean ausfuehren(TCP_Kommunikation tcp_Kommunikation, TH_XML tcp_paket, String antwort)
	{
		Main.getMyFensterManager().ausgabeFenster.protokollEintragTCPServer("Request Aktion: Direktsteuerung im Batchbetrieb\n");

		int terminal_id = 0;
		double batch_id = 0;
		// Holds the id as received text, so folder names match the request exactly; batch_id holds
		// its numeric form.
		String sbatch_id = "";
		
		try
		{
			// A missing or non-numeric id is logged and leaves terminal_id, or batch_id, at 0.
			try
			{
                terminal_id = Integer.parseInt(tcp_paket.getNode("TERMINAL-ID").getTextContent());
                sbatch_id = tcp_paket.getNode("BATCH-ID").getTextContent();
                batch_id = Double.parseDouble(sbatch_id);
			}
			catch (NumberFormatException e)
			{
			    TH_Utility.exceptionlog(e, true, true);
			}
			catch (NullPointerException e)
			{
			    TH_Utility.exceptionlog(e, true, true);
			}
			
			Terminal terminal = Main.myTerminalManager.getTerminal(terminal_id);
			
			if (terminal != null)
			{
		        AbarbeitungBatch abarbeitungBatch = new AbarbeitungBatch();
		        abarbeitungBatch.id = batch_id;

		        int row = 1;
		        
				// The loop stops at the first missing file, so a gap ends the batch: with 1.log,
				// 2.log and 4.log, only the first two are queued.
				for (row = 1; row < 100000; row++)
				{
					

					String dateiname = "todo/" + sbatch_id + "/" + String.valueOf(row) + ".log";
					String naechsterDateiname = "todo/" + sbatch_id + "/" + String.valueOf(row + 1) + ".log";

					File datei =  new File(dateiname);
					File naechsteDatei =  new File(naechsterDateiname);					
					
					if (datei.isFile() == false) break;
					if (!liegtImOrdner(new File("todo"), datei)) break;

					AbarbeitungEinzeln abarbeitungEinzeln = new AbarbeitungEinzeln();
					abarbeitungEinzeln.terminal = terminal;
					abarbeitungEinzeln.folge = row;
					abarbeitungEinzeln.batchID = batch_id;
					abarbeitungEinzeln.dateiname = dateiname;
					abarbeitungEinzeln.pfad = "todo/" + sbatch_id;
					
					// Marks the last command of the batch when the following numbered file does
					// not exist.
					if (naechsteDatei.isFile() == false) abarbeitungEinzeln.folge_last = true;					

					// Action id 1 is fixed for batch work. If its type cannot be loaded or
					// instantiated, the exception skips the rest of the loop and the queuing, and
					// only the answer is written.
					String terminalaktionTyp = abarbeitungEinzeln.terminal.myTerminalaktionManager.getTerminalakiontyp(1);

					abarbeitungEinzeln.terminalaktion =
						(Terminalaktion)Class.forName(terminalaktionTyp).newInstance();
					
					abarbeitungEinzeln.terminalaktion = abarbeitungEinzeln.terminal.myTerminalaktionManager.getTerminalaktion(1);
					abarbeitungEinzeln.kommando = "";
			
			         
					String daten = null;
					// Reads at most 4000 bytes in a single read call, so a longer file is cut. An
					// empty file makes read return -1, which Math.max turns into an empty string.
					byte[] buffer = new byte[4000];
					FileInputStream fileread = null;
			         
					try
			         {
			        	 fileread = new FileInputStream(datei.getAbsolutePath());
			        	 int len = fileread.read(buffer, 0, 4000);
			        	 daten = new String(buffer, 0, Math.max(len, 0));
			        	 fileread.close();        	          
			        	 
			        	 abarbeitungEinzeln.kommando = daten;
			        	 // Drops the last two characters, for example a trailing line break:
			        	 // "STATUS\r\n" becomes "STATUS". Texts of two characters or fewer are
			        	 // kept whole.
			        	 if (abarbeitungEinzeln.kommando.length() > 2)
					         abarbeitungEinzeln.kommando = abarbeitungEinzeln.kommando.substring(0, abarbeitungEinzeln.kommando.length() -2);
			         }
			         catch (IOException e)
			         {
			        	 // A read failure leaves kommando as the empty string set above, and the
			        	 // row is still queued.
			        	 System.out.println(e);
			         }			         
					
					abarbeitungEinzeln.responseTyp = AbarbeitungEinzeln.Response_Filemanagement;
					abarbeitungEinzeln.tcp_Kommunikation = tcp_Kommunikation;

			         					
				    abarbeitungBatch.addAbarbeitungEinzeln(abarbeitungEinzeln);					
					abarbeitungBatch.anzahlBefehle++;
					// When this flag is set, the same command object is added and counted a second
					// time, so three files give anzahlBefehle 6.
					if ( Main.getMueller() )
				    {
					    abarbeitungBatch.addAbarbeitungEinzeln(abarbeitungEinzeln);					
						abarbeitungBatch.anzahlBefehle++;
				    }
					
				}
				
		        // Sets both last-access times to five seconds from now, so any cycle measured from
		        // them starts that much later.
		        terminal.setLetzterZugriffGetDaten(Calendar.getInstance());
		        terminal.getLetzterZugriffGetDaten().add(Calendar.MILLISECOND, 5000);
		        
		        terminal.setLetzterZugriffStatusAbfragen(Calendar.getInstance());
		        terminal.getLetzterZugriffStatusAbfragen().add(Calendar.MILLISECOND, 5000);
			       
			    // The batch is added after the loop even when no file was found, and then it has
			    // anzahlBefehle 0.
			    terminal.myAbarbeitungBatchManager.addAbarbeitungBatch(abarbeitungBatch);
			    
			}
		}
		catch (ClassNotFoundException e)
		{
		    TH_Utility.exceptionlog(e, true, true);
		}
		catch (InstantiationException e)
		{
		    TH_Utility.exceptionlog(e, true, true);
		}
		catch (IllegalAccessException e)
		{
		    TH_Utility.exceptionlog(e, true, true);
		}
		
		tcp_Kommunikation.write(antwort, true, false);

		return true;
	}

	private static boolean liegtImOrdner(File ordner, File datei)
	{
		try
		{
			String basis = ordner.getCanonicalPath() + File.separator;
			return datei.getCanonicalPath().startsWith(basis);
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
