/*
 * Inherits TF_Zeit's booking processing unchanged and declares no members.
 */
package communication;

public class TF_Trester extends TF_Zeit {
	
}
