/*
 * Logs the request and answers the client with the contents of Main.version.
 */
package communication;

public class Request_Version extends Request
{
    @Override
    public boolean ausfuehren(TCP_Kommunikation tcp_Kommunikation, TH_XML tcp_paket, String antwort)
    {
        Main.getMyFensterManager().ausgabeFenster.protokollEintragTCPServer("Request: Version\n");
        tcp_Kommunikation.write(Main.version, true, false);
        return true;
    }
}
