/*
 * Accepts the request and does nothing; no reply is written.
 */
package communication;

public  class  Request_StartCommunication extends Request{
  public Request_StartCommunication(){

  }

  public boolean ausfuehren(TCP_Kommunikation tcp_Kommunikation, TH_XML tcp_paket, String antwort){

    return true;
  }
}
