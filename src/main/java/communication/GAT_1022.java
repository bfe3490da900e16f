package communication;

/**
 * Terminalansteuerungsklasse f¸r das Terminal 1022.
 */
public class GAT_1022 extends TerminalGAT {

}
