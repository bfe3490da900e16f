/*
 * Declares an empty marker interface for optocoupler listeners.
 */
package communication;

public interface OptokopplerListener
{
}
