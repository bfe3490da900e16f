package communication;

/**
 * Terminalansteuerungsklasse f¸r das Terminal 1003Fo.
 */
public class GAT_1003Fo extends TerminalGAT {
    
}
