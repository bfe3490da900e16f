/*
 * Signals all device threads to stop, waits up to 15 seconds, checking every second whether any is
 * still alive, then ends the JVM without replying.
 */
package communication;

public class Request_Server_Stop extends Request{

  public Request_Server_Stop(){

  }

  public boolean ausfuehren(TCP_Kommunikation tcp_Kommunikation, TH_XML tcp_paket, String antwort){
    Main.getMyDeviceThreadManager().setKillingAllThreads(true);
    for(int i=0; i<15; i++){
      TH_Utility.TH_sleep(1000);
      if(Main.getMyDeviceThreadManager().noThreadIsAlive()){
        break;
      }
    }

    System.exit(0);


    return true;
  }
}
