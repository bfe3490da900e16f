/*
 * Marker interface with no methods; Terminalzustand keeps such listeners in myListeners.
 */
package communication;

public interface TerminalzustandListener {

}
