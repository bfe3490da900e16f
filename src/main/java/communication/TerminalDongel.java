/*
 * Drives a terminal over a serial device with telegrams framed as STX, hex body, ETX. Only
 * sendString reaches the port. It fills an inner Kommunikation with the command as data and calls
 * kommunizieren. That method may open or reopen the enclosing terminal's device, writes the frame,
 * reads the reply, strips framing bytes and stores the reply as hex text in input. The other
 * operations return fixed values or do nothing, and melden prints typ and bezeichnung.
 */
package communication;

import java.util.Calendar;

import javax.comm.PortInUseException;

import org.w3c.dom.Node;

/**
 * Steuert ein Terminal am Serial Port an.
 */

public class TerminalDongel extends Terminal {

    public void init(){
    }

    public void melden(){
         System.out.println("Ich bin ein Dongel ("+typ+") und heisse: " + bezeichnung);
    }
    
    static int TimeoutStandard  = 2000;
    /**
     * These are the byte values 2 and 3 that reply stripping compares against. The outgoing frame
     * writes the same values as the hex text "02" and "03".
     */
    static char STX = 2;
    static char ETX = 3;

    /**
     * Sends hexBefehl as the whole body, with terminal number and command id set to "", and
     * returns the reply as hex text. The reply is "" when the port could not be opened or was in use. The
     * timeout comes from Terminal.TimeoutStandard, not from this class's own TimeoutStandard.
     */
    public String sendString(boolean kommandoDirekt, String hexBefehl){
        TH_Utility.TH_HexStringToString(hexBefehl);
        Kommunikation kommunikationsdaten = new Kommunikation();
        // With kommando_id and terminal_nr empty, the body is hexBefehl alone, so for "4142" the
        // frame sent is 02414203.
        kommunikationsdaten.setKommando_id("");
        kommunikationsdaten.setTerminal_nr("");
        kommunikationsdaten.setDaten(hexBefehl);
        int timeout = Terminal.TimeoutStandard;
        kommunikationsdaten.kommunizieren(kommandoDirekt, timeout);

        // TODO Fehlerbehandlung bei false

        return kommunikationsdaten.getInput();
    }



    public void getOptokopplerStatus(boolean kommandoDirekt, boolean alarmeLoeschen){

    }

    public void sendKommandosteuerung(boolean kommandoDirekt, String kommando){

    }

	public void getDaten(boolean kommandoDirekt){

    }

    public void pollbetrieb(boolean kommandoDirekt){

    }

    /**
     * Reports success without port traffic. kfz_laden, fachinitialisierung, relaisSetzen,
     * relaisSetzenSekunden, getTerminal, datumzeitSetzen and maInfoLaden do the same, while
     * nurLesen returns "".
     */
    public boolean goOnline(){
        return true;
    }


    public boolean kfz_laden(boolean kommandoDirekt, KFZ einkfz){
         return true;
    }


    public boolean fachinitialisierung(boolean kommandoDirekt){
        return true;
    }

    public boolean relaisSetzen(boolean kommandoDirekt, boolean schalten){
        return true;
    }

    public boolean relaisSetzenSekunden(boolean kommandoDirekt, int sekunden){
        return true;
    }

    public boolean getTerminal(Node nTerminal){

        return true;
    }


    public String nurLesen(boolean kommandoDirekt){
        return "";
    }

    public boolean datumzeitSetzen(boolean kommandoDirekt, Calendar datum){

        return true;
    }

    public boolean maInfoLaden(boolean kommandoDirekt, String ausweis, String sDatum, String sZeit, boolean anwesend){
        return true;
    }


    /**
     * Innere Klasse zum Kommunizieren mit dem Terminal.
     */
    public class Kommunikation {
        /**
         * terminal_nr, kommando_id and daten are hex text joined in this order to form the body. A
         * null one is joined as the text "null".
         */
        String terminal_nr;
        String kommando_id;
        String daten;          // Datenteil
        String output;
        String input;
        int errorcode = 0;
        String errordesc = "";
        boolean deviceError = false;

        public void setTerminal_nr(String _terminal_nr) {
            this.terminal_nr = _terminal_nr;
        }
        public String getTerminal_nr() {  return terminal_nr; }

        public void setKommando_id(String _kommando_id) { this.kommando_id = _kommando_id; }
        public String getKommando_id() {  return kommando_id; }

        public void setDaten(String _daten) { this.daten = _daten; }
        public String getDaten() {  return daten; }

        public void setOutput(String _output) {  this.output = _output; }
        public String getOutput() { return output; }

        public void setInput(String _input) {  this.input = _input; }
        public String getInput() { return input;  }

        public void setErrorcode(int _errorcode) {  this.errorcode = _errorcode; }
        public int getErrorcode() {  return errorcode;  }

        public void setErrordesc(String _errordesc) {  this.errordesc = _errordesc;  }
        public String getErrordesc() { return errordesc; }

        public void setDeviceError(boolean _deviceError) {  deviceError = _deviceError; }
        public boolean getDeviceError() {   return deviceError; }

        /**
         * Opening the port, and reopening it after Device.maxErrorCount errors, happens only when
         * kommandoDirekt is true; otherwise the caller must already have opened the port. False
         * reports a failed open, or a PortInUseException, which is logged.
         */
        public boolean kommunizieren(boolean kommandoDirekt, int timeoutTmp){
            // write is always true, and readCheck false keeps maxVersuche at 1. With readCheck
            // true, up to three reads would run, each overwriting input, so only the last reply
            // would remain.
            boolean write = true;
            boolean read = true;
            boolean readCheck = false;

            // Clearing input before the early returns makes a failed open leave "" rather than an
            // earlier reply.
            setInput("");

            if ( (kommandoDirekt) && (!device.getPortOpened(commDefinition)) && (!device.open(commDefinition))) {
                System.out.println("Port kann nicht ge\u02c6ffnet werden!");
                setDeviceError(true);
               return false;
            }

            // The reopen after Device.maxErrorCount errors mirrors the open check above. A failed
            // reopen sets deviceError and returns false.
            if ( (kommandoDirekt) && (device.getErrorCount() >= Device.maxErrorCount)) {
                device.close();
                if (!device.open(commDefinition)) {
                    System.out.println("Port kann nicht ge\u02c6ffnet werden!");
                    setDeviceError(true);
                    return false;
                }
            }

            // Telegrammrumpf zusammensetzen:
            String body = getTerminal_nr() + getKommando_id() + getDaten();

            // Kommando mit Start- und Endebyte abgrenzen:
            setOutput("02" + body + "03");
            setInput("");

            try {
                if (write) {
                    // Fixed pauses of 200 ms before clearing, 50 ms before writing and 50 ms after
                    // add about 300 ms to every call before the read starts. A further 20 ms
                    // follows each read.
                    TH_Utility.TH_sleep(200);
                    device.clear();
                    TH_Utility.TH_sleep(50);
                    device.setOutput(TH_Utility.TH_HexstringToBytearray(getOutput()));
                    device.write();
                    TH_Utility.terminallog(id, "Out:", getOutput(), protokoll, false);
                    TH_Utility.TH_sleep(50);
                }
                int maxVersuche = 1;
                if (readCheck)  maxVersuche = 3;
                for (int versuche = 1; versuche <= maxVersuche; versuche++) {
                    device.read(Device.Hardware_Dongel, timeoutTmp);
                    TH_Utility.TH_sleep(20);
                    // The loops below strip leading bytes in a fixed order: zeros first, then ETX,
                    // then STX, so a zero that follows a leading ETX stays. Example: 00 00 02 41
                    // 42 03 loses both zeros and the STX. The cut at the last ETX then leaves 41
                    // 42, which is stored as 4142.
                    byte[] input = device.getInput();

                    // Führende Null-, ETX- und STX-Bytes verwerfen:
                    while( (input.length>0) && (input[0] == (byte)0))  {
                        byte[] dummy = new byte[input.length -1];
                       	System.arraycopy(input, 1, dummy, 0, input.length-1);
                        input = dummy;
                    }

                    while( (input.length>0) && (input[0] == ETX))  {
                        byte[] dummy = new byte[input.length -1];
                        System.arraycopy(input, 1, dummy, 0, input.length-1);
                        input = dummy;
                    }

                    while( (input.length>0) && (input[0] == STX))  {
                        byte[] dummy = new byte[input.length -1];
                       	System.arraycopy(input, 1, dummy, 0, input.length-1);
                        input = dummy;
                    }

                    // Ab dem letzten ETX abschneiden:
                    for (int i=input.length-1; i >= 0; i--)  {
                        // Scanning from the end drops only the last ETX and what follows it. An
                        // earlier ETX inside the data is kept, and a reply with no ETX is kept
                        // whole.
                        if (input[i] == ETX) {
                            byte[] dummy = new byte[i];
                        	System.arraycopy(input, 0, dummy, 0, i);
                            input = dummy;
                        	break;
                        }
                    }

                    setInput(TH_Utility.TH_ByteArrayToHexstring(input));


                    TH_Utility.terminallog(id, "In:", getInput(), protokoll, protokoll);
                }
            } catch (PortInUseException e) {
                TH_Utility.exceptionlog(e, true, true);
                setDeviceError(true);
                return false;
            }

            return true;
        }

        /**
         * Adds the character codes of the text, not the hex byte values, and reduces the sum mod
         * 65535. For example, "0A" gives 48 + 65 = 113.
         */
        private int getChecksumme(String basisdaten) {

            int len = basisdaten.length();
            int checksumme = 0;
            for (int i=0; i < len; i++)
            {
                int b = basisdaten.charAt(i);
                checksumme = checksumme + b;
            }

            checksumme = checksumme % 65535;

            return checksumme;
        }

    }
}
