/*
 * Queues a single command for direct execution on one terminal. TERMINAL-ID and AKTIONEN-ID select
 * the terminal and its action, and KOMMANDO gives the text. First it scans all terminals: if any
 * with an action cycle above zero shares this device name and still has queued single commands, it
 * sends a busy reply instead. Otherwise the command, with the connection stored on it, is added to
 * the terminal's AbarbeitungEinzelnManager. The prepared answer is not used.
 */
package communication;

import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

public class Request_Einzelbetrieb extends Request
{
	public boolean ausfuehren(TCP_Kommunikation tcp_Kommunikation, TH_XML tcp_paket, String antwort)
	{
		Main.getMyFensterManager().ausgabeFenster.protokollEintragTCPServer("Request Aktion: Direktsteuerung\n");

		int terminal_id = 0;
		int aktionen_id = 0;
		
		try
		{
			try
			{
				terminal_id = Integer.parseInt(tcp_paket.getNode("TERMINAL-ID").getTextContent());
				aktionen_id = Integer.parseInt(tcp_paket.getNode("AKTIONEN-ID").getTextContent());
			}
			catch (NumberFormatException e)
			{
			    TH_Utility.exceptionlog(e, true, true);
			}
			catch (NullPointerException e)
			{
			    TH_Utility.exceptionlog(e, true, true);
			}
			
			AbarbeitungEinzeln abarbeitungEinzeln = new AbarbeitungEinzeln();
						
			boolean unterbrechenWegenAbarbeitung = false;
			Terminal terminal = Main.myTerminalManager.getTerminal(terminal_id);
			
			// An unknown terminal, including id 0 left by a failed parse, gets no reply from this
			// method.
			if (terminal != null)
			{
				try
				{
					// The scan includes the requested terminal itself, so its own pending commands
					// also cause a refusal.
					for (Iterator iterator_check = Main.getMyTerminalManager().getVector().iterator(); iterator_check.hasNext();)
					{
					    Terminal terminal_check = (Terminal)iterator_check.next();
					   
					    // Device names are compared without case, so COM1 and com1 count as the
					    // same device.
					    if (   terminal_check.getZyklusAktionAusfuehren() > 0
						    && terminal_check.device.devicename.equalsIgnoreCase(terminal.getDevice().devicename)
						    && terminal_check.myAbarbeitungEinzelnManager.getVector().size() > 0)
						{
							unterbrechenWegenAbarbeitung = true;
							break;
						}
					}
				}
				catch (ConcurrentModificationException e)
				{
				    // If a list changes during the scan, the check stops early and the command is
				    // queued as if nothing were pending.
				    TH_Utility.exceptionlog(e, true, true);
				}

				if (unterbrechenWegenAbarbeitung == false)
				{
			        abarbeitungEinzeln.terminal = terminal;
		
			        // If the action type cannot be loaded or instantiated, queuing is skipped, and
			        // the client gets no reply from this method.
			        String terminalaktionTyp = abarbeitungEinzeln.terminal.myTerminalaktionManager.getTerminalakiontyp(aktionen_id);

			        abarbeitungEinzeln.terminalaktion =
			            (Terminalaktion)Class.forName(terminalaktionTyp).newInstance();
		
			        abarbeitungEinzeln.terminalaktion = abarbeitungEinzeln.terminal.myTerminalaktionManager.getTerminalaktion(aktionen_id);
			        // Unlike the ids, this read lies outside the NullPointerException catch above.
			        abarbeitungEinzeln.kommando = tcp_paket.getNode("KOMMANDO").getTextContent();
			        abarbeitungEinzeln.responseTyp = AbarbeitungEinzeln.Response_clockWORK;
			        abarbeitungEinzeln.tcp_Kommunikation = tcp_Kommunikation;
		
			        // Holds back both cycles by one second, against five seconds in batch mode.
			        terminal.setLetzterZugriffGetDaten(Calendar.getInstance());			
			        terminal.getLetzterZugriffGetDaten().add(Calendar.MILLISECOND, 1000);
			           
			        terminal.setLetzterZugriffStatusAbfragen(Calendar.getInstance());
			        terminal.getLetzterZugriffStatusAbfragen().add(Calendar.MILLISECOND, 1000);
			           
			        terminal.myAbarbeitungEinzelnManager.addAbarbeitungEinzeln(abarbeitungEinzeln);
				}
				else
				{
					// The busy reply uses the same "01   -1" prefix as the data-read request and
					// echoes the terminal id.
					String daten = "01   -1";
					daten += "<COMM-SERVER>";
					daten += "<TERMINAL-ID>" + terminal.id + "</TERMINAL-ID>";
					daten += "<ANSWER>ERROR: Der Communicationsserver ist derzeit beschaeftigt - bitte spaeter probieren!</ANSWER>";
					daten += "</COMM-SERVER>";

					tcp_Kommunikation.write(daten, true, true);
				}

		        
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
		
		return true;
	}
}
