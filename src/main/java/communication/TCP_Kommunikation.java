/*
 * Holds a connection's streams and writes text to the output; with the protocol flag set, the text
 * is framed the way StreamEchoServer's reader expects. Write failures are logged and reported as
 * false.
 */
package communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TCP_Kommunikation {

	public InputStream inputStream=null;	//Stream aus dem gelesen wird
	public OutputStream outputStream=null;	//Stream, nach dem geschrieben wird

	
	public TCP_Kommunikation() {
	}
	
	public TCP_Kommunikation(InputStream inputStream, OutputStream outputStream){

		this.inputStream = inputStream;
		this.outputStream = outputStream;
	}
	
	public boolean write(String sendung, boolean cwUebertragungsProtokoll, boolean waitingForResponse) {

		// For example, "02" becomes STX STX, "    2", "02", "XX", ETX ETX, which is 13 characters.
		if(cwUebertragungsProtokoll) sendung=""+(char)StreamEchoServer.STX+(char)StreamEchoServer.STX+String.format("%5d", sendung.length())+
										  sendung+
										  "XX"+
										 (char)StreamEchoServer.ETX+(char)StreamEchoServer.ETX;

		TH_Utility.tcpiplog("TCP/IP-Output", sendung, true, true);

		try {

			outputStream.write(sendung.getBytes());
			return true;

		} catch (IOException ie) {

			TH_Utility.exceptionlog(ie,true,true);

			return false;
			
		}
		
	}	
	
}
