/*
 * Declares PAC_200 as a PAC_Interface subtype adding no members.
 */
package communication;

public class PAC_200 extends PAC_Interface
{
}
