package communication;

/**
 * Terminalansteuerungsklasse f¸r das Terminal 1004.
 */
public class GAT_1004 extends TerminalGAT {

}
