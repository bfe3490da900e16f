package communication;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.comm.PortInUseException;

/**
 * Diese Device-Klasse dient dem Kommunizieren über ein UDP
 */
public class DeviceUDP extends Device {

	
	//Der UDP-Socket
	DatagramSocket datagramSocket;
	
	//Das Paket, welche die zu sendenden Daten enthält
	DatagramPacket datagramPacketOut;
	
	//Das Paket, welches die eingehenden Daten enthält
	DatagramPacket datagramPacketIn;
	
	//Um die Adresse zu speichern
	InetAddress inetAddress;
	
	
	/**
	 * Konstruktor
	 */
	public DeviceUDP(){
		super();
				
		myListeners = new Vector();
	}
	
	
	/**
	 * Öffnet den Socket
	 * @param commDefinition
	 * @return true: ok		false: nok
	 */
	public boolean open(CommDefinition commDefinition){

		//Wenn es noch einen Socket gibt: Schließen
		if (this.getPortOpened()){
			// Reopening drops the previous socket first, so a device holds at most one socket.
			this.close();
		}		
		
		
		try{
				
			InetAddress inetAddress = InetAddress.getByAddress(this.ip, this.getAddress(this.ip));
			
			this.datagramSocket = new DatagramSocket();
			// connect on a UDP socket sends nothing. It fixes the peer, so send needs no address
			// and receive accepts only packets from that peer.
			this.datagramSocket.connect(inetAddress, this.port);
		
			this.setPortOpened(true, commDefinition);			

			// The serial settings of commDefinition have no effect on UDP and only appear in the
			// log.
			TH_Utility.terminallog(0, 
					"DeviceUDP.open()",
					this.devicename + "/" +
					this.ip + "/" +
					this.port + "/" +
					commDefinition.baud + "/" +
					commDefinition.data + "/" +
					commDefinition.paritaet + "/" +		
					commDefinition.stop + "/" +
					"no flowcontrol", true, true);
		
			return true;
			

			
		
		}catch (PortUnreachableException pue){
			TH_Utility.exceptionlog(pue,true,true);
		}catch (SocketException se){
			TH_Utility.exceptionlog(se,true,true);
		}catch (UnknownHostException uhe){
			TH_Utility.exceptionlog(uhe,true,true);
		}
		return false;
	}//open
	

	
	/**
	 * Schließt den Socket
	 */
	public void close(){
	
		// Requires a socket created by open, otherwise this throws NullPointerException.
		this.datagramSocket.disconnect();
		this.datagramSocket.close();
		
		this.setPortOpened(false);
		
		TH_Utility.terminallog(0, "DeviceUDP.close()", this.devicename, true, true);	
	}//close
	
	
	
	/**
	 * Der Eingangspuffer wird gelöscht
	 */
	public void clear() throws PortInUseException{
	}//clear
	
	

	/**
	 * Daten vom Device lesen.
	 * @param timeout		die timeout Zeit beim warten auf eine Antwort in ms
	 * @param dummy			wird nicht verwendet (UDP kennt keine Sequenzen)
	 */	
	public boolean read(int timeout, int dummy) throws PortInUseException{
		
		boolean result = false;
		

		try{	
			
			//der Socket muss für das receive einen timeout haben, hier in ms
			this.datagramPacketIn = new DatagramPacket(new byte[1024], 1024);

			// A timeout of 0 waits without limit.
			this.datagramSocket.setSoTimeout(timeout);
			
			try{
				// A timeout only gives false and leaves the socket open. Any other receive
				// error is logged and closes it, like a failing setSoTimeout.
				this.datagramSocket.receive(datagramPacketIn);
				result = true;
			}catch(java.net.SocketTimeoutException e){
				//falls der Timeout erreicht wird landet man hier
				//die Exception nicht ausgeben, da das ein NORMALFALL ist
			}
		}catch(SocketException e){
			TH_Utility.exceptionlog(e,true,true);
			this.close();
		}catch(IOException e){
			TH_Utility.exceptionlog(e,true,true);
			this.close();
		}

		return result;
		
	}//read
	
	
	/**
	 * Nur zur Bedienung des Interfaces
	 * @param dummy
	 * @return 
	 */
	public boolean write(int dummy){
		return true;
	}//write
	
	

	/**
	 * Daten zum Device senden. 
	 */
	public boolean write(){
		
		try{
						
			this.datagramPacketOut = new DatagramPacket(this.getOutput(), this.getOutput().length);
						
			this.datagramSocket.send(this.datagramPacketOut);
			

			// The output is logged as text in the platform default charset.
			TH_Utility.terminallog(0, "DeviceUDP.write(): " + new String (this.getOutput()), " ", true, true);
			
			
			return true;

		}catch(SocketException e){
			TH_Utility.exceptionlog(e,true,true);
			this.close();
		}catch(IOException e){
			TH_Utility.exceptionlog(e,true,true);
			this.close();
		}
		return false;
	}//write
	
	
	
	/**
	 * Liefert die gelesenen Daten
	 * @return
	 */
	public byte[] getInputBytes(){
		byte[] dataIn = new byte[0];
		// A fresh packet reports its full length of 1024, so a read that timed out yields an empty
		// array. A received 17-byte datagram yields 17 bytes. A datagram of 1024 bytes or more is
		// also returned as empty. Before the first read the packet is null.
		int lenIn = this.datagramPacketIn.getLength();
		
		//ein voller Puffer wird als leer gewertet
		if (lenIn == 1024){
			lenIn = 0;
		}
		dataIn = new byte[lenIn];
		for (int i = 0; i < lenIn; i++){
			dataIn[i] = this.datagramPacketIn.getData()[i];
		}
		return dataIn;
	}//getInputBytes
	
	
}//class DeviceUDP
