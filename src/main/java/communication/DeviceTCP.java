package communication;

import java.util.Vector;

import javax.comm.PortInUseException;

/**
 * A TCP device with no transport of its own. open logs the settings and returns true, close logs
 * and clears the open flag, and clear, read and write do no I/O; read and write return false. The
 * Tibbo and Lantronix subclasses replace all six of these methods.
 */
public class DeviceTCP extends Device {

	public DeviceTCP() {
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
