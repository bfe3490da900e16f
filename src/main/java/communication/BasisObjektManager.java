package communication;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class BasisObjektManager implements Serializable 
{
	/**
	 * Constructor
	 *
	 */
	public BasisObjektManager()
	{
		super();
		
		// Default file name. Subclasses assign their own after calling super().
		SerializeFilename="Daten/BasisObjekt.ser";
	}	
		
	
	/**
	 * Not transient, so the file name is written along with the object.
	 */
	String SerializeFilename;					// Dateiname, unter dem die Serialisierung stattfindet
	
	/**
	 * Serialisieren der Objekte - Speichern der Objekte auf der Festplatte
	 * 
	 * @param void
	 * 
	 * 
	 */
	public void serialize()
	{
		try 
		{
			// Overwrites the file on every call. If the Daten directory is missing, the
			// IOException is logged and nothing is written.
			FileOutputStream file = new FileOutputStream(SerializeFilename);
			ObjectOutputStream o = new ObjectOutputStream(file);
	
			// Write objects to file
			o.writeObject(this);
	
			o.close();
		} catch (IOException e) 
		      {
			TH_Utility.exceptionlog(e, true, true);
		}		
	}
	
	
	/**
	 * Deserialisieren der Objekte - Lesen der Objekte von der Festplatte
	 * 
	 * @param void
	 * 
	 * 
	 */
	public void deserialize()
	{
		try 
		{
			FileInputStream file = new FileInputStream(SerializeFilename);
			ObjectInputStream i = new ObjectInputStream(file);
	
			// Read objects
			Main.myTerminalManager=(TerminalManager)i.readObject();

			i.close();
		} catch (IOException e) 
  	      {
			TH_Utility.exceptionlog(e, true, true);
    	  }catch(ClassNotFoundException ce) 
    	  {
    		TH_Utility.exceptionlog(ce, true, true);
    	  }
	}

	/**
	 * Standard-Serialisierung
	 * 
	 * @param ObjectOutputStream oos
	 *
	 * @return void
	 * 
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.defaultWriteObject();
	}

	private void readObject(ObjectInputStream ois) throws IOException {
		try {
			// A ClassNotFoundException is logged, not rethrown, so the object can be left with
			// default field values.
			ois.defaultReadObject();
		} catch (ClassNotFoundException ce) {
			TH_Utility.exceptionlog(ce, true, true);
		}
	}
	
}
