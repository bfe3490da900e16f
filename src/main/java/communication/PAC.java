/*
 * Declares PAC as a TerminalPAC subtype adding no members.
 */
package communication;

public class PAC extends TerminalPAC
{
}
