package communication;

/**
 * Terminalansteuerungsklasse f¸r das Terminal 1015_10_Kombi.
 */
public class GAT_1015_10_Kombi extends TerminalGAT {
    
}
