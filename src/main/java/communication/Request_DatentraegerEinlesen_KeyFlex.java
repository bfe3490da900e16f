/*
 * Starts a KeyFlex data-carrier read for the terminal in TERMINAL-ID. It saves the current
 * data-fetch cycle as a copy, switches the cycle to 500 and writes the prepared answer.
 */
package communication;

public class Request_DatentraegerEinlesen_KeyFlex extends Request
{
	public boolean ausfuehren(TCP_Kommunikation tcp_Kommunikation, TH_XML tcp_paket, String antwort)
	{
		Main.getMyFensterManager().ausgabeFenster.protokollEintragTCPServer("Request KeyFlex-Datentr\u2030ger einlesen\n");

		int terminal_id = 0;
		try
		{
			terminal_id = Integer.parseInt(tcp_paket.getNode("TERMINAL-ID").getTextContent());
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
		    int orginal = terminal.getZyklusGetDaten();
		    int kopie  = terminal.getZyklusGetDatenKopie();
		    // Saved only when no copy exists, so a second start in a row does not store the
		    // temporary 500. If 3000 was saved first, a repeat sees copy 3000 and leaves it.
		    if (kopie == 0)
		        terminal.setZyklusGetDatenKopie(orginal);

		    terminal.setZyklusGetDaten(500);
		}
		
		tcp_Kommunikation.write(antwort, true, true);
		
		return true;		
	}
}
