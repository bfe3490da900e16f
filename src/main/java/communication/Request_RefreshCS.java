/*
 * Acknowledges the request with the supplied answer, waits five seconds, then launches the
 * external command held in Main.command; a launch failure is only printed to standard error.
 */
package communication;

import java.io.IOException;

public  class  Request_RefreshCS extends Request{
  public Request_RefreshCS(){

  }

  public boolean ausfuehren(TCP_Kommunikation tcp_Kommunikation, TH_XML tcp_paket, String antwort){

    Main.getMyFensterManager().ausgabeFenster.protokollEintragTCPServer("Request: RefreshCS\n");
    tcp_Kommunikation.write(antwort, true, false);

    TH_Utility.TH_sleep(5000);
    try {
      Runtime.getRuntime().exec(Main.command);
    } catch (IOException ioe) {
      System.err.println("IO error: " + ioe);
    } // end try-catch
    return true;
  }
}
