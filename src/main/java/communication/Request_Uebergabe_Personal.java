/*
 * Replaces the personnel manager with a new instance, loads it from the PERSONAL-LISTE node and
 * displays its tree model, and only after that sends the acknowledgement to the client.
 */
package communication;

public  class  Request_Uebergabe_Personal extends Request{
  public Request_Uebergabe_Personal(){

  }

  public boolean ausfuehren(TCP_Kommunikation tcp_Kommunikation, TH_XML tcp_paket, String antwort){
    Main.myPersonalManager = new PersonalManager();
    Main.getMyFensterManager().ausgabeFenster.protokollEintragTCPServer("‹bergabe Personalstammdaten\n");
    Main.getMyPersonalManager().getPersonals(tcp_paket.getNode("PERSONAL-LISTE"));
    Main.getMyFensterManager().ausgabeFenster.Zeige_Personal(Main.getMyPersonalManager().getTreeModel());
    tcp_Kommunikation.write(antwort, true, false);
    return true;
  }
}
