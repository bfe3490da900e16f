/*
 * Declares PAC_Gruppe as a PAC_Interface subtype adding no members.
 */
package communication;

public class PAC_Gruppe extends PAC_Interface
{
}
