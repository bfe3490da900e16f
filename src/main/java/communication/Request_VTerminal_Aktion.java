/*
 * Queues one terminal action requested over TCP. Terminal, action, seat and employee values are
 * read from the packet and the terminal is looked up. An AbarbeitungEinzeln carrying the action,
 * those values, the virtual-terminal response type and the TCP connection is then added to that
 * terminal's queue. In test mode a fixed success reply is written instead of queuing.
 */
package communication;

public class Request_VTerminal_Aktion extends Request{

  public Request_VTerminal_Aktion(){
  }

  public boolean ausfuehren(TCP_Kommunikation tcp_Kommunikation, TH_XML tcp_paket, String antwort){
    Main.getMyFensterManager().ausgabeFenster.protokollEintragTCPServer("Request Aktion:\n");
    int terminal_id=0;
    int aktionen_id=0;
    String personal_id="";
    int platz_id=0;

    try{
      try{
        // A non-numeric id is logged and ends the request without reply; a missing node is logged
        // and processing continues with the values read before it, the rest staying 0 or empty.
        terminal_id=Integer.parseInt (tcp_paket.getNode("TERMINAL-ID").getTextContent());
        aktionen_id=Integer.parseInt (tcp_paket.getNode("AKTIONEN-ID").getTextContent());
        platz_id=Integer.parseInt (tcp_paket.getNode("PLATZNR").getTextContent());
        personal_id=tcp_paket.getNode("ARBEITNEHMER").getTextContent();


      }catch  (NumberFormatException e){
        TH_Utility.exceptionlog(e,true,true);
        return true;
      } catch  (NullPointerException e){
        TH_Utility.exceptionlog(e,true,true);
      }

      AbarbeitungEinzeln abarbeitungEinzeln = new AbarbeitungEinzeln();

      Terminal terminal = Main.myTerminalManager.getTerminal(terminal_id);
      // An unknown terminal id ends the request without any reply.
      if(terminal == null){
        return true;
      }
      abarbeitungEinzeln.terminal =terminal ;

      String terminalaktionTyp=abarbeitungEinzeln.terminal.myTerminalaktionManager.getTerminalakiontyp(aktionen_id);


      abarbeitungEinzeln.terminalaktion = (Terminalaktion)Class.forName(terminalaktionTyp).newInstance();

      // From here on the action is the instance held by the terminal's action manager for this id;
      // its seat and employee fields are set below.
      abarbeitungEinzeln.terminalaktion = abarbeitungEinzeln.terminal.myTerminalaktionManager.getTerminalaktion(aktionen_id);

      abarbeitungEinzeln.terminalaktion.platz_id= platz_id;
      abarbeitungEinzeln.terminalaktion.personal_id= personal_id;
      abarbeitungEinzeln.responseTyp=AbarbeitungEinzeln.Response_VTerminal;
      abarbeitungEinzeln.tcp_Kommunikation= tcp_Kommunikation;


      // Outside test mode nothing is written here; the queued item carries the connection and
      // response type.
      if(!Main.getTestBetrieb()){
        terminal.myAbarbeitungEinzelnManager.addAbarbeitungEinzeln(abarbeitungEinzeln);
      }
      else{
        // test mode: answer directly without running the action
        String daten="<COMM-SERVER>";
        daten+="<TERMINAL-ID>"+terminal.id+"</TERMINAL-ID>";
        daten+="<TERMINAL-BEZEICHNUNG>"+TH_Utility.TH_XMLText(terminal.bezeichnung)+"</TERMINAL-BEZEICHNUNG>";
        daten+="<AKTIONEN-ID>"+abarbeitungEinzeln.terminalaktion.id+"</AKTIONEN-ID>";
        daten+="<AKTIONEN-BEZEICHNUNG>"+TH_Utility.TH_XMLText(abarbeitungEinzeln.terminalaktion.bezeichnung)+"</AKTIONEN-BEZEICHNUNG>";
        daten+="<RESULTTYP>1</RESULTTYP>";
        daten+="<RESULTTEXT>Aktion wurde ausgefuehrt</RESULTTEXT>";
        daten+="</COMM-SERVER>";
        tcp_Kommunikation.write(daten, false, false);
      }
    }catch (ClassNotFoundException e) {
      TH_Utility.exceptionlog(e,true,true);
    } catch (InstantiationException e) {
         TH_Utility.exceptionlog(e,true,true);
    } catch (IllegalAccessException e) {
         TH_Utility.exceptionlog(e,true,true);
    }

    return true;
  }
}
