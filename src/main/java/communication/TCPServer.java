package communication;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class TCPServer {

	public TCPServer() throws IOException {					//Start eines Auf die Kommunikationsports lauschenden Threads, der diese zu den eigentlichen Kommuni-
															//kationsthreads weiterleitet
		        
	    int port=0;

		ServerSocket serverSocket;

		try {

			port=Integer.parseInt(Main.getMyXMLManager().parameter.getValue("PORTNUMBER"));

		} catch (NumberFormatException e) {
			
			TH_Utility.exceptionlog(e,true,true);
			
		} catch (NullPointerException e) {
			
			TH_Utility.exceptionlog(e,true,true);
			
		}

		serverSocket = new ServerSocket(port);
		Main.getMyFensterManager().ausgabeFenster.protokollEintragTCPServer("Warten auf Port "+port+"\n");
		
		try {
			while (true) {										//Immer auf den angegebenen Port lauschen

				Socket commSocket = serverSocket.accept(); 		//Wenn eine Anfrage von einem Client ankommt, diese annehmen

				new StreamEchoServer(commSocket).start();		//Kommunikations-Thred starten
			}

		} catch (IOException e) {
			
			TH_Utility.exceptionlog(e,true,true);
			
		}
	}
}
