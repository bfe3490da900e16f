package communication;

/**
 * Terminalansteuerungsklasse f¸r das Terminal 1032.
 */
public class GAT_1032 extends TerminalGAT {

}
