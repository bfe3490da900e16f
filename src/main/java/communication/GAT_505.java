package communication;

/**
 * Terminalansteuerungsklasse f¸r das Terminal 505.
 */
public class GAT_505 extends TerminalGAT {

}
