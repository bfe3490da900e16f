/*
 * Replaces the vehicle manager with a fresh one, fills it from the KFZ-LISTE node, shows its tree
 * in the output window, then acknowledges the client.
 */
package communication;

public  class  Request_Uebergabe_KFZ extends Request{
  public Request_Uebergabe_KFZ(){

  }

  public boolean ausfuehren(TCP_Kommunikation tcp_Kommunikation, TH_XML tcp_paket, String antwort){
    Main.myKFZManager = new KFZManager();
    Main.getMyFensterManager().ausgabeFenster.protokollEintragTCPServer("‹bergabe KFZ-Stammdaten\n");
    Main.getMyKFZManager().getKFZs(tcp_paket.getNode("KFZ-LISTE"));
    Main.getMyFensterManager().ausgabeFenster.Zeige_KFZ(Main.getMyKFZManager().getTreeModel());
    tcp_Kommunikation.write(antwort, true, false);
    return true;
  }
}
