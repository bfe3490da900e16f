/*
 * Adds no members; every behavior comes from TerminalKeyFlex.
 */
package communication;

public class KF_Normal extends TerminalKeyFlex {

}
