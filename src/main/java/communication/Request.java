/*
 * Base type of request handlers; ausfuehren gets the connection, the parsed packet and a prepared
 * reply.
 */
package communication;

public abstract class Request
{
	public abstract boolean ausfuehren(TCP_Kommunikation tcp_Kommunikation, TH_XML tcp_paket, String antwort);

	/**
	 * Starts true; Request_Datenauslesen clears it and sets it again only after a successful
	 * write.
	 */
	boolean requestOK = true;

	public String toString()
	{
		return "";
	}

}
