/*
 * Describes a building with its connection settings and an online flag, and renders itself as a
 * Swing tree node or as XML. Registered GebaeudeListener objects are told whenever the online
 * status is set. setOnlineStatus notifies the listeners before storing the flag, so
 * getOnlineStatus inside a callback still returns the old value. Listeners are notified on every
 * call, even when the status is unchanged.
 */
package communication;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Funktion f¸r Gebìude.
 */
public class Gebaeude extends BasisObjekt {

    public boolean online = false;
    public int id;
    public int typ;
    public String bezeichnung;
    public String bild;
    public String communication_ip;
    public int communication_port;
    public int refreshzyklus;

    /**
     * Each add is kept, so a listener registered twice is notified twice.
     */
    public Vector myListeners = new Vector();
    
    @Override
    public String toString(){
        // For example, id 3 with bezeichnung "Halle" gives "3/Halle".
        return id + "/" + bezeichnung;
    }

    public void addGebaeudeListener(GebaeudeListener gl){
        myListeners.add(gl);
    }

    public String getBild(){
        return bild;
    }

    private void onlineGebaeude(){
        try{
            Iterator it = myListeners.iterator();
            while (it.hasNext()){
                GebaeudeListener gl = (GebaeudeListener) it.next();
                gl.onlineGebaeude(this);
            }
        }
        catch(java.util.ConcurrentModificationException ex) {
            // A ConcurrentModificationException from a listener list changed mid-loop is logged,
            // and the remaining listeners are not called.
            TH_Utility.exceptionlog(ex, true, true);
        }

}
    private void offlineGebaeude(){
        try{
            Iterator it = myListeners.iterator();
            while (it.hasNext()){
                GebaeudeListener gl = (GebaeudeListener) it.next();
                gl.offlineGebaeude(this);
            }
        }
        catch(java.util.ConcurrentModificationException ex) {
            TH_Utility.exceptionlog(ex, true, true);
        }

    }
    
    public boolean getOnlineStatus(){
        return online;
    }

    public void setOnlineStatus(boolean status){
        if(status){
            onlineGebaeude();
        }
        else{
            offlineGebaeude();
        }
        // Stored after notification, which is why callbacks see the previous value.
        this.online = status;
    }
    
    public DefaultMutableTreeNode getTreeNode(){
        DefaultMutableTreeNode nodeGebaeude = new DefaultMutableTreeNode("Geb\u2030ude = " + toString());
        nodeGebaeude.add(new DefaultMutableTreeNode("ID = " + id));
        nodeGebaeude.add(new DefaultMutableTreeNode("Bezeichnung = " + bezeichnung));
        nodeGebaeude.add(new DefaultMutableTreeNode("Bild = " + bild));
        nodeGebaeude.add(new DefaultMutableTreeNode("IP = " + communication_ip));
        nodeGebaeude.add(new DefaultMutableTreeNode("Port = " + communication_port));
        nodeGebaeude.add(new DefaultMutableTreeNode("Refreshzyklus = " + refreshzyklus));
        return nodeGebaeude;
    }

    public String getXMLDaten(boolean detail){
        String daten = "";
        daten = "<GEBAEUDE>";
        daten += "<GEBAEUDE-ID>" + this.id + "</GEBAEUDE-ID>";
        daten += "<GEBAEUDE-TYP>" + this.typ + "</GEBAEUDE-TYP>";
        daten += "<GEBAEUDE-BEZEICHNUNG>" + this.bezeichnung + "</GEBAEUDE-BEZEICHNUNG>";
        daten += "<GEBAEUDE-BILD>" + this.bild + "</GEBAEUDE-BILD>";
        daten += "<GEBAEUDE-IP>" + this.communication_ip + "</GEBAEUDE-IP>";
        daten += "<GEBAEUDE-PORT>" + this.communication_port + "</GEBAEUDE-PORT>";
        daten += "<GEBAEUDE-REFRESHZYKLUS>" + this.refreshzyklus + "</GEBAEUDE-REFRESHZYKLUS>";
        // With detail, the terminal list for this building from Main.myTerminalManager is nested
        // inside the building element.
        if (detail == true){
            daten += Main.myTerminalManager.getXMLListe(this,detail);
        }
        daten += "</GEBAEUDE>";
        return daten;
    }
    
}
