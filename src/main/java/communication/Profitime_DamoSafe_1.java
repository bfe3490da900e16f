/*
 * Declares no members, so it behaves exactly as TMC_ProxSafe under its own class name.
 */
package communication;

public class Profitime_DamoSafe_1 extends TMC_ProxSafe
{
}
