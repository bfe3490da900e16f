/*
 * Stops all device threads, polling each second for up to 30 seconds until none is alive, then
 * launches cs_start.bat and exits the JVM, so the trailing return is never reached.
 */
package communication;

import java.io.IOException;

public  class  Request_Server_Restart extends Request{
  public Request_Server_Restart(){

  }

  public boolean ausfuehren(TCP_Kommunikation tcp_Kommunikation, TH_XML tcp_paket, String antwort){
    Main.getMyDeviceThreadManager().setKillingAllThreads(true);
    for(int i=0; i<30; i++){
      TH_Utility.TH_sleep(1000);
      if(Main.getMyDeviceThreadManager().noThreadIsAlive()){
        break;
      }
    }

    String [] command={"cs_start.bat"};

      try {
           Runtime.getRuntime().exec(command);
      }
      catch(IOException ioe){
            System.err.println("IO error: "+ioe);
      } // end try-catch
       System.exit(0);

    return true;
  }
}
