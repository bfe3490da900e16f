package communication;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;
import java.util.Vector;

import javax.comm.PortInUseException;

/**Klasse Kommunikation mit dem WuT über TCP/IP (Ethernet).
 * 
 * Vor dem Öffnen des Datenports wird über den Control-Port die Konfiguration
 * der seriellen Schnittstelle (Baudrate, Datenbits, Stoppbits, Parität) gelesen,
 * angepasst und zurückgeschrieben.
 */
	public class DeviceTCPWuT extends DeviceTCP
	{
		/** Port für die Konfiguration von Port A. */
		static int ControlPort_PortA = 9094;
		/** Port zum Auslösen eines Resets. */
		static int ResetPort = 8888;
		
		/** Konstruktor.
		 */
		public DeviceTCPWuT ()
		{
			myListeners = new Vector<>();
		}
		
		/**	Hier  werden die Kommunikationparameter gesetzt.
		 * @param commDefinition Parameter (commDefinition) für die Kommunikation.
		 * @return Übergabe mit true/false.
		 */
		@Override
		public boolean open (CommDefinition commDefinition)
		{
			// In this test mode no connection is made and false is returned.
			if (Main.getTestBetriebOhneDeister())
			{
				return false;
			}
			// The socket and stream fields are reused, so an existing connection is closed first.
			if (getPortOpened() == true)
			{
				close();
			}
			
			try
			{
				//	Control-Port anlegen und setzen konfigurieren.
				if (controlPortSetzen(commDefinition) == false)
				{
					close();
					return false;
				}
				
				// Runs only after controlPortSetzen has closed the control connection, because
				// both share the socket and stream fields; the data connection then replaces them.
				InetAddress inetAddress = InetAddress.getByAddress(ip,getAddress(ip));
				socket = new Socket(inetAddress,port);
				inputStream = socket.getInputStream();
				outputStream = socket.getOutputStream();
				setPortOpened(
						true,
						commDefinition);
				TH_Utility.TH_sleep(500);
				
		    TH_Utility.terminallog(
		    		0,
		    		"DeviceTCPWUT.open()",
		    		new StringBuilder().
		    		append(devicename).
		    		append("/").
		    		append(ip).
		    		append("/").
		    		append(port).
		    		append("/").
		    		append(commDefinition.baud).
		    		append("/").
		    		append(commDefinition.data).
		    		append("/").
		    		append(commDefinition.paritaet).
		    		append("/").
		    		append(commDefinition.stop).
		    		append("/").
		    		append("no flowcontrol").
		    		toString(),
		    		true,
		    		true);
		    		
		    setErrorCount(0);
			}
			catch (SocketException e)
			{
				TH_Utility.exceptionlog(e, true,true);
	
				// reset() stores its reset-port connection in the socket field, replacing the
				// failed one.
				reset();
			}
			catch (IOException e)
			{
				TH_Utility.exceptionlog(e, true,true);
	
				reset();
			}
			return getPortOpened();
		}
		
		/**	Hier wird das serielle Gerät reseted.
		 * @return Übergabe mit true/false.
		 */
		public boolean reset ()
		{
			try
			{
				//	Verbindung zum Reset-Port aufbauen.
				InetAddress inetAddress = InetAddress.getByAddress(ip,getAddress(ip));
				// The connection itself triggers the reset; nothing is sent. It is closed after
				// the wait.
				socket = new Socket(inetAddress,ResetPort);
				// The 5-second wait gives the device time for the reset. Exceptions are only
				// logged, and the result is always true.
				TH_Utility.TH_sleep(5000);
				socket.close();
		    	TH_Utility.terminallog(
		    		0,
		    		"DeviceTCPWUT.reset()",
		    		devicename +
		    		"/" +
		    		ip +
		    		"/" +
		    		ResetPort +
		    		"/",
		    		true,
		    		true);
			}
			catch (SocketException e)
			{
				TH_Utility.exceptionlog(e, true,true);
			}
			catch (IOException e)
			{
				TH_Utility.exceptionlog(e, true,true);
			}
			return true;
		}
		
		/**	Hier  werden die Kommunikationparameter gesetzt.
		 * @param commDefinition Parameter (commDefinition) für die Kommunikation.
		 * @return Übergabe mit true/false.
		 */
		public boolean controlPortSetzen (CommDefinition commDefinition)
		{
     	// Opens its own control connection in the shared socket and stream fields and always
     	// closes it at the end, which also sets the port flag to false. It must therefore run
     	// before the data connection is opened.
     	boolean rc = true;
			try
			{
				//	Control-Port anlegen und setzen konfigurieren.
				InetAddress inetAddress = InetAddress.getByAddress(ip,getAddress(ip));
				socket = new Socket(inetAddress,ControlPort_PortA);
				inputStream = socket.getInputStream();
				outputStream = socket.getOutputStream();
		    	TH_Utility.terminallog(
		    		0,
		    		"DeviceTCPWUT.open()",
		    		new StringBuilder().
		    		append(devicename).
		    		append("/").
		    		append(ip).
		    		append("/").
		    		append(ControlPort_PortA).
		    		append("/").
		    		append(commDefinition.baud).
		    		append("/").
		    		append(commDefinition.data).
		    		append("/").
		    		append(commDefinition.paritaet).
		    		append("/").
		    		append(commDefinition.stop).
		    		append("/").
		    		append("no flowcontrol").
		    		toString(),
		    		true,
		    		true);

				outputStream.write("A".getBytes());
				//	Das Einlesen der Control-Struktur.
		    	if (read(Hardware_WuT_ControlPort,1000) == true)
		    	{
		    	//	Sichern der Eingangsdaten.
		    	byte[] controlPortStruktur = getInput().clone();
		    	int controlPortStruktur_Byte = 0;
		    	
		    	//	Setzen der Baudrate; hier werden die Bits maskiert und ersetzt.
		    	controlPortStruktur_Byte = controlPortStruktur[9];
		    	//	Es werden nur die obersten 3 Bits gewahrt.
		    	controlPortStruktur_Byte = controlPortStruktur_Byte & 224;
		    	// An unlisted baud rate adds nothing, so it yields the same byte as 57600.
		    	switch (commDefinition.baud)
		    	{
		    		case 50:
		    			controlPortStruktur_Byte += 13;
		    			break;
		    			
		    			
		    		case 75:
		    			controlPortStruktur_Byte += 12;
		    			break;
		    			
		    			
		    		case 110:
		    			controlPortStruktur_Byte += 16;
		    			break;
		    			
		    			
		    		case 150:
		    			controlPortStruktur_Byte += 10;
		    			break;
		    			
		    			
		    		case 300:
		    			controlPortStruktur_Byte += 9;
		    			break;
		    			
		    			
		    		case 600:
		    			controlPortStruktur_Byte += 8;
		    			break;
		    			
		    			
		    		case 1200:
		    			controlPortStruktur_Byte += 7;
		    			break;
		    			
		    			
		    		case 2400:
		    			controlPortStruktur_Byte += 6;
		    			break;
		    			
		    			
		    		case 4800:
		    			controlPortStruktur_Byte += 5;
		    			break;
		    			
		    			
		    		case 9600:
		    			controlPortStruktur_Byte += 3;
		    			break;
		    			
		    			
		    		case 19200:
		    			controlPortStruktur_Byte += 2;
		    			break;
		    			
		    			
		    		case 38400:
		    			controlPortStruktur_Byte += 1;
		    			break;
		    			
		    			
		    		case 57600:
		    			controlPortStruktur_Byte += 0;
		    			break;
		    			
		    			
		    		case 115200:
		    			controlPortStruktur_Byte += 15;
		    			break;
		    			
		    			
		    		case 153600:
		    			controlPortStruktur_Byte += 14;
		    			break;
		    			
		    			
		    		case 230400:
		    			controlPortStruktur_Byte += 11;
		    			break;
		    			
		    			
		    		default:
		    			break;
		    			
		    			
		    	}
		    	controlPortStruktur[9] = (byte) controlPortStruktur_Byte;
	    	
		    	//	Setzen von Datenbits, Stoppbits und Parität.
		    	controlPortStruktur_Byte = controlPortStruktur[10];
		    	//	Alle Bits werden zurückgesetzt.
		    	controlPortStruktur_Byte = controlPortStruktur_Byte & 0;
		    	switch (commDefinition.data)
		    	{
		    		case 7:
		    			controlPortStruktur_Byte += 2;
		    			break;
		    			
		    			
		    		case 8:
		    			controlPortStruktur_Byte += 3;
		    			break;
		    			
		    			
		    		default:
		    			break;
		    			
		    			
		    	}
		    	// Any stop value other than 2 adds nothing to the byte.
		    	switch (commDefinition.stop)
		    	{
		    		case 2:
		    			controlPortStruktur_Byte += 4;
		    			break;
		    			
		    			
		    		default:
		    			break;
		    			
		    			
		    	}
		    	// A parity letter other than N, E or O also adds nothing, the same as "N".
		    	if (commDefinition.paritaet.equalsIgnoreCase("N"))
		    	{
		    		controlPortStruktur_Byte += 0;
		    	}
		    	if (commDefinition.paritaet.equalsIgnoreCase("E"))
		    	{
		    		controlPortStruktur_Byte += 24;
		    	}
		    	if (commDefinition.paritaet.equalsIgnoreCase("O"))
		    	{
		    		controlPortStruktur_Byte += 8;
		    	}
		    	
		    	controlPortStruktur[10] = (byte) controlPortStruktur_Byte;
	    	
	    	
		    	//	Setzen der Interface-Parameter; hier werden die Bits maskiert und ersetzt.
		    	controlPortStruktur_Byte = controlPortStruktur[24] & 0xF0;
		    	controlPortStruktur_Byte += 2;
		    	controlPortStruktur[24] = (byte) controlPortStruktur_Byte;
	    	
		    	//	Setzen weiterer Parameter der Control-Struktur.
		    	controlPortStruktur[27] = (byte) 0x03;
		    	controlPortStruktur[28] = (byte) 0x30;
		    	
		    	//	Schreiben der geänderten Control-Struktur.
		    	outputStream.write(controlPortStruktur);
		    	}
		    	else
		    	{
		    		rc = false;
		    	}
				}
				catch (SocketException e)
				{
					rc = false;
					TH_Utility.exceptionlog(e, true,true);
		
				}
				catch (IOException e)
				{
					rc = false;
					TH_Utility.exceptionlog(e, true,true);
		
				}
			//	Verlassen des Control-Port.
			close();
			return rc;
		}
		
		/** Lösen der Schnittstelle; ist nur noch für evtl. abschließende Arbeiten vorher existent.
		 */
		@Override
		public void close ()
		{
			try
			{
				// When no socket was ever created, the NullPointerException is only logged.
				socket.close();
				inputStream.close();
				outputStream.close();
				setPortOpened(false);
		    	TH_Utility.terminallog(
		    		0,
		    		"DeviceTCPWUT.close()",
		    		devicename,
		    		true,
		    		true);
			}
			catch (IOException e)
			{
				TH_Utility.exceptionlog(e, true,true);
	
			}
			catch (NullPointerException e)
			{
				TH_Utility.exceptionlog(e, true,true);
	
			}
		}
		
		/** Schnittstelle leeren
		 * @throws PortInUseException wenn der Port belegt ist
		 */
		@Override
		public void clear() throws PortInUseException
		{
			
		}
		
		/** Lesen der Schnittstelle.
		 * @param hardwareTyp Typ der Soll-Verarbeitung.
		 * @param timeout Zeitüberwachung für die Schnittstelle (usw).
		 * @return Übergabe mit true/false (Erfolg / Misserfolg).
		 */
		@Override
		public boolean read (int hardwareTyp, int timeout) 
		{
			this.hardwareTyp = hardwareTyp;
			// Input from an earlier read is discarded before collecting starts.
			setInput(new byte[0]);
			setCommunication_end(false);
	    Date startTime = new Date();
	    Date now;
	    long maximaleDauer =  (long) timeout;
	    byte[] getInputBytes;
	
	    do
	    {
	    	// Polls every 50 ms and appends the new bytes. A 1000 ms timeout gives about 20 polls.
	    	TH_Utility.TH_sleep(50);
		    getInputBytes = getInputBytes();
		    byte[] dummy = new byte[getInput().length+getInputBytes.length];
		    System.arraycopy(getInput(), 0, dummy, 0, getInput().length);
		    System.arraycopy(getInputBytes, 0, dummy, getInput().length, getInputBytes.length);
				setInput(dummy);
				switch (hardwareTyp)
				{
				case 1: 
					if (dummy.length > 0)
					{
						if (dummy[dummy.length-1] == '\r')
						{
							setCommunication_end(true);
						}
					}
					break;
					
				case 2:
					// Ends on a last byte of 3, but only once more than two bytes have arrived.
					if (dummy.length > 2)
					{
						if (dummy[dummy.length-1] == 3)
						{
							setCommunication_end(true);
						}
					}
					break;
					
					
				case 5:
					if (dummy.length > 0)
					{
						if (dummy[dummy.length-1] == (byte) 0xFE)
						{
							setCommunication_end(true);
						}
					}
					break;
					
					
				case 6:
					// The test is for exactly 30 bytes. If one poll carries the total past 30, the
					// read runs until the timeout.
					if (dummy.length == 30)
					{
						setCommunication_end(true);
					}
					break;
					
					
				case 9:
					if (dummy.length > 0)
					{
						// The first byte counts the bytes after it. Example: {3, a, b, c} has a
						// length of 4, and 4 - 1 == 3.
						if (dummy.length-1 == dummy[0])
						{
							setCommunication_end(true);
						}
					}
					break;

				// An unknown type never ends early. It returns false after the timeout, though the
				// collected bytes stay in the input.
				default:
      		break;

				}
				if (getCommunication_end() == true)
				{
					break;
				}
		    now = new Date();
	    } while (now.getTime()-startTime.getTime() <= maximaleDauer );
	    if (getCommunication_end() == true)
	    {
	    	return true;
	    }
	    return false;
		}

		/** Schreiben in der Schnittstelle.
		 * @return Übergabe mit true/false (Erfolg / Misserfolg).
		 */
		@Override
 		public boolean write ()
		{
   	try
			{
				outputStream.write(getOutput());
				return true;
			}
			catch (SocketException e)
			{
				TH_Utility.exceptionlog(e, true,true);
	
				// reset() replaces the socket field, so close() then closes the reset-port
				// connection.
				reset();
				close();
			}
			catch (IOException e)
			{
				TH_Utility.exceptionlog(e, true,true);
	
				reset();
				close();
			}
			return false;
		}

		/** Schreiben in der Schnittstelle.
		 * @param dummy frei in Verbindung mit spezieller Hardware.
		 * @return Übergabe mit true/false (Erfolg / Misserfolg).
		 */
		@Override
 		public boolean write (int dummy)
		{
   	// The parameter is ignored; this behaves exactly like write().
   	try
			{
				outputStream.write(getOutput());
				return true;
			}
			catch (SocketException e)
			{
				TH_Utility.exceptionlog(e, true,true);
	
				reset();
				close();
			}
			catch (IOException e)
			{
				TH_Utility.exceptionlog(e, true,true);
	
				reset();
				close();
			}
			return false;
		}

	}
