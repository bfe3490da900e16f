/*
 * Answers a building detail query: the GEBAEUDE-ID field selects the list the building manager
 * renders inside COMM-SERVER. A missing or non-numeric id is logged and leaves the id at 0, which
 * gives the same reply as Request_Gebaeude.
 */
package communication;

public class Request_Gebaeudedetails extends Request
{
	public boolean ausfuehren(TCP_Kommunikation tcp_Kommunikation, TH_XML tcp_paket, String antwort)
	{
		Main.getMyFensterManager().ausgabeFenster.protokollEintragTCPServer("Request Geb\u2030ude:\n");

		int request_gebaeude = 0;
		try
		{
			request_gebaeude = Integer.parseInt(tcp_paket.getNode("GEBAEUDE-ID").getTextContent());
		}
		catch (NumberFormatException e)
		{
		    TH_Utility.exceptionlog(e, true, true);
		}
		catch (NullPointerException e)
		{
		    TH_Utility.exceptionlog(e, true, true);
		}
		
				String daten_101 = "";

				daten_101 = "<COMM-SERVER>";
				daten_101 += Main.getMyGebaeudeManager().getXMLListe(request_gebaeude);
				daten_101 += "</COMM-SERVER>";

				tcp_Kommunikation.write(daten_101, false, false);		
		return true;
	}
}
