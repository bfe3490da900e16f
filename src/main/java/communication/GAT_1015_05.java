package communication;

/**
 * Terminalansteuerungsklasse f¸r das Terminal 1015_05.
 */
public class GAT_1015_05 extends TerminalGAT {

}
