/*
 * Runs the polling loop that drives one key cabinet with numbered slots. It finds the terminal
 * bound to this thread's device and configures it once. On each pass it polls the cabinet hardware
 * for slot and card events, then advances a numbered state machine that writes prompts to the
 * terminal display and reads keypad or card input. There are two machines: one for
 * Profitime_DamoSafe_KFZ terminals, which write booking records to file, and one for
 * Profitime_DamoSafe_1 terminals, which add queued terminal actions, a tamper mail and events
 * stored through Ereignis. The inner class Kommunikation wraps outgoing text in a five-byte
 * header, reads replies and acknowledges each received packet. All progress lives in fields such
 * as status, ereignis and the slot numbers, so each pass continues where the previous one stopped.
 */
package communication;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

import javax.comm.PortInUseException;

/**
 * The fields below persist across passes of the inner loop in run(), so each pass of the state
 * machine continues from what the previous pass stored. The static values are numeric codes
 * compared directly against status and against packet bytes.
 */
public class DeviceThreadTCPWinkhausColor extends DeviceThread {
	/**
	 * Assigned in run() to the first terminal whose device name equals this thread's device name.
	 * Every Kommunikation instance sends and reads through terminal.device, so no exchange can
	 * happen before run() has assigned it.
	 */
	TMC_ProxSafe terminal = null;
	/**
	 * Packet types written into byte 0 of a frame. kommunizierenWriteRead fills headers for 2, 3
	 * and 6, while kommunizierenReadWrite answers every received packet with a frame starting with
	 * 4 and treats only 3 as input.
	 */
	static int PakettypInit = 2;
	static int PakettypData = 3;
	static int PakettypAck = 4;
	static int Pakettyp = 5;
	static int PakettypCmd = 6;
	
	/**
	 * State codes of the Profitime_DamoSafe_KFZ machine: 0 and 1 are the start prompt and its
	 * input, 101–106 the staff-card removal path and 201–206 the vehicle-card return path. In each
	 * pair the odd code writes a display text and the following even code reads the answer.
	 */
	static int StatusKFZOderPersonalAnzeige						=		0;
	static int StatusKFZOderPersonalEingabe						=		1;
	static int StatusPersonalFachAnzeige						=		101;
	static int StatusPersonalFachEingabe						=		102;
	static int StatusPersonalKilometerAnzeige					=		103;
	static int StatusPersonalKilometerQuittierung				=		104;
	static int StatusPersonalSchluesselentnahmeAnzeige			=		105;
	static int StatusPersonalSchluesselentnahmeQuittierung		=		106;
	static int StatusKFZKilometerAnzeige						=		201;
	static int StatusKFZKilometerEingabe						=		202;
	static int StatusKFZGefahreneKilometerAnzeige				=		203;
	static int StatusKFZGefahreneKilometerQuittierung			=		204;
	static int StatusKFZSchluesselrueckgabeAnzeige				=		205;
	static int StatusKFZSchluesselrueckgabeQuittierung			=		206;
	/**
	 * State codes of the Profitime_DamoSafe_1 machine, reusing the same numbers with other
	 * meanings; which set applies depends only on the terminal's class tested in run(). 101–108
	 * cover staff-card removal with the optional second card and mileage steps, 201–212 the tag
	 * path and the slot-first entry.
	 */
	static int StatusTagOderPersonalAnzeige						=		0;
	static int StatusTagOderPersonalEingabe						=		1;
	static int StatusPersonalPlatzAnzeige						=		101;
	static int StatusPersonalPlatzEingabe						=		102;
	static int StatusPersonalVieraugenprinzipAnzeige			=		103;
	static int StatusPersonalVieraugenprinzipEingabe			=		104;
	static int StatusPersonalKMAnzeige							=		105;
	static int StatusPersonalKMEingabe							=		106;
	static int StatusPersonalTagentnahmeAnzeige					=		107;
	static int StatusPersonalTagentnahmeQuittierung				=		108;
	static int StatusTagPersonalAnzeige							=		201;
	static int StatusTagPersonalQuittierung						=		202;
	static int StatusTagKilometerAnzeige						=		203;
	static int StatusTagKilometerEingabe						=		204;
	static int StatusTagGrundAnzeige							=		205;
	static int StatusTagGrundEingabe							=		206;
	static int StatusTagKostenstelleAnzeige						=		207;
	static int StatusTagKostenstelleEingabe						=		208;
	static int StatusTagrueckgabeAnzeige						=		209;
	static int StatusTagrueckgabeQuittierung					=		210;
	static int StatusTagPlatzAnzeige							=		211;
	static int StatusTagPlatzQuittierung						=		212;
	/**
	 * Error states shared by both machines. Both poll loops run only while status is below 300, so
	 * these states run without slot or card events. Codes 301–310 show a message and move to 399,
	 * while 351 and 354 move to 398.
	 */
	static int StatusFehlerUngueltigerDatentraeger				=		301;
	static int StatusFehlerUngueltigerPersonalDatentraeger		=		306;
	static int StatusFehlerUngueltigeFachnummer					=		302;
	static int StatusFehlerUngueltigeKilometereingabe			=		303;
	static int StatusFehlerFachLeer								=		304;
	static int StatusFehlerKeineBerechtigung					=		305;
	static int StatusFehlerUngueltigerGrund						=		307;
	static int StatusFehlerUngueltigeKostenst					=		308;
	static int StatusFehlerVieraugenprinzip						=		309;
	static int StatusFehlerKMZuKlein							=		310;
	static int StatusFehlerUnbekannterStick						=		351;
	static int StatusFehlerFachNichtGeschlossen					=		352;
	static int StatusFehlerFehlerhafteEntnahme					=		353;
	static int StatusFehlerZuerstDatenErfassen					=		354;
	/**
	 * Last steps of every error path: 398 waits until the key is pulled from
	 * hardwareAktuellesFach, and 399 waits for one keypad packet or the 15-second read wait. Both
	 * then return to state 0.
	 */
	static int StatusFehlerWartenBisStickEntfernt				=		398;
	static int StatusFehlerMitTasteQuittieren					=		399;
	/**
	 * Compared with the first payload byte in the confirmation states, so only an input whose
	 * first character is the underscore counts as confirming; any other text leaves the state
	 * unchanged.
	 */
	static int Enter											= 		'_';
	/**
	 * Carries one exchange with the terminal: the caller sets packet type, wait time and payload,
	 * calls one communication method, then reads getDataIn(). As an inner class it also uses
	 * terminal and writes counter and status of the enclosing thread.
	 */
	public class Kommunikation {
		int pakettyp = 0;
		byte[] dataOut, dataIn, output, input;
		/**
		 * Read wait in milliseconds handed to device.read: display states pass 2000, input states
		 * 2050 and the error acknowledgement state 399 passes 15000.
		 */
		int readWartezeit = 2000, errorcode = 0;
		String errordesc = "";
		public void setPakettyp(int pakettyp) {this.pakettyp = pakettyp;}
		public int getPakettyp() {return pakettyp;}
		public void setReadWartezeit(int readWartezeit) {this.readWartezeit = readWartezeit;}
		public int getReadWartezeit() {return readWartezeit;}
		public void setDataOut(byte[] dataOut) {this.dataOut = dataOut;}
		public byte[] getDataOut() {return dataOut;}
		public void setDataIn(byte[] dataIn) {this.dataIn = dataIn;}
		public byte[] getDataIn() {return dataIn;}
		public void setOutput(byte[] output) {this.output = output;}
		public byte[] getOutput() {return output;}
		public void setInput(byte[] input) {this.input = input;}
		public byte[] getInput() {return input;}
		public void setErrorcode(int errorcode) {this.errorcode = errorcode;}
		public int getErrorcode() {return errorcode;}
		public void setErrordesc(String errordesc) {this.errordesc = errordesc;}
		public String getErrordesc() {return errordesc;}
		/**
		 * Sends dataOut as one framed packet, then reads whatever reply arrives, logging both
		 * directions. The reply is kept in input only and dataIn is cleared, so run() uses this
		 * method for display output and never for keypad input. It returns true whenever it
		 * returns normally, so each "if(kommunizierenWriteRead(...))" in run() advances its state
		 * once the write is done.
		 */
		public boolean kommunizierenWriteRead(int timeout) {
			if(!terminal.device.getPortOpened(terminal.commDefinition)) {
				terminal.device.open(terminal.commDefinition);
			}
			// Once the device has counted Device.maxErrorCount errors or more, the port is closed
			// and reopened before the write.
			if(terminal.device.getErrorCount()>=Device.maxErrorCount) {
				terminal.device.close();
				terminal.device.open(terminal.commDefinition);
			}
			//Paketkopf (4 Bytes) + 1 Byte + Daten
			output = new byte[getDataOut().length+5];
			// Bytes 0–3 are filled per packet type; any other type, including 4 and 5, leaves them
			// at zero because a new byte array starts zeroed. Example: type 3 with payload
			// "ONLINE" and packet number 7 gives 3,0,7,0,1 followed by the six letters, 11 bytes
			// in all.
			switch(getPakettyp()) {
				case 2:
					output[0] = 2;
					output[1] = 0;
					output[2] = 0;
					output[3] = 0;
					break;
				case 3:
					output[0] = 3;
					output[1] = 0;
					// Only data packets carry a sequence number. The byte cast keeps its low eight
					// bits, so 256 is sent as 0, and the number is advanced right after use so the
					// next data packet gets the following value.
					output[2] = (byte)terminal.getPaketnummer();
					output[3] = 0;
					terminal.incPaketnummer();
					break;
				case 6:
					output[0] = 6;
					output[1] = 0;
					output[2] = 0;
					output[3] = 0;
					break;
				default:
					break;
			}
			// Byte 4 is set to 1 in every outgoing frame here, and the acknowledgements built in
			// kommunizierenReadWrite do the same.
			output[4] = 1;
			for (int i=0;i<getDataOut().length;i++) {
				output[i+5] = dataOut[i];
			}
			terminal.device.setOutput(output);
			terminal.device.write();
			TH_Utility.terminallog(terminal.id,"Out:","Klartext: "+TH_Utility.TH_ByteArrayToString(terminal.device.getOutput())+"\n"+"Hex: "+TH_Utility.TH_ByteArrayToHexstring(terminal.device.getOutput()),terminal.protokoll,terminal.protokoll);
			// Reset to an empty array first so that a PortInUseException during the read leaves an
			// empty reply instead of the reply of an earlier exchange.
			setInput(new byte[0]);
			try {
				// readWartezeit is passed to device.read as the wait. A PortInUseException is
				// logged and the method still returns true.
				terminal.device.read(Device.Hardware_Profitime,getReadWartezeit());
				setInput(terminal.device.getInput());
				TH_Utility.terminallog(terminal.id,"In:","Klartext: "+TH_Utility.TH_ByteArrayToString(getInput())+"\n"+"Hex: "+TH_Utility.TH_ByteArrayToHexstring(getInput()),terminal.protokoll,terminal.protokoll);
			} catch (PortInUseException e) {
				TH_Utility.exceptionlog(e, true, true);
			}
			// After this method getDataIn() yields null; keypad and card input must be fetched
			// with kommunizierenReadWrite instead.
			setDataIn((byte[])null);
			return true;
		}//end function kommunizierenWriteRead
		/**
		 * Reads one packet and handles only the navigation inputs: "#dn" and "#up" change nothing,
		 * and "#bs" sets the enclosing thread's status to StatusTagOderPersonalAnzeige. It returns
		 * true in every case, also when nothing was read.
		 */
		public boolean kommunizierenPulldown(int timeout, String[] strings) {
			// Writes the enclosing thread's counter field, not a field of Kommunikation.
			counter = 0;
			setReadWartezeit(2050);
			if(kommunizierenReadWrite(Terminal.TimeoutStandard)) {
				String input = new String(getDataIn());
				//Sonderfall
				if(input.equalsIgnoreCase("#dn")) {
					//nichts tun
					return true;
				}
				//Sonderfall
				if(input.equalsIgnoreCase("#up")) {
					//nichts tun
					return true;
				}
				//Sonderfall
				if(input.equalsIgnoreCase("#bs")) {
					status=StatusTagOderPersonalAnzeige;
					return true;
				}
				//keine weitere Ueberpruefung mehr
			}//end if kommunizierenReadWrite
			return true;
		}//end function kommunizierenPulldown
		/**
		 * Reads one packet, copies its payload into dataIn and immediately sends an
		 * acknowledgement frame. It returns true only for a non-empty packet of type 3; a failed
		 * read, an empty reply or another packet type gives false, although every non-empty packet
		 * is still acknowledged.
		 */
		public boolean kommunizierenReadWrite(int timeout) {
			if(!terminal.device.getPortOpened(terminal.commDefinition)) {
				terminal.device.open(terminal.commDefinition);
			}
			if(terminal.device.getErrorCount()>=Device.maxErrorCount) {
				terminal.device.close();
				terminal.device.open(terminal.commDefinition);
			}	
			// Stays false when device.read fails or throws PortInUseException; the method then
			// returns false without sending an acknowledgement.
			boolean resultRead = false;
			setInput(new byte[0]);
			try {
				resultRead = terminal.device.read(Device.Hardware_Profitime,getReadWartezeit());
				setInput(terminal.device.getInput());
			} catch (PortInUseException e) {
				TH_Utility.exceptionlog(e, true, true);
			}
			// Cleared before parsing, so after a failed or empty read getDataIn() is null; run()
			// touches getDataIn() only after a true return.
			setDataIn((byte[])null);
			if(resultRead) {
				// An empty reply ends the method here, before logging and before any
				// acknowledgement is written.
				if(getInput().length==0) return false;
				TH_Utility.terminallog(terminal.id,"In:","Klartext: "+TH_Utility.TH_ByteArrayToString(getInput())+"\n"+"Hex: "+TH_Utility.TH_ByteArrayToHexstring(getInput()),terminal.protokoll,terminal.protokoll);
				// The payload leaves out the five header bytes and the last byte of the packet.
				// Example: a 12-byte packet gives a 6-byte dataIn copied from indices 5 to 10; a
				// packet of six bytes or fewer gives an empty dataIn.
				int len = getInput().length-6; 
				if(len<=0) len=0;
				dataIn = new byte[len];
				for (int i=5;i<input.length-1;i++) {
					dataIn[i-5] = input[i];
				}
				// The acknowledgement is a bare five-byte frame of type 4 with no payload.
				output = new byte[5];
				byte pakettyp = getInput()[0];
				switch(pakettyp) {
					case 2:
						output[0] = 4;
						output[1] = 0;
						output[2] = 0;
						output[3] = 0;
						break;
					// For a data packet, bytes 2 and 3 are echoed so the acknowledgement carries
					// the sequence number of the packet it confirms; init and other packets are
					// acknowledged with zeros there.
					case 3:
						output[0] = 4;
						output[1] = 0;
						output[2] = getInput()[2];
						output[3] = getInput()[3];
						break;
					default:
						output[0] = 4;
						output[1] = 0;
						output[2] = 0;
						output[3] = 0;
						break;
				}
				output[4] = 1;	
				//Output wird sofort gesendet
				terminal.device.setOutput(output);             
				terminal.device.write();
				TH_Utility.terminallog(terminal.id,"Out:","Klartext: "+TH_Utility.TH_ByteArrayToString(terminal.device.getOutput())+"\n"+"Hex: "+TH_Utility.TH_ByteArrayToHexstring(terminal.device.getOutput()),terminal.protokoll,terminal.protokoll);
				// Only data packets count as input; run() treats every true result as a keypad or
				// card entry and reads getDataIn().
				if(pakettyp==(byte)PakettypData) {
					return true;
				}else {
					return false;
				}
			}//end if(resultRead)
			return false;
		}//end function kommunizierenReadWrite
	}//end class Kommunikation
	/**
	 * neuerKilometerstand is the mileage typed by the user. hardwareAktuellesFach is the slot
	 * reported by the hardware poll, used in error messages and LED calls. eingabeAktuellesFach is
	 * the slot typed by the user or taken from a queued action; the poll compares it with the
	 * opened slot before accepting a removal.
	 */
	int neuerKilometerstand = 0, hardwareAktuellesFach = 0, eingabeAktuellesFach = 0;
	/**
	 * status selects the case of the active state machine. zaehler counts passes in the
	 * card-reading states and sends the machine back to 0 once it exceeds 10.
	 */
	private int status = 0, zaehler = 0;
	/**
	 * Number of slots the current staff member may use on this terminal, set in state 101 of the
	 * DamoSafe_1 machine: 0 rejects the card and 1 skips the slot prompt.
	 */
	int anzahlPlaetze = 0;
	/**
	 * Card number derived from the last card input; the KFZ machine appends it as the card field
	 * of each booking record.
	 */
	String datentraeger = "";
	/**
	 * Used by the KFZ machine: the staff member and vehicle found in the read states persist
	 * through the display and booking steps that follow.
	 */
	Personal aktuellesPersonal;
	KFZ aktuellesKFZ;
	/**
	 * Used by the DamoSafe_1 machine to collect card, staff member, second staff member, vehicle,
	 * reason, cost center and mileage across states. State 1 and each executed queued action
	 * replace it with a new instance.
	 */
	Ereignis ereignis;
	/**
	 * Reset to 0 in nearly every state; only state 102 of the KFZ machine increments it, so it
	 * counts consecutive passes spent waiting for a slot number there.
	 */
	int counter = 0;
	/**
	 * True until the terminal has received its configuration sequence. It is not reset when run()
	 * restarts the inner loop, so a thread instance sends the sequence only until it has completed
	 * once.
	 */
	boolean firsttime = true;
	/**
	 * Each pass of the outer loop honours the pause flag, resets the state, binds the terminal and
	 * runs the inner loop until the kill flag or an exception ends it. The bottom of the loop
	 * decides whether the thread then stops or starts over.
	 */
	public void run() {
		System.out.println("startstartstartstartstart");
		while (true) {
			// Bei vorübergehender Pause wird eine Minute gewartet, wie im DeviceThread.
			if(Main.myDeviceThreadManager.getVoruebergehend()) TH_Utility.TH_sleep(60000);
			// Every restart begins at the first prompt; 0 is the start state of both machines.
			this.status = DeviceThreadTCPWinkhausColor.StatusKFZOderPersonalAnzeige; 
			// In test mode no terminal is contacted: the loop only sleeps one second and starts
			// over.
			if(Main.getTestBetrieb()) {
				TH_Utility.TH_sleep(1000);
			}
			else {			
				try {
					try {
						// Searches the terminal manager for the terminal attached to this thread's
						// device. If the list changes during the search, the
						// ConcurrentModificationException is logged and the inner loop runs with
						// whatever terminal was assigned so far.
						Iterator iterTerminal = Main.getMyTerminalManager().getVector().iterator();
						while(iterTerminal.hasNext()) {
							Terminal terminalObject = (Terminal)iterTerminal.next();
							if(terminalObject.device.devicename.equalsIgnoreCase(this.getDevice().devicename)) {
								// The cast makes the cabinet controller deister_ProxSafe and the
								// managers of the terminal reachable for the rest of run().
								this.terminal = (TMC_ProxSafe)terminalObject;
								if(!Main.getTestBetriebOhneDeister()) {
									// Only called when getTestBetriebOhneDeister() is false, the
									// same flag that also turns off the tamper check and the
									// action queue further down.
									this.terminal.deister_ProxSafe.getVersion(true);
								}								
								//Terminal beim ersten Durchlauf konfigurieren
								if(firsttime) {
									// One-time configuration: five texts are sent in a fixed
									// order, "OFFLINE", three "CFG" settings, then "ONLINE". Each
									// is sent as a data packet and followed by
									// kommunizierenReadWrite, which reads one more packet and
									// acknowledges it, and by a 250 ms pause.
									Kommunikation kommunikationsdaten = new Kommunikation();
									String datenstring = "";
									// close 
									kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);								
									kommunikationsdaten.setReadWartezeit(2000);
									datenstring = "OFFLINE";
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									// The printed lines only trace the exchange:
									// kommunizierenWriteRead reports true whenever it returns,
									// while kommunizierenReadWrite reports whether a data packet
									// came back.
									if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										System.out.println(datenstring+": kommunizierenWriteRead(): ja");
									}
									if(kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
										System.out.println(datenstring+": kommunizierenReadWrite(): ja");
									}
									TH_Utility.TH_sleep(250);
									// write CFG 18 2
									datenstring = "CFG 18 2";
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										System.out.println(datenstring+": kommunizierenWriteRead(): ja");
									}
									if(kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
										System.out.println(datenstring+": kommunizierenReadWrite(): ja");
									}
									TH_Utility.TH_sleep(250);

									// write CFG 66 0
									datenstring = "CFG 66 0";
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										System.out.println(datenstring+": kommunizierenWriteRead(): ja");
									}
									if(kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
										System.out.println(datenstring+": kommunizierenReadWrite(): ja");
									}
									TH_Utility.TH_sleep(250);

									// write CFG 45 0
									datenstring = "CFG 45 0";
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										System.out.println(datenstring+": kommunizierenWriteRead(): ja");
									}
									if(kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
										System.out.println(datenstring+": kommunizierenReadWrite(): ja");
									}
									TH_Utility.TH_sleep(250);

									// open 
									datenstring = "ONLINE";
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										System.out.println(datenstring+": kommunizierenWriteRead(): ja");
									}
									if(kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
										System.out.println(datenstring+": kommunizierenReadWrite(): ja");
									}
									TH_Utility.TH_sleep(250);
									// Set only after all five texts were sent; an exception during
									// the sequence leaves it true, so the next restart of the
									// outer loop sends the whole sequence again.
									firsttime = false;
								}//end if firsttime
								//nur das erste passende Terminal wird verwendet
								break;
							}//end if terminal.equals
						}//end while iterTerminal
					}//end try
					catch (ConcurrentModificationException e) {
						TH_Utility.exceptionlog(e, true, true);
					}//end catch
					// Each pass checks the kill flag, runs the block for the terminal's class and
					// then sleeps 100 ms. Inside a block the hardware poll runs before the state
					// switch, so a poll result such as a completed return changes status before
					// the switch acts on it in the same pass.
					while(true) {
						//ueberprueft, ob die Routine beendet werden soll
						if(Main.myDeviceThreadManager.getKillingAllThreads()) {
							// The port is closed before the inner loop is left, whether the thread
							// then ends or restarts after a pause.
							if(this.terminal.device.getPortOpened(this.terminal.commDefinition))this.terminal.device.close();
							break;
						}				
						//Read-/Writefunktionen fuer die Profitime_DamoSafe_KFZ
						if(this.terminal instanceof Profitime_DamoSafe_KFZ) {
							// i holds the length of the last poll reply and decides whether
							// polling repeats.
							int i=0;
							// While status is 300 or above, slot and card events are not polled,
							// so error displays and their acknowledgement run without
							// interruption.
							if(this.status<300) {
								// Polling repeats while the reply is at least 44 characters long;
								// a shorter reply ends it. A break in the body leaves this
								// do–while rather than a switch, so each recognised event ends
								// polling for this pass.
								do {
									// getInput() of the returned object is a String; the fields
									// below are read from it at fixed character offsets.
									TerminalDeister.Kommunikation kommunikationsdaten = this.terminal.deister_ProxSafe.pollingRequest(true);
									String input = kommunikationsdaten.getInput();
									i = input.length();
									// Replies shorter than 20 characters carry no fields and are
									// skipped.
									if(i>=20) {
	
										// Fields at character pairs 10–11 (message), 12–13
										// (error), 14–15 (location) and 16–17 (rst); the pair
										// 18–19 is parsed and the result not kept.
										int msg = TH_Utility.TH_HexstringToInt(input.substring(10,12));
										int err = TH_Utility.TH_HexstringToInt(input.substring(12,14));
										int loc = TH_Utility.TH_HexstringToInt(input.substring(14,16));
										// Maps the raw location value to a slot number counted
										// from 1: raw 0–7 give slot 1, 8–15 slot 2, so a raw value
										// of 16 gives slot 3.
										loc = (loc >>3)+1;
										int rst = TH_Utility.TH_HexstringToInt(input.substring(16,18));
										TH_Utility.TH_HexstringToInt(input.substring(18,20));
	
										// Only replies with message value 64 are evaluated. Of
										// those, error values 0, 2, 16 and 18 are accepted; any
										// other value is printed and the reply is otherwise
										// ignored.
										if(msg==64) {//PollingRequest																			
											if(err!= 0 && err!= 2 && err!=16 && err!=18) {//Fehlerbyte!											
												System.out.println("Fehler bei PollingRequest: "+err);																										
											}
											else {//Fehler OK
												if(i>=20) {
													// rst 12 is the branch for a card read in slot loc.
													if (rst==12) {   //eingelesene Karte auswerten
														// Characters 22–37 of the reply form the card field,
														// and only its last eight characters (30–37 of the
														// reply) are used below.
														String dummyDatentraeger = input.substring(22,38);
														// The number parsed from those eight characters is
														// prefixed with eleven zeros and cut to its last
														// eleven characters, so a value of 43981 becomes
														// "00000043981"; that string is then used for the
														// vehicle lookup.
														dummyDatentraeger = "00000000000"+TH_Utility.TH_HexstringToInt(dummyDatentraeger.substring(8,16));
														String proxSafeDatentraeger = dummyDatentraeger.substring(dummyDatentraeger.length()-11); 
														System.out.println("Fach / Ausweis: "+loc+" / "+proxSafeDatentraeger);
														KFZ kfz = this.terminal.myKFZManager.getKFZFromAusweis(proxSafeDatentraeger);
														// A vehicle's own card in its own slot while the
														// machine is not in state 206 sends it to 354 and
														// stores the slot for the message, so a key inserted
														// before the return dialog reached 206 is rejected.
														if(kfz!=null && kfz.getFach()==loc &&  this.status!=this.StatusKFZSchluesselrueckgabeQuittierung) {
															status = StatusFehlerZuerstDatenErfassen;
															hardwareAktuellesFach = loc;
															break;
														}
														// In state 206 the same event completes the return:
														// a booking record is written to file, all LEDs are
														// cleared, the vehicle status gets
														// neuerKilometerstand and the machine returns to 0.
														if(kfz!=null && kfz.getFach()==loc && this.status==this.StatusKFZSchluesselrueckgabeQuittierung) {
															System.out.println("KFZ-R\u00fcckgabe(Fach/KFZ): "+loc+"/"+kfz.bezeichnung);
															// The terminal id defaults to 0 and stays 0 when the
															// terminal number is not numeric or is null.
															Buchung buchung = new Buchung();
															buchung.setTerminal_id(0);
															try {buchung.setTerminal_id(Integer.parseInt(this.terminal.getTerminalnummer()));} 
															catch(NumberFormatException e) {TH_Utility.exceptionlog(e, true, true);}
															catch(NullPointerException e) {TH_Utility.exceptionlog(e, true, true);}
															// The read time and the record timestamp below both
															// come from the clock at this moment.
															buchung.setAusgelesen(Calendar.getInstance().getTimeInMillis());
															//Calendar: Aktuelle Zeit wird benoetigt
															Calendar now = Calendar.getInstance();
															// Fixed-width record: "!61", terminal number, "2",
															// "000000", 8-digit vehicle id, a timestamp as
															// yyMMddHHmmss, "S", 6-digit old and new mileage,
															// two spaces, 2-digit slot, "1", card number and
															// "XX". If a number fails to parse, the catch leaves
															// daten holding only the fields appended before it.
															String daten = "";
															try {
																daten = daten+"!61";
																daten = daten+this.terminal.getTerminalnummer();
																daten = daten+2;
																daten = daten+"000000";
																// The vehicle id must parse as an int; example: id
																// "17" is written as "00000017".
																daten = daten+new DecimalFormat("00000000").format(Integer.parseInt(kfz.id));	//KFZ-ID
																//Uhrzeitdaten
																daten = daten+new DecimalFormat("00").format(now.get(Calendar.YEAR)%100);
																// Calendar months count from 0, hence the +1.
																daten = daten+new DecimalFormat("00").format(now.get(Calendar.MONTH)+1);
																daten = daten+new DecimalFormat("00").format(now.get(Calendar.DAY_OF_MONTH));
																daten = daten+new DecimalFormat("00").format(now.get(Calendar.HOUR_OF_DAY));
																daten = daten+new DecimalFormat("00").format(now.get(Calendar.MINUTE));
																daten = daten+new DecimalFormat("00").format(now.get(Calendar.SECOND));
																daten = daten+"S";
																// Example: an old reading of 12345 is written as
																// "012345"; a value with more than six digits is
																// written in full, which widens the record.
																daten = daten+new DecimalFormat("000000").format(kfz.getKMStand());			//KM-Stand alt
																daten = daten+new DecimalFormat("000000").format(this.neuerKilometerstand);	//Km-Stand neu
																daten = daten+"  ";
																daten = daten+new DecimalFormat("00").format(kfz.getFach());				//Fachnummer
																daten = daten+"1";
																// datentraeger still holds the card read in state 1
																// of this dialog, not the card just read in the
																// slot.
																daten = daten+this.datentraeger;											//Ausweis
																daten = daten+"XX";
															} catch(NumberFormatException e) {TH_Utility.exceptionlog(e, true, true);}
															catch(NullPointerException e) {TH_Utility.exceptionlog(e, true, true);}
															buchung.setDaten(daten);
															buchung.setTerminal_typ(this.terminal.typ);
															buchung.speichernInDatei();
															this.terminal.deister_ProxSafe.clearAllLEDs(true);
															// aktuellesKFZ is the vehicle found from the card in
															// state 1.
															Main.getMyTerminalManager().setKFZStatus(this.terminal, this.aktuellesKFZ, this.neuerKilometerstand);
															status = StatusKFZOderPersonalAnzeige;
															break;
														}
														// Any other card event, whether an unknown card or a
														// vehicle card in a slot other than its own, stores
														// the slot and leads to 351.
														hardwareAktuellesFach = loc;
														status = StatusFehlerUnbekannterStick;
														break;
													}
													else { //dieser Fall sagt aus, was passiert, wenn das Fach geoffnet bzw. geschlossen wird                               
														// Only rst 0 is evaluated in this branch; other rst
														// values pass without effect.
														if (rst==0) {
															KFZ kfz = this.terminal.myKFZManager.getKFZFromFach(loc);
															// A removal counts only when the opened slot holds a
															// vehicle, equals the slot entered in state 102 and
															// the machine is in state 106; the record then names
															// the current staff member.
															if(kfz!=null && this.eingabeAktuellesFach==loc && this.status==this.StatusPersonalSchluesselentnahmeQuittierung) {
																System.out.println("KFZ-Entnahme(Fach/KFZ): "+loc+"/"+kfz.bezeichnung);
																Buchung buchung = new Buchung();
																buchung.setTerminal_id(0);
																try {buchung.setTerminal_id(Integer.parseInt(this.terminal.getTerminalnummer()));} 
																catch(NumberFormatException e) {TH_Utility.exceptionlog(e, true, true);}
																catch(NullPointerException e) {TH_Utility.exceptionlog(e, true, true);}
																buchung.setAusgelesen(Calendar.getInstance().getTimeInMillis());
																//Calendar: Aktuelle Zeit wird benoetigt
																Calendar now = Calendar.getInstance();                                 
																String daten = "";
																try {
																	daten = daten+"!61";
																	daten = daten+this.terminal.getTerminalnummer();
																	daten = daten+2;
																	daten = daten+"000000";
																	// The staff id must parse as an int and fills the
																	// 8-digit id field.
																	daten = daten+new DecimalFormat("00000000").format(Integer.parseInt(this.aktuellesPersonal.id));//Personal-ID
																	//Uhrzeitdaten
																	daten = daten+new DecimalFormat("00").format(now.get(Calendar.YEAR)%100);
																	daten = daten+new DecimalFormat("00").format(now.get(Calendar.MONTH)+1);
																	daten = daten+new DecimalFormat("00").format(now.get(Calendar.DAY_OF_MONTH));
																	daten = daten+new DecimalFormat("00").format(now.get(Calendar.HOUR_OF_DAY));
																	daten = daten+new DecimalFormat("00").format(now.get(Calendar.MINUTE));
																	daten = daten+new DecimalFormat("00").format(now.get(Calendar.SECOND));
																	// This record uses "R" and, unlike the return
																	// record, places the staff id in the 8-digit field
																	// and the vehicle id as a 6-digit field after the
																	// old mileage.
																	daten = daten+"R";
																	daten = daten+new DecimalFormat("000000").format(kfz.getKMStand());			//KM-Stand alt
																	daten = daten+new DecimalFormat("000000").format(Integer.parseInt(kfz.id));	//KFZ-ID
																	daten = daten+" 1";
																	daten = daten+new DecimalFormat("00").format(kfz.getFach());				//Fachnummer
																	daten = daten+"1";
																	daten = daten+this.datentraeger;											//Ausweis
																	daten+="XX";
																} catch(NumberFormatException e) {TH_Utility.exceptionlog(e, true, true);}
																catch(NullPointerException e) {TH_Utility.exceptionlog(e, true, true);}
																buchung.setDaten(daten);
																buchung.setTerminal_typ(this.terminal.typ);
																buchung.speichernInDatei();
																// aktuellesKFZ was looked up from the same slot
																// number in state 102, since the opened slot must
																// equal eingabeAktuellesFach.
																Main.getMyTerminalManager().setKFZStatus(this.terminal, this.aktuellesKFZ, this.aktuellesPersonal);
																status = StatusKFZOderPersonalAnzeige;
																break;
															}														                        
															//nicht angefordertes Fach geoeffnet
															else{
																// A non-matching opened slot is only printed; status
																// stays as it is and polling stops for this pass.
																System.out.println("Fehlerhafte Entnahme vom Fach: "+loc);																									
																break;
															}																			                           
														}
													}
												}// end if i>=20
											}																						                        
										}//end if msg==64
									}//end if i>=20
								}//end do while i>=44:							
								while(i>=44);
							}//end if this.status<300:
							// Display states build their text from Displayformat line breaks and
							// the clear sequence and send it with kommunizierenWriteRead; input
							// states read one packet with kommunizierenReadWrite.
							Kommunikation kommunikationsdaten = null;
							String datenstring;
							switch (status) {
								// Shows the start prompt; status++ turns 0 into
								// StatusKFZOderPersonalEingabe. setzeAbsperrung and the reset of
								// zaehler run every time this state is entered.
								case 0://Personalausweis oder KFZ-Ausweis einlesen									
									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
									datenstring = "";
									datenstring += ":Mfk~:";
									datenstring += this.terminal.Displayformat_NewLine+" KFZ-Ausweis oder";
									datenstring += this.terminal.Displayformat_NewLine+" Personalausweis";
									datenstring += this.terminal.Displayformat_NewLine+" erfassen!";
									datenstring += this.terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									//Ausgabe auf dem Display
									if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) this.status++;
									//Absperrung vorbereiten
									this.terminal.deister_ProxSafe.setzeAbsperrung(true, false, false);
									//der Zaehler gibt an, wie lange gewartet wird, bis man in den Ursprungzustand zurückkommt
									zaehler = 0;
									break;
								// Reads one card or key input. A staff card leads to the slot
								// prompt, a vehicle card to the mileage prompt or, when the
								// vehicle needs no mileage, straight to the return prompt; an
								// unknown card leads to 301.
								case 1://Personalausweis oder KFZ-Ausweis eingelesen								
									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setReadWartezeit(2050);
									// A break inside this block leaves the switch and skips the
									// timeout count below, so only a pass without data or with an
									// unknown card reaches zaehler++.
									if(kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
										String input = new String(kommunikationsdaten.getDataIn());
										//Sonderfall
										if(input.equalsIgnoreCase("#dn")||input.equalsIgnoreCase("#up")||input.equalsIgnoreCase("#bs")) {
											//nichts tun
											break;
										}
										else {
											// The raw input is turned into a raw card value and
											// then into the card number used for both lookups;
											// staff cards are checked before vehicle cards.
											datentraeger = this.terminal.getDatentraegerRohwert(input);
											datentraeger = this.terminal.getKartennummerFromRohwert(datentraeger);
											//ausweis wurde eingelesen. Nun wird ueberprueft, ob dieser gueltig ist
											aktuellesPersonal = this.terminal.myPersonalManager.getPersonalFromAusweis(datentraeger);
											if(aktuellesPersonal!=null) {//Personalausweis
												status = StatusPersonalFachAnzeige;
												break;
											}
											else {
												aktuellesKFZ = this.terminal.myKFZManager.getKFZFromAusweis(datentraeger);
												if(aktuellesKFZ!=null) {//KFZ-Ausweis
													if(aktuellesKFZ.getKeineKMEingabe())  {
														status = StatusKFZSchluesselrueckgabeAnzeige;
														// Vehicles without a mileage query skip states
														// 201–204, so their return record carries 0 as the
														// new mileage.
														neuerKilometerstand = 0;
														break;
													}
													else status = StatusKFZKilometerAnzeige;
													break;
												}
												else {
													status = StatusFehlerUngueltigerDatentraeger;
												}
											}
										}
									}//end if kommunizierenReadWrite(Terminal.TimeoutStandard) 
									// Example: after eleven passes that each read nothing, zaehler
									// is 11 and the machine goes back to the start prompt; this
									// also overrides a 301 set in the same pass.
									zaehler++;
									if(zaehler>10) 
									{
										status = StatusKFZOderPersonalAnzeige;
									}
									break;
								// After the prompt is written, setzeAbsperrung is called with
								// (true, true, false) instead of the (true, false, false) of state
								// 0, and the machine waits for the slot number.
								case 101://Personalausweis: Platz
									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
									datenstring = "";
									datenstring += ":K0:";
									datenstring += this.terminal.Displayformat_NewLine+" Geben Sie den";
									datenstring += this.terminal.Displayformat_NewLine+" Steckplatz ein:";
									datenstring += this.terminal.Displayformat_NewLine+" __";
									datenstring += this.terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									//Ausgabe
									if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										this.terminal.deister_ProxSafe.setzeAbsperrung(true, true, false);
										this.status++;
									}
									break;
								// counter counts passes in this state; on the sixth it sets 302,
								// but the read below still runs in that pass, so an entry arriving
								// then decides the next state instead.
								case 102://Personalausweis: Fach eingeben
									this.counter++;
									if(this.counter>5) status = StatusFehlerUngueltigeFachnummer;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setReadWartezeit(2050);
									if(kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
										String input = new String(kommunikationsdaten.getDataIn());
										//Sonderfall
										if(input.equalsIgnoreCase("#dn")||input.equalsIgnoreCase("#up")) {
											//nichts tun
											break;
										}
										else if(input.equalsIgnoreCase("#bs")) {
											status = StatusKFZOderPersonalAnzeige;
											break;
										}
										else {
											eingabeAktuellesFach = 0;
											// Input that is not a number leaves the slot at 0,
											// which then goes through the permission check and
											// slot lookup like any other number.
											try {eingabeAktuellesFach = Integer.parseInt(input);}
											catch(NumberFormatException e) {TH_Utility.exceptionlog(e, true, true);}
											catch(NullPointerException e) {TH_Utility.exceptionlog(e, true, true);}
											// The permission check comes before the slot lookup,
											// so an unauthorised slot gives 305 even when it holds
											// no vehicle.
											if(!aktuellesPersonal.relaisberechtigung(eingabeAktuellesFach)) {
												status = StatusFehlerKeineBerechtigung;
												break;
											}
											
											// Vehicles without mileage go straight to the removal
											// prompt; a slot without a vehicle gives 302.
											aktuellesKFZ = this.terminal.myKFZManager.getKFZFromFach(eingabeAktuellesFach);
											if(aktuellesKFZ!=null) {
												if(aktuellesKFZ.getKeineKMEingabe()) {
													status = StatusPersonalSchluesselentnahmeAnzeige;
													break;
												}
												else status = StatusPersonalKilometerAnzeige;
												break;
											}
											status = StatusFehlerUngueltigeFachnummer;
										}
									}
									break;
								// Shows the stored mileage of the chosen vehicle; nothing is
								// typed, the user only confirms in 104.
								case 103:// Personalausweis: Angabe aktueller km-Stand
									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
									datenstring = "";
									datenstring += ":K:";
									datenstring += this.terminal.Displayformat_NewLine+" Aktueller";
									datenstring += this.terminal.Displayformat_NewLine+" Kilometerstand:";
									datenstring += this.terminal.Displayformat_NewLine+" "+aktuellesKFZ.getKMStand()+" km";
									datenstring += this.terminal.Displayformat_NewLine+" Clear oder Enter.";
									datenstring += this.terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) this.status = StatusPersonalKilometerQuittierung;
									break;
								// "#bs" cancels to 0 and an input starting with '_' confirms;
								// anything else, including "#dn" and "#up", keeps waiting here.
								case 104://Personalausweis: Angabe aktueller km-Stand quittieren
									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setReadWartezeit(2050);
									if(kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
										String input = new String(kommunikationsdaten.getDataIn());
										//Sonderfall
										if(input.equalsIgnoreCase("#bs")) {
											status = StatusKFZOderPersonalAnzeige;
											break;
										}
										else if (kommunikationsdaten.getDataIn()[0]==Enter) {
											status = StatusPersonalSchluesselentnahmeAnzeige;
											break;
										}
									}
									break;
								// Shows the removal prompt and, once it is written, calls setzeLED
								// and setzeRelais for the vehicle's slot. The removal itself is
								// recorded by the poll when that slot opens while status is 106.
								case 105://Personalausweis: "Bitte Schlüssel entnehmen" 
									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
									datenstring = "";
									datenstring += ":K:";
									datenstring += this.terminal.Displayformat_NewLine+" Entnehmen Sie";
									datenstring += this.terminal.Displayformat_NewLine+" den Schl\u00fcssel";
									datenstring += this.terminal.Displayformat_NewLine+" vom Steckplatz "+aktuellesKFZ.getFach()+"!";
									datenstring += this.terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = DeviceThreadTCPWinkhausColor.StatusPersonalSchluesselentnahmeQuittierung;
										this.terminal.deister_ProxSafe.setzeLED(true, aktuellesKFZ.getFach(), true, true);
										this.terminal.deister_ProxSafe.setzeRelais(true, aktuellesKFZ.getFach(), true, false);
									}
									break;																		
								// Any data packet ends the removal dialog: LED and relay are
								// called again with false as third argument and the machine
								// returns to 0. This state itself does not check the slot.
								case 106://Personalausweis: Quittierung der Schlüssel-Entnahme
									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setReadWartezeit(2050);
									if(kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
										this.terminal.deister_ProxSafe.setzeLED(true, aktuellesKFZ.getFach(), false, true);
										this.terminal.deister_ProxSafe.setzeRelais(true, aktuellesKFZ.getFach(), false, true);
										this.status = StatusKFZOderPersonalAnzeige;
									}
									break;
								// Shows the vehicle's stored mileage and an input field for the
								// new reading.
								case 201://KFZ-Ausweis: Angabe neuer Km-Stand
									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
									datenstring = "";
									datenstring += ":K0:";
									datenstring += this.terminal.Displayformat_NewLine+" alter km-Stand:";
									datenstring += this.terminal.Displayformat_NewLine+" "+aktuellesKFZ.getKMStand()+".";
									datenstring += this.terminal.Displayformat_NewLine+" neuer km-Stand:";
									datenstring += this.terminal.Displayformat_NewLine+" _______";
									datenstring += this.terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									//Ausgabe
									if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) status = StatusKFZKilometerEingabe;
									break;
								// The new reading must not be below the stored one. With a stored
								// reading above 0, a smaller value or non-numeric input, which is
								// parsed as 0, leads to 303.
								case 202://KFZ-Ausweis: Angabe aktueller km-Stand eingeben
									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setReadWartezeit(2050);
									if(kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
										String input = new String(kommunikationsdaten.getDataIn());
										//Sonderfall
										if(input.equalsIgnoreCase("#dn")||input.equalsIgnoreCase("#up")) {
											//nichts tun
											break;
										}
										else if(input.equalsIgnoreCase("#bs")) {
											status = StatusKFZOderPersonalAnzeige;
											break;
										}
										else {
											neuerKilometerstand = 0;
											try {neuerKilometerstand = Integer.parseInt(input);}
											catch(NumberFormatException e) {TH_Utility.exceptionlog(e, true, true);}
											catch(NullPointerException e) {TH_Utility.exceptionlog(e, true, true);}
											if(neuerKilometerstand<aktuellesKFZ.getKMStand()) {
												status = StatusFehlerUngueltigeKilometereingabe;
												break;
											}
											else status = StatusKFZGefahreneKilometerAnzeige;
											break;
										}
									}
									break;
								// Example: a stored 12000 km and an entered 12150 km show "150
								// Kilometer".
								case 203://KFZ-Ausweis: Anzeige der Km, wie viel man gefahren ist
									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
									datenstring = "";
									datenstring += ":K:";
									datenstring += this.terminal.Displayformat_NewLine+" Sie sind ";
									datenstring += this.terminal.Displayformat_NewLine+" "+(neuerKilometerstand-aktuellesKFZ.getKMStand())+" Kilometer";
									datenstring += this.terminal.Displayformat_NewLine+" gefahren!";
									datenstring += this.terminal.Displayformat_NewLine+" Clear oder Enter.";
									datenstring += this.terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) status = StatusKFZGefahreneKilometerQuittierung;
									break;
								// Same confirmation rule as state 104: "#bs" cancels and a leading
								// '_' moves on to the return prompt.
								case 204://KFZ-Ausweis: die Km wurde angezeigt, werden sie quittiert
									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setReadWartezeit(2050);
									if(kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
										String input = new String(kommunikationsdaten.getDataIn());
										//Sonderfall
										if(input.equalsIgnoreCase("#bs")) {
											status = StatusKFZOderPersonalAnzeige;
											break;
										}
										else if(kommunikationsdaten.getDataIn()[0]==Enter) {
											status = StatusKFZSchluesselrueckgabeAnzeige;
											break;
										}
									}
									break;
								// After the prompt is written, setzeAbsperrung and setzeLED are
								// called for the vehicle's slot. The return is completed by the
								// poll when that vehicle's card is read in its own slot while
								// status is 206.
								case 205://KFZ-Ausweis: "Bitte Schlüssel zurückgeben"
									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
									datenstring = "";
									datenstring += ":K:";
									datenstring += this.terminal.Displayformat_NewLine+" Geben Sie";
									datenstring += this.terminal.Displayformat_NewLine+" den Schl\u00fcssel in";
									datenstring += this.terminal.Displayformat_NewLine+" den Steckplatz "+aktuellesKFZ.getFach()+"!";
									datenstring += this.terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = DeviceThreadTCPWinkhausColor.StatusKFZSchluesselrueckgabeQuittierung;
										this.terminal.deister_ProxSafe.setzeAbsperrung(true, true, false);
										this.terminal.deister_ProxSafe.setzeLED(true, aktuellesKFZ.getFach(), true, true);
									}
									break;
								// Any data packet ends the dialog and returns to 0; the booking is
								// written only by the poll.
								case 206://KFZ-Ausweis:	Angabe, dass die Schlüsselrückgabe erfolgt ist
									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setReadWartezeit(2050);
									if(kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) status = StatusKFZOderPersonalAnzeige;
									break;
								// Error states 301–305 each show one message and hand over to 399,
								// where one key or the read wait returns to the start.
								case 301://Fehlermeldung: Dies ist kein gueltiger Ausweis!
									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
									datenstring = "";
									datenstring += ":K:";
									datenstring += this.terminal.Displayformat_NewLine+" Dies ist kein";
									datenstring += this.terminal.Displayformat_NewLine+" g\u00fcltiger Ausweis!";
									datenstring += this.terminal.Displayformat_NewLine+" Taste dr\u00fccken.";
									datenstring += this.terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard))   status = StatusFehlerMitTasteQuittieren;
									break;
								case 302://Fehlermeldung: Dies ist kein gueltiger Steckplatz
									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
									datenstring = "";
									datenstring += ":K:";
									datenstring += this.terminal.Displayformat_NewLine+" Dies ist kein";
									datenstring += this.terminal.Displayformat_NewLine+" g\u00fcltiger Steckplatz!";
									datenstring += this.terminal.Displayformat_NewLine+" Taste dr\u00fccken.";
									datenstring += this.terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) status = StatusFehlerMitTasteQuittieren;
									break;
								case 303://Fehlermeldung: Ungueltiger Kilometerstand
									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
									datenstring = "";
									datenstring += ":K:";
									datenstring += this.terminal.Displayformat_NewLine+" Ung\u00fcltiger";
									datenstring += this.terminal.Displayformat_NewLine+" Kilometerstand!";
									datenstring += this.terminal.Displayformat_NewLine+" Taste dr\u00fccken.";
									datenstring += this.terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) status = StatusFehlerMitTasteQuittieren;
									break;
								case 304://Fehlermeldung: Dieser Steckplatz ist leer
									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
									datenstring = "";
									datenstring += ":K:";
									datenstring += this.terminal.Displayformat_NewLine+" Dieser Steckplatz";
									datenstring += this.terminal.Displayformat_NewLine+" ist leer!";
									datenstring += this.terminal.Displayformat_NewLine+" Taste dr\u00fccken.";
									datenstring += this.terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) status = StatusFehlerMitTasteQuittieren;
									break;
								case 305://Fehlermeldung: Keine Berechtigung fuer diesen Platz
									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
									datenstring = "";
									datenstring += ":K:";
									datenstring += this.terminal.Displayformat_NewLine+" Keine Berechtigung";
									datenstring += this.terminal.Displayformat_NewLine+" f\u00fcr diesen Platz!";
									datenstring += this.terminal.Displayformat_NewLine+" Taste dr\u00fccken.";
									datenstring += this.terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) status = StatusFehlerMitTasteQuittieren;
									break;
								// For an unknown key, shows the slot from the poll, calls LED,
								// relay and beeper for it and moves to 398, which waits until the
								// key is pulled out.
								case 351://Unbekannter Stick		
									counter = 0;
									// Absperrung
									this.terminal.deister_ProxSafe.setzeAbsperrung(true, true, false);
									// Anzeige
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
									datenstring = "";
									datenstring += this.terminal.Displayformat_NewLine+" Falscher";
									datenstring += this.terminal.Displayformat_NewLine+" Steckplatz ("+hardwareAktuellesFach+")!";
									datenstring += this.terminal.Displayformat_NewLine+" Bitte entfernen!";
									datenstring += this.terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									// Blinken
									this.terminal.deister_ProxSafe.setzeLED(true, hardwareAktuellesFach, true, true);
									this.terminal.deister_ProxSafe.setzeRelais(true, hardwareAktuellesFach, true, false);
									this.terminal.deister_ProxSafe.setzeBeeper(true, true);
									if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) status = StatusFehlerWartenBisStickEntfernt;
									break;
								// Unlike 351 and 354, this state hands over to 399, so a key press
								// or the read wait ends it even if the key is still in the slot.
								case 352://Fach noch geoeffnet
									counter = 0;
									// Absperrung
									this.terminal.deister_ProxSafe.setzeAbsperrung(true, true, false);
									// Anzeige
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
									datenstring = "";
									datenstring += ":K:";
									datenstring += this.terminal.Displayformat_NewLine+" Lesefehler";
									datenstring += this.terminal.Displayformat_NewLine+" beim Steckplatz "+hardwareAktuellesFach+"!";
									datenstring += this.terminal.Displayformat_NewLine+" Bitte entfernen und";
									datenstring += this.terminal.Displayformat_NewLine+" Taste dr\u00fccken.";
									datenstring += this.terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									// Blinken
									this.terminal.deister_ProxSafe.setzeLED(true, hardwareAktuellesFach, true, true);
									this.terminal.deister_ProxSafe.setzeRelais(true, hardwareAktuellesFach, true, false);
									this.terminal.deister_ProxSafe.setzeBeeper(true, true);
									if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) status = StatusFehlerMitTasteQuittieren;
									break;
								// Same outputs as 352 with a different text and the same hand-over
								// to 399.
								case 353://Fehlerhafte Entnahme										
									counter = 0;
									// Absperrung
									this.terminal.deister_ProxSafe.setzeAbsperrung(true, true, false);
									// Anzeige
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
									datenstring = "";
									datenstring += ":K:";
									datenstring += this.terminal.Displayformat_NewLine+" Fehlerhafte Entnahme";
									datenstring += this.terminal.Displayformat_NewLine+" beim Steckplatz "+hardwareAktuellesFach+"!";
									datenstring += this.terminal.Displayformat_NewLine+" Taste dr\u00fccken.";
									datenstring += this.terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									// Blinken
									this.terminal.deister_ProxSafe.setzeLED(true, hardwareAktuellesFach, true, true);
									this.terminal.deister_ProxSafe.setzeRelais(true, hardwareAktuellesFach, true, false);
									// Piepser
									this.terminal.deister_ProxSafe.setzeBeeper(true, true);
									if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) status = StatusFehlerMitTasteQuittieren;
									break;
								// Reached from the poll when a vehicle's card is read in its own
								// slot outside the return step. Like 351 it ends in 398, so the
								// machine waits until that key is removed.
								case 354://Zuerst Daten erfassen
									counter = 0;
									// Absperrung
									this.terminal.deister_ProxSafe.setzeAbsperrung(true, true, false);
									// Anzeige
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
									datenstring = "";
									datenstring += ":K:";
									datenstring += this.terminal.Displayformat_NewLine+" Zuerst Daten";
									datenstring += this.terminal.Displayformat_NewLine+" erfassen f\u00fcr";
									datenstring += this.terminal.Displayformat_NewLine+" Platz "+hardwareAktuellesFach+"!";
									datenstring += this.terminal.Displayformat_NewLine+" Bitte entfernen!";
									datenstring += this.terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									// Blinken
									this.terminal.deister_ProxSafe.setzeLED(true, hardwareAktuellesFach, true, true);
									this.terminal.deister_ProxSafe.setzeRelais(true, hardwareAktuellesFach, true, false);
									// Piepser
									this.terminal.deister_ProxSafe.setzeBeeper(true, true);
									if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) status = StatusFehlerWartenBisStickEntfernt;
									break;
								// Asks the controller whether the key in hardwareAktuellesFach was
								// removed, passing 2000 as the wait. Until that reports true this
								// state repeats every pass, and the beeper call with false follows
								// only after removal.
								case 398://warten, bis der Stick entfernt wurde
									counter = 0;
									if(this.terminal.deister_ProxSafe.wartenBisKeyEntfernt(true,hardwareAktuellesFach,2000)) {
										status = StatusKFZOderPersonalAnzeige;
										this.terminal.deister_ProxSafe.setzeBeeper(true, false);
									}
									break;
								// The read result is ignored: after one key packet or the
								// 15-second wait the machine goes back to 0 and setzeBeeper is
								// called with false.
								case 399://mit Taste quittieren
									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setReadWartezeit(15000);
									kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard);
									status = StatusKFZOderPersonalAnzeige;
									// Piepser
									this.terminal.deister_ProxSafe.setzeBeeper(true, false);
									break;
								default:break;
							}//end switch(status)
						}//end if terminal instanceof Profitime_DamoSafe_KFZ
						//Read-/Write-Funktionen fuer die Profitime_DamoSafe_1
						if(this.terminal instanceof Profitime_DamoSafe_1) {
							//Abfrage, ob nicht berechtigte Oeffnung stattfand
							if(!Main.getTestBetriebOhneDeister()) {
								// The tamper check runs on every pass of the inner loop, whatever
								// the status; only status replies longer than 15 characters are
								// evaluated.
								TerminalDeister.Kommunikation getStatusKommunikationsdaten = this.terminal.deister_ProxSafe.getStatus(true);
								String inputStatus = getStatusKommunikationsdaten.getInput();
								if(inputStatus.length()>15) {
									int error = TH_Utility.TH_HexstringToInt(inputStatus.substring(12,14));
									TH_Utility.TH_HexstringToInt(inputStatus.substring(14,16));
									// Bit 0x02 of the error value decides the tamper flag: a value
									// of 0x03 sets it and 0x01 clears it.
									if((error & 0x02) == 0x02) {
										this.terminal.deister_ProxSafe.tamper = true;
									}else {
										this.terminal.deister_ProxSafe.tamper = false;
									}
									// On tamper, an alarm mail naming the terminal is sent with
									// the SMTP settings of the ZuLangeOffenManager. The controller
									// status is then reset and the thread sleeps 10 seconds before
									// continuing with the same pass.
									if(this.terminal.deister_ProxSafe.tamper) {
										System.out.println("Es wird eine E-Mail versandt!");												
										String emailAdresse = Main.getMyZuLangeOffenManager().emailAdresse;
										String smtpServer = Main.getMyZuLangeOffenManager().smtpServer;
										int smtpPort = Main.getMyZuLangeOffenManager().smtpPort;
										String smtpUser = Main.getMyZuLangeOffenManager().smtpUser;
										String smtpPassword = Main.getMyZuLangeOffenManager().smtpPassword;
										String smtpAbsender = Main.getMyZuLangeOffenManager().smtpAbsender;
										String[] empfaenger = new String[1];
										empfaenger[0] = emailAdresse;
										TH_Utility.TH_SendMail(smtpServer,smtpPort,smtpUser,smtpPassword,empfaenger,smtpAbsender, "Alarm: Schl\u00fcsselkasten","Alarm beim Schl\u00fcsselkasten: "+this.terminal.toString());
										this.terminal.deister_ProxSafe.resetStatus(true);
										TH_Utility.TH_sleep(10000);
									}														
								}
							}
							
							//anstehende Terminalaktionen abarbeiten und Hardware abfragen
							if(!Main.getTestBetriebOhneDeister() && status<300){
								// Runs the queued terminal actions and the hardware poll together,
								// repeating while the poll reply has at least 44 characters;
								// skipped in error states and when running without the hardware.
								int i=0;
								do {
									Iterator iterTerminal2 = null;
									try {
										// Every terminal on this device is scanned, not only the
										// bound one, and each handled action writes the fields of
										// this thread. At most one action per terminal is taken
										// per repetition.
										iterTerminal2 = Main.getMyTerminalManager().getVector().iterator();
										terminalitem:
										while(iterTerminal2.hasNext()) {
											Terminal terminal_i = (Terminal)iterTerminal2.next();
											// The labelled break ends only the terminal scan; the
											// kill flag itself is handled at the top of the next
											// inner-loop pass.
											if(Main.myDeviceThreadManager.getKillingAllThreads()) break terminalitem;
											// A cycle of 0 or less turns off queued actions for
											// that terminal.
											if(terminal_i.getZyklusAktionAusfuehren()<=0) continue;
											//Terminal wird selektiert
											if(terminal_i.device.devicename.equalsIgnoreCase(this.getDevice().devicename)) {
												Iterator iterTerminalaktion = terminal_i.myAbarbeitungEinzelnManager.getVector().iterator();
												if(iterTerminalaktion.hasNext()) {
													AbarbeitungEinzeln abarbeitungEinzeln = (AbarbeitungEinzeln)iterTerminalaktion.next();
													Calendar now = Calendar.getInstance();
													Calendar naechsterZugriff = Calendar.getInstance();
													// The last access is cloned so that adding the cycle
													// does not alter the Calendar returned by the
													// getter.
													naechsterZugriff = (Calendar)terminal_i.getLetzterZugriffAktionAusfuehren().clone();
													naechsterZugriff.add(Calendar.MILLISECOND,terminal_i.getZyklusAktionAusfuehren());
													//es muss lange genug gewartet worden sein
													if(now.compareTo(naechsterZugriff)>0) {
														// Example: with the last access at time t and a
														// cycle of 5000 ms, the action runs on the first
														// pass later than t plus 5 seconds, because
														// compareTo must be greater than 0.
														abarbeitungEinzeln.ausfuehren();
														// Each executed action starts a new event with the
														// vehicle from the action's slot and a staff member
														// with only the id set, replacing whatever the
														// dialog had collected.
														ereignis = new Ereignis();
														ereignis.terminal_id = terminal_i.id;
														ereignis.kfz = terminal_i.myKFZManager.getKFZFromFach(abarbeitungEinzeln.terminalaktion.platz_id);
														ereignis.personal = new Personal();
														ereignis.personal.id = abarbeitungEinzeln.terminalaktion.personal_id;
														// Action id 2401 stores the slot and jumps to the
														// removal prompt 107, and 2402 jumps to the return
														// prompt 209; other ids are executed and removed
														// without a state change. These jumps replace the
														// current state even in the middle of a dialog.
														switch (abarbeitungEinzeln.terminalaktion.id) {
															case 2401:																																											
																eingabeAktuellesFach = abarbeitungEinzeln.terminalaktion.platz_id; //Steckplatz
																// Absperrung
																this.terminal.deister_ProxSafe.setzeAbsperrung(true, true, false);
																status = StatusPersonalTagentnahmeAnzeige;
																break; 
															case 2402:
																status = StatusTagrueckgabeAnzeige; 
																break; 
															default:break; 
															
														}
														// The action leaves the queue only after it was
														// executed, and the new last access makes the next
														// action on that terminal wait another full cycle.
														iterTerminalaktion.remove();
														terminal_i.setLetzterZugriffAktionAusfuehren(now);
													}//end if (now.compareTo(naechsterZugriff)>0)
												}//end if(iterTerminalaktion.hasNext())
											}//end if(terminal.device.devicename.equalsIgnoreCase(this.getDevice().devicename))
										}// end while terminal
									} catch (ConcurrentModificationException e) {
										TH_Utility.exceptionlog(e, true, true);
									}
									if(Main.getTestBetriebOhneDeister()) break;
									// Same reply layout and slot mapping as in the KFZ block; only
									// the accepting states and the way results are stored differ.
									TerminalDeister.Kommunikation kommunikationsdaten = this.terminal.deister_ProxSafe.pollingRequest(true);
									String input = kommunikationsdaten.getInput();
									i = input.length();
									if(i>=20) {
	
										int msg = TH_Utility.TH_HexstringToInt(input.substring(10,12));
										int err = TH_Utility.TH_HexstringToInt(input.substring(12,14));
										int loc = TH_Utility.TH_HexstringToInt(input.substring(14,16));
										loc = (loc >>3)+1;
										int rst = TH_Utility.TH_HexstringToInt(input.substring(16,18));
										TH_Utility.TH_HexstringToInt(input.substring(18,20));
	
										if(msg==64) {//PollingRequest																			
											if(err!= 0 && err!= 2 && err!=16 && err!=18) {//Fehlerbyte!											
												System.out.println("Fehler bei PollingRequest: "+err);																										
											}
											else {//Fehler OK
												if(i>=20) {
													if (rst==12) {   //eingelesene Karte auswerten
														String dummyDatentraeger = input.substring(22,38);
														dummyDatentraeger = "00000000000"+TH_Utility.TH_HexstringToInt(dummyDatentraeger.substring(8,16));
														String proxSafeDatentraeger = dummyDatentraeger.substring(dummyDatentraeger.length()-11); 
														System.out.println("Fach / Ausweis: "+loc+" / "+proxSafeDatentraeger);
														KFZ kfz = this.terminal.myKFZManager.getKFZFromAusweis(proxSafeDatentraeger);
														// A vehicle card in its own slot outside state 210
														// leads to 354.
														if(kfz!=null && kfz.getFach()==loc &&  this.status!=this.StatusTagrueckgabeQuittierung) {
															status = StatusFehlerZuerstDatenErfassen;
															hardwareAktuellesFach = loc;
															break;
														}
														// In state 210 the return is stored as event "E"
														// with neuerKilometerstand; the event's vehicle
														// comes from state 1, state 212 or an executed
														// queued action.
														if(kfz!=null && kfz.getFach()==loc && this.status==this.StatusTagrueckgabeQuittierung) {
															System.out.println("KFZ-R\u00fcckgabe(Fach/KFZ): "+loc+"/"+kfz.bezeichnung);			
															ereignis.meldung = "E";
															ereignis.km = neuerKilometerstand;
															ereignis.speichernDS_Buch();
															//neuer km-Stand wird nur gespeichert, wenn abfrage_KM besteht
															if(ereignis.kfz.getAbfrage_KM())ereignis.kfz.kmSpeichern(this.neuerKilometerstand);
															this.terminal.deister_ProxSafe.clearAllLEDs(true);	
															Main.getMyTerminalManager().setKFZStatus(this.terminal, ereignis.kfz, this.neuerKilometerstand);
															status = StatusTagOderPersonalAnzeige; 
															break;
														}
														// Any other card event stores the slot and leads to
														// 351.
														hardwareAktuellesFach = loc; 
														status = StatusFehlerUnbekannterStick;
														break;
													}
													else { //dieser Fall sagt aus, was passiert, wenn das Fach geoffnet bzw. geschlossen wird                               
														if (rst==0) {
															KFZ kfz = this.terminal.myKFZManager.getKFZFromFach(loc);
															// A removal counts only for the slot in
															// eingabeAktuellesFach while waiting in state 108.
															// It is stored as event "A", and the vehicle status
															// gets the event's staff member.
															if(kfz!=null && this.eingabeAktuellesFach==loc && this.status==this.StatusPersonalTagentnahmeQuittierung) {
																System.out.println("KFZ-Entnahme(Fach/KFZ): "+loc+"/"+kfz.bezeichnung);
																ereignis.meldung = "A";
																ereignis.speichernDS_Buch();	
																Main.getMyTerminalManager().setKFZStatus(this.terminal, ereignis.kfz, ereignis.personal);
																status = StatusTagOderPersonalAnzeige; 
																break;
															}														                        
															//nicht angefordertes Fach geoeffnet
															else{
																// A non-matching opened slot is only printed; the
																// state does not change.
																System.out.println("Fehlerhafte Entnahme vom Fach: "+loc);																									
																break;
															}																			                           
														}
													}
												}// end if i>=20
											}																						                        
										}//end if msg==64
									}//end if i>=20
								}//end do while i>=44:							
								while(i>=44);
							}//end if this.status<300:
							Kommunikation kommunikationsdaten = null;
							String datenstring;
							// Per-pass switch of the DamoSafe_1 machine, with the same layout of
							// display and input states as the KFZ machine.
							switch (status) { 
							// Shows the start prompt; setzeAbsperrung and the reset of zaehler run
							// every time this state is entered.
							case 0://Personal oder Tagausweis einlesen									
								counter = 0;
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
								kommunikationsdaten.setReadWartezeit(2000);
								datenstring = "";
								datenstring += ":Mk~:";
								datenstring += this.terminal.Displayformat_NewLine+" Tag oder";
								datenstring += this.terminal.Displayformat_NewLine+" Personalausweis";
								datenstring += this.terminal.Displayformat_NewLine+" erfassen!";
								datenstring += this.terminal.Displayformat_ClearDisplay;
								kommunikationsdaten.setDataOut(datenstring.getBytes());
								//Ausgabe
								if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)){
									this.status = StatusTagOderPersonalEingabe;
								}
								//Absperrung vorbereiten
								this.terminal.deister_ProxSafe.setzeAbsperrung(true, false, false);
								//der Zaehler gibt an, wie lange gewartet wird, bis man in den Ursprungzustand zurückkommt
								zaehler = 0;
								break;
							// Reads a card or key: "#B" selects the slot-first path through 211, a
							// staff card leads to 101, a vehicle card to 201 and anything else to
							// 301.
							case 1://Personal oder Tagausweis eingelesen								
								counter = 0;
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setReadWartezeit(2050);
								if(kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
									String input = new String(kommunikationsdaten.getDataIn());
									if(input.equalsIgnoreCase("#dn")||input.equalsIgnoreCase("#up")||input.equalsIgnoreCase("#bs")) {
										//nichts tun
										break;
									}
									//ereignis-Objekt: Hier wird alles gesammelt
									ereignis = new Ereignis();
									// A new event is created for each input other than navigation,
									// so data from an abandoned dialog is dropped.
									ereignis.terminal_id = this.terminal.id;
									if(input.equalsIgnoreCase("#B")) {
										this.status = StatusTagPlatzAnzeige;
										break;
									}
									datentraeger = this.terminal.getDatentraegerRohwert(input);
									datentraeger = this.terminal.getKartennummerFromRohwert(datentraeger);
									//ausweis wurde eingelesen. Nun wird ueberprueft, ob dieser gueltig ist
									ereignis.ausweis = datentraeger;
									// The lookups fill the event themselves: mode 1 sets
									// ereignis.personal and getKFZFromAusweis sets ereignis.kfz,
									// which the following null checks read.
									this.terminal.myPersonalManager.getPersonalFromAusweis(datentraeger, ereignis, 1);
									if(ereignis.personal!=null) {//Personalausweis
										status = StatusPersonalPlatzAnzeige;
										break;
									}
									else {
										this.terminal.myKFZManager.getKFZFromAusweis(datentraeger, ereignis);
										if(ereignis.kfz!=null) {//KFZ-Ausweis																															
											status = StatusTagPersonalAnzeige;
											break;
										}
										else {
											status = StatusFehlerUngueltigerDatentraeger;
										}
									}
								}//end if kommunizierenReadWrite(Terminal.TimeoutStandard) 
								// Same timeout as the KFZ machine: eleven passes without a
								// recognised card return to the start.
								zaehler++;
								if(zaehler>10) status = StatusTagOderPersonalAnzeige;
								break;
							// The number of slots the staff member may use on this terminal
							// decides whether a slot has to be typed.
							case 101:// Personal: Personalausweis: Platz
								counter = 0;
								anzahlPlaetze = this.terminal.myPersonalManager.getAnzahlPlaetzeFromTerminal(ereignis);
								eingabeAktuellesFach = 0; 
								// 0 slots gives 306. Exactly one slot is taken without a prompt
								// and 102 is entered with eingabeAktuellesFach already set; more
								// slots show the prompt with eingabeAktuellesFach still 0.
								if(anzahlPlaetze==0) {
									status = StatusFehlerUngueltigerPersonalDatentraeger;
									break;
								}
								else if(anzahlPlaetze==1) {
									//nur ein Platz: keine Eingabe noetig
									eingabeAktuellesFach = this.terminal.myPersonalManager.getPlatzNrFromTerminal(ereignis);
									this.terminal.deister_ProxSafe.setzeAbsperrung(true, true, false);									
									status = StatusPersonalPlatzEingabe;
									break;
								}
								else {
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
									datenstring = "";
									datenstring += ":K0:";
									datenstring += this.terminal.Displayformat_NewLine+" Geben Sie den";
									datenstring += this.terminal.Displayformat_NewLine+" Steckplatz ein:";
									datenstring += this.terminal.Displayformat_NewLine+" __";
									datenstring += this.terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									//Ausgabe
									if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										this.terminal.deister_ProxSafe.setzeAbsperrung(true, true, false);
										this.status = StatusPersonalPlatzEingabe;
										break;
									}
								}
								break;
							case 102://Personalausweis: Fach eingeben
								counter = 0;
								kommunikationsdaten = new Kommunikation();
								//ist das Fach bereits bekannt, entfaellt die Eingabe
								kommunikationsdaten.setReadWartezeit(2050);
								// With the slot already known, the short-circuit skips the read
								// and the check below runs in this pass; otherwise the slot is
								// typed. There is no timeout in this state, so it waits until
								// input arrives.
								if(eingabeAktuellesFach!=0||kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
									if(eingabeAktuellesFach==0) {
										String input = new String(kommunikationsdaten.getDataIn());
										//Sonderfall
										if(input.equalsIgnoreCase("#dn")||input.equalsIgnoreCase("#up")) {
											//nichts tun
											break;
										}
										else if(input.equalsIgnoreCase("#bs")) {
											status = StatusTagOderPersonalAnzeige;
											break;
										}
										// Non-numeric input leaves eingabeAktuellesFach at 0, and
										// the lookup below then runs with 0.
										try {eingabeAktuellesFach = Integer.parseInt(input);}													
										catch(NumberFormatException e) {TH_Utility.exceptionlog(e, true, true);}
										catch(NullPointerException e) {TH_Utility.exceptionlog(e, true, true);}
									}
									ereignis.kfz = this.terminal.myKFZManager.getKFZFromFach(eingabeAktuellesFach);
									if(ereignis.kfz!=null) {
										// The permission check receives the vehicle's plan flag;
										// on refusal the vehicle is removed from the event before
										// 305.
										if(!this.terminal.myPersonalManager.berechtigung(eingabeAktuellesFach, ereignis, ereignis.kfz.getAbfrage_Plan())) {
											ereignis.kfz=null;
											status = StatusFehlerKeineBerechtigung;
											break;
										}
										// The optional steps are checked in this order: second
										// card, then mileage, then removal. A vehicle needing both
										// goes from the second card directly to 107 without the
										// mileage display.
										if(ereignis.kfz.getAbfrage_Vieraugenprinzip()) {
											status = StatusPersonalVieraugenprinzipAnzeige;
											break;
										}
										if(ereignis.kfz.getAbfrage_KM()) {
											status = StatusPersonalKMAnzeige;
											break;
										}
										status = StatusPersonalTagentnahmeAnzeige;
										break;
									}
									status = StatusFehlerUngueltigeFachnummer;
									break;
								}
								break;
							// Asks for a second staff card; the id of the second person is cleared
							// before it is read, and the timeout count starts again.
							case 103:// Personalausweis: 4-Augenprinzip
								counter = 0;
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
								kommunikationsdaten.setReadWartezeit(2000);
								datenstring = "";
								datenstring += ":Mk~:";
								datenstring += this.terminal.Displayformat_NewLine+" Personalausweis";
								datenstring += this.terminal.Displayformat_NewLine+" (4-Augenprinzip)";
								datenstring += this.terminal.Displayformat_NewLine+" erfassen!";
								datenstring += this.terminal.Displayformat_ClearDisplay;
								kommunikationsdaten.setDataOut(datenstring.getBytes());
								if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) this.status = StatusPersonalVieraugenprinzipEingabe;
								this.ereignis.personalVieraugenprinzip.id = null;
								zaehler = 0;
								break;
							// Reads the second card with mode 2, which fills
							// ereignis.personalVieraugenprinzip. The same id as the first person,
							// compared ignoring case, gives 309; another person leads to the
							// removal prompt 107.
							case 104://Personalausweis: 4-Augenprinzip einlesen
								counter = 0;
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setReadWartezeit(2050);
								if(kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
									String input = new String(kommunikationsdaten.getDataIn());
									//Sonderfall
									if(input.equalsIgnoreCase("#dn")||input.equalsIgnoreCase("#up")) {
										//nichts tun
										break;
									}
									else if(input.equalsIgnoreCase("#bs")) {
										status = StatusTagOderPersonalAnzeige;
										break;
									}
									else {
										datentraeger = this.terminal.getDatentraegerRohwert(input);
										datentraeger = this.terminal.getKartennummerFromRohwert(datentraeger);
										//zweiter Ausweis fuer das 4-Augenprinzip
										this.terminal.myPersonalManager.getPersonalFromAusweis(datentraeger, ereignis, 2);
										if(ereignis.personalVieraugenprinzip!=null) {//Personalausweis		
											//ist es die gleiche Person?
											if(ereignis.personal.id.compareToIgnoreCase(ereignis.personalVieraugenprinzip.id)==0) {
												status = StatusFehlerVieraugenprinzip;
											}
											else {
												status = StatusPersonalTagentnahmeAnzeige;
											}
											break;
										}
										else {
											status = StatusFehlerUngueltigerDatentraeger;
										}
									}
								}//end if kommunizierenReadWrite(Terminal.TimeoutStandard) 
								// Counts passes without a recognised second card; after eleven the
								// machine returns to 0.
								zaehler++;
								if(zaehler>10) status = StatusTagOderPersonalAnzeige;
								break;
							// Shows the vehicle's current mileage from the event; nothing is
							// typed, and the user confirms in 106.
							case 105://Personalausweis: aktueller km-Stand
								counter = 0;
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
								kommunikationsdaten.setReadWartezeit(2000);
								datenstring = "";
								datenstring += ":K:";
								datenstring += this.terminal.Displayformat_NewLine+" Aktueller";
								datenstring += this.terminal.Displayformat_NewLine+" Kilometerstand:";
								datenstring += this.terminal.Displayformat_NewLine+" "+this.ereignis.kfz.getKM()+" km";
								datenstring += this.terminal.Displayformat_NewLine+" Clear oder Enter.";
								datenstring += this.terminal.Displayformat_ClearDisplay;
								kommunikationsdaten.setDataOut(datenstring.getBytes());
								if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) this.status = StatusPersonalKMEingabe;
								zaehler = 0;
								break;
							// "#bs" cancels, input starting with '_' leads to 107, and eleven
							// passes without either return to 0.
							case 106://Personalausweis: Angabe aktueller km-Stand abwarten, ob quittiert wird
								counter = 0;
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setReadWartezeit(2050);
								if(kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
									String input = new String(kommunikationsdaten.getDataIn());
									//Sonderfall
									if(input.equalsIgnoreCase("#bs")) {
										status = StatusTagOderPersonalAnzeige;
										break;
									}
									else if (kommunikationsdaten.getDataIn()[0]==Enter) {
										status = StatusPersonalTagentnahmeAnzeige;
										break;
									}
								}//end if kommunizierenReadWrite
								zaehler++;
								if(zaehler>10) status = StatusTagOderPersonalAnzeige;
								break;
							// Same removal prompt as in the KFZ machine, using the slot of the
							// event's vehicle; the poll records the removal while status is 108.
							case 107://Personalausweis: "Bitte Schlüssel entnehmen" 
								counter = 0;
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
								kommunikationsdaten.setReadWartezeit(2000);
								datenstring = "";
								datenstring += ":K:";
								datenstring += this.terminal.Displayformat_NewLine+" Entnehmen Sie";
								datenstring += this.terminal.Displayformat_NewLine+" den Schl\u00fcssel";
								datenstring += this.terminal.Displayformat_NewLine+" vom Steckplatz "+ereignis.kfz.getFach()+"!";
								datenstring += this.terminal.Displayformat_ClearDisplay;
								kommunikationsdaten.setDataOut(datenstring.getBytes());
								if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
									status = StatusPersonalTagentnahmeQuittierung;
									this.terminal.deister_ProxSafe.setzeLED(true, ereignis.kfz.getFach(), true, true);
									this.terminal.deister_ProxSafe.setzeRelais(true, ereignis.kfz.getFach(), true, false);
								}											
								break;
							// Any data packet ends the dialog, repeats the LED and relay calls
							// with false and returns to 0.
							case 108://Personalausweis: Quittierung der Schlüssel-Entnahme
								counter = 0;
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setReadWartezeit(2050);
								if(kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
									this.terminal.deister_ProxSafe.setzeLED(true, ereignis.kfz.getFach(), false, true);
									this.terminal.deister_ProxSafe.setzeRelais(true, ereignis.kfz.getFach(), false, true);
									this.status = StatusTagOderPersonalAnzeige;
								}
								break;
							// The vehicle is already in the event, from the vehicle card in state
							// 1 or the slot typed in 212, so only the staff card is requested.
							case 201://Tag: Personalausweis anfordern
								counter = 0;
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
								kommunikationsdaten.setReadWartezeit(2000);
								datenstring = "";
								datenstring += ":Mfk~:";
								datenstring += this.terminal.Displayformat_NewLine+" Personalausweis";
								datenstring += this.terminal.Displayformat_NewLine+" erfassen!";
								datenstring += this.terminal.Displayformat_ClearDisplay;
								kommunikationsdaten.setDataOut(datenstring.getBytes());
								//Ausgabe
								if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) status = StatusTagPersonalQuittierung;
								break;
							// With a valid staff card, the vehicle's query flags pick the next
							// step in the order mileage, reason, cost center, return prompt; an
							// invalid card gives 306.
							case 202://Tag: Personalausweis einlesen
								counter = 0;
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setReadWartezeit(2050);
								if(kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
									String input = new String(kommunikationsdaten.getDataIn());
									//Sonderfall
									if(input.equalsIgnoreCase("#dn")||input.equalsIgnoreCase("#up")) {
										//nichts tun
										break;
									}
									else if(input.equalsIgnoreCase("#bs")) {
										status = StatusTagOderPersonalAnzeige;
										break;
									}
									else {
										datentraeger = this.terminal.getDatentraegerRohwert(input);
										datentraeger = this.terminal.getKartennummerFromRohwert(datentraeger);
										ereignis.ausweis = datentraeger;
										this.terminal.myPersonalManager.getPersonalFromAusweis(datentraeger, ereignis, 1);
										if(ereignis.personal!=null) {
											if(ereignis.kfz.getAbfrage_KM()) {
												status = StatusTagKilometerAnzeige;
												break;
											}
											if(ereignis.kfz.getAbfrage_Grund()) {
												status = StatusTagGrundAnzeige;
												break;
											}
											if(ereignis.kfz.getAbfrage_Kostenst()) {
												status = StatusTagKostenstelleAnzeige;
												break;
											}
											status = StatusTagrueckgabeAnzeige;
											break;
										}
										else {
											status = StatusFehlerUngueltigerPersonalDatentraeger;
										}
									}
								}
								break;
							// Shows the event vehicle's stored mileage next to the input field for
							// the new reading.
							case 203://Tag: neuen km-Stand anfordern
								counter = 0;
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
								kommunikationsdaten.setReadWartezeit(2000);
								datenstring = "";
								datenstring += ":K0:";
								datenstring += this.terminal.Displayformat_NewLine+" (alt: "+ereignis.kfz.getKM()+"km)";
								datenstring += this.terminal.Displayformat_NewLine+" neuer km-Stand:";
								datenstring += this.terminal.Displayformat_NewLine+" _______";
								datenstring += this.terminal.Displayformat_ClearDisplay;
								kommunikationsdaten.setDataOut(datenstring.getBytes());
								if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) this.status = StatusTagKilometerEingabe;
								break;
							// A new reading below the stored one gives 310; afterwards reason and
							// cost center follow if the vehicle asks for them.
							case 204://Tag: neuen km-Stand einlesen
								counter = 0;
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setReadWartezeit(2050);
								if(kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
									String input = new String(kommunikationsdaten.getDataIn());
									//Sonderfall
									if(input.equalsIgnoreCase("#dn")||input.equalsIgnoreCase("#up")) {
										//nichts tun
										break;
									}
									else if(input.equalsIgnoreCase("#bs")) {
										status = StatusTagOderPersonalAnzeige;
										break;
									}
									else {
										neuerKilometerstand = 0;
										try {neuerKilometerstand = Integer.parseInt(input);}
										catch(NumberFormatException e) {TH_Utility.exceptionlog(e, true, true);}
										catch(NullPointerException e) {TH_Utility.exceptionlog(e, true, true);}
										// Example: with a stored 12000, an entry of 11990 gives
										// 310, while 12150 passes and stays in neuerKilometerstand
										// for the "E" event.
										if(neuerKilometerstand<ereignis.kfz.getKM()) {
											status = StatusFehlerKMZuKlein;
											break;
										}
										if(ereignis.kfz.getAbfrage_Grund()) {
											status = StatusTagGrundAnzeige;
											break;
										}
										if(ereignis.kfz.getAbfrage_Kostenst()) {
											status = StatusTagKostenstelleAnzeige;
											break;
										}
										status = StatusTagrueckgabeAnzeige;
									}
								}
								break;
							// Prompts for a reason code with an eight-character input field.
							case 205://Tag: Grund anfordern
								counter = 0;
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
								kommunikationsdaten.setReadWartezeit(2000);
								datenstring = "";
								datenstring += ":K0:";
								datenstring += this.terminal.Displayformat_NewLine+" Grund:";
								datenstring += this.terminal.Displayformat_NewLine+" ________";
								datenstring += this.terminal.Displayformat_ClearDisplay;
								kommunikationsdaten.setDataOut(datenstring.getBytes());
								if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) this.status = StatusTagGrundEingabe;
								break;
							// Reads the reason; "#bs" cancels to 0.
							case 206://Grund einlesen
								counter = 0;
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setReadWartezeit(2050);
								if(kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
									String input = new String(kommunikationsdaten.getDataIn());
									//Sonderfall
									if(input.equalsIgnoreCase("#dn")||input.equalsIgnoreCase("#up")) {
										//nichts tun
										break;
									}
									else if(input.equalsIgnoreCase("#bs")) {
										status = StatusTagOderPersonalAnzeige;
										break;
									}
									else {
										// The reason is parsed as an int and right-aligned in
										// eight characters, so "42" becomes six spaces followed by
										// 42. Non-numeric input leaves ereignis.grund unchanged
										// before the check.
										try {ereignis.grund = String.format("%8s", Integer.parseInt(input.trim()));}
										catch(NumberFormatException e) {TH_Utility.exceptionlog(e, true, true);}
										catch(NullPointerException e) {TH_Utility.exceptionlog(e, true, true);}
										//Gueltigkeit des Grundes ueberpruefen
										if(!Main.myGrundManager.checkGrund(ereignis.grund)) {
											status = StatusFehlerUngueltigerGrund;
											break;
										}
										if(ereignis.kfz.getAbfrage_Kostenst()) {
											status = StatusTagKostenstelleAnzeige;
											break;
										}
										status = StatusTagrueckgabeAnzeige;																										
									}
								}
								break;
							// Prompts for the cost center and appends the staff member's cost
							// center after ESC and "%K", followed by eight BS characters, before
							// the clear sequence.
							case 207://Tag: Kostenstelle anfordern
								counter = 0;
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
								kommunikationsdaten.setReadWartezeit(2000);
								datenstring = "";
								datenstring += ":K,xxxxxxxx:";
								datenstring += this.terminal.Displayformat_NewLine+" Kostenstelle:";
								datenstring += this.terminal.Displayformat_NewLine+" ________";
								datenstring += this.terminal.ESC+"%K"+ereignis.personal.kostenst.trim();
								datenstring += this.terminal.BS;
								datenstring += this.terminal.BS;
								datenstring += this.terminal.BS;
								datenstring += this.terminal.BS;
								datenstring += this.terminal.BS;
								datenstring += this.terminal.BS;
								datenstring += this.terminal.BS;
								datenstring += this.terminal.BS;
								datenstring += this.terminal.Displayformat_ClearDisplay;
								kommunikationsdaten.setDataOut(datenstring.getBytes());
								if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) this.status = StatusTagKostenstelleEingabe;
								break;
							// Trailing underscores of the input field are stripped and the rest is
							// right-aligned in eight characters before the check; an invalid value
							// gives 308.
							case 208://Tag: Kostenst einlesen
								counter = 0;
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setReadWartezeit(2050);
								if(kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
									String input = new String(kommunikationsdaten.getDataIn());
									//Sonderfall
									if(input.equalsIgnoreCase("#dn")||input.equalsIgnoreCase("#up")) {
										//nichts tun
										break;
									}
									else if(input.equalsIgnoreCase("#bs")) {
										status = StatusTagOderPersonalAnzeige;
										break;
									}
									else {
										//nachfolgende Unterstriche entfernen
										try {ereignis.kostenst = String.format("%8s", TH_Utility.TH_TrimFollowingChar(input.trim(),"_"));}
										catch(NumberFormatException e) {TH_Utility.exceptionlog(e, true, true);}
										catch(NullPointerException e) {TH_Utility.exceptionlog(e, true, true);}
										//Gueltigkeit der Kostenstelle ueberpruefen
										if(!Main.myKostenstManager.checkKostenst(ereignis.kostenst)) {
											status = StatusFehlerUngueltigeKostenst;
											break;
										}										
										status = StatusTagrueckgabeAnzeige;
									}
								}
								break;
							// Shows the return prompt; after the write, setzeAbsperrung and
							// setzeLED are called for the slot. The poll completes the return
							// while status is 210.
							case 209://Tag: "Bitte Schlüssel zurückgeben"
								counter = 0;
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
								kommunikationsdaten.setReadWartezeit(2000);
								datenstring = "";
								datenstring += ":K:";
								datenstring += this.terminal.Displayformat_NewLine+" Geben Sie";
								datenstring += this.terminal.Displayformat_NewLine+" den Schl\u00fcssel in";
								datenstring += this.terminal.Displayformat_NewLine+" den Steckplatz "+ereignis.kfz.getFach()+"!";
								datenstring += this.terminal.Displayformat_ClearDisplay;
								kommunikationsdaten.setDataOut(datenstring.getBytes());
								if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
									this.terminal.deister_ProxSafe.setzeAbsperrung(true, true, false);
									this.status = StatusTagrueckgabeQuittierung;
									//LED wird eingeschaltet
									this.terminal.deister_ProxSafe.setzeLED(true, ereignis.kfz.getFach(), true, true);
								}													
								break;
							// Any data packet returns to 0; the "E" event is written only by the
							// poll.
							case 210://Tag:	Angabe, dass die Schlüsselrückgabe erfolgt ist
								counter = 0;
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setReadWartezeit(2050);
								if(kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
									this.status = StatusTagOderPersonalAnzeige;
								}
								break;
							// Slot-first path chosen with "#B" in state 1: prompts for the slot.
							case 211://Tagausweis: Platz
								counter = 0;
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
								kommunikationsdaten.setReadWartezeit(2000);
								datenstring = "";
								datenstring += ":K0:";
								datenstring += this.terminal.Displayformat_NewLine+" Geben Sie den";
								datenstring += this.terminal.Displayformat_NewLine+" Steckplatz ein:";
								datenstring += this.terminal.Displayformat_NewLine+" __";
								datenstring += this.terminal.Displayformat_ClearDisplay;
								kommunikationsdaten.setDataOut(datenstring.getBytes());
								//Ausgabe
								if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
									this.status = StatusTagPlatzQuittierung;
								}
								break;											
							// A slot holding a vehicle leads to the staff card request 201,
							// otherwise 302. Non-numeric input keeps the previous
							// eingabeAktuellesFach for the lookup.
							case 212://Tagausweis: Platz einlesen
								counter = 0;
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setReadWartezeit(2050);
								if(kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
									String input = new String(kommunikationsdaten.getDataIn());
									if(input.equalsIgnoreCase("#dn")||input.equalsIgnoreCase("#up")) {
										break;
									}
									else if(input.equalsIgnoreCase("#bs")) {
										status = StatusTagOderPersonalAnzeige;
										break;
									}
									else {
										try {eingabeAktuellesFach = Integer.parseInt(input);}
										catch(NumberFormatException e) {TH_Utility.exceptionlog(e, true, true);}
										catch(NullPointerException e) {TH_Utility.exceptionlog(e, true, true);}
										ereignis.kfz = this.terminal.myKFZManager.getKFZFromFach(eingabeAktuellesFach);
										if(ereignis.kfz!=null) {
											status = StatusTagPersonalAnzeige;
											break;
										}
										status = StatusFehlerUngueltigeFachnummer;
									}
								}
								break;
							// Error states 301–310 each show one message and move to 399.
							case 301://Fehlermeldung: Dies ist kein gueltiger Ausweis!
								counter = 0;
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
								kommunikationsdaten.setReadWartezeit(2000);
								datenstring = "";
								datenstring += ":K:";
								datenstring += this.terminal.Displayformat_NewLine+" Dies ist kein";
								datenstring += this.terminal.Displayformat_NewLine+" g\u00fcltiger Ausweis!";
								datenstring += this.terminal.Displayformat_NewLine+" Taste dr\u00fccken.";
								datenstring += this.terminal.Displayformat_ClearDisplay;
								kommunikationsdaten.setDataOut(datenstring.getBytes());
								if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) status = StatusFehlerMitTasteQuittieren;
								break;
							case 302://Fehlermeldung: Dies ist kein gueltiger Steckplatz
								counter = 0;
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
								kommunikationsdaten.setReadWartezeit(2000);
								datenstring = "";
								datenstring += ":K:";
								datenstring += this.terminal.Displayformat_NewLine+" Dies ist kein";
								datenstring += this.terminal.Displayformat_NewLine+" g\u00fcltiger Steckplatz!";
								datenstring += this.terminal.Displayformat_NewLine+" Taste dr\u00fccken.";
								datenstring += this.terminal.Displayformat_ClearDisplay;
								kommunikationsdaten.setDataOut(datenstring.getBytes());
								if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) status = StatusFehlerMitTasteQuittieren;
								break;
							case 303://Fehlermeldung: Ungueltiger Kilometerstand
								counter = 0;
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
								kommunikationsdaten.setReadWartezeit(2000);
								datenstring = "";
								datenstring += ":K:";
								datenstring += this.terminal.Displayformat_NewLine+" Ung\u00fcltiger";
								datenstring += this.terminal.Displayformat_NewLine+" Kilometerstand!";
								datenstring += this.terminal.Displayformat_NewLine+" Taste dr\u00fccken.";
								datenstring += this.terminal.Displayformat_ClearDisplay;
								kommunikationsdaten.setDataOut(datenstring.getBytes());
								if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) status = StatusFehlerMitTasteQuittieren;
								break;
							case 304://Fehlermeldung: Dieser Steckplatz ist leer
								counter = 0;
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
								kommunikationsdaten.setReadWartezeit(2000);
								datenstring = "";
								datenstring += ":K:";
								datenstring += this.terminal.Displayformat_NewLine+" Dieser Steckplatz";
								datenstring += this.terminal.Displayformat_NewLine+" ist leer!";
								datenstring += this.terminal.Displayformat_NewLine+" Taste dr\u00fccken.";
								datenstring += this.terminal.Displayformat_ClearDisplay;
								kommunikationsdaten.setDataOut(datenstring.getBytes());
								if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard))  status = StatusFehlerMitTasteQuittieren;
								break;
							case 305://Fehlermeldung: Keine Berechtigung fuer diesen Platz
								counter = 0;
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
								kommunikationsdaten.setReadWartezeit(2000);
								datenstring = "";
								datenstring += ":K:";
								datenstring += this.terminal.Displayformat_NewLine+" Keine Berechtigung";
								datenstring += this.terminal.Displayformat_NewLine+" f\u00fcr diesen Platz!";
								datenstring += this.terminal.Displayformat_NewLine+" Taste dr\u00fccken.";
								datenstring += this.terminal.Displayformat_ClearDisplay;
								kommunikationsdaten.setDataOut(datenstring.getBytes());
								if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) status = StatusFehlerMitTasteQuittieren;
								break;
							// Reached from state 101 when the staff member has no slot on this
							// terminal, and from 202 on an unknown staff card.
							case 306://Fehlermeldung: Dies ist kein gueltiger Personalausweis!
								counter = 0;
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
								kommunikationsdaten.setReadWartezeit(2000);
								datenstring = "";
								datenstring += ":K:";
								datenstring += this.terminal.Displayformat_NewLine+" Dies ist kein g\u00fclter";
								datenstring += this.terminal.Displayformat_NewLine+" Personalausweis!";
								datenstring += this.terminal.Displayformat_NewLine+" Taste dr\u00fccken.";
								datenstring += this.terminal.Displayformat_ClearDisplay;
								kommunikationsdaten.setDataOut(datenstring.getBytes());
								if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard))  status = StatusFehlerMitTasteQuittieren;
								break;
							case 307://Fehlermeldung: Dies ist kein gueltiger Grund!
								counter = 0;
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
								kommunikationsdaten.setReadWartezeit(2000);
								datenstring = "";
								datenstring += ":K:";
								datenstring += this.terminal.Displayformat_NewLine+" Dies ist kein";
								datenstring += this.terminal.Displayformat_NewLine+" g\u00fcltiger Grund!";
								datenstring += this.terminal.Displayformat_NewLine+" Taste dr\u00fccken.";
								datenstring += this.terminal.Displayformat_ClearDisplay;
								kommunikationsdaten.setDataOut(datenstring.getBytes());
								if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) status = StatusFehlerMitTasteQuittieren;
								break;
							case 308://Fehlermeldung: Dies ist keine gueltige Kostenst!
								counter = 0;
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
								kommunikationsdaten.setReadWartezeit(2000);
								datenstring = "";
								datenstring += ":K:";
								datenstring += this.terminal.Displayformat_NewLine+" Dies ist keine";
								datenstring += this.terminal.Displayformat_NewLine+" g\u00fcltige Kostenst.!";
								datenstring += this.terminal.Displayformat_NewLine+" Taste dr\u00fccken.";
								datenstring += this.terminal.Displayformat_ClearDisplay;
								kommunikationsdaten.setDataOut(datenstring.getBytes());
								if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) status = StatusFehlerMitTasteQuittieren;
								break;
							// Reached from 104 when the second card belongs to the same person as
							// the first.
							case 309://Fehlermeldung: Fehler bei 4-Augenprinzip
								counter = 0;
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
								kommunikationsdaten.setReadWartezeit(2000);
								datenstring = "";
								datenstring += ":K:";
								datenstring += this.terminal.Displayformat_NewLine+" Fehler bei";
								datenstring += this.terminal.Displayformat_NewLine+" 4-Augenprinzip";
								datenstring += this.terminal.Displayformat_NewLine+" Taste dr\u00fccken.";
								datenstring += this.terminal.Displayformat_ClearDisplay;
								kommunikationsdaten.setDataOut(datenstring.getBytes());
								if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard))  status = StatusFehlerMitTasteQuittieren;
								break;
							// Reached from 204 when the new reading is below the stored mileage.
							case 310://Fehlermeldung: neuer km-Stand zu gering
								counter = 0;
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
								kommunikationsdaten.setReadWartezeit(2000);
								datenstring = "";
								datenstring += ":K:";
								datenstring += this.terminal.Displayformat_NewLine+" neuer km-Stand";
								datenstring += this.terminal.Displayformat_NewLine+" ist zu gering!";
								datenstring += this.terminal.Displayformat_NewLine+" Taste dr\u00fccken.";
								datenstring += this.terminal.Displayformat_ClearDisplay;
								kommunikationsdaten.setDataOut(datenstring.getBytes());
								if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard))  status = StatusFehlerMitTasteQuittieren;
								break;
							// As in the KFZ machine, 351 and 354 end in 398, while 352 and 353 end
							// in 399.
							case 351://Unbekannter Stick		
								counter = 0;
								// Absperrung
								this.terminal.deister_ProxSafe.setzeAbsperrung(true, true, false);
								// Anzeige
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
								kommunikationsdaten.setReadWartezeit(2000);
								datenstring = "";
								datenstring += this.terminal.Displayformat_NewLine+" Falscher";
								datenstring += this.terminal.Displayformat_NewLine+" Steckplatz ("+hardwareAktuellesFach+")!";
								datenstring += this.terminal.Displayformat_NewLine+" Bitte entfernen!";
								datenstring += this.terminal.Displayformat_ClearDisplay;
								kommunikationsdaten.setDataOut(datenstring.getBytes());
								// Blinken
								this.terminal.deister_ProxSafe.setzeLED(true, hardwareAktuellesFach, true, true);
								this.terminal.deister_ProxSafe.setzeRelais(true, hardwareAktuellesFach, true, false);
								this.terminal.deister_ProxSafe.setzeBeeper(true, true);
								if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) status = StatusFehlerWartenBisStickEntfernt;
								break;
							case 352://Fach noch geoeffnet
								counter = 0;
								// Absperrung
								this.terminal.deister_ProxSafe.setzeAbsperrung(true, true, false);
								// Anzeige
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
								kommunikationsdaten.setReadWartezeit(2000);
								datenstring = "";
								datenstring += ":K:";
								datenstring += this.terminal.Displayformat_NewLine+" Lesefehler";
								datenstring += this.terminal.Displayformat_NewLine+" beim Steckplatz "+hardwareAktuellesFach+"!";
								datenstring += this.terminal.Displayformat_NewLine+" Bitte entfernen und";
								datenstring += this.terminal.Displayformat_NewLine+" Taste dr\u00fccken.";
								datenstring += this.terminal.Displayformat_ClearDisplay;
								kommunikationsdaten.setDataOut(datenstring.getBytes());
								// Blinken
								this.terminal.deister_ProxSafe.setzeLED(true, hardwareAktuellesFach, true, true);
								this.terminal.deister_ProxSafe.setzeRelais(true, hardwareAktuellesFach, true, false);
								this.terminal.deister_ProxSafe.setzeBeeper(true, true);
								if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) status = StatusFehlerMitTasteQuittieren;
								break;
							case 353://Fehlerhafte Entnahme
								counter = 0;
								// Absperrung
								this.terminal.deister_ProxSafe.setzeAbsperrung(true, true, false);
								// Anzeige
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
								kommunikationsdaten.setReadWartezeit(2000);
								datenstring = "";
								datenstring += ":K:";
								datenstring += this.terminal.Displayformat_NewLine+" Fehlerhafte Entnahme";
								datenstring += this.terminal.Displayformat_NewLine+" beim Steckplatz "+hardwareAktuellesFach+"!";
								datenstring += this.terminal.Displayformat_NewLine+" Taste dr\u00fccken.";
								datenstring += this.terminal.Displayformat_ClearDisplay;
								kommunikationsdaten.setDataOut(datenstring.getBytes());
								// Blinken
								this.terminal.deister_ProxSafe.setzeLED(true, hardwareAktuellesFach, true, true);
								this.terminal.deister_ProxSafe.setzeRelais(true, hardwareAktuellesFach, true, false);
								this.terminal.deister_ProxSafe.setzeBeeper(true, true);
								if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) status = StatusFehlerMitTasteQuittieren;
								break;
							case 354://Zuerst Daten erfassen
								counter = 0;
								// Absperrung
								this.terminal.deister_ProxSafe.setzeAbsperrung(true, true, false);
								// Anzeige
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setPakettyp(DeviceThreadTCPWinkhausColor.PakettypData);
								kommunikationsdaten.setReadWartezeit(2000);
								datenstring = "";
								datenstring += ":K:";
								datenstring += this.terminal.Displayformat_NewLine+" Zuerst Daten";
								datenstring += this.terminal.Displayformat_NewLine+" erfassen f\u00fcr";
								datenstring += this.terminal.Displayformat_NewLine+" Platz "+hardwareAktuellesFach+"!";
								datenstring += this.terminal.Displayformat_NewLine+" Bitte entfernen!";
								datenstring += this.terminal.Displayformat_ClearDisplay;
								kommunikationsdaten.setDataOut(datenstring.getBytes());
								// Blinken
								this.terminal.deister_ProxSafe.setzeLED(true, hardwareAktuellesFach, true, true);
								this.terminal.deister_ProxSafe.setzeRelais(true, hardwareAktuellesFach, true, false);
								this.terminal.deister_ProxSafe.setzeBeeper(true, true);
								if(kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) status = StatusFehlerWartenBisStickEntfernt;
								break;
							// Same removal wait as in the KFZ machine, returning to
							// StatusTagOderPersonalAnzeige.
							case 398://warten, bis der Stick entfernt wurde
								counter = 0;
								if(this.terminal.deister_ProxSafe.wartenBisKeyEntfernt(true,hardwareAktuellesFach,2000)) {
									this.status = StatusTagOderPersonalAnzeige;
									this.terminal.deister_ProxSafe.setzeBeeper(true, false);
								}
								break;
							// Ignores the read result: after one key packet or the 15-second wait
							// the machine returns to the start and the beeper is called with
							// false.
							case 399://mit Taste quittieren
								counter = 0;
								kommunikationsdaten = new Kommunikation();
								kommunikationsdaten.setReadWartezeit(15000);
								kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard);
								status = StatusTagOderPersonalAnzeige;
								// Piepser
								this.terminal.deister_ProxSafe.setzeBeeper(true, false);
								break;
							default:break;
							}//end switch(status)
						}//end if terminal instanceof Profitime_DamoSafe_1
						// A 100 ms pause between passes; an InterruptedException ends the inner
						// loop through the catch below.
						sleep(100);
					}//end while(true)
				} catch (InterruptedException e) {
					// After any exception the outer loop resumes with the pause check, the reset
					// to state 0 and a new terminal search; the configuration is not sent again
					// once firsttime is false.
					TH_Utility.exceptionlog(e, true, true);
				}
				catch(Exception e) {TH_Utility.exceptionlog(e, true, true);}
			}
			// Only the kill flag without a pause ends the thread. Every other way out of the inner
			// loop restarts it.
			if(Main.myDeviceThreadManager.getKillingAllThreads() && !Main.myDeviceThreadManager.getVoruebergehend()) {
				break;//while
			}
		}//end while(true)					
	}//end function run
}
