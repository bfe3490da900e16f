// Stand-in for the serial driver API javax.comm, which no registry serves: a port NAME exists when
// the setting (system property) comm.NAME=host:port is given, and its streams are a TCP connection
// to that address on this machine, where a device stand-in answers.
package javax.comm;

public class CommPortIdentifier
{
	private String name;
	private String adresse;
	private SerialPort port;

	private CommPortIdentifier(String name, String adresse)
	{
		this.name=name;
		this.adresse=adresse;
	}

	public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException
	{
		String adresse=System.getProperty("comm."+name);
		if(adresse==null || adresse.indexOf(':')<0)
		{
			throw new NoSuchPortException("comm."+name+" ist nicht gesetzt");
		}
		return new CommPortIdentifier(name,adresse);
	}

	public boolean isCurrentlyOwned()
	{
		return port!=null && !port.isClosed();
	}

	public SerialPort open(String owner, int timeout) throws PortInUseException
	{
		if(isCurrentlyOwned())
		{
			throw new PortInUseException(name);
		}
		int index=adresse.lastIndexOf(':');
		try
		{
			port=new SerialPort(adresse.substring(0,index),Integer.parseInt(adresse.substring(index+1)),timeout);
		}
		catch(Exception e)
		{
			throw new PortInUseException(name+": "+e);
		}
		return port;
	}
}
