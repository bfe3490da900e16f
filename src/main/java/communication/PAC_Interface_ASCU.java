package communication;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;

/**
 * PAC interface that passes new rows of the Events table to a web service and stores on disk the
 * last event id that was accepted.
 */
public class PAC_Interface_ASCU extends PAC_Interface
{
// merkt sich, ob der Optokoppler bestromt ist
	boolean optokopplerBestromt = false;
 	
    /**
     * The direct flag is not read. lastEventID advances only after the service answers with a
     * value containing "true", and it is saved at once. On a false answer, or on a service, URL or
     * remote error, the loop stops, so the same event is sent again on the next call.
     */
    public void getDaten(boolean direkt)
    {
	
//		Neue Events aus der Datenbank auslesen und an den Webservice weitergeben.
		try (Statement stmtPAC = Main.myAllgemeinManager.conPAC.createStatement())
		{
			String sqlQueryPAC = "SELECT EventID, EventTypeID, KeyholderID, EventSourceID, DateTime, ExtraSourceID "
					+ "FROM Events WHERE EventID > " + lastEventID + " " + "ORDER BY EventID";
			ResultSet rSetPAC = stmtPAC.executeQuery(sqlQueryPAC);
			String eventId = "";
			String eventTypeId = "";
			String keyholderId = "";
			String eventSourceId = "";
			String dateTime = "";
			String extraSourceId = "";
			while (rSetPAC.next())
			{
				// Daten einlesen.
				eventId = rSetPAC.getString(1);
				eventTypeId = rSetPAC.getString(2);
				keyholderId = rSetPAC.getString(3);
				eventSourceId = rSetPAC.getString(4);
				dateTime = rSetPAC.getString(5);
				extraSourceId = rSetPAC.getString(6);
						
				// String für Webservice-Aufruf generieren.
				String xmlEreignis = "<Ereignis>" + "<EventID>" + eventId + "</EventID>"
						+ "<EventTypeID>" + eventTypeId + "</EventTypeID>"
						+ "<KeyholderID>" + keyholderId + "</KeyholderID>"
						+ "<EventSourceID>" + eventSourceId + "</EventSourceID>"
						+ "<DateTime>" + dateTime + "</DateTime>"
						+ "<ExtraSourceID>" + extraSourceId + "</ExtraSourceID>" + "</Ereignis>";

				String strReturn = "";
				// Webservice-Aufruf
				try
				{
					// Parameter für Methodenaufruf.
					String wsEndpoint = "http://localhost:8080/axis/services/damo_ws";
					String wsMethod = "PACEreignis";
					// Methode generieren. 
					Service service = new Service();
			    		Call call = (Call)service.createCall();
					// Übergabe der Bezeichnung der angesprochenen Webservice-Methode.
					call.setTargetEndpointAddress(new java.net.URL(wsEndpoint));
					call.setOperationName(wsMethod);
					// Übergabe des Return-Types und des Parameters.
					call.addParameter("job", org.apache.axis.Constants.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
					call.setReturnType(org.apache.axis.Constants.XSD_BOOLEAN);
					// Übergabe der Werte an die Web-Methode.
					// Return auf Booleschen Wert gesetzt. Der Ergebniswert entscheidet, ob die vorliegende Eventid
					// in lastEventIdSpeichern übernommen wird.
					Object ret = call.invoke(new Object[]{xmlEreignis});
					// Übergabe der Werte aus Call in einen String, für weitere Verarbeitung.
					strReturn = ret.toString();
					System.out.println("Aufruf des Webservice damo_ws: " + xmlEreignis + "\nReturn: " + strReturn);

					// lastEventID aktualisieren und speichern, nur wenn Webservice-Aufruf true liefert.
					if(strReturn.indexOf("true") >= 0)
					{
						// Konvertiere String in Zahl.
						try
						{
							// A non-numeric EventID is logged and lastEventID stays unchanged, but
							// the loop continues with the next row.
							lastEventID = Integer.parseInt(eventId);
							lastEventIDSpeichern(lastEventID);
						}
						catch(NumberFormatException nfe)
						{
							TH_Utility.exceptionlog(nfe, true, true);
						}
						catch(NullPointerException npe)
						{
							TH_Utility.exceptionlog(npe, true, true);
						}
					}

					// Sonst wird abgebrochen.
					else
					{
						break;
					}
				}
				catch (javax.xml.rpc.ServiceException se)
				{
					TH_Utility.exceptionlog(se, true, true);
					break;
				}
				catch (java.net.MalformedURLException murle)
				{
					TH_Utility.exceptionlog(murle, true, true);
					break;
				}
				catch (java.rmi.RemoteException re)
				{
					// This error is not logged; the loop just stops and the event is retried on
					// the next call.
					break;
				}
			}
		}
		catch (SQLException SQLE)
		{
			TH_Utility.exceptionlog(SQLE, true, true);
		}		
    }

    	/**
    	 * Writes the parameter, not the field, as decimal text: 1234 becomes the four bytes "1234"
    	 * and replaces the file's contents. Any IOException, including a missing directory, is
    	 * logged and returns false.
    	 */
    	public boolean lastEventIDSpeichern(int lastEventID)
    	{
		String filename = "Daten/" + id + "/konfiguration/lastEventID.dat";
		try (FileOutputStream filewrite = new FileOutputStream(filename))
		{
			filewrite.write(String.valueOf(lastEventID).getBytes());
		}
		catch(IOException fnfe)
		{
			TH_Utility.exceptionlog(fnfe, true, true);
			return(false);
		}
		return(true);
    	}

	/**
	 * Returns 0 if the file is missing, empty, not a number, or if 100 or more bytes were read.
	 * Only one read call is made, so at most 4000 bytes are seen. For example, a file containing
	 * "1234" gives 1234.
	 */
	public int lastEventIDLesen(String filename)
	{
		// Öffnen der lastEventID.dat mit dem mitgelieferten Dateinamen.
		// Lese den Integer.
		// Übergebe den Integer lastEventID.

		int lastEventID = 0;
		int laenge = 0;
		byte[] buffer = new byte[4000];
		FileInputStream fileread = null;

		try
		{
			fileread = new FileInputStream(filename);
			laenge = fileread.read(buffer, 0, buffer.length);
			try
			{
				if (laenge > 0)
				{
					if (laenge < 100)
					{
						// Konvertiere String in Zahl.
						lastEventID = Integer.parseInt(new String(buffer, 0, laenge));
					}
				}
			}
			catch(NumberFormatException nfe)
			{
				TH_Utility.exceptionlog(nfe, true, true);
			}
			catch(NullPointerException npe)
			{
				TH_Utility.exceptionlog(npe, true, true);
			}

			fileread.close();
		}
		catch(IOException e)
		{
			System.out.println(e);
		}

		return(lastEventID);
	}
	
	/**
	 * Calls a separate service operation with "Quadrat" and zahl and returns the reply as text. If
	 * the call fails, the error is swallowed and "" is returned.
	 */
	public String test(double zahl)
	{
		String strReturn = "";
		try 
		{
			String wsEndpoint = "http://localhost:8080/axis/services/MeineWebServiceKlasse2";
			String wsMethod = "meineWebServiceMethode";
			Service service = new Service();
	    		Call call = (Call)service.createCall();
			call.setTargetEndpointAddress(new java.net.URL(wsEndpoint));
			call.setOperationName(wsMethod);
			call.addParameter("job", org.apache.axis.Constants.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
			call.addParameter("x", org.apache.axis.Constants.XSD_DOUBLE, javax.xml.rpc.ParameterMode.IN);
			call.setReturnType(org.apache.axis.Constants.XSD_DOUBLE);
			Object ret = call.invoke(new Object[]{"Quadrat", zahl});
			// Rückgabewert als String weitergeben.
			strReturn = ret.toString();
		}
		catch (javax.xml.rpc.ServiceException se)
		{
		}
		catch (java.net.MalformedURLException murle)
		{
		}
		catch (java.rmi.RemoteException re)
		{
		}
		return strReturn;
	}
	
	
	

}
