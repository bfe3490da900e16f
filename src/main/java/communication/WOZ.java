/*
 * A TerminalWOZ subtype that adds no members and inherits all of its behaviour.
 */
package communication;

public class WOZ extends TerminalWOZ
{
	
}
