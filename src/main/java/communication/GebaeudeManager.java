/*
 * Keeps a list of buildings parsed from XML nodes, each identified by its numeric id. getGebaeude
 * reads one node's child elements into a new Gebaeude and asks existGebaeude whether the id is
 * already known, so a repeated id yields the stored object and the freshly parsed values are
 * dropped. getXMLListe turns the list into XML, and deserialize loads a saved manager from the
 * file named in the constructor and installs it as Main.myGebaeudeManager rather than filling this
 * instance.
 */
package communication;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

//##############################################################################
public class GebaeudeManager extends BasisObjektManager{ 
    
    //*****************************************
    Vector myGebaeude = new Vector();
    
    //*******************
    public GebaeudeManager(){
    // Path read by deserialize; the field is inherited from BasisObjektManager.
    SerializeFilename = "Daten/GebaeudeManager.ser";
  }

    //*******************
    public void addGebaeude(Gebaeude gebaeude){
        myGebaeude.add(gebaeude);
    } // end addGebaeude()
    
    //*******************
    public Vector getVector(){
        return myGebaeude;
    } // end getVector()
    
    //**********************************
    public Gebaeude getGebaeude(Node node){
        Node childnode;
        Gebaeude gebaeude;
        Gebaeude dummyGebaeude;
        
        childnode = node; 
        gebaeude = new Gebaeude();  

        // Each numeric field is preset to 0, so a missing or non-numeric child leaves 0 after the
        // error is logged, and parsing goes on with the next field.
        gebaeude.id = 0;
        try
        { 
            gebaeude.id = Integer.parseInt(TH_XML_Node.getChildNode(childnode, "GEBAEUDE-ID").getTextContent());
        } catch (NumberFormatException e) {
             TH_Utility.exceptionlog(e, true, true);
        } catch (NullPointerException e) {
             TH_Utility.exceptionlog(e, true, true);
        }
        gebaeude.typ = 0; 
        try
        { 
            gebaeude.typ = Integer.parseInt(TH_XML_Node.getChildNode(childnode, "GEBAEUDE-TYP").getTextContent());
        } catch (NumberFormatException e) {
            TH_Utility.exceptionlog(e, true, true);
        } catch (NullPointerException e) {
            TH_Utility.exceptionlog(e, true, true);
        }
        // The three text fields have no such guard: an exception thrown here leaves getGebaeude
        // before anything is added.
        gebaeude.bezeichnung = TH_XML_Node.getChildNode(childnode, "GEBAEUDE-BEZEICHNUNG").getTextContent();
        
        gebaeude.bild = TH_XML_Node.getChildNode(childnode, "GEBAEUDE-BILD").getTextContent();
        
        gebaeude.communication_ip = TH_XML_Node.getChildNode(childnode, "GEBAEUDE-IP").getTextContent();
        
        gebaeude.communication_port = 0; 
        try
        { 
            gebaeude.communication_port = Integer.parseInt(TH_XML_Node.getChildNode(childnode, "GEBAEUDE-PORT").getTextContent());
        } catch (NumberFormatException e) {
            TH_Utility.exceptionlog(e, true, true);
        } catch (NullPointerException e) {
            TH_Utility.exceptionlog(e, true, true);
        }
        gebaeude.refreshzyklus = 0; 
        try
        { 
            gebaeude.refreshzyklus = Integer.parseInt(TH_XML_Node.getChildNode(childnode, "GEBAEUDE-REFRESHZYKLUS").getTextContent());
        } catch (NumberFormatException e) {
            TH_Utility.exceptionlog(e, true, true);
        } catch (NullPointerException e) {
            TH_Utility.exceptionlog(e, true, true);
        }
        
        
        // Duplicate check by id, e.g. a second node with id 5 returns the object built from the
        // first node, unchanged. If the lookup is cut short by a concurrent modification it
        // returns null and the new object is added.
        dummyGebaeude = existGebaeude(gebaeude.id);
        if (dummyGebaeude == null)
        {
            addGebaeude(gebaeude);
            return gebaeude;
        }
        else
        {
            return dummyGebaeude;
        }

    } // end getGebaeude()
    
    //**********************************
    public Gebaeude existGebaeude(int checkId){
        try
        { 
            // Linear scan that returns the first building with the id, or null when none matches.
            Iterator iterator = myGebaeude.iterator(); 
            while (iterator.hasNext()){
                Gebaeude gebaeude = (Gebaeude)iterator.next();
                if (gebaeude.id == checkId)
                {
                    return gebaeude;
                }
            }
        } catch(ConcurrentModificationException e) { 
            TH_Utility.exceptionlog(e, true, true);
        }
        return null;
    } // end existGebaeude()
    
    //*******************
    public String getXMLListe(int id){
    // With id 0 every building is listed in short form; otherwise only the matching one, in
    // detail.
    String liste = "<GEBAEUDELISTE>"; 
      try
      {
    Iterator iterator = getVector().iterator(); 
    // Example: with buildings 3 and 7 and id 7, the wrapper encloses only building 7's detailed
    // data; an unknown id gives just the empty GEBAEUDELISTE element.
    while (iterator.hasNext()){
      Gebaeude gebaeude = (Gebaeude)iterator.next();
      if (id == 0) 
      liste = liste + gebaeude.getXMLDaten(false);
      else if (id == gebaeude.id)
      liste = liste + gebaeude.getXMLDaten(true);
    } // end while
      } // end try
      catch(ConcurrentModificationException e)
      {
        // After a concurrent modification the entries gathered so far are still closed by the end
        // tag.
        TH_Utility.exceptionlog(e, true, true);
      }
    liste = liste + "</GEBAEUDELISTE>";
    return liste;
  }

  //*******************
    @Override 
    public void deserialize(){
    try (FileInputStream file = new FileInputStream(SerializeFilename)) { 
      ObjectInputStream input = new ObjectInputStream(file); 
      // The object read replaces the global manager and this instance stays as it was; on any
      // error the global reference keeps its previous value.
      Main.myGebaeudeManager = (GebaeudeManager)input.readObject(); 
      input.close(); 
    } catch( IOException e) { 
       TH_Utility.exceptionlog(e, true, true);
    } catch( ClassNotFoundException e) { 
        TH_Utility.exceptionlog(e, true, true);
    }
  } // end deserialize()
  
  } // end class
//##############################################################################
