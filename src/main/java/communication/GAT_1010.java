package communication;

/**
 * Terminalansteuerungsklasse f¸r das Terminal 1010.
 */
public class GAT_1010 extends TerminalGAT {

}
