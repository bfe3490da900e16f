/*
 * Declares no members of its own; everything is inherited from KF_Max_3_Online.
 */
package communication;

public class KF_Max_3_Display extends KF_Max_3_Online {
}
