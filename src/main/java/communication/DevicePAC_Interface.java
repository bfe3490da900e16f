/*
 * A Device stub. open only logs the connection parameters and reports success, close logs and
 * clears the open flag, and clear does nothing. Every read and write returns false without doing
 * any I/O, so a caller waiting for a reply always sees failure.
 */
package communication;

import java.util.Vector;

import javax.comm.PortInUseException;

public class DevicePAC_Interface extends Device {

	public DevicePAC_Interface() {
		myListeners = new Vector();
	}

	public boolean open(final CommDefinition commDefinition) {
		TH_Utility.terminallog(
				0,
				"DeviceTCP.open()",
				devicename + "/" + ip + "/" + port + "/" + commDefinition.baud
						+ "/" + commDefinition.data + "/"
						+ commDefinition.paritaet + "/"
						+ commDefinition.stop + "/" + "no flowcontrol", true,
				true);
		return true;
	}

	public void close() {
		TH_Utility.terminallog(0, "DeviceTCP.close()", devicename, true, true);
		setPortOpened(false);
	}

	@Override()
	public void clear() throws PortInUseException {
	}

	public boolean read(final int hardwareTyp, int timeout)
			throws PortInUseException {
		return false;
	}

	public boolean write() {
		return false;
	}

	public boolean write(@SuppressWarnings("unused") int dummy) {
		return false;
	}
}
