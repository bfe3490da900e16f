/*
 * Declares no methods; implementing it adds no obligations to a class.
 */
package communication;

public interface BasisObjektListener 
{
}
