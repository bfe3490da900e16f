/*
 * Terminal subclass that delegates to a Deister_ProxSafe helper. init marks the terminal
 * online-capable, picks the TCP device class by port, copies the secondary id and address plus
 * fixed serial settings into the helper and device, and registers the device with the device
 * manager. sendKommandosteuerung forwards commands to the helper.
 */
package communication;

public class TMC_ProxSafe extends TerminalTMC
{
	
	Deister_ProxSafe deister_ProxSafe = new Deister_ProxSafe();
	
	
	
	public void init()
	{
		setOnlinefaehig(true);

		deister_ProxSafe.protokoll = true;

		DeviceTCP dev;
		// Port 1001 selects DeviceTCPTibbo; any other value of port2 selects DeviceTCPWuT.
		if(this.port2 == 1001)
		{
			dev = new DeviceTCPTibbo();
		}
		else
		{
			dev = new DeviceTCPWuT();
		}
		
		deister_ProxSafe.id = id2;
		
		dev.ip = this.ip2;
		dev.port = this.port2;
		dev.devicename = "IP " + dev.ip;

		deister_ProxSafe.commDefinition.baud = 9600;
		deister_ProxSafe.commDefinition.data = 8;
		deister_ProxSafe.commDefinition.paritaet = "N";
		deister_ProxSafe.commDefinition.stop = 1;
		
		Main.getMyDeviceManager().addDevice(dev);
		
		deister_ProxSafe.device = dev;
	}
	
	public void sendKommandosteuerung(boolean direkt, String kommando)
	{
		System.out.println("sendKommandosteuerung() ist umgeleitet: " + bezeichnung);
		deister_ProxSafe.sendKommandosteuerung(direkt, kommando);
	}

	public String getDatentraegerRohwert(String input)
	{
		if(input.length() > 3)
		{
			// Drops the first character and the last two. For example, "A12345BC" gives "12345"
			// and "ABCD" gives "B". Input of three characters or fewer returns an empty string.
			String rohwert = input.substring(1, input.length() - 2);
			return rohwert;
		}
		else
		{
			return "";
		}
	}
}
