/*
 * Pauses device communication temporarily and reports the outcome to the client. Each terminal's
 * four last-access times are first moved 60 seconds later. The device thread manager is then put
 * into temporary mode and told to kill all threads. After waiting up to 15 seconds, both flags are
 * reset, and the reply reports OK when no thread is alive at the final check, ERROR otherwise.
 */
package communication;

import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

public class Request_StopCommunication extends Request{

  public Request_StopCommunication(){

  }

  public boolean ausfuehren(TCP_Kommunikation tcp_Kommunikation, TH_XML tcp_paket, String antwort){
    try{
      // A ConcurrentModificationException from the terminal list ends the loop early and is
      // logged; later terminals keep their times and the shutdown still proceeds.
      Iterator iterator = Main.getMyTerminalManager().getVector().iterator();
      while(iterator.hasNext()){
        Terminal terminal = (Terminal)iterator.next();


        // push every last-access time of the terminal back by 60 seconds
        Calendar naechsterZugriff = Calendar.getInstance();

        // The clone leaves the stored Calendar untouched until the setter replaces it; e.g.
        // 10:00:00 becomes 10:01:00.
        naechsterZugriff = (Calendar)terminal.getLetzterZugriffGetDaten().clone();
        naechsterZugriff.add(Calendar.SECOND, 60);

        if(naechsterZugriff.compareTo(terminal.getLetzterZugriffGetDaten())>0){
          terminal.setLetzterZugriffGetDaten(naechsterZugriff);
        }

        naechsterZugriff = Calendar.getInstance();
        naechsterZugriff = (Calendar)terminal.getLetzterZugriffStatusAbfragen().clone();
        naechsterZugriff.add(Calendar.SECOND, 60);

        if(naechsterZugriff.compareTo(terminal.getLetzterZugriffStatusAbfragen())>0){
          terminal.setLetzterZugriffStatusAbfragen(naechsterZugriff);
        }


        naechsterZugriff = Calendar.getInstance();
        naechsterZugriff = (Calendar)terminal.getLetzterZugriffAktionAusfuehren().clone();
        naechsterZugriff.add(Calendar.SECOND, 60);

        if(naechsterZugriff.compareTo(terminal.getLetzterZugriffAktionAusfuehren())>0){
          terminal.setLetzterZugriffAktionAusfuehren(naechsterZugriff);
        }


        naechsterZugriff = Calendar.getInstance();
        naechsterZugriff = (Calendar)terminal.getLetzterZugriffPollbetrieb().clone();
        naechsterZugriff.add(Calendar.SECOND, 60);

        if(naechsterZugriff.compareTo(terminal.getLetzterZugriffPollbetrieb())>0){
          terminal.setLetzterZugriffPollbetrieb(naechsterZugriff);
        }

      }
    }catch (ConcurrentModificationException e) {
      TH_Utility.exceptionlog(e,true,true);
    }


    Main.getMyDeviceThreadManager().setVoruebergehend(true);
    Main.getMyDeviceThreadManager().setKillingAllThreads(true);
    for(int i=0; i<15; i++){
      TH_Utility.TH_sleep(1000);
      if(Main.getMyDeviceThreadManager().noThreadIsAlive()){
        break;
      }
    }
    // Both flags are cleared whether or not the threads stopped within the 15 seconds.
    Main.getMyDeviceThreadManager().setKillingAllThreads(false);
    Main.getMyDeviceThreadManager().setVoruebergehend(false);

    String daten="01   -1<COMM-SERVER>";
    // This check runs after the flags are cleared, and it alone decides between OK and ERROR.
    if(Main.getMyDeviceThreadManager().noThreadIsAlive()){
      daten+="<ANSWER>OK</ANSWER>";
    }
    else{
      daten+="<ANSWER>ERROR</ANSWER>";
    }
    daten+="</COMM-SERVER>";
    tcp_Kommunikation.write(daten, true, true);


    return true;
  }
}
