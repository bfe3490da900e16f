package communication;

/**
 * Terminalansteuerungsklasse f¸r das Terminal Fun Acess Turnstile.
 */
public class GAT_Fun_Acess_Turnst extends TerminalGATFun {
    
}
