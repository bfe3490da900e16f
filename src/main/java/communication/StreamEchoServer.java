/*
 * Per-connection thread that reads bytes from a socket, assembles them into frames of the CW
 * transfer protocol, checks each frame's length and "XX" checksum, and replies through a
 * TCP_Kommunikation that wraps the same streams. Accepted frame payloads are joined until the text
 * forms a complete COMM-SERVER element. That element is parsed with TH_XML, classified by tag
 * patterns and handed to a Request_ class loaded by name. The loop ends after 100 seconds without
 * processed input, on an XML parse failure or on an I/O error, and the socket is then closed.
 */
package communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringBufferInputStream;
import java.net.Socket;
import java.util.Calendar;

/**
* Handles a socket connection: receives packets in the CW transfer protocol, acknowledges them and
* dispatches complete XML packets to the matching request class.
*
*/

public class StreamEchoServer extends Thread {					//Jeder Kommunikations-Thread hat einen Nebenläufer, der die Kommunikation zu 
																//Verarbeitung und Ausgabe transportiert

	private Socket socket;										//Zugehöriges Socket
	/**
	 * Complete-packet test: DOTALL lets the tags span lines, and only whitespace may follow the
	 * closing tag.
	 */
	private static String regexpr="(?s).*<COMM-SERVER>.*</COMM-SERVER>\\s*";
	private static boolean comm_OK=false;
	
	/**
	 * Frame delimiters: TCP_Kommunikation.write puts each one twice around a frame, and run
	 * searches the received text for them.
	 */
	public static int STX=0x02;
	public static int ETX=0x03;
	
	public InputStream inputStream=null;						//InputStream mit dem empfangen wird
	public OutputStream outputStream=null;						//OutputStream mit dem gesendet wird	

	public StreamEchoServer(Socket commSocket) {				//Konstruktor, bekommt das Socket übergeben;

		super("server");										//Namensgebung des erzeugten Threads
		socket = commSocket;

	}
	
	@Override
	public void run() {											//das Kommunikationsobjekt wird durch Aufruf der Methode run() dazu veranlasst, das 
																//Socket zu bearbeiten

		boolean paketOK=false;									//Wird auf TRUE gesetzt, wenn das Paket wohlgeformt ist
		String antwort="";
		String paket="";										//aus Teilpaketen wird das eigentliche Paket zusammengesetzt
		String paketChecksum="";								//Check des Paketes für das CW-Übertragungsprotokoll
		String teilPaket="";
		int paketLaenge=0;

		Calendar jetzt=null;
		Calendar endeZeit = Calendar.getInstance();				//Zeitpunkt des endgültigen Abbruchs
		// 100000 ms is 100 seconds; the deadline moves forward after each read that is not skipped
		// as an incomplete frame.
		int maximaleDauer=100000;								//maximale Wartezeit in msec
		endeZeit.add(Calendar.MILLISECOND,maximaleDauer);	//Wartezeit auf die maximale Wartezeit setzen	
		
		try {

			inputStream = socket.getInputStream();				//Socket in InputStream konvertieren
			outputStream = socket.getOutputStream();			//Socket in OutputStream konvertieren

			antwort="";
			TCP_Kommunikation tcp_Kommunikation = new TCP_Kommunikation(inputStream,outputStream);

			// Polls instead of blocking: available() is checked and the thread sleeps 10 ms when
			// nothing has arrived, so the deadline check also runs on a silent connection.
			while(true) {
				
				jetzt=Calendar.getInstance();
				if(jetzt.compareTo(endeZeit)>0) {				//Prüfung auf Überschreitung der Wartezeit
					break;
				}

				
				antwort="";
				int bytesavailable = inputStream.available();	//Anzahl der für den Empfang vorhandenen Bytes ermitteln

				if(bytesavailable>0) {							//nur wenn ungelesene bytes im Eingabestrom gefunden wurden, wird die Verarbeitung
																//ausgeführt

					byte buffer [] = new byte[bytesavailable];
					inputStream.read(buffer);					//Empfangenes Teilpaket in einem Zeichenpuffer abspeichern
					teilPaket+=new String(buffer);				//das empfangene Teilpaket wird in einem String abgespeichert		
					
					Main.getMyFensterManager().ausgabeFenster.protokollEintragTCPServer(String.valueOf(teilPaket.length())+" / "+String.valueOf(paket.length())+"\n");

					TH_Utility.tcpiplog("TCP/IP-Input", teilPaket, false, true);//Infofenster

					// Only one delimiter seen so far means the frame is still arriving, so the
					// text stays in teilPaket for the next read; this path does not extend the
					// deadline.
					if((teilPaket.indexOf(StreamEchoServer.STX)>=0&&teilPaket.indexOf(StreamEchoServer.ETX)<0)||
			           (teilPaket.indexOf(StreamEchoServer.STX)<0&&teilPaket.indexOf(StreamEchoServer.ETX)>=0)) continue; 
					
					// A full frame: keep the text after the last STX and before the next ETX,
					// which leaves five length characters, the payload and two checksum
					// characters.
					if(teilPaket.indexOf(StreamEchoServer.STX)>=0&&teilPaket.indexOf(StreamEchoServer.ETX)>=0) {
						paketOK=false;
						int index=teilPaket.lastIndexOf(StreamEchoServer.STX);
						teilPaket=teilPaket.substring(index+1);
						index=teilPaket.indexOf(StreamEchoServer.ETX);
						if(index>0) teilPaket=teilPaket.substring(0,0+index);
						paketLaenge=0;
						try {

							// The length field is the sender's %5d output, e.g. "   12"; if it
							// cannot be parsed, paketLaenge stays 0.
							paketLaenge=Integer.parseInt(teilPaket.substring(0,5).trim());

						} catch (NumberFormatException e) {
							
							TH_Utility.exceptionlog(e,true,true);
							
						} catch (NullPointerException e) {
							
							TH_Utility.exceptionlog(e,true,true);
							
						}
						
						// The frame needs more than 5+2 characters. For example, "    4<A/>XX" has
						// 11 characters, its checksum is "XX", and the payload "<A/>" has length
						// 4, matching the field, so the frame is accepted.
						if(teilPaket.length()>7) {				//Checks only if there is another byte

							paketChecksum=teilPaket.substring(teilPaket.length()-2,teilPaket.length());
							teilPaket=teilPaket.substring(5,teilPaket.length()-2);
							if(paketChecksum.equalsIgnoreCase("XX")&&teilPaket.length()==paketLaenge) paketOK=true;
						}
						
						if(paketOK) {
							// A payload that does not yet end in the closing COMM-SERVER tag is
							// acknowledged with 03 and its length, e.g. "03    4".
							if(!teilPaket.matches("(?s).*</COMM-SERVER>\\s*")) {
		
								antwort="03"+String.format("%5d",paketLaenge);
								tcp_Kommunikation.write(antwort, true, false);
		
							} else {
								// Last piece: the 01 code is not written here but passed on to the
								// request in antwort.
								antwort="01"+String.format("%5d",paketLaenge);
							}
						} else {
							// A rejected frame is dropped and answered with 02 and no length, so
							// nothing is appended to paket.
							teilPaket="";
							antwort="02";
							tcp_Kommunikation.write(antwort, true, false);
						}
		
						System.out.println("Antwort: "+antwort);
					}
	
					// Text with neither delimiter reaches this point unchanged and is appended as
					// it is; accepted payloads are appended, and teilPaket is emptied for the next
					// frame.
					paket += teilPaket;
					teilPaket="";
					
					if(paket.matches(regexpr)) {

						StringBufferInputStream ispaket = new StringBufferInputStream(paket);
						TH_XML tcp_paket = new TH_XML();
					    // A packet that passes the tag test but is not well-formed XML is logged
					    // and ends the connection.
					    if(!tcp_paket.parse(ispaket)) {
					    	Main.getMyFensterManager().ausgabeFenster.protokollEintragTCPServer("Paket ist kein g\u00b8ltiges XML-Dokument\n");
							Main.getMyFensterManager().ausgabeFenster.protokollEintragTCPServer(paket+"\n");
							break;
					    }

					    String pakettyp="";
					    // Every pattern is tested and the last match wins, so the order matters.
					    // For example, AKTIONEN-ID followed by KOMMANDO matches both the
					    // VTerminal_Aktion and the later Einzelbetrieb pattern and ends as
					    // Einzelbetrieb. A TERMINAL-LISTE holding both lists ends as
					    // Uebergabe_Terminal.
					    if(paket.matches("(?s).*<COMM-SERVER>.*<ASCIIDATEI>.*</ASCIIDATEI>.*</COMM-SERVER>.*")) pakettyp="Asciidatei";
					    if(paket.matches("(?s).*<COMM-SERVER>.*<STOP>.*</STOP>.*</COMM-SERVER>.*")) pakettyp="Server_Stop";
					    if(paket.matches("(?s).*<COMM-SERVER>.*<RESTART>.*</RESTART>.*</COMM-SERVER>.*")) pakettyp="Server_Restart";
					    if(paket.matches("(?s).*<COMM-SERVER>.*<STOPCOMMUNICATION>.*</STOPCOMMUNICATION>.*</COMM-SERVER>.*")) pakettyp="StopCommunication";
					    if(paket.matches("(?s).*<COMM-SERVER>.*<UEBERGABE-TYP>.*</UEBERGABE-TYP>.*<KFZ-LISTE>.*</KFZ-LISTE>.*</COMM-SERVER>.*")) pakettyp="Uebergabe_KFZ";
					    if(paket.matches("(?s).*<COMM-SERVER>.*<UEBERGABE-TYP>.*</UEBERGABE-TYP>.*<PERSONAL-LISTE>.*</PERSONAL-LISTE>.*</COMM-SERVER>.*")) pakettyp="Uebergabe_Personal";
					    if(paket.matches("(?s).*<COMM-SERVER>.*<UEBERGABE-TYP>.*</UEBERGABE-TYP>.*<TERMINAL-LISTE>.*<PERSONAL-LISTE>.*</PERSONAL-LISTE>.*<KFZ-LISTE>.*</KFZ-LISTE>.*</TERMINAL-LISTE>.*</COMM-SERVER>.*")) pakettyp="Uebergabe_Terminal";
					    if(paket.matches("(?s).*<COMM-SERVER>.*<BENUTZER-ID>.*</BENUTZER-ID>.*<GEBAEUDE-ID>.*</GEBAEUDE-ID>.*</COMM-SERVER>.*")) pakettyp="Gebaeudedetails";	
					    if(paket.matches("(?s).*<COMM-SERVER>.*<BENUTZER-ID>.*</BENUTZER-ID>.*<TERMINAL-ID>.*</TERMINAL-ID>.*<AKTIONEN-ID>.*</AKTIONEN-ID>.*</COMM-SERVER>.*")) pakettyp="VTerminal_Aktion";	
					    if(paket.matches("(?s).*<COMM-SERVER>.*<BENUTZER-ID>.*</BENUTZER-ID>.*<TERMINAL-ID>.*</TERMINAL-ID>.*<AKTIONEN-ID>.*</AKTIONEN-ID>.*<KOMMANDO>.*</KOMMANDO>.*</COMM-SERVER>.*")) pakettyp="Einzelbetrieb";	
					    if(paket.matches("(?s).*<COMM-SERVER>.*<BENUTZER-ID>.*</BENUTZER-ID>.*<TERMINAL-ID>.*</TERMINAL-ID>.*<AKTIONEN-LISTE>.*<AKTION>.*<AKTIONEN-ID>.*</AKTIONEN-ID>.*<KOMMANDO>.*</KOMMANDO>.*</AKTION>.*</AKTIONEN-LISTE>.*</COMM-SERVER>.*")) pakettyp="Batchbetrieb";	
					    // A looser Batchbetrieb pattern that also accepts an AKTIONEN-LISTE
					    // without the inner AKTION structure of the previous test.
					    if(paket.matches("(?s).*<COMM-SERVER>.*<BENUTZER-ID>.*</BENUTZER-ID>.*<TERMINAL-ID>.*</TERMINAL-ID>.*<AKTIONEN-LISTE>.*</AKTIONEN-LISTE>.*</COMM-SERVER>.*")) pakettyp="Batchbetrieb";	
					    if(paket.matches("(?s).*<COMM-SERVER>.*<BENUTZER-ID>.*</BENUTZER-ID>.*<STATUSBATCHBETRIEB>.*</STATUSBATCHBETRIEB>.*</COMM-SERVER>.*")) pakettyp="Batchbetrieb_Status";	
					    if(paket.matches("(?s).*<COMM-SERVER>.*<BENUTZER-ID>.*</BENUTZER-ID>.*<BATCHBETRIEBCLEAN>.*</BATCHBETRIEBCLEAN>.*</COMM-SERVER>.*")) pakettyp="Batchbetrieb_Clean";	
					    if(paket.matches("(?s).*<COMM-SERVER>.*<BENUTZER-ID>.*</BENUTZER-ID>.*<TERMINAL-ID>.*</TERMINAL-ID>.*<DATENAUSLESEN>.*</DATENAUSLESEN>.*</COMM-SERVER>.*")) pakettyp="Datenauslesen";
					    if(paket.matches("(?s).*<COMM-SERVER>.*<BENUTZER-ID>.*</BENUTZER-ID>.*<TERMINAL-ID>.*</TERMINAL-ID>.*<AUSWEISLESEN>.*</AUSWEISLESEN>.*</COMM-SERVER>.*")) pakettyp="DatentraegerEinlesen_KeyFlex";
					    if(paket.matches("(?s).*<COMM-SERVER>.*<BENUTZER-ID>.*</BENUTZER-ID>.*<TERMINAL-ID>.*</TERMINAL-ID>.*<AUSWEISLESENENDE>.*</AUSWEISLESENENDE>.*</COMM-SERVER>.*")) pakettyp="DatentraegerEinlesenEnde_KeyFlex";
					    if(paket.matches("(?s).*<COMM-SERVER>.*<BENUTZER-ID>.*</BENUTZER-ID>.*<TERMINAL-ID>.*</TERMINAL-ID>.*<DATUMZEITSETZEN>.*</DATUMZEITSETZEN>.*</COMM-SERVER>.*")) pakettyp="DatumZeit_Setzen";
					    if(paket.matches("(?s).*<COMM-SERVER>.*<VERSION>.*</VERSION>.*</COMM-SERVER>.*")) pakettyp="Version";
					    if(paket.matches("(?s).*<COMM-SERVER>.*<REFRESHCS>.*</REFRESHCS>.*</COMM-SERVER>.*")) pakettyp="RefreshCS";
					    if(paket.matches("(?s).*<COMM-SERVER>.*<PROXY-SECCOR>.*</PROXY-SECCOR>.*</COMM-SERVER>.*")) pakettyp="Proxy_Seccor";
					    if(paket.matches("(?s).*<COMM-SERVER>.*<MIFARE-SECCOR>.*</MIFARE-SECCOR>.*</COMM-SERVER>.*")) pakettyp="Mifare_Seccor";
					    if(paket.matches("(?s).*<COMM-SERVER>.*<SECCOR-XXX>.*</SECCOR-XXX>.*</COMM-SERVER>.*")) pakettyp="Seccor_XXX";
					    if(paket.matches("(?s).*<COMM-SERVER>.*<GEBAEUDEABFRAGE>.*</GEBAEUDEABFRAGE>.*</COMM-SERVER>.*")) pakettyp="Gebaeude";
								
						try {

					    	if(pakettyp.length()>0) {
								// The type maps to a class by prefix, e.g. Server_Stop loads
								// communication.Request_Server_Stop through its no-argument
								// constructor; the class must implement Request or the cast fails.
								String typ="communication.Request_"+pakettyp;
								Request request=(Request)Class.forName(typ).newInstance();
								System.out.println("---------------------");
								System.out.println(typ);
								System.out.println("---------------------");

								// The request gets the same writer, the parsed XML and antwort,
								// which holds 01 plus the length when the closing frame was
								// accepted in this read.
								request.ausfuehren(tcp_Kommunikation, tcp_paket, antwort);
							} else {		
								Main.getMyFensterManager().ausgabeFenster.protokollEintragTCPServer("XML-Paket enth\u2030lt falsche Tags\n");
								Main.getMyFensterManager().ausgabeFenster.protokollEintragTCPServer(paket+"\n");
					    	}

						} catch (ClassNotFoundException e) {
							
							TH_Utility.exceptionlog(e,true,true);
							
						} catch (InstantiationException e) {
							
							TH_Utility.exceptionlog(e,true,true);
							
						} catch (IllegalAccessException e) {
							
							TH_Utility.exceptionlog(e,true,true);
							
						}
						// Cleared after every dispatch attempt, including unknown types and
						// reflection failures, so the next packet starts empty.
						paket="";
					}

					endeZeit = Calendar.getInstance();
					endeZeit.add(Calendar.MILLISECOND,maximaleDauer);

				} else {						
					try {
						sleep(10);					//thread noch 10 milliseconds schlafen legen
					} catch (InterruptedException e) {
						
						TH_Utility.exceptionlog(e,true,true);
						
					}
				}
			}
			
		} catch (IOException e) {
			
			TH_Utility.exceptionlog(e,true,true);

		} finally {
			// Waits one second, then closes input, output and socket in separate try blocks, so a
			// failure on one still lets the others close.
			try {
				sleep(1000);
			} catch (InterruptedException e) {
				
				TH_Utility.exceptionlog(e,true,true);
				
			}
		    try {
				inputStream.close();			//Eingabestrom schließen
			} catch (IOException e) {
				
				TH_Utility.exceptionlog(e,true,true);
				
			}
			try {
				outputStream.close();			//Ausgabestrom schließen
			} catch (IOException e) {
				
				TH_Utility.exceptionlog(e,true,true);
				
			}

			try {
				socket.close();			//Socket schließen
			} catch (IOException e) {
				
				TH_Utility.exceptionlog(e,true,true);
				
			}
		}

	}
}
