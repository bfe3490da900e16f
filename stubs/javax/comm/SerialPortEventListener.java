// Stand-in for javax.comm's serial port listener (see CommPortIdentifier).
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener
{
	public void serialEvent(SerialPortEvent event);
}
