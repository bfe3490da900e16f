/*
 * Declares PAC_202 as a PAC_Interface subtype adding no members.
 */
package communication;

public class PAC_202 extends PAC_Interface
{
}
