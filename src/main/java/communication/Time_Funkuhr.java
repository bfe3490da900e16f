/*
 * A TerminalKeyFlex subtype that adds no members and so behaves exactly like its parent.
 */
package communication;

public class Time_Funkuhr extends TerminalKeyFlex
{
	
}
