/*
 * Sends one stored booking file of a terminal to the client. It takes the first plain file listed
 * in Daten/<terminal id> and reads it through Buchung. It hex-encodes the text and wraps it in
 * COMM-SERVER and BUCHUNG tags after the prefix "01   -1". Only when that write succeeds is the
 * file moved by Buchung.verschieben and requestOK set.
 */
package communication;

import java.io.File;

public class Request_Datenauslesen extends Request
{
	public boolean ausfuehren(TCP_Kommunikation tcp_Kommunikation, TH_XML tcp_paket, String antwort)
	{
		Main.getMyFensterManager().ausgabeFenster.protokollEintragTCPServer("Request Daten auslesen\n");

		requestOK = false;
		
		int terminal_id = 0;
		
		try
		{
			// A missing or non-numeric id is logged and leaves terminal_id at 0, so the folder
			// Daten/0 is read.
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


		String [] extensions = {".txt", ".dat"};

		File startdir = new File("Daten/" + terminal_id);

		String daten_104 = "01   -1";
		
		if (startdir.isDirectory())
		{
			// Only one file is sent per request, and which one comes first depends on the order
			// listFiles returns.
			for (File file : startdir.listFiles())
			{
				if (!file.isDirectory())
				{
					System.out.println("lesen aus Datei: " + file.getAbsolutePath());

					String daten = Buchung.lesenAusDatei(file.getAbsolutePath());
					System.out.println(daten);
					
					daten_104 += "<COMM-SERVER><BUCHUNG>";

				// A null read still produces an empty BUCHUNG element, and on a successful write
				// the file is moved all the same.
				if (daten != null)
				    {
						String hexAnswer = TH_Utility.TH_StringToHexString(daten);
						
						daten_104 += hexAnswer;						
					}
					
					daten_104 += "</BUCHUNG>";

					daten_104 +=  "</COMM-SERVER>";

					if ( tcp_Kommunikation.write(daten_104, true, true))
					  {
						Buchung.verschieben(file.getParent(), file.getName());
						requestOK = true;
					  }
					
					// Stops after the first plain file whether or not the write worked.
					break;
				}				
			}
		}

		// Covers a missing or empty folder, which sends only the prefix. It also covers a failed
		// write, which sends the same full reply a second time.
		if (!requestOK)
		{
			tcp_Kommunikation.write(daten_104, true, true);
		}
					
		return true;		
	}
}
