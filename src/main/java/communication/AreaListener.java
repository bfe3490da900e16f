/*
 * Declares no methods; areas only store listeners of this type.
 */
package communication;

public interface AreaListener 
{
}
