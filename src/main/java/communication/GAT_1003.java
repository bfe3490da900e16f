package communication;

/**
 * Terminalansteuerungsklasse f¸r das Terminal 1003.
 */
public class GAT_1003 extends TerminalGAT {
    
}
