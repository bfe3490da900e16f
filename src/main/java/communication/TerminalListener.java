/*
 * Callbacks that a terminal watcher receives when a terminal goes online or offline.
 */
package communication;

public interface TerminalListener
{
    // Methods
    public void onlineTerminal(Terminal newTerminal);
    public void offlineTerminal(Terminal newTerminal);

}
