/*
 * Holds the program's devices in a Vector and, for each device added, creates a matching device
 * thread and registers it with the thread manager. getDevices builds a device from an XML node. It
 * reads the TERMINAL-* children, lets getDeviceTyp pick a class name from the port and
 * instantiates that class by reflection. Through existDevice it returns an already registered
 * device of the same name instead of adding a second one. The other methods attach a listener to
 * every device, build a Swing tree of the devices and load a serialized manager into
 * Main.myDeviceManager.
 */
package communication;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

import org.w3c.dom.Node;

public class DeviceManager extends BasisObjektManager {
	/**
	 * Registered devices in the order they were added; addDevice itself does not check names, only
	 * getDevices does.
	 */
	@SuppressWarnings("rawtypes")
	Vector myDevices = new Vector();

	/**
	 * Static, so it is shared by all managers; it holds only the thread most recently created by
	 * addDevice.
	 */
	static DeviceThread deviceThread;

	@SuppressWarnings("unchecked")
	public void addDevice(Device device) {
		myDevices.add(device);
		// DeviceUDPTMC devices whose terminal type contains "DamoSafe" get DeviceThreadTMC_ProxSafe,
		// DeviceTCPLantronixWinkhaus ones DeviceThreadTCPWinkhausColor; every other device gets a
		// plain DeviceThread.
		if (device instanceof DeviceUDPTMC && device.terminalTyp.indexOf("DamoSafe") >= 0){
			deviceThread = new DeviceThreadTMC_ProxSafe();
			deviceThread.setDevice(device);
			Main.getMyDeviceThreadManager().addDeviceThread(deviceThread);	
		} else if (device instanceof DeviceTCPLantronixWinkhaus && device.terminalTyp.indexOf("DamoSafe") >= 0){
			deviceThread = new DeviceThreadTCPWinkhausColor();
			deviceThread.setDevice(device);
			Main.getMyDeviceThreadManager().addDeviceThread(deviceThread);	
		} else {
			deviceThread = new DeviceThread();
			deviceThread.setDevice(device);
			Main.getMyDeviceThreadManager().addDeviceThread(deviceThread);
		}
	}

	@SuppressWarnings("unchecked")
	public void addAllDevicesListener(DeviceListener dcl) {
		try {
			// Iterates over a copy of the Vector, so devices added while listeners are being
			// attached do not disturb the loop.
			for (Iterator iterator = new Vector(getVector()).iterator(); iterator.hasNext();) {
				Device device = (Device) iterator.next();
				device.addDeviceListener(dcl);
			}
		} catch (ConcurrentModificationException e) {
			TH_Utility.exceptionlog(e, true, true);
		}
	}

	@SuppressWarnings("rawtypes")
	public Vector getVector() {
		return myDevices;
	}

	public Device getDevices(final Node node) {
		Node childnode = node;
		String devicename;
		String deviceIP;
		String terminalTyp;
		String terminalPort;
		int devicePort = 0;
		try {
			devicename = TH_XML_Node.getChildNode(childnode, "TERMINAL-DEVICE").getTextContent();
			deviceIP = TH_XML_Node.getChildNode(childnode, "TERMINAL-IP").getTextContent();
			terminalTyp = TH_XML_Node.getChildNode(childnode, "TERMINAL-TYP").getTextContent();

			// A missing or non-numeric port is logged and leaves devicePort at 0, and getDeviceTyp
			// then falls through to DeviceCom.
			try {
				terminalPort = TH_XML_Node.getChildNode(childnode, "TERMINAL-PORT").getTextContent();
				devicePort = Integer.parseInt(terminalPort);
			} catch (NumberFormatException e) {
				TH_Utility.exceptionlog(e, true, true);
			} catch (NullPointerException e) {
				TH_Utility.exceptionlog(e, true, true);
			}
			// Reflection needs a public no-argument constructor; a bad class name or a failed
			// construction is logged and the method returns null.
			Device device = (Device) Class.forName(getDeviceTyp(devicename, deviceIP, devicePort)).newInstance();
			device.id = 0;
			device.devicename = devicename;
			device.ip = deviceIP;
			device.port = devicePort;
			device.terminalTyp = terminalTyp;

			// If a device with this name (ignoring case) is already registered, it is returned
			// unchanged and the new instance is dropped, so its IP, port and type are not applied.
			Device dummyDevice = existDevice(device.devicename);
			if (dummyDevice == null) {
				addDevice(device);
				return device;
			} else
				return dummyDevice;
		} catch (ClassNotFoundException e) {
			TH_Utility.exceptionlog(e, true, true);
		} catch (InstantiationException e) {
			TH_Utility.exceptionlog(e, true, true);
		} catch (IllegalAccessException e) {
			TH_Utility.exceptionlog(e, true, true);
		}
		return null;
	}

	public TreeModel getTreeModel() {
		DefaultMutableTreeNode deviceKnoten;
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(
				"Devices");
		try {
			// The update clause adds each node that the body has just built; an exception in
			// mid-loop leaves a tree holding only the nodes added so far.
			for (Iterator iterator = myDevices.iterator(); iterator.hasNext(); root
					.add(deviceKnoten)) {
				Device device = (Device) iterator.next();
				deviceKnoten = device.getTreeNode();
			}

		} catch (ConcurrentModificationException e) {
			TH_Utility.exceptionlog(e, true, true);

		}
		return new DefaultTreeModel(root);
	}

	@SuppressWarnings("rawtypes")
	public Device existDevice(final String devicename) {
		try {
			for (Iterator iterator = myDevices.iterator(); iterator.hasNext();) {
				Device device = (Device) iterator.next();
				// Matches names case-insensitively; a null devicename throws NullPointerException
				// once the list is non-empty.
				if (devicename.equalsIgnoreCase(device.devicename))
					return device;
			}
		} catch (ConcurrentModificationException e) {
			TH_Utility.exceptionlog(e, true, true);
		}
		return null;
	}

	public static String getDeviceTyp(final String devicename,
			final String ip, int port) {
		// The port decides the class: 8499 to 8600 gives DeviceUDPTMC, 8000 gives DeviceTCPWuT,
		// 1001 gives DeviceTCPTibbo, 8001 gives DeviceTCPLantronixWinkhaus and anything else
		// DeviceCom. For port 8500 the result is "communication.DeviceUDPTMC".
		String deviceTyp = "DeviceCom";
		if (port >= 8499 && port <= 8600)
			deviceTyp = "DeviceUDPTMC";
		if (port == 8000)
			deviceTyp = "DeviceTCPWuT";
		if (port == 1001)
			deviceTyp = "DeviceTCPTibbo";
		if (port == 8001)
			deviceTyp = "DeviceTCPLantronixWinkhaus";
		deviceTyp = deviceTyp.replace(".", "_");
		deviceTyp = deviceTyp.replace("-", "_");
		deviceTyp = deviceTyp.replace("/", "_");
		deviceTyp = deviceTyp.replace(" ", "_");
		final String packageName = "communication.";
		deviceTyp = packageName + deviceTyp;
		return deviceTyp;
	}

	@Override
	public void deserialize() {
		try (FileInputStream file = new FileInputStream(SerializeFilename)) {
			ObjectInputStream objectInputStream = new ObjectInputStream(file);
			Main.myDeviceManager = (DeviceManager) objectInputStream
					.readObject();
			objectInputStream.close();
		} catch (IOException e) {
			TH_Utility.exceptionlog(e, true, true);
		} catch (ClassNotFoundException e) {
			TH_Utility.exceptionlog(e, true, true);
		}
	}
}
