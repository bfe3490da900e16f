/*
 * Serial-port implementation of Device using the javax.comm API. open acquires the named port only
 * when it is not yet open, then applies baud, data bits and parity on every call. read registers
 * this object as the port's event listener. The port calls serialEvent when data arrives; it
 * drains the stream through getInputBytes, appends to the input buffer and sets the end flag by
 * hardware type. Meanwhile read polls that flag until it is set or the timeout passes. close
 * releases the streams and the port and notifies listeners.
 */
package communication;

import java.io.IOException;
import java.util.Date;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

public class DeviceCom extends Device implements SerialPortEventListener 
{
	public DeviceCom()
	{
		// Replaces the list made by Device's constructor, so a new instance starts with no
		// listeners.
		myListeners=new Vector();
	}	
	
    public boolean open(CommDefinition commDefinition)
	{
		// The port and its streams are obtained only when not already open. On any failure here,
		// close is called and false is returned.
		if(!getPortOpened())
		{
	    	try
	    	{
	    		portId=CommPortIdentifier.getPortIdentifier(devicename);
	    	}
	    	catch(NoSuchPortException e)
	    	{
	    		System.out.println("Fehler beim Oeffnen der Schnittstelle: "+devicename);
				TH_Utility.exceptionlog(e,true,true);
				close();
				return false;
	    	} 
	    	if (portId.isCurrentlyOwned()) 
	    	{
	    		System.out.println("DeviceCom::open() - portId.isCurrentlyOwned() "+devicename);
				close();
				return false;
	    	}
	    	try
	    	{
	    		 // Waits up to 2000 ms for the port. The first argument is the owner name the port
	    		 // reports while held.
	    		 serialPort = (SerialPort) portId.open("TH-Communicationserver",2000);
	    	}
	    	catch(PortInUseException e)
	    	{
				TH_Utility.exceptionlog(e,true,true);
				close();
				return false;
	    	}
	    	try
	    	{
	    		outputStream=serialPort.getOutputStream();
	    	}
	    	catch(IOException e)
	    	{
				TH_Utility.exceptionlog(e,true,true);
				close();
				return false;
	    	}	
	    	try
	    	{
	    		inputStream = serialPort.getInputStream();
	    	}
	    	catch(IOException e)
	    	{
				TH_Utility.exceptionlog(e,true,true);
				close();
				return false;
	    	}	
		}	
    	try
    	{
    		// Data bits outside 5 to 8 fall back to 8, and parity other than N, E or O falls back
    		// to none. Stop bits are always set to one; commDefinition.stop is only recorded and
    		// logged.
    		int databits=SerialPort.DATABITS_8;
    		switch(commDefinition.data)
	    	{
		    	case 5:
		    		databits=SerialPort.DATABITS_5;
		    		break;
		    	case 6:
		    		databits=SerialPort.DATABITS_6;
		    		break;
		    	case 7:
		    		databits=SerialPort.DATABITS_7;
		    		break;
		    	case 8:
		    		databits=SerialPort.DATABITS_8;
		    		break;
	    	}
	    	int stopbits=SerialPort.STOPBITS_1;
	    	int parity=SerialPort.PARITY_NONE;
	    	if(commDefinition.paritaet.equalsIgnoreCase("N")){parity=SerialPort.PARITY_NONE;}
	    	if(commDefinition.paritaet.equalsIgnoreCase("E")){parity=SerialPort.PARITY_EVEN;}
	    	if(commDefinition.paritaet.equalsIgnoreCase("O")){parity=SerialPort.PARITY_ODD;}
	    	// Reached even when the port was already open, so a call on an open port switches it
	    	// to the new parameters.
	    	serialPort.setSerialPortParams(commDefinition.baud,databits,stopbits,parity);
	    	TH_Utility.TH_sleep(500);
	    	serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			// Records the settings for getPortOpened(CommDefinition) before listeners are notified
			// and the error count is reset.
			setPortOpened(true,commDefinition);
			TH_Utility.terminallog(0,"DeviceCom.open()",devicename+"/"+commDefinition.baud+"/"+commDefinition.data+"/"+commDefinition.paritaet+"/"+commDefinition.stop+"/"+"no flowcontrol",true,true);
			oeffneSchnittstelle();
			setErrorCount(0);
	    	return true;
    	}
    	catch(UnsupportedCommOperationException e)
    	{
    		TH_Utility.exceptionlog(e,true,true);
			close();
			return false;
    	}	
	}

	public void close()
	{
		// A null stream or port, as after a failed open, raises a NullPointerException that is
		// logged. Listeners are still notified and the port is still marked closed.
		try
		{
			inputStream.close();
			outputStream.close();
		}
		catch(NullPointerException e)
		{
			TH_Utility.exceptionlog(e,true,true);
		}	
		catch(IOException e)
		{
			TH_Utility.exceptionlog(e,true,true);
		}	
		schliesseSchnittstelle();
		try
		{
			serialPort.close();
		}
		catch(NullPointerException e)
		{
			TH_Utility.exceptionlog(e,true,true);
		}	
		setPortOpened(false);
		TH_Utility.terminallog(0,"DeviceCom.close()",devicename,true,true);
	}	

	public boolean write()
	{
		// Sends the whole buffer set by setOutput. An IOException is logged and reported as false.
		try
		{
			outputStream.write(getOutput());
		}
		catch(IOException e)
		{
			TH_Utility.exceptionlog(e,true,true);
			return false;
		}
		return true;	
	}

	public boolean write(int dummy)
	{
		try
		{
			outputStream.write(getOutput());
		}
		catch(IOException e)
		{
			TH_Utility.exceptionlog(e,true,true);
			return false;
		}
		return true;	
	}
	
	public boolean read(int hardwareTyp,int timeout) throws PortInUseException
	{
		// The type is stored in the shared field so that serialEvent and getInputBytes apply the
		// matching framing rule. Input and the end flag are reset so that bytes from an earlier
		// reply are not counted.
		this.hardwareTyp=hardwareTyp;
		byte[] dummy=new byte[0];
		setInput(dummy);
		setCommunication_end(false);
		try
		{
			// If a listener is already registered, TooManyListenersException is logged and the
			// read goes on.
			serialPort.addEventListener(this);
		}
		catch(TooManyListenersException e)
		{
			TH_Utility.exceptionlog(e,true,true);
		}	
		serialPort.notifyOnDataAvailable(true);
		Date startTime=new Date();
		long maximale_Dauer=timeout;
		boolean verlaengerung=false;
		// Polls every 50 ms. Example for WOZ with timeout 2000: if 8 bytes have arrived when 2000
		// ms pass, the limit is raised once to 3000 ms. An empty buffer, a multiple of six, or a
		// second expiry stops the wait.
		while(true)
		{
			TH_Utility.TH_sleep(50);
			if(getCommunication_end())
	    	{
	    		break;
	        }
	        Date now=new Date();
			if ((now.getTime()-startTime.getTime()) > maximale_Dauer)
			{
				if(hardwareTyp!=Hardware_WOZ)//WOZ Flexcom
				{
					break;
				}
				else
				{
			        if(getInput().length>0 && 
				       getInput().length!=6 && 
				       getInput().length!=12 && 
				       getInput().length!=18 && 
				       getInput().length!=24 &&
				       !verlaengerung)
			        {
			        	verlaengerung=true;
			        	maximale_Dauer=maximale_Dauer+1000;
			        }	
			        else
			        {
			        	break;
			        }	
				}	
			}	
		}
		serialPort.removeEventListener();
		// Reports whether a complete reply was seen. After a timeout the partial bytes stay
		// available through getInput.
		if(getCommunication_end())
    	{
    		return true;
        }
		return false;
	}  
	public void serialEvent(SerialPortEvent event)
	{
		switch(event.getEventType())
		{
			case SerialPortEvent.DATA_AVAILABLE:
				// Drained bytes are appended to the field, so a reply spread over several events
				// builds up across calls.
				byte[] getInputBytes=getInputBytes();
				byte[] dummy=new byte[getInput().length+getInputBytes.length];
            	System.arraycopy(getInput(),0,dummy,0,getInput().length);
            	System.arraycopy(getInputBytes,0,dummy,getInput().length,getInputBytes.length);
            	setInput(dummy);
				// Unlike in getInputBytes, these rules test the whole accumulated reply.
				switch(this.hardwareTyp)
				{
					case 1://HardwareTyp=Gantner:
						if(dummy.length>0)
						{
							if(dummy[dummy.length-1]==13)
							{
								setCommunication_end(true);
							}	
						}
						break;	
					case 2://HardwareTyp=KeyFlex:	
						if(dummy.length>2)
						{
							if(dummy[dummy.length-1]==3)
							{
								setCommunication_end(true);
							}	
						}	
						break;
					case 9: //HardwareTyp Gantner FUN
						if(dummy.length>0)
						{
							// The first byte holds the number of bytes that follow, so a reply
							// whose first byte is 5 ends at 6 bytes.
							if((dummy.length-1)==dummy[0])
							{
								setCommunication_end(true);
							}	
						}
						break;	
					case 8: //HardwareTyp WOZ Flexcom
						if(dummy.length==6 ||
						   dummy.length==12 ||
						   dummy.length==18 ||
						   dummy.length==24 ||
						   dummy.length==30)
						{	
							setCommunication_end(true);
						}	
						break;	
					case 5: //HardwareTyp Deister
						if(dummy.length>0)
						{
							if(dummy[dummy.length-1]==-2)
							{
								setCommunication_end(true);
							}	
						}
						break;
					case 6: //WuT_ControlPort
						if(dummy.length==30)
						{	
							setCommunication_end(true);
						}	
						break;
					default:
						break;
				}	
			default:
				break;
		}
	}

	public void clear() throws PortInUseException
	{
		try
		{
			// Reads once whatever is waiting and discards it. Bytes arriving after this read
			// remain in the stream.
			serialPort.notifyOnDataAvailable(true);
			int available=inputStream.available(); 
			if (available > 0)
			{
				byte[] readBuffer = new byte[available];
				available = inputStream.read(readBuffer);
			}
		}
		catch(IOException e)
		{
			TH_Utility.exceptionlog(e,true,true);
		}
	}
}
