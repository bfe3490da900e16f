/*
 * Reloads terminal master data from the request. Device threads are told to stop first, with up to
 * 15 seconds of waiting. The device, building, terminal and area managers are then replaced and
 * filled from the TERMINAL-LISTE, ZULANGEOFFEN-KONTROLLE, ALLGEMEIN and AREA-LISTE nodes. Both
 * trees are shown and the client is acknowledged before the kill flag is cleared.
 */
package communication;

public  class  Request_Uebergabe_Terminal extends Request{
  public Request_Uebergabe_Terminal(){

  }

  public boolean ausfuehren(TCP_Kommunikation tcp_Kommunikation, TH_XML tcp_paket, String antwort){

    Main.getMyDeviceThreadManager().setKillingAllThreads(true);
    for(int i=0; i<15; i++){
      TH_Utility.TH_sleep(1000);
      if(Main.getMyDeviceThreadManager().noThreadIsAlive()){
        break;
      }
    }

    // All four managers are recreated before any node is parsed, so nothing loaded earlier remains
    // in them.
    Main.myDeviceManager = new DeviceManager();
    Main.myGebaeudeManager = new GebaeudeManager();
    Main.myTerminalManager = new TerminalManager();
    Main.myAreaManager = new AreaManager();
    Main.getMyFensterManager().ausgabeFenster.protokollEintragTCPServer("‹bergabe Terminalstammdaten\n");
    Main.getMyTerminalManager().getTerminals(tcp_paket.getNode("TERMINAL-LISTE"));
    Main.getMyZuLangeOffenManager().getDaten(tcp_paket.getNode("ZULANGEOFFEN-KONTROLLE"));
    Main.getMyAllgemeinManager().getDaten(tcp_paket.getNode("ALLGEMEIN"));
    Main.getMyAreaManager().getAreas(tcp_paket.getNode("AREA-LISTE"));


    Main.getMyFensterManager().ausgabeFenster.Zeige_Gebaeude(Main.getMyTerminalManager().getTreeModel());
    Main.getMyFensterManager().ausgabeFenster.Zeige_Devices(Main.getMyDeviceManager().getTreeModel());
    tcp_Kommunikation.write(antwort, true, false);
    Main.getMyDeviceThreadManager().setKillingAllThreads(false);
    return true;
  }
}
