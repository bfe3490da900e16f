package communication;

/**
 * Terminalansteuerungsklasse f¸r das Terminal 600.
 */
public class GAT_600 extends TerminalGAT {

}
