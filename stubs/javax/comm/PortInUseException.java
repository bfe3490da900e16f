// Stand-in for javax.comm's PortInUseException (see CommPortIdentifier).
package javax.comm;

public class PortInUseException extends Exception
{
	public PortInUseException(String text)
	{
		super(text);
	}
}
