/*
 * Adds no members; every behavior comes from TerminalKeyFlex.
 */
package communication;

public class KF_Max_3_Wiegand_PIN extends TerminalKeyFlex {
}
