/*
 * Declares no members of its own; everything is inherited from TerminalKeyFlex.
 */
package communication;

public class KF_Max_2 extends TerminalKeyFlex {
}
