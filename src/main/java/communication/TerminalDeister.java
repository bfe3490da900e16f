/*
 * Drives a terminal over a serial device by wrapping hex-text fields in FD...FE telegrams that
 * carry a two-byte checksum. The outer class only formats its id as a terminal number. Its other
 * operations return fixed values or do nothing, and none of them touch the port. The inner
 * Kommunikation is filled through its setters, and then kommunizieren opens or reopens the
 * enclosing terminal's device, checksums and masks the telegram, writes it, reads the reply and
 * reverses the masking into input. output and input keep the last telegram and reply.
 */
package communication;

import java.util.Calendar;

import javax.comm.PortInUseException;

import org.w3c.dom.Node;

/**
 * Steuert ein Terminal der Firma Deister am Serial Port an.
 */

public class TerminalDeister extends Terminal {

    /**
     * Control bytes are held as two-character hex text. cc_soc opens each telegram, cc_stop closes
     * it, and cc_shft prefixes a masked byte. F8, FB, FD and FE never appear raw after the start
     * byte.
     */
    static String cc_shft  = "F8";
    static String cc_som   = "FB";
    static String cc_soc   = "FD";
    static String cc_stop  = "FE";
    static String cc_dummy = "FF";



    	public boolean tamper = false;

    	public void init(){
    	}

    	public void melden(){

    	}


    public String sendString(boolean kommandoDirekt, String hexBefehl){
        return "";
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
     * Reports failure without port traffic, as do kfz_laden, fachinitialisierung, relaisSetzen,
     * relaisSetzenSekunden and getTerminal. maInfoLaden and datumzeitSetzen report success
     * instead.
     */
    public boolean goOnline(){
        return false;
    }


    public boolean kfz_laden(boolean kommandoDirekt, KFZ einkfz){
         return false;
    }


    public boolean fachinitialisierung(boolean kommandoDirekt){
        return false;
    }

    public boolean relaisSetzen(boolean kommandoDirekt, boolean schalten){
        return false;
    }

    public boolean relaisSetzenSekunden(boolean kommandoDirekt, int sekunden){
        return false;
    }

    public boolean getTerminal(Node nTerminal){

        return false;
    }


    public boolean maInfoLaden(boolean kommandoDirekt, String ausweis, String sDatum, String sZeit, boolean anwesend){
        return true;
    }

    public String nurLesen(boolean kommandoDirekt){
        return "";
    }

    public boolean datumzeitSetzen(boolean kommandoDirekt, Calendar datum){

        return true;
    }

    public String getTerminalnummer(){
        String sNr = TH_Utility.TH_IntToHexstring(id, 2);
        return sNr;
    }

/**
 * Innere Klasse zum Kommunizieren mit dem Terminal.
 */
    public class Kommunikation {
        /**
         * Each field is hex text, and kommunizieren joins them in this order after cc_soc, so each
         * must have even length. A null field is joined as the text "null".
         */
        String destination;
        String source;
        String command;
        String daten;
        String extension;
        String output;
        String input;
        int errorcode = 0;
        String errordesc = "";
        /**
         * Set true only when opening or reopening the port fails.
         */
        boolean deviceError = false;

        public void setDestination(String _destination) {
            destination = _destination;
        }
        public String getDestination() { return destination; }

        public void setSource(String _source) { source = _source; }
        public String getSource() { return source; }

        public void setCommand(String _command) { command = _command; }
        public String getCommand() { return command; }

        public void setDaten(String _daten) { daten = _daten; }
        public String getDaten() { return daten; }

        public void setExtension(String _extension) { extension = _extension; }
        public String getExtension() { return extension; }

        public void setOutput(String _output) { output = _output; }
        public String getOutput() { return output; }

        public void setInput(String _input) { input = _input; }
        public String getInput() { return input; }

        public void setErrorcode(int _errorcode) { errorcode = _errorcode; }
        public int getErrorcode() { return errorcode; }

        public void setErrordesc(String _errordesc) { errordesc = _errordesc; }
        public String getErrordesc() { return errordesc; }

        public void setDeviceError(boolean _deviceError) { deviceError = _deviceError; }
        public boolean getDeviceError() { return deviceError; }

        /**
         * Returns false only when opening or reopening the port fails, and true otherwise, with
         * the unmasked reply left in input.
         */
        public boolean kommunizieren(int timeoutTmp){
            if ((!device.getPortOpened(commDefinition)) && (!device.open(commDefinition))) {
                System.out.println("Port kann nicht ge\u02c6ffnet werden!");
                setDeviceError(true);
                return false;
            }

            // Once the device has counted Device.maxErrorCount errors, the port is closed and
            // reopened before sending. A failed reopen ends the call like a failed open.
            if ((device.getErrorCount() >= Device.maxErrorCount)) {
                device.close();
                if (!device.open(commDefinition)) {
                    System.out.println("Port kann nicht ge\u02c6ffnet werden!");
                    setDeviceError(true);
                    return false;
                }
            }

            // Telegramm mit Prüfsumme erzeugen:
            String body = cc_soc + getDestination() + getSource() + getCommand() +  getDaten() + getExtension();
            // The checksum covers the start byte and all fields before masking, and its own two
            // bytes are then masked by the loop below like any other byte.
            body = body + getChecksumme(body);

            // Steuerzeichen hinter dem Startbyte durch F8-Sequenzen maskieren:
            for (int i=2; i < body.length(); i = i +2) {
                // The loop starts at offset 2, so the leading FD stays raw. A hit becomes F8 plus
                // 00..03 and grows body by two characters. The next step lands on that suffix,
                // which is never a control byte. Example: FD0AFE becomes FD0AF803 before cc_stop
                // is added.
                String teil = body.substring(i, i+2);
                if (teil.equalsIgnoreCase("F8")) {
                    body = body.substring(0 , i) + "F800" + body.substring(i + 2);
                }
                if (teil.equalsIgnoreCase("FB")) {
                    body = body.substring(0 , i) + "F801" + body.substring(i + 2);
                }
                if (teil.equalsIgnoreCase("FD")) {
                    body = body.substring(0 , i) + "F802" + body.substring(i + 2);
                }
                if (teil.equalsIgnoreCase("FE")) {
                    body = body.substring(0 , i) + "F803" + body.substring(i + 2);
                }
            }
            setOutput(body + cc_stop);
            // Clearing input first means a PortInUseException leaves no stale reply behind.
            setInput("");

            try {
                device.setOutput(TH_Utility.TH_HexstringToBytearray(getOutput()));
                device.write(1);
                TH_Utility.terminallog(id, "Out:", getOutput(), protokoll, true);

                device.read(Device.Hardware_Deister, timeoutTmp);
                String input = TH_Utility.TH_ByteArrayToHexstring(device.getInput());
                // Reverses the masking from offset 0, and the bound keeps the four-character
                // window inside the string. Each pair shrinks input by two characters, and the
                // next step skips past the restored byte. For example, F80001 becomes F801, and
                // that result is not decoded again to FB.
                for (int i=0; i < input.length()-3; i = i +2) {
                    String teil = input.substring(i, i+4);
                    if (teil.equalsIgnoreCase("F800")) {
                        input = input.substring(0 , i) + "F8" + input.substring(i + 4, input.length());
                    }
                    if (teil.equalsIgnoreCase("F801")) {
                        input = input.substring(0 , i) + "FB" + input.substring(i + 4, input.length());
                    }
                    if (teil.equalsIgnoreCase("F802")) {
                        input = input.substring(0 , i) + "FD" + input.substring(i + 4, input.length());
                    }
                    if (teil.equalsIgnoreCase("F803")) {
                        input = input.substring(0 , i) + "FE" + input.substring(i + 4, input.length());
                    }
                }
                setInput(input);
                TH_Utility.terminallog(id, "In:", getInput(), protokoll, true);
            } catch (PortInUseException e) {
                TH_Utility.exceptionlog(e, true, true);
            }
            return true;
        }

        /**
         * Builds a two-byte checksum byte by byte, swapping the high and low halves before mixing
         * each byte in, and returns the low byte first. For the single byte FD, starting from 0
         * and 0: tmp is FD, then 2D after the shift-XOR. crcL becomes 02 and then 6A, and crcH
         * becomes 2C, so the result is 6A followed by 2C. The text length must be even.
         */
        private String getChecksumme(String basisdaten) {
            int len = basisdaten.length();
            int tmp = 0;
            int crcH = 0;
            int crcL = 0;

            for (int i=0; i<len; i = i+2){
                int datenbyte = TH_Utility.TH_HexstringToInt (basisdaten.substring(i, i+2));

                tmp = crcL;
                crcL = crcH;
                crcH = tmp;                          // crcH & crcL vertauschen

                tmp = (crcH ^ datenbyte)  & 0xFF;    // crcH XOR datenbyte
                tmp = (tmp ^ tmp << 4)  & 0xFF;      // (tmp XOR (tmp << 4)) & 0xFF

                crcL = (crcL ^ (tmp >> 4)) & 0xFF;   // crcL XOR (tmp >> 4)
                crcL = (crcL ^ (tmp << 3)) & 0xFF;   // crcL XOR (tmp << 3)
                crcH = (tmp ^ (tmp >> 5)) & 0xFF;    // tmp XOR (tmp >> 5)

            }

            return TH_Utility.TH_IntToHexstring(crcL, 2)  +  TH_Utility.TH_IntToHexstring(crcH, 2);
        }

    }
}
