package communication;

/**
 * Terminalansteuerungsklasse f¸r das Terminal 1015_10.
 */
public class GAT_1015_10 extends TerminalGAT {
    
}
