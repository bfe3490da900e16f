/*
 * Inherits TF_Zeit's booking processing unchanged and declares no members.
 */
package communication;

public class TF_BDE extends TF_Zeit {	

}
