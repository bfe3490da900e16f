/*
 * Sends the PROXY-SECCOR node's text through a temporary TerminalDongel terminal on COM1 and
 * returns that terminal's answer to the TCP client. The terminal is instantiated by reflection,
 * configured with fixed values and zero cycle intervals, and attached to a DeviceCom that is added
 * to the device manager just for this one call. Failing to load or create the terminal class leads
 * to a "LEER" reply.
 */
package communication;

public  class  Request_Proxy_Seccor extends Request{
  public Request_Proxy_Seccor(){

  }

  public boolean ausfuehren(TCP_Kommunikation tcp_Kommunikation, TH_XML tcp_paket, String antwort){
    Main.getMyFensterManager().ausgabeFenster.protokollEintragTCPServer("Request: Proxy-Seccor\n");
    try{



      // temporary dongle terminal on COM1 that forwards the command
      String typ="TerminalDongel";
      // Reflection failures here are caught below and answered with LEER, not with the terminal's
      // response.
      Terminal terminal = (Terminal)Class.forName(Main.myTerminalManager.getTerminaltyp(typ)).newInstance();

      terminal.id = 1234;
      terminal.id2 = 0;
      terminal.bezeichnung = "Dongel";
      terminal.typ = typ;
      terminal.symbol = "";
      terminal.protokoll = true;
      terminal.position_x = 0;
      terminal.position_y = 0;
      terminal.setZyklusGetDaten(0);
      terminal.setZyklusStatusAbfragen(0);
      terminal.setZyklusAktionAusfuehren(0);
      terminal.setZyklusPollbetrieb(0);
      terminal.gebaeude = null;

      DeviceCom dev=new DeviceCom();
      dev.ip = "";
      dev.port = 0;
      dev.devicename = "COM1";


      terminal.commDefinition.baud = 9600;
      terminal.commDefinition.data = 8;
      terminal.commDefinition.paritaet = "N";
      terminal.commDefinition.stop = 1;

      Main.getMyDeviceManager().addDevice(dev);

      terminal.device = dev;
      terminal.ip2 = "";
      terminal.port2 = 0;
      terminal.oneclickterminalaktion_id = 0;

      // Called last, once device, serial parameters (9600 8N1) and the remaining fields are set.
      terminal.init();

      String terminalAntwort;
      try{
        String kommando=tcp_paket.getNode("PROXY-SECCOR").getTextContent();
        terminalAntwort=terminal.sendString(true,kommando);
      }finally{
        if(terminal.device.getPortOpened()){
          terminal.device.close();
        }
        Main.getMyDeviceManager().getVector().remove(dev);
      }

      tcp_Kommunikation.write(terminalAntwort, true, false);


      return true;
    }catch (ClassNotFoundException e) {
      TH_Utility.exceptionlog(e,true,true);
    } catch (InstantiationException e) {
         TH_Utility.exceptionlog(e,true,true);
    } catch (IllegalAccessException e) {
         TH_Utility.exceptionlog(e,true,true);
    }
    tcp_Kommunikation.write("LEER", true, false);
    return true;
  }
}
