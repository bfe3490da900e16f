// Stand-in for javax.comm's NoSuchPortException (see CommPortIdentifier).
package javax.comm;

public class NoSuchPortException extends Exception
{
	public NoSuchPortException(String text)
	{
		super(text);
	}
}
