/*
 * Answers a building query with the building manager's XML list for id 0 inside COMM-SERVER. It
 * ignores the prepared answer and writes with both flags false, as only Request_Gebaeudedetails
 * also does.
 */
package communication;

public class Request_Gebaeude extends Request
{
	public boolean ausfuehren(TCP_Kommunikation tcp_Kommunikation, TH_XML tcp_paket, String antwort)
	{
		Main.getMyFensterManager().ausgabeFenster.protokollEintragTCPServer("Geb\u2030udeabfrage\n");


				String daten_111 = "";

				daten_111 = "<COMM-SERVER>";
				daten_111 += Main.getMyGebaeudeManager().getXMLListe(0);
				daten_111 += "</COMM-SERVER>";

				tcp_Kommunikation.write(daten_111, false, false);
		
		return true;
	}
}
