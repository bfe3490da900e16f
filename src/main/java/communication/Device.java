/*
 * Base for a connection to a terminal. It holds the target (devicename, ip, port), the serial
 * settings last applied, a send buffer, a receive buffer, an end-of-message flag and an error
 * counter. Opening, closing, reading and writing are left to subclasses. getInputBytes drains the
 * input stream and sets the end flag once the bytes match the framing rule chosen by hardwareTyp,
 * and the caller then takes the reply from getInput. Registered DeviceListener objects are told
 * when the interface is opened or closed.
 */
package communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class Device extends BasisObjekt implements SerialPortEventListener 
{
	
	public int id;
	
	public String devicename;
	public String ip;
	public int port;
	/**
	 * Copy of the settings last passed to setPortOpened(boolean, CommDefinition).
	 * getPortOpened(CommDefinition) compares against it to tell whether the open port already has
	 * the wanted settings.
	 */
	public CommDefinition lastCommDefinition=new CommDefinition();
	
	//Hardwaretyp
	static int Hardware_Gantner=1;
	static int Hardware_KeyFlex=2;
	static int Hardware_Seccor=3;
	static int Hardware_Winkhaus=4;
	static int Hardware_Deister=5;
	static int Hardware_WuT_ControlPort=6;
	static int Hardware_Dongel=7;
	static int Hardware_WOZ=8;
	static int Hardware_GantnerFun=9;
	static int Hardware_Profitime=10;
		
	/**
	 * 0 matches none of the codes, so until a type is set, no framing rule ends a message.
	 */
	public int hardwareTyp=0;

	String terminalTyp;
	
	public Vector myListeners;
	
	private boolean portOpened=false;

	private int errorCount=0;
	static int maxErrorCount=10; 

	private byte[] input;
	private byte[] output;
	
	/**
	 * Set by getInputBytes or a subclass once a complete reply has arrived. The read loops poll
	 * it, so it must be cleared before each new request.
	 */
	private boolean communication_end;
	
	CommPortIdentifier portId;
	SerialPort serialPort;

	InputStream inputStream;
	OutputStream outputStream;
	
	Socket socket=new Socket();
	
	public Device()
	{
		myListeners=new Vector();
	}	
	
	public String toString()
    {
		return devicename;
    }
	
	public void addDeviceListener(DeviceListener dcl)
	{
        myListeners.add(dcl);
	}	
	
	/**
	 * Notifies each listener in the order they were added. If the list changes during iteration,
	 * the exception is logged and the remaining listeners are skipped.
	 */
	public void oeffneSchnittstelle()
	{
		try
		{
			Iterator it=myListeners.iterator();
			while (it.hasNext())
			{
				DeviceListener dcl=(DeviceListener)it.next();
				dcl.oeffneSchnitstelle(this);
			}
		}
		catch(ConcurrentModificationException e)
		{
			TH_Utility.exceptionlog(e,true,true);
		}
	}	

	public void schliesseSchnittstelle()
	{
		try
		{
			Iterator it=myListeners.iterator();
			while (it.hasNext())
			{
				DeviceListener dcl=(DeviceListener)it.next();
				dcl.schliesseSchnitstelle(this);
			}
		}
		catch(ConcurrentModificationException e)
		{
			TH_Utility.exceptionlog(e,true,true);
		}
	}	
	
	/**
	 * die verfuegbaren Daten werden gelesen, das Ende der Kommunikation wird je nach Hardwaretyp erkannt
	 */
	public byte[] getInputBytes()
	{
		// This local buffer shadows the input field. The bytes returned here are appended to the
		// field by the caller.
		byte[] input=new byte[0];
		int lengthOfInput=0;
		try
		{
			while (true)
			{
				if(getCommunication_end())
		    	{
					break;
				}	
				// Returns what it has as soon as no byte is waiting, so one call may yield only
				// part of a reply. The end flag, not the return, marks that the reply is complete.
				int available=inputStream.available();
				if (available > 0)
				{
					byte[] readBuffer = new byte[available];
					available = inputStream.read(readBuffer);
					if(available>0)
					{
			            byte[] dummy=new byte[input.length+available];
			            System.arraycopy(input,0,dummy,0,input.length);
			            System.arraycopy(readBuffer,0,dummy,input.length,available);
			            input=dummy;
						lengthOfInput=lengthOfInput+available;
						// Each rule tests only the bytes gathered in this call, plus, for some
						// types, the last byte of the newest chunk. Types without a case here,
						// such as 9 and 10, never set the flag in this method.
						switch(hardwareTyp)
						{
							case 1://HardwareTyp=Gantner:
								if(readBuffer[available-1]==13)
								{
									setCommunication_end(true);	
								}	
								break;
							case 2://HardwareTyp=KeyFlex:	
								// KeyFlex: a chunk ending in byte 3 ends the reply once more than
								// two bytes are gathered. Separately, three bytes of value 3
								// anywhere also end it; for example, 03 03 03 41 ends on the
								// count.
								if(input.length>2)
								{
									if(readBuffer[available-1]==3)
									{
										setCommunication_end(true);
									}	
								}	
								//wenn bei KeyFlex mindestens 3 Zeichen mit dem Wert 3 gelesen wurden, dann Kommunikation beenden
								int levelSOH=0;
								for(int i=0;i<input.length;i++)
								{
									if(input[i]==3) levelSOH++;
								}	
								if(levelSOH>=3)
								{
									setCommunication_end(true);
								}
								break;
							case 8: //HardwareTyp WOZ Flexcom
								// The total length must land exactly on a multiple of six up to
								// 30. A chunk that jumps past one, for example from 4 to 8 bytes,
								// does not end the reply.
								if(input.length==6 ||
										   input.length==12 ||
										   input.length==18 ||
										   input.length==24 ||
										   input.length==30)
								{
									setCommunication_end(true);
								}	
								break;
							case 5: //HardwareTyp Deister
								// Bytes are signed, so -2 is the byte 0xFE.
								if(readBuffer[available-1]==-2)
								{
									setCommunication_end(true);
								}	
								break;
							case 6: //WuT_ControlPort
								// The whole input, read in one chunk or more, ends at 30 bytes.
								if(input.length==30)
								{
									setCommunication_end(true);
								}	
								break;
							case 7://HardwareTyp=Dongel:
								if(input.length>2)
								{
									if(readBuffer[available-1]==3)
									{	
										setCommunication_end(true);
									}	
								}	
								break;
						}
					}
				}
				else
				{
					return input;
				}
			}
		}
		catch(SocketException e)
		{
			// On a read failure the whole interface is closed and an empty array is returned,
			// dropping any bytes gathered so far.
			TH_Utility.exceptionlog(e,true,true);
			close();
	  		return (new byte[0]);
		}
		catch(IOException e)
		{
			TH_Utility.exceptionlog(e,true,true);
			close();
	  		return (new byte[0]);
	 	}
		return input;	
	}
	
	/**
	 * Ereignisse der seriellen Schnittstelle werden hier nicht behandelt
	 */
	public void serialEvent(SerialPortEvent event)
	{
	}	
	
	/**
	 * wandelt eine IP-Adresse in Textform in 4 Bytes um
	 */
	public byte[] getAddress(String ip)
	{
		// Missing parts stay 0 and parts beyond the fourth are ignored. A part that is not a
		// number is logged and becomes 0. Each int is cast to byte, so 192 is stored as -64; for
		// example, "10.1.x" gives 10, 1, 0, 0.
		byte ipAddress[]=new byte[4]; 
		String stringIPAddress[]=ip.split("\\.");
		ipAddress[0]=0;
		ipAddress[1]=0;
		ipAddress[2]=0;
		ipAddress[3]=0;
		for(int i=0;i<Math.min(stringIPAddress.length,4);i++)
		{
			int j=0;
			try
			{
				j=Integer.parseInt(stringIPAddress[i]);
			}
			catch(NumberFormatException e)
			{
				TH_Utility.exceptionlog(e,true,true);
			}	
			catch(NullPointerException e)
			{
				TH_Utility.exceptionlog(e,true,true);
			}	
			ipAddress[i]=(byte)j;
		}
		return ipAddress;
	}	
	
	public abstract boolean open(CommDefinition commDefinition);
	
	public abstract void close();

	/**
	 * verwirft die an der Schnittstelle anstehenden Daten
	 */ 
	public abstract void clear() throws PortInUseException;

	public abstract boolean read(int hardwareTyp,int timeout) throws PortInUseException;

	public abstract boolean write();
	
	public abstract boolean write(int dummy);

	public int getErrorCount()
	{
		return errorCount;
	}
	
	public void incErrorCount()
	{
		errorCount=errorCount+1;
	}
	
	public void setErrorCount(int count)
	{
		errorCount=count;
	}
	
	public boolean getPortOpened()
	{
		return portOpened;
	}
	
	public boolean getPortOpened(CommDefinition commDefinition)
	{
		// True only when the port is open and baud, data bits, stop bits and parity all equal the
		// last applied settings, with parity compared ignoring case. For example, open at
		// 9600/8/N/1 and asked about 9600/8/n/1 gives true, but asked about 19200 gives false.
		if(!portOpened)
		{
			return portOpened;
		}	
		if(commDefinition.baud==lastCommDefinition.baud &&
		   commDefinition.data==lastCommDefinition.data &&
		   commDefinition.paritaet.equalsIgnoreCase(lastCommDefinition.paritaet) &&
		   commDefinition.stop==lastCommDefinition.stop)
		{
			return true;
		}
		return false;
	}
	
	public void setPortOpened(boolean portOpened)
	{
		this.portOpened=portOpened;
	}
	
	public void setPortOpened(boolean portOpened,CommDefinition commDefinition)
	{
		this.portOpened=portOpened;
		// Copies the four fields rather than keeping the caller's object, so later changes to
		// commDefinition do not alter the recorded settings.
		lastCommDefinition.baud=commDefinition.baud;
		lastCommDefinition.data=commDefinition.data;
		lastCommDefinition.paritaet=commDefinition.paritaet;
		lastCommDefinition.stop=commDefinition.stop;
	}

	public byte[] getInput()
	{
		return input;
	}
	public void setInput(byte[] input)
	{
		this.input=input;
	}

	public byte[] getOutput()
	{
		return output;
	}
	public void setOutput(byte[] output)
	{
		this.output=output;
	}

	public boolean getCommunication_end()
	{
		return communication_end;
	}
	public void setCommunication_end(boolean communication_end)
	{
		this.communication_end=communication_end;
	}

	public DefaultMutableTreeNode getTreeNode()
	{
		DefaultMutableTreeNode nodeDevice=new DefaultMutableTreeNode("Device = "+this.toString());
		nodeDevice.add(new DefaultMutableTreeNode("ID = "+this.id));
		nodeDevice.add(new DefaultMutableTreeNode("Device = "+this.devicename));
		nodeDevice.add(new DefaultMutableTreeNode("IP = "+this.ip));
		nodeDevice.add(new DefaultMutableTreeNode("Port = "+this.port));
		return nodeDevice;
	}	
}
