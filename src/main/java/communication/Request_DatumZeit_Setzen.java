/*
 * Flags the terminal in TERMINAL-ID for a date and time update by setting datumzeitSetzen; the
 * update itself happens wherever that flag is read.
 */
package communication;

public class Request_DatumZeit_Setzen extends Request
{
	public boolean ausfuehren(TCP_Kommunikation tcp_Kommunikation, TH_XML tcp_paket, String antwort)
    {
        Main.getMyFensterManager().ausgabeFenster.protokollEintragTCPServer("Request Aktion: Datum/Zeit setzen\n");
        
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
        	terminal.datumzeitSetzen = true;
        	
            // The answer is written only for a known terminal, so an unknown or unparsable id gets
            // no reply at all.
            tcp_Kommunikation.write(antwort, true, true);
        }
        
        return true;
    }
}
