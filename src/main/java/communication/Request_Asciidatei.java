/*
 * Reloads terminal master data from the XML file named in the ASCIIDATEI field. It asks the device
 * thread manager to stop all device threads and waits up to fifteen seconds for them to end. Only
 * then does it replace the device, building, terminal and area managers with new ones, fill them
 * from the file's sections, refresh both display trees and write the answer. If threads are still
 * alive, nothing is reloaded and no answer is sent.
 */
package communication;


public class Request_Asciidatei extends Request
{
	public boolean ausfuehren(TCP_Kommunikation tcp_Kommunikation, TH_XML tcp_paket, String antwort)
	{
	    TH_XML tcp_paket2 = new TH_XML();
	    tcp_paket2.parse(new java.io.File(tcp_paket.getValue("ASCIIDATEI")));
	    
		Main.getMyDeviceThreadManager().setKillingAllThreads(true);
		
		// Polls once a second and leaves early as soon as no thread is alive, so the wait is about
		// fifteen seconds at most.
		for (int i = 0; i < 15; i++)
		{
		    TH_Utility.TH_sleep(1000);
		    
		    if (Main.getMyDeviceThreadManager().noThreadIsAlive()) break;
		}

		if (Main.getMyDeviceThreadManager().noThreadIsAlive())
		{
		    // The managers are replaced only while no device thread runs, so no device thread is
		    // still working on the old objects.
		    Main.myDeviceManager = new DeviceManager();
			Main.myGebaeudeManager = new GebaeudeManager();
			Main.myTerminalManager = new TerminalManager();
			Main.myAreaManager = new AreaManager();

			Main.getMyFensterManager().ausgabeFenster.protokollEintragTCPServer("\u2039bergabe Terminalstammdaten\n");

			Main.getMyTerminalManager().getTerminals(tcp_paket2.getNode("TERMINAL-LISTE"));
			Main.getMyZuLangeOffenManager().getDaten(tcp_paket2.getNode("ZULANGEOFFEN-KONTROLLE"));
			Main.getMyAllgemeinManager().getDaten(tcp_paket2.getNode("ALLGEMEIN"));
			Main.getMyAreaManager().getAreas(tcp_paket2.getNode("AREA-LISTE"));

			Main.getMyFensterManager().ausgabeFenster.Zeige_Gebaeude(Main.getMyTerminalManager().getTreeModel());
			Main.getMyFensterManager().ausgabeFenster.Zeige_Devices(Main.getMyDeviceManager().getTreeModel());

			tcp_Kommunikation.write(antwort, true, false);
		}
		
		// Cleared on both paths, including the one that gave up with threads still alive.
		Main.getMyDeviceThreadManager().setKillingAllThreads(false);
		
		return true;		
	}
}
