/*
 * Drives a vehicle terminal with compartments (Fach). Incoming bookings of type "R" (return) and
 * "S" (mileage entry) are passed to the terminal manager as vehicle status updates. Two
 * fixed-width commands go out: "81" loads one vehicle record, and "84" reports which of 128
 * compartments hold a present vehicle. Each command is set as the payload of a new Kommunikation
 * and sent with Terminal.TimeoutStandard.
 */
package communication;

import java.text.DecimalFormat;

/**
 * Terminalansteuerungsklasse f¸r das Terminal 1005.
 */
public class GAT_1005_KFZ extends TerminalGAT{

    @Override
    public boolean buchungVerarbeiten(TerminalGAT.Kommunikation daten){
        // The base class must accept the booking first. Otherwise nothing below runs and false is
        // returned.
        if(super.buchungVerarbeiten(daten)){
            // Buchung RückNahme
            if(daten.input.substring(33, 34).equalsIgnoreCase("R")){
                int fach = 0;
                try {
                    fach = Integer.parseInt(daten.input.substring(48, 50));
                } catch (NumberFormatException ex) {
                    TH_Utility.exceptionlog(ex, true, true);
                } catch (NullPointerException ex) {
                    TH_Utility.exceptionlog(ex, true, true);
                }
                KFZ kfz = myKFZManager.getKFZFromFach(fach);
                // The card number is the 11 characters at indices 51 to 61.
                String ausweis = daten.input.substring(51, 62);
                Personal personal = myPersonalManager.getPersonalFromAusweis(ausweis);
                if((personal != null) && (kfz != null) && (fach != 0)){
                    Main.getMyTerminalManager().setKFZStatus(this,kfz,personal);
                }
            }
            // Kilometer eingabe
            if(daten.input.substring(33, 34).equalsIgnoreCase("S")){
                String ausweis = daten.input.substring(51, 62);
                KFZ kfz = myKFZManager.getKFZFromAusweis(ausweis);
                int kmStand = 0;
                try {
                    // The mileage is the six digits at indices 40 to 45. Zero, or a value that
                    // fails to parse, means no update.
                    kmStand = Integer.parseInt(daten.input.substring(40, 46));
                } catch (NumberFormatException ex) {
                    TH_Utility.exceptionlog(ex, true, true);
                } catch (NullPointerException ex) {
                    TH_Utility.exceptionlog(ex, true, true);
                }
                if((kfz != null) && (kmStand != 0)){
                    Main.getMyTerminalManager().setKFZStatus(this,kfz,kmStand);
                }
            }
            // Bookings the base class accepts return true even when their type is neither "R" nor
            // "S".
            return true;
        }
        return false;
    }

    /**
     * Läd KFZs
     * @param direkt Gibt an, ob das ẅbertragen schnell(Fehler mñglich)(direkt = true) oder langsam(sicher)(direkt = false) ablaufen soll.
     * @param kfz Das KFZ
     * @return boolean, true = alles klar.
     */
    @Override
    public boolean kfz_laden(boolean direkt, KFZ kfz){

        TerminalGAT.Kommunikation kommunikationsdaten = new TerminalGAT.Kommunikation();
        kommunikationsdaten.setKommando_id("81");
        kommunikationsdaten.setTerminal_nr(getTerminalnummer());

        // The card stored in the record is the one the vehicle returns for getAusweis(1).
        String ausweis = kfz.getAusweis(1).ausweis;
        // Padding with 16 spaces and then cutting to 16 gives a fixed-width name. For example,
        // "Golf" becomes "Golf" plus 12 spaces, and longer names are truncated.
        String name = kfz.bezeichnung + "                ";
        name = name.substring(0, 16);
        int kfz_id = 0;
        try{
            // A missing or non-numeric id is sent as 0.
            kfz_id = Integer.parseInt(kfz.id);
        } catch (NumberFormatException ex) {
            TH_Utility.exceptionlog(ex, true, true);
        } catch (NullPointerException ex) {
            TH_Utility.exceptionlog(ex, true, true);
        }
        // Numbers are zero-padded to fixed widths, e.g. id 42 becomes "00000042", compartment 7
        // becomes "07" and 1234 km becomes "001234". With an 11-character card the payload is 93
        // characters.
        String kommando = new DecimalFormat("00000000").format(kfz_id) + //Id behelfsweise
                        ausweis +            //Ausweis 11
                        "00" +              // Sicherheit
                        name + //Name
                        "1" +              //Gruppen 1
                        "        " +         //Berechtigungen 8
                        "99" + // Vorziffer automatisch
                        "00" +              // Jahreszahl nich verwendet
                        new DecimalFormat("00").format(kfz.getFach()) + //Fach
                        "0000000000" + //Kostencode nich verwendet
                        "0" +//Sprungparkplatz, nich verwendet
                        new DecimalFormat("000000").format(kfz.getKMStand()) + //Km Stand 000000
                        "            " + //euro nich verwendet
                        "            "; //cent nich verwendet

        kommunikationsdaten.setDaten(kommando);
        kommunikationsdaten.kommunizieren(direkt, Terminal.TimeoutStandard);

        // Returns true whatever the communication result was.
        return true;
    }

    /**
     * Initialisiert die Fächer
     * @param direkt Gibt an, ob das ẅbertragen schnell(Fehler mñglich)(direkt = true) oder langsam(sicher)(direkt = false) ablaufen soll.
     * @return boolean, true = alles klar.
     */
    @Override
    public boolean fachinitialisierung(boolean direkt){
        TerminalGAT.Kommunikation kommunikationsdaten = new TerminalGAT.Kommunikation();
        kommunikationsdaten.setKommando_id("84");
        kommunikationsdaten.setTerminal_nr(getTerminalnummer());

        // Entry fach holds compartment fach + 1, since compartments are numbered 1 to 128.
        boolean[] anwesend = new boolean[128];
        String fachinitialisierung = "";
        for(int fach = 0; fach<128; fach++){
            KFZ kfz = myKFZManager.getKFZFromFach(fach+1);
            if(kfz == null){
                anwesend[fach] = false;
            } else {
                // A compartment counts as occupied only if it has a vehicle and that vehicle
                // reports getAufParkplatz true.
                anwesend[fach] = kfz.getAufParkplatz();
            }
        }

        // je 4 Fächer als eine Hexziffer kodieren
        for(int index = 0; index<32; index++){
            // The first of each four compartments is the high bit (8). For example, compartments 1
            // and 3 present and 2 and 4 empty give 8 + 2 = 10. That value is written as one digit
            // by TH_IntToHexstring.
            int dummy = 0;
            if(anwesend[index*4+0] == true){
                dummy = dummy + 8;
            }
            if(anwesend[index*4+1] == true){
                dummy = dummy + 4;
            }
            if(anwesend[index*4+2] == true){
                dummy = dummy + 2;
            }
            if(anwesend[index*4+3] == true){
                dummy = dummy + 1;
            }
            fachinitialisierung = fachinitialisierung + TH_Utility.TH_IntToHexstring(dummy, 1);
        }

        // The 32 digits cover all 128 compartments and follow a "00" prefix.
        String kommando = "00" + fachinitialisierung;

        kommunikationsdaten.setDaten(kommando);
        kommunikationsdaten.kommunizieren(direkt, Terminal.TimeoutStandard);

        return true;
    }
    
}
