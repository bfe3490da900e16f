package communication;

/**
 * Terminalansteuerungsklasse f¸r das Terminal AT1000.
 */
public class GAT_AT1000 extends TerminalGAT {

    /**
     * These empty overrides suppress the base behaviour for this type: no data fetch, no
     * optocoupler status and no polling.
     */
    @Override
    public void getDaten(boolean direkt){
        // beim AT1000 ohne Funktion
    }

    /**
     * Beim AT1000 ohne Funktion.
     * @param direkt Gibt an, ob das ẅbertragen schnell(Fehler mñglich)(direkt = true) oder langsam(sicher)(direkt = false) ablaufen soll
     * @param alarmLoeschen wenn "true" wird der Alarm nach Auslesen zurückgesetzt
     */
    @Override
    public void getOptokopplerStatus(boolean direkt, boolean alarmLoeschen){
    }

    @Override
    public void pollbetrieb(boolean direkt){
        // beim AT1000 ohne Funktion
    }
}
