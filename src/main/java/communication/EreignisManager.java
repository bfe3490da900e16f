/*
 * Keeps a history of the newest ten events in a Vector and renders it as a Swing tree or as an XML
 * string. addEreignis appends the event and then trims the oldest entries. getTreeNodes and
 * getXMLListe both walk the same Vector through getVector. If another thread changes the Vector
 * during any of these loops, the ConcurrentModificationException is logged and the partial result
 * is kept.
 */
package communication;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public class EreignisManager extends BasisObjektManager {

    Vector myEreignisse = new Vector();

    public void addEreignis(Ereignis ereignis){
        
        
        // Appending before trimming means the new event is counted. For example, the 11th add
        // gives 11 - 10 = 1, so one entry is dropped.
        myEreignisse.add(ereignis);

        // nur die letzten 10 Ereignisse behalten
        int loeschen = getVector().size() - 10;
        int zaehler = 0;

        try {
            Iterator iterator = getVector().iterator();
            // add appends at the end, so removing from the start of the iterator drops the oldest
            // events first.
            while(iterator.hasNext() && loeschen > 0){
                iterator.next();
                iterator.remove();
                loeschen--;
            }
        } catch (java.util.ConcurrentModificationException ex) {
            TH_Utility.exceptionlog(ex, true, true);
        }
    }

    public Vector getVector(){
        return myEreignisse;
    }

    public DefaultMutableTreeNode getTreeNodes(){
        // The root label shows the entry count, e.g. "Ereignisse (10)".
        DefaultMutableTreeNode nodeAktionen = new DefaultMutableTreeNode("Ereignisse (" + getVector().size() + ")");
        try {
            Iterator iterator_e = getVector().iterator();
            while(iterator_e.hasNext()){
                Ereignis ereignis = (Ereignis) iterator_e.next();
                nodeAktionen.add(ereignis.getTreeNode());
            }
        } catch (java.util.ConcurrentModificationException ex) {
            TH_Utility.exceptionlog(ex, true, true);
        }
        return nodeAktionen;
    }

    public String getXMLListe(){
        String liste = "<EREIGNIS-LISTE>";
        try {
            Iterator iterator = getVector().iterator();
            while(iterator.hasNext()){
                Ereignis ereignis = (Ereignis) iterator.next();
                liste += ereignis.getXMLDaten(true);
            }
        } catch (java.util.ConcurrentModificationException ex) {
            TH_Utility.exceptionlog(ex, true, true);
        }
        liste += "</EREIGNIS-LISTE>";
        return liste;
    }
}
