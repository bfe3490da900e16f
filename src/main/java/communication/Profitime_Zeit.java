/*
 * Declares no members, so it behaves exactly as Profitime under its own class name.
 */
package communication;

public class Profitime_Zeit extends Profitime
{
}
