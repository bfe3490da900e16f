// Stand-in for javax.comm's UnsupportedCommOperationException (see CommPortIdentifier).
package javax.comm;

public class UnsupportedCommOperationException extends Exception
{
	public UnsupportedCommOperationException(String text)
	{
		super(text);
	}
}
