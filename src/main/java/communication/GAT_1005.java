package communication;

/**
 * Terminalansteuerungsklasse f¸r das Terminal 1005.
 */
public class GAT_1005 extends TerminalGAT {

}
