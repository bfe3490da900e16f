/*
 * Empty marker interface; Terminalaktion keeps its instances in myListeners.
 */
package communication;

public interface TerminalaktionListener {
	
}
