package communication;

/**
 * Terminalansteuerungsklasse f¸r das Terminal 500.
 */
public class GAT_500 extends TerminalGAT {

}
