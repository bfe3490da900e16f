/*
 * Adds nothing of its own; all behaviour comes from TerminalGAT.
 */
package communication;

public class GAT_1002 extends TerminalGAT {
    
}
