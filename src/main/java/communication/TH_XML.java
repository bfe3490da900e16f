package communication;

import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Ein XML-Dokument: eine Datei (parameter.htm, belegung.htm) oder ein empfangenes Paket.
 */
public class TH_XML
{
	Document document;
	String documentname="";

	public boolean parse(File file)
	{
		return parse(new InputSource(file.toURI().toString()));
	}

	public boolean parse(InputStream inputStream)
	{
		return parse(new InputSource(inputStream));
	}

	/**
	 * Das Paket kommt als ein Byte je Zeichen (Latin-1); eine Datei wird ebenso gelesen.
	 */
	private boolean parse(InputSource quelle)
	{
		quelle.setEncoding("ISO-8859-1");
		try
		{
			document=DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(quelle);
			return true;
		}
		catch(Exception e)
		{
			TH_Utility.exceptionlog(e,true,true);
		}
		return false;
	}

	public void setdocumentname(String documentname)
	{
		this.documentname=documentname;
	}

	/**
	 * das erste Element dieses Namens im Dokument, null, wenn es keines gibt
	 */
	public Node getNode(String name)
	{
		return document.getElementsByTagName(name).item(0);
	}

	public String getValue(String name)
	{
		return getNode(name).getTextContent();
	}
}
