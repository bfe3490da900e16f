package communication;

/**
 * Terminalansteuerungsklasse f¸r das Terminal Nur_Ablauf.
 */
public class GAT_Nur_Ablauf extends TerminalGAT {
    
}
