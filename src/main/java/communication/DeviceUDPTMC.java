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
 * Diese Device-Klasse dient dem Kommunizieren über ein UDP (TMC-Variante,
 * an jede Sendung wird ein Nullbyte angehängt)
 */
public class DeviceUDPTMC extends Device {

	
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
	public DeviceUDPTMC(){
		super();
				
		myListeners = new Vector();
	}//DeviceUDPTMC
	
	
	/**
	 * Öffnet den Socket
	 * @param commDefinition
	 * @return true: ok		false: nok
	 */
	public boolean open(CommDefinition commDefinition){

		//Wenn es noch einen Socket gibt: Schließen
		if (this.getPortOpened()){
			this.close();
		}
				
		try{
						
			// Unlike DeviceUDP, ip is resolved by name here, so either a host name or a literal
			// address works.
			InetAddress inetAddress = InetAddress.getByName(this.ip);
			this.datagramSocket = new DatagramSocket();
			this.datagramSocket.connect(inetAddress, this.port);
			// SO_BROADCAST is switched off for this socket.
			this.datagramSocket.setBroadcast(false);
			this.setPortOpened(true, commDefinition);			

			TH_Utility.terminallog(0, 
					"DeviceUDPTMC.open()",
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
		
		TH_Utility.terminallog(0, "DeviceUDPTMC:close()", this.devicename, true, true);	
	}//close
	
	
	
	/**
	 * Der Eingangspuffer wird gelöscht
	 */
	public void clear() throws PortInUseException{
	}//clear
	

	
	/**
	 * Behaves like read, but also prints the peer address, port, receive buffer size and the
	 * result to standard output.
	 */
	public boolean test_read(int timeout, int dummy) throws PortInUseException{
		
		boolean result = false;

		try{	
			
			//der Socket muss für das receive einen timeout haben, hier in ms

				this.datagramPacketIn = new DatagramPacket(new byte[1024], 1024);
				this.datagramSocket.setSoTimeout(timeout);
				System.out.println(this.datagramSocket.getInetAddress());
				System.out.println(this.datagramSocket.getPort());
				System.out.println(this.datagramSocket.getReceiveBufferSize());
				System.out.println(this.datagramSocket.getRemoteSocketAddress());
				
			
			try{
				
				this.datagramSocket.receive(datagramPacketIn);
				result = true;
				
			}catch(IOException e){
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
		

		System.out.println("read is " + result);
		return result;
	}//test_read
	

	
	/**
	 * Daten vom Device lesen.
	 * @param timeout		die timeout Zeit beim warten auf eine Antwort in ms
	 * @param dummyPort		wird nicht verwendet (UDP kennt keine Sequenzen)
	 */	
	public boolean read(int timeout, int dummyPort) throws PortInUseException{
			
		boolean result = false;

		try{	
			
			//der Socket muss für das receive einen timeout haben, hier in ms

			this.datagramPacketIn = new DatagramPacket(new byte[1024], 1024);
			// A timeout of 0 waits without limit. Only a failure here closes the socket.
			this.datagramSocket.setSoTimeout(timeout);
			
						
			try{
				
				// Any receive exception, a timeout included, only means no data and leaves the
				// socket open.
				this.datagramSocket.receive(datagramPacketIn);
				result = true;
				
			}catch(IOException e){
				//Timeout: kein Fehler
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
		
		// Example: an output of 5 bytes goes out as a 6-byte datagram whose last byte is 0. An
		// empty output sends a single 0 byte. Unlike DeviceUDP, nothing is logged on a successful
		// send.
		try{
						
			//an die Daten wird hier ein Nullbyte angehängt
		
			byte [] senden = new byte[this.getOutput().length + 1];
			byte [] nullArray = {0}; 
			
			//zunächst alles 
			System.arraycopy(this.getOutput(),0,senden,0,this.getOutput().length);
			//nun das Nullbyte
			System.arraycopy(nullArray,0,senden,this.getOutput().length,nullArray.length);
			
			//und nun wird gesendet
			this.datagramPacketOut = new DatagramPacket(senden, senden.length);
			
			this.datagramSocket.send(this.datagramPacketOut);
			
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
		// array. A datagram of 1024 bytes or more is returned as empty too. Call this only after a
		// read, because the packet is null before the first one.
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
	
	
}//class DeviceUDPTMC
