/*
 * A subclass of WOZ with no members of its own, so it behaves as TerminalWOZ.
 */
package communication;

public class WOZ_BKS extends WOZ
{
	
}
