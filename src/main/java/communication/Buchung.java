/*
 * Carries one booking's terminal id and type, two long time values and its text, and persists
 * records as files. speichernInDatei writes the text to a fresh millisecond-named file in the
 * terminal's directory. lesenAusDatei reads such a file back and verschieben moves it into a kopie
 * subfolder, both working from paths alone. writePersonalInfo and getPersonalInfo keep one small
 * file per person under Daten/personal. Failures are logged or printed rather than thrown, apart
 * from some null inputs.
 */
package communication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * One booking record, stored as a file below Daten/<terminal_id>.
 */
public class Buchung 
{
	long ausgelesen;
	long uebergeben;
	int terminal_id;
	String terminal_typ;
	String daten;
	String filename;
	
	public long getAusgelesen() {
		return ausgelesen;
	}
	public void setAusgelesen(long ausgelesen) {
		this.ausgelesen = ausgelesen;
	}
	public long getUebergeben() {
		return uebergeben;
	}
	public void setUebergeben(long uebergeben) {
		this.uebergeben = uebergeben;
	}
	public int getTerminal_id() {
		return terminal_id;
	}
	public void setTerminal_id(int terminal_id) {
		this.terminal_id = terminal_id;
	}
	public String getTerminal_typ() {
		return terminal_typ;
	}
	public void setTerminal_typ(String terminal_typ) {
		this.terminal_typ = terminal_typ;
	}
	public String getDaten() {
		return daten;
	}
	public void setDaten(String daten) {
		this.daten = daten;
	}

	/**
	 * Daten in Datei ablegen
	 */	
	public void speichernInDatei()
	{
		try 
		{
			// Bewegungsdaten-Verzeichnis erzeugen
			String directory="Daten/"+this.getTerminal_id();
			File dir = new File(directory);	
	        if (dir.exists() == false) 
	        {
				// mkdir creates only the last path level, so if the parent Daten directory is
				// missing it fails and the method returns without writing anything.
				if(dir.mkdir())
	                System.out.println("mkdir war  erfolgreich");
	            else
	            {
	                System.out.println("mkdir war nicht erfolgreich");
	            	return;
	            }
	        }

			// Dateiname mit Zeit erzeugen - im Falle, dass Datei bereits existiert
			String filename;
			File file; 
			// Retries until the millisecond name is free. For example, terminal 12 gets
			// Daten/12/<millis>.dat.
			do
			{
				filename=directory+"/"+Calendar.getInstance().getTimeInMillis()+".dat";
				file=new File(filename);
			}
	        while (file.exists());
	        
	        // Datei Schreiben
			FileOutputStream filewrite = new FileOutputStream(filename);
			// daten must be set before calling, because getBytes on null throws a
			// NullPointerException that the IOException catch does not handle. The bytes use the
			// platform default charset.
			filewrite.write(daten.getBytes());
			filewrite.close();
		}
		catch (IOException e) 
		{
			TH_Utility.exceptionlog(e, true, true);
		}		
 
	}
	
	/**
	 * lesen aus Datei
	 * @param filename
	 * @return inhalt
	 */
	public static String lesenAusDatei (String filename)
	{
		String daten=null;
		byte[] buffer= new byte [4000];
		FileInputStream fileread=null;

		try{
			fileread = new FileInputStream (filename);
			// A single read call fills at most 4000 bytes, so longer content is cut. An empty file
			// or any IOException leaves the result null.
			int len = fileread.read (buffer, 0, 4000);
			if (len > 0)
				daten = new String (buffer, 0, len);
			fileread.close();
			
		}catch(IOException e) {System.out.println(e);};
		
		return daten;
	}

	/**
	 * verschieben in Unterordner "kopie"
	 * 
	 * @param verzeichnis
	 * @param dateiname
	 * @return true, wenn Verschieben erfolgreich
	 */
	public static boolean verschieben(String verzeichnis, String dateiname)
	{
		System.out.println("Verschieben: "+ verzeichnis + " - "+dateiname);
		// Kopie-Verzeichnis erzeugen
		String directory=verzeichnis+"/kopie";
		File dir = new File(directory);	
        if (dir.exists() == false) 
        {
			if(dir.mkdir())
                System.out.println("mkdir war  erfolgreich");
            else
            {
                System.out.println("mkdir war nicht erfolgreich");
            	return false;
            }
        }

		String fromFilename = verzeichnis +"/"+ dateiname;
		// The target gets the millisecond time appended; for example, Daten/12 with a.dat becomes
		// Daten/12/kopie/a.dat_<millis>.dat.
		String toFilename = verzeichnis +"/kopie/"+ dateiname+"_"+Calendar.getInstance().getTimeInMillis()+".dat";
		File fromFile = new File(fromFilename);
		File toFile = new File(toFilename);
		
		// If that target already exists, nothing is moved, yet the method still returns true.
		if(!toFile.exists())
		{
			if(fromFile.renameTo(toFile))
				System.out.println("verschieben war erfolgreich");
			else
			{
				System.out.println("verschieben war nicht erfolgreich");
				
				return false;
			}
			
		}		
		
		
		
		return true;
	}

	public void writePersonalInfo(String personal_id, String letzteBuchung)
	{
		try 
		{
			// Personal-Verzeichnis erzeugen
			String directory="Daten/personal";
			File dir = new File(directory);	
	        if (dir.exists() == false) 
	        {
				if(dir.mkdir())
	                System.out.println("mkdir war  erfolgreich");
	            else
	            {
	                System.out.println("mkdir war nicht erfolgreich");
	            	return;
	            }
	        }

			// The trimmed id picks the file, for example " 42 " gives Daten/personal/42.dat, and
			// an existing file is overwritten. A null id or null text ends up in the general
			// Exception catch and is logged.
			String filename=directory+"/"+personal_id.trim()+".dat";
	        
	        // Datei Schreiben
			FileOutputStream filewrite = new FileOutputStream(filename);
			String status= letzteBuchung;
			filewrite.write(status.getBytes());
			filewrite.close();
		}
		catch (IOException e) 
		{
			TH_Utility.exceptionlog(e, true, true);
		}		
		catch (Exception e) 
		{
			TH_Utility.exceptionlog(e, true, true);
		}		
	}

	public String getPersonalInfo(String personal_id)
	{
		String daten="";
		byte[] buffer= new byte [4000];
		FileInputStream fileread=null;

		// The id is trimmed outside the try, so a null id throws to the caller. A missing or empty
		// file yields an empty string, unlike the null from lesenAusDatei.
		String filename="Daten/personal/"+personal_id.trim()+".dat";
		try{
			fileread = new FileInputStream (filename);
			int len = fileread.read (buffer, 0, 4000);
			if (len > 0)
				daten = new String (buffer, 0, len);
			fileread.close();
			
		}catch(FileNotFoundException e) {System.out.println(e);}
		catch(IOException e) {System.out.println(e);};
		
		return daten;
	}	
	
}
