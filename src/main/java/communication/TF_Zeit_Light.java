/*
 * Declares no members; all of its behaviour comes from TerminalKeyFlex.
 */
package communication;

public class TF_Zeit_Light extends TerminalKeyFlex {
	
}
