// Stand-in for javax.comm's serial port (see CommPortIdentifier): the streams of a TCP connection;
// arriving bytes raise SerialPortEvent.DATA_AVAILABLE to the registered listener.
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.TooManyListenersException;

public class SerialPort
{
	public static final int DATABITS_5=5;
	public static final int DATABITS_6=6;
	public static final int DATABITS_7=7;
	public static final int DATABITS_8=8;
	public static final int STOPBITS_1=1;
	public static final int PARITY_NONE=0;
	public static final int PARITY_ODD=1;
	public static final int PARITY_EVEN=2;
	public static final int FLOWCONTROL_NONE=0;

	private Socket socket;
	private volatile SerialPortEventListener listener;
	private volatile boolean notifyOnDataAvailable;

	SerialPort(String host, int port, int timeout) throws IOException
	{
		socket=new Socket();
		socket.connect(new InetSocketAddress(host,port),timeout);
		Thread melder=new Thread("SerialPort "+host+":"+port)
		{
			public void run()
			{
				while(!socket.isClosed())
				{
					try
					{
						SerialPortEventListener l=listener;
						if(l!=null && notifyOnDataAvailable && socket.getInputStream().available()>0)
						{
							l.serialEvent(new SerialPortEvent(SerialPort.this,SerialPortEvent.DATA_AVAILABLE));
						}
						Thread.sleep(10);
					}
					catch(Exception e)
					{
						return;
					}
				}
			}
		};
		melder.setDaemon(true);
		melder.start();
	}

	boolean isClosed()
	{
		return socket.isClosed();
	}

	public InputStream getInputStream() throws IOException
	{
		return socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException
	{
		return socket.getOutputStream();
	}

	/**
	 * This stub ignores all four values, unlike javax.comm, where they set the line's baud rate,
	 * data bits, stop bits and parity.
	 */
	public void setSerialPortParams(int baud, int databits, int stopbits, int parity) throws UnsupportedCommOperationException
	{
	}

	/**
	 * The mode is ignored here, whereas javax.comm sets the flow control.
	 */
	public void setFlowControlMode(int flowcontrol) throws UnsupportedCommOperationException
	{
	}

	public void addEventListener(SerialPortEventListener listener) throws TooManyListenersException
	{
		if(this.listener!=null)
		{
			throw new TooManyListenersException();
		}
		this.listener=listener;
	}

	public void removeEventListener()
	{
		listener=null;
	}

	public void notifyOnDataAvailable(boolean enable)
	{
		notifyOnDataAvailable=enable;
	}

	public void close()
	{
		try
		{
			socket.close();
		}
		catch(IOException e)
		{
		}
	}
}
