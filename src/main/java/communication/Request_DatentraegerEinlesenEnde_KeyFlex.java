/*
 * Ends a KeyFlex data-carrier read for the terminal in TERMINAL-ID by restoring its data-fetch
 * cycle from the saved copy, then writes the prepared answer.
 */
package communication;

public class Request_DatentraegerEinlesenEnde_KeyFlex extends Request
{
	public boolean ausfuehren(TCP_Kommunikation tcp_Kommunikation, TH_XML tcp_paket, String antwort)
	{
		Main.getMyFensterManager().ausgabeFenster.protokollEintragTCPServer("Request KeyFlex-Datentr\u2030gerEnde einlesen\n");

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
		    int kopie  = terminal.getZyklusGetDatenKopie();
		    // A copy of 0 means nothing was saved, so the current cycle stays. The copy is not
		    // reset here, so a later start keeps the value saved first.
		    if (kopie != 0) terminal.setZyklusGetDaten(kopie);
		}
		
		tcp_Kommunikation.write(antwort, true, true);
		
		return true;		
	}
}
