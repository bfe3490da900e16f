/*
 * Holds the state of a network node. On each status reply it decodes alarm, status and relay flags
 * for two channels from three input characters. It then has every optocoupler in
 * myOptokopplerManager refresh itself from this terminal. getDaten is overridden to do nothing.
 */
package communication;

import java.util.Iterator;

/**
 * Terminalstatusklasse f¸r das Ereignis Netzwerkknoten.
 */
public class GAT_Netzwerkknoten extends TerminalGAT {
    boolean alarm_1 = false;
    boolean alarm_2 = false;
    boolean status_1 = false;
    boolean status_2 = false;
    boolean relais_1 = false;
    boolean relais_2 = false;


    @Override
    public void vorbereitungTerminalzustaende(TerminalGAT.Kommunikation kommunikationsdaten){
        String input = kommunikationsdaten.getInput();
        // Inputs shorter than 13 characters keep the previous flags and skip the optocoupler
        // refresh.
        if (input.length() < 13){return;}
        // Bit 0 of the character code sets channel 1 and bit 1 sets channel 2. For example, '3'
        // (0x33) sets both and '1' (0x31) sets only channel 1. Characters 7 and 8 below follow the
        // same scheme.
        char alarm = input.charAt(6);
        if ((alarm & 1) == 1){
            this.alarm_1 = true;
        }
        else{
            this.alarm_1 = false;
        }
        if ((alarm & 2) == 2){
            this.alarm_2 = true;
        }
        else{
            this.alarm_2 = false;
        }

        char status = input.charAt(7);
        if ((status & 1) == 1){
            this.status_1 = true;
        }
        else{
            this.status_1 = false;
        }
        if ((status & 2) == 2){
            this.status_2 = true;
        }
        else{
            this.status_2 = false;
        }

        char relais = input.charAt(8);
        if ((relais & 1) == 1){
            this.relais_1 = true;
        }
        else{
            this.relais_1 = false;
        }

        if ((relais & 2) == 2){
            this.relais_2 = true;
        }
        else{
            this.relais_2 = false;
        }
        // optokoppler updaten
        try{
            // This runs only after all six flags are updated, so each optocoupler sees the
            // complete new state.
            Iterator iterator = myOptokopplerManager.getVector().iterator();
            while(iterator.hasNext()){
                Optokoppler optokoppler = (Optokoppler) iterator.next();
                optokoppler.terminalZustaendeAktualisieren(this);
            }
        }
        catch(java.util.ConcurrentModificationException e){
            TH_Utility.exceptionlog(e, true, true);
        }
        
    }

    @Override
    public void getDaten(boolean direkt){
        // beim Netzwerkknoten ohne Funktion
    }

}
