/*
 * getXMLs creates two TH_XML objects, parses parameter.htm and belegung.htm relative to the
 * working directory and tags each with its file name; both fields stay null until it runs.
 */
package communication;

import java.io.File;

/**
 * Laedt die XML-Dateien parameter.htm und belegung.htm.
 */
public class XMLManager 
{
	
	TH_XML parameter;
	TH_XML belegung;
	
	
	public void getXMLs()
	{
		parameter = new TH_XML();
		parameter.parse(new File("parameter.htm"));
		parameter.setdocumentname("parameter.htm");

		belegung = new TH_XML();
		belegung.parse(new File("belegung.htm"));
		belegung.setdocumentname("belegung.htm");
		
	}
	
}
