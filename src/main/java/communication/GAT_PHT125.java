package communication;

/**
 * Terminalansteuerungsklasse f¸r das Terminal PHT125s.
 */
public class GAT_PHT125 extends TerminalGAT {
    
}
