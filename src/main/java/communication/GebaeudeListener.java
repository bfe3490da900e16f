/*
 * Callbacks invoked each time a Gebaeude's status is set online or offline.
 */
package communication;

/**
 * Funktion f¸r Gebìudelistener.
 */
public interface GebaeudeListener {

    public void onlineGebaeude(Gebaeude gebaeude);
    public void offlineGebaeude(Gebaeude gebaeude);
}
