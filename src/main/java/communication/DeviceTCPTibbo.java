/*
 * Connects to a networked serial device. open sends the serial settings as text commands over UDP
 * port 65535 in controlPortSetzen, then opens a TCP socket to ip and port, marks the port open and
 * resets the error count. read collects pending bytes every 50 ms into the input buffer until the
 * frame-end rule for the hardware type matches or the timeout runs out. write sends the output
 * buffer and closes the connection when sending fails, and clear discards any pending input.
 */
package communication;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;
import java.util.Vector;

import javax.comm.PortInUseException;

public class DeviceTCPTibbo extends DeviceTCP {

	public DeviceTCPTibbo() {
		myListeners = new Vector();
	}

	public boolean open(final CommDefinition commDefinition) {
		// A previous connection is closed before a new one is made, so its socket and streams are
		// not left behind.
		if (getPortOpened())
			close();
		try {
			// The TCP socket is opened only after the UDP configuration succeeds; otherwise the
			// method returns false at once.
			if (!controlPortSetzen(commDefinition))
				return false;
			// The ip string serves only as the host name, and the address bytes come from
			// getAddress, so getByAddress does no lookup.
			InetAddress address = InetAddress.getByAddress(ip, getAddress(ip));
			socket = new Socket(address, port);
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			setPortOpened(true, commDefinition);
			TH_Utility.TH_sleep(500);
			TH_Utility.terminallog(
					0,
					"DeviceTCPTibbo.open()",
					devicename + "/" + ip + "/" + port + "/"
							+ commDefinition.baud + "/" + commDefinition.data
							+ "/" + commDefinition.paritaet + "/"
							+ commDefinition.stop + "/" + "no flowcontrol",
					true, true);
			// The error count is reset only after a successful connect; a failure leaves it as it
			// was.
			setErrorCount(0);
		} catch (SocketException ex) {
			TH_Utility.exceptionlog(ex, true, true);
		} catch (IOException e) {
			TH_Utility.exceptionlog(e, true, true);
		}
		// Exceptions are thrown before setPortOpened(true), so after a failure this returns false.
		return getPortOpened();
	}

	/**
	 * Opens a temporary UDP channel and sends one command per setting. The result is false only if
	 * the channel cannot open, the "Ldamo" request cannot be written or answered, the answer does
	 * not start with 'A', or PortInUseException is thrown. The replies to the setting commands are
	 * not examined. The channel is closed on every path.
	 */
	public boolean controlPortSetzen(final CommDefinition commDefinition) {
		DeviceUDP deviceUDP = new DeviceUDP();
		try {
			deviceUDP.ip = ip;
			deviceUDP.port = 65535;
			if (!deviceUDP.open(commDefinition)) {
				deviceUDP.close();
				return false;
			}
			String neuAnfrage = new String("Ldamo");
			deviceUDP.setOutput(neuAnfrage.getBytes());
			if (!deviceUDP.write()) {
				deviceUDP.close();
				return false;
			}
			if (!
					deviceUDP.read(5000, 0)) {
				deviceUDP.close();
				return false;
			}
			deviceUDP.setInput(deviceUDP.getInputBytes());
			if (deviceUDP.getInput().length > 0
					&& deviceUDP.getInput()[0] == 'A') {
			} else {
				deviceUDP.close();
				return false;
			}
			// Baud rate to command, for example 19200 gives "SBR4"; an unlisted rate keeps
			// "Ldamo", which is sent once more.
			switch (commDefinition.baud) {
			case 115200:
				neuAnfrage = "SBR7";
				break;
			case 57600:
				neuAnfrage = "SBR6";
				break;
			case 38400:
				neuAnfrage = "SBR5";
				break;
			case 19200:
				neuAnfrage = "SBR4";
				break;
			case 9600:
				neuAnfrage = "SBR3";
				break;
			case 4800:
				neuAnfrage = "SBR2";
				break;
			case 2400:
				neuAnfrage = "SBR1";
				break;
			case 1200:
				neuAnfrage = "SBR0";
				break;
			case 600:
				neuAnfrage = "SBR10";
				break;
			case 300:
				neuAnfrage = "SBR9";
				break;
			case 150:
				neuAnfrage = "SBR8";
				break;
			}
			deviceUDP.setOutput(neuAnfrage.getBytes());
			deviceUDP.write();
			deviceUDP.read(5000, 0);
			// 8 data bits give "SBB1" and 7 give "SBB0"; another count repeats the baud command.
			switch (commDefinition.data) {
			case 8:
				neuAnfrage = "SBB1";
				break;
			case 7:
				neuAnfrage = "SBB0";
				break;
			}
			deviceUDP.setOutput(neuAnfrage.getBytes());
			deviceUDP.write();
			deviceUDP.read(5000, 0);
			// N, E and O select "SPR0", "SPR1" and "SPR2", ignoring case; another letter repeats
			// the data-bit command.
			if (commDefinition.paritaet.equalsIgnoreCase("N"))
				neuAnfrage = "SPR0";
			if (commDefinition.paritaet.equalsIgnoreCase("E"))
				neuAnfrage = "SPR1";
			if (commDefinition.paritaet.equalsIgnoreCase("O"))
				neuAnfrage = "SPR2";
			deviceUDP.setOutput(neuAnfrage.getBytes());
			deviceUDP.write();
			deviceUDP.read(5000, 0);
			neuAnfrage = "SFC0";
			deviceUDP.setOutput(neuAnfrage.getBytes());
			deviceUDP.write();
			deviceUDP.read(5000, 0);
			neuAnfrage = "SSE1";
			neuAnfrage = "SSE0";
			deviceUDP.setOutput(neuAnfrage.getBytes());
			deviceUDP.write();
			deviceUDP.read(5000, 0);
			neuAnfrage = "E";
			deviceUDP.setOutput(neuAnfrage.getBytes());
			deviceUDP.write();
			deviceUDP.read(5000, 0);
			deviceUDP.close();
		} catch (PortInUseException e) {
			TH_Utility.exceptionlog(e, true, true);
			deviceUDP.close();
			return false;
		}
		return true;
	}

	/**
	 * Socket first, then streams; if any close throws, the flag stays set and the close is not
	 * logged.
	 */
	public void close() {
		try {
			socket.close();
			inputStream.close();
			outputStream.close();
			setPortOpened(false);
			TH_Utility.terminallog(0, "DeviceTCPTibbo.close()", devicename,
					true, true);
		} catch (IOException e) {
			TH_Utility.exceptionlog(e, true, true);
		}
	}

	@Override()
	public void clear() throws PortInUseException {
		// discard whatever is still pending on the input
		getInputBytes();
	}

	/**
	 * Starts from an empty input buffer and appends the new bytes every 50 ms until an end rule
	 * matches or the timeout is exceeded. At least one poll always happens, even with timeout 0.
	 * Returns true only when a frame end was seen.
	 */
	public boolean read(final int hardwareTyp, int timeout)
			throws PortInUseException {
		this.hardwareTyp = hardwareTyp;
		setInput(new byte[0]);
		setCommunication_end(false);
		Date date = new Date();
		long millisAtStart = date.getTime();
		long maximaleDauer = timeout;
		Date date2;
		do {
			TH_Utility.TH_sleep(50);
			byte[] dummy = getInputBytes();
			byte test[] = new byte[getInput().length + dummy.length];
			System.arraycopy(getInput(), 0, test, 0, getInput().length);
			System.arraycopy(dummy, 0, test, getInput().length, dummy.length);
			setInput(test);
			// End rules: type 1 on a trailing carriage return, type 2 on 0x03 once more than two
			// bytes have arrived, type 5 on 0xFE, type 6 at exactly 30 bytes. Type 10 has no rule
			// here, and neither does any type not listed, so these time out and return false.
			switch (hardwareTyp) {
			case 1:
				if (test.length > 0 && test[test.length - 1] == '\r')
					setCommunication_end(true);
				break;
			case 2:
				if (test.length > 2 && test[test.length - 1] == 0x03)
					setCommunication_end(true);
				break;
			case 5:
				if (test.length > 0 && test[test.length - 1] == (byte) 0xFE)
					setCommunication_end(true);
				break;
			case 6:
				if (test.length == 30)
					setCommunication_end(true);
				break;
			// Length-prefixed frame: {2, x, y} ends because 3 - 1 == 2; as the byte is signed,
			// counts above 127 never match.
			case 9:
				if (test.length > 0 && test.length - 1 == test[0])
					setCommunication_end(true);
				break;
			}
			if (getCommunication_end())
				break;
			date2 = new Date();
		} while (date2.getTime() - millisAtStart <= maximaleDauer);
		if (getCommunication_end())
			return true;
		else
			return false;
	}

	/**
	 * Writes the full output buffer; an IOException is logged, closes the connection and gives
	 * false.
	 */
	public boolean write() {
		final byte byteArray[] = getOutput();
		try {
			outputStream.write(byteArray);
			return true;
		} catch (SocketException ex) {
			TH_Utility.exceptionlog(ex, true, true);
			close();
		} catch (IOException e) {
			TH_Utility.exceptionlog(e, true, true);
			close();
		}
		return false;
	}

	/**
	 * Same behaviour as write().
	 */
	public boolean write(@SuppressWarnings("unused") int dummy) {
		final byte byteArray[] = getOutput();
		try {
			outputStream.write(byteArray);
			return true;
		} catch (SocketException ex) {
			TH_Utility.exceptionlog(ex, true, true);
			close();
		} catch (IOException e) {
			TH_Utility.exceptionlog(e, true, true);
			close();
		}
		return false;
	}
}
