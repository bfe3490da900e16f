/*
 * Polls the terminal for an access status record and turns a read card into a booked event. It
 * looks up the card's person and, for terminals 50 to 53, decides whether to open. That decision
 * uses the person's zusN9 value and stored parking status. It then sends "O" (open) or "N" (deny),
 * stores the new parking status when opening, and saves an online booking with code "1" or "2". A
 * zusN9 above zero, or a parking status of 99, passes every check.
 */
package communication;

import java.util.Calendar;

/**
 * Terminalansteuerungsklasse f¸r das Terminal 1002.
 */
public class GAT_1002_Polling extends GAT_1002 {

    @Override
    public void pollbetrieb(boolean direkt) {

        // The reply text in input carries the card number at indices 10 to 20.
        TerminalGAT.Kommunikation kommunikation = zutrittsStatusSatz(direkt, true, true, true, true, true, true, true, true);

        // Replies of 20 characters or fewer cannot hold the full card field, so no event is
        // created.
        if (kommunikation.input.length() > 20) {
            boolean berechtigt = false;
            Ereignis ereignis = new Ereignis();
            ereignis.terminal_id = this.id;
            // substring(10, 21) yields exactly 11 characters.
            ereignis.ausweis = kommunikation.input.substring(10, 21);
            // The lookup uses the raw card string, before an all-zero number is blanked on the
            // next line.
            ereignis.personal = myPersonalManager.getPersonalFromAusweis(ereignis.ausweis);
            if ("00000000000".equals(ereignis.ausweis)){ereignis.ausweis="";}

            // This placeholder has an empty id, which skips the whole decision below. So an
            // unknown card sends no command and saves no booking.
            if (ereignis.personal == null){
                ereignis.personal = new Personal();
                ereignis.personal.id = "";
                ereignis.personal.vorname = "";
                ereignis.personal.nachname = "";
                ereignis.personal.bild = "";
            }
            ereignis.timestamp.clear();
            // The event time is replaced with the current time.
            ereignis.timestamp = Calendar.getInstance();

            // wenn Personal gefunden
            if (ereignis.personal.id.length() > 0){
                // wenn berechtigt
                if (ereignis.personal.relaisberechtigung(1)){

                        // Only ids 50 to 53 are handled. On any other terminal, or without relay
                        // permission 1, no command is sent and nothing is booked.
                        int zusN9 = 0;
                        int parkplatzStatus = 0;
                        // Terminal 50 = Rein Parkplatz
                        if (this.id == 50){
                            berechtigt = true;
                            zusN9 = ereignis.personal.getZusN9();
                            parkplatzStatus = ereignis.personal.getParkplatzStatus();

                            // Entry is refused only when zusN9 <= 0 and the status is neither 0
                            // nor 99. For example, zusN9 0 with status 1 gives a denial with code
                            // 2.
                            if ((zusN9 <= 0) && (parkplatzStatus != 0) && (parkplatzStatus != 99)){
                                // nicht ein
                                berechtigt = false;
                                // A denial is sent with the caller's direkt flag, while every
                                // opening below always passes true.
                                sendKommandosteuerung(direkt, "N");
                                ereignis.zt_code = "2";
                                if (this.eintritt){ereignis.eintritt = 1;}else{ereignis.eintritt = 0;}
                                ereignis.speichernOnlinebuchung();
                            }
                            else{
                                // ein
                                sendKommandosteuerung(true, "O");
                                // Status 1 is what terminal 51 requires before it lets the person
                                // out.
                                ereignis.personal.parkplatzStatusSpeichern(1);
                                ereignis.zt_code = "1";
                                if (this.eintritt){ereignis.eintritt = 1;}else{ereignis.eintritt = 0;}
                                ereignis.speichernOnlinebuchung();
                            }
                        }
                        // Terminal 51 = Raus Parkplatz
                        if (this.id == 51){
                            berechtigt = true;
                            zusN9 = ereignis.personal.getZusN9();
                            parkplatzStatus = ereignis.personal.getParkplatzStatus();

                            // Exit is refused when zusN9 <= 0, unless the status is 1 (set by
                            // terminal 50) or 99.
                            if ((zusN9 <= 0) && (parkplatzStatus != 1) && (parkplatzStatus != 99)){
                                // nicht aus
                                berechtigt = false;
                                sendKommandosteuerung(direkt, "N");
                                ereignis.zt_code = "2";
                                if (this.eintritt){ereignis.eintritt = 1;}else{ereignis.eintritt = 0;}
                                ereignis.speichernOnlinebuchung();
                            }
                            else{
                                sendKommandosteuerung(true, "O");
                                // Resetting to 0 lets terminals 50 and 52 admit the person again.
                                ereignis.personal.parkplatzStatusSpeichern(0);
                                ereignis.zt_code = "1";
                                if (this.eintritt){ereignis.eintritt = 1;}else{ereignis.eintritt = 0;}
                                ereignis.speichernOnlinebuchung();
                            }
                        }
                        // Terminal 52 = Rein Garage
                        if (this.id == 52){
                            berechtigt = true;
                            zusN9 = ereignis.personal.getZusN9();
                            parkplatzStatus = ereignis.personal.getParkplatzStatus();

                            // allg_Status adds a refusal reason here only. Like the status check,
                            // it applies only when zusN9 <= 0, so zusN9 1 always opens.
                            if (zusN9 <= 0 &&
                                    (((parkplatzStatus != 0) && (parkplatzStatus != 99)) || this.allg_Status)){
                                // nicht ein
                                berechtigt = false;
                                sendKommandosteuerung(direkt, "N");
                                ereignis.zt_code = "2";
                                if (this.eintritt){ereignis.eintritt = 1;}else{ereignis.eintritt = 0;}
                                ereignis.speichernOnlinebuchung();
                            }
                            else{
                                sendKommandosteuerung(true, "O");
                                // A zusN9 of exactly 2 sends an extra lowercase "o" after the open
                                // command. The same happens at terminal 53.
                                if (zusN9 == 2){sendKommandosteuerung(true, "o");}
                                // Status 2 is what terminal 53 requires before it lets the person
                                // out.
                                ereignis.personal.parkplatzStatusSpeichern(2);
                                ereignis.zt_code = "1";
                                if (this.eintritt){ereignis.eintritt = 1;}else{ereignis.eintritt = 0;}
                                ereignis.speichernOnlinebuchung();
                            }
                        }
                        // Terminal 53 = Raus Garage
                        if (this.id == 53){
                            berechtigt = true;
                            zusN9 = ereignis.personal.getZusN9();
                            parkplatzStatus = ereignis.personal.getParkplatzStatus();

                            // Exit is refused when zusN9 <= 0, unless the status is 2 (set by
                            // terminal 52) or 99.
                            if ((zusN9 <= 0) && (parkplatzStatus != 2) && (parkplatzStatus != 99)){
                                // nicht aus
                                berechtigt = false;
                                sendKommandosteuerung(direkt, "N");
                                ereignis.zt_code = "2";
                                if (this.eintritt){ereignis.eintritt = 1;}else{ereignis.eintritt = 0;}
                                ereignis.speichernOnlinebuchung();
                            }
                            else{
                                sendKommandosteuerung(true, "O");
                                if (zusN9 == 2){sendKommandosteuerung(true, "o");}
                                // Resets to 0, so terminal 50 or 52 will admit the person again.
                                ereignis.personal.parkplatzStatusSpeichern(0);
                                ereignis.zt_code = "1";
                                if (this.eintritt){ereignis.eintritt = 1;}else{ereignis.eintritt = 0;}
                                ereignis.speichernOnlinebuchung();
                            }
                        }
                }
            }            
        }
    }
}
