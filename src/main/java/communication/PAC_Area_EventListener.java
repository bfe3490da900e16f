/*
 * Declares an empty marker interface for area event listeners.
 */
package communication;

public interface PAC_Area_EventListener
{
}
