/*
 * Runs one device thread that operates a key-cabinet terminal. It finds its terminal object by
 * device name, sends a one-time configuration sequence, then loops every 100 ms through two steps:
 * it polls the cabinet for key insert and removal events, then advances a numbered dialog on the
 * terminal's display. The terminal's class selects one of two dialog variants. The vehicle-key
 * variant writes Buchung records; the tag variant fills Ereignis objects and also runs queued
 * actions. The inner Kommunikation class frames each display write and acknowledges each packet
 * the terminal sends.
 */
package communication;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

import javax.comm.PortInUseException;

/**
 * One instance serves one terminal. run() picks it by comparing each terminal's device name with
 * this.getDevice().devicename. The inner Kommunikation objects read the same terminal, status and
 * counter fields, so they belong to this thread and are only usable after that lookup has set the
 * terminal.
 */
public class DeviceThreadTMC_ProxSafe extends DeviceThread {

	/**
	 * Set by the lookup in run() to the terminal whose device name matches this thread's device.
	 * All dialog code and every Kommunikation exchange dereference it. If no name matches, the
	 * field keeps whatever it held before.
	 */
	TMC_ProxSafe terminal = (TMC_ProxSafe) null;

	/**
	 * Packet-type codes for the first byte of a frame. kommunizierenWriteRead writes 2, 3 or 6 as
	 * given. kommunizierenReadWrite answers every received frame with a frame whose first byte is
	 * 4, and reports success only when the received frame was type 3.
	 */
	static int PakettypInit = 2;
	static int PakettypData = 3;
	static int PakettypAck = 4;
	static int Pakettyp = 5;
	static int PakettypCmd = 6;

	/**
	 * Dialog states of the vehicle-key flow. 0 and 1 wait for a card, 101 to 106 form the staff
	 * removal path, 201 to 206 the vehicle return path, and values from 301 up are error screens.
	 * The fields are not final, so the switch statements repeat the same numbers as literal case
	 * labels, and a value changed here must be changed there too.
	 */
	static int StatusKFZOderPersonalAnzeige = 0;
	static int StatusKFZOderPersonalEingabe = 1;
	static int StatusPersonalFachAnzeige = 101;
	static int StatusPersonalFachEingabe = 102;
	static int StatusPersonalKilometerAnzeige = 103;
	static int StatusPersonalKilometerQuittierung = 104;
	static int StatusPersonalSchluesselentnahmeAnzeige = 105;
	static int StatusPersonalSchluesselentnahmeQuittierung = 106;
	static int StatusKFZKilometerAnzeige = 201;
	static int StatusKFZKilometerEingabe = 202;
	static int StatusKFZGefahreneKilometerAnzeige = 203;
	static int StatusKFZGefahreneKilometerQuittierung = 204;
	static int StatusKFZSchluesselrueckgabeAnzeige = 205;
	static int StatusKFZSchluesselrueckgabeQuittierung = 206;
	/**
	 * The tag-flow states reuse the numbers of the vehicle-key states (0, 1, 101 and up, 201 and
	 * up). Which meaning applies depends only on which instanceof branch in run() reads status.
	 */
	static int StatusTagOderPersonalAnzeige = 0;
	static int StatusTagOderPersonalEingabe = 1;
	static int StatusPersonalPlatzAnzeige = 101;
	static int StatusPersonalPlatzEingabe = 102;
	static int StatusPersonalVieraugenprinzipAnzeige = 103;
	static int StatusPersonalVieraugenprinzipEingabe = 104;
	static int StatusPersonalKMAnzeige = 105;
	static int StatusPersonalKMEingabe = 106;
	static int StatusPersonalTagentnahmeAnzeige = 107;
	static int StatusPersonalTagentnahmeQuittierung = 108;
	static int StatusTagPersonalAnzeige = 201;
	static int StatusTagPersonalQuittierung = 202;
	static int StatusTagKilometerAnzeige = 203;
	static int StatusTagKilometerEingabe = 204;
	static int StatusTagGrundAnzeige = 205;
	static int StatusTagGrundEingabe = 206;
	static int StatusTagKostenstelleAnzeige = 207;
	static int StatusTagKostenstelleEingabe = 208;
	static int StatusTagrueckgabeAnzeige = 209;
	static int StatusTagrueckgabeQuittierung = 210;
	static int StatusTagPlatzAnzeige = 211;
	static int StatusTagPlatzQuittierung = 212;
	/**
	 * Every error state is 300 or above. Both polling blocks run only while status is below 300,
	 * so an error screen cannot be replaced by a new insert or removal event until the dialog has
	 * gone back to state 0.
	 */
	static int StatusFehlerUngueltigerDatentraeger = 301;
	static int StatusFehlerUngueltigerPersonalDatentraeger = 306;
	static int StatusFehlerUngueltigeFachnummer = 302;
	static int StatusFehlerUngueltigeKilometereingabe = 303;
	static int StatusFehlerFachLeer = 304;
	static int StatusFehlerKeineBerechtigung = 305;
	static int StatusFehlerUngueltigerGrund = 307;
	static int StatusFehlerUngueltigeKostenst = 308;
	static int StatusFehlerVieraugenprinzip = 309;
	static int StatusFehlerKMZuKlein = 310;
	static int StatusFehlerUnbekannterStick = 351;
	static int StatusFehlerFachNichtGeschlossen = 352;
	static int StatusFehlerFehlerhafteEntnahme = 353;
	static int StatusFehlerZuerstDatenErfassen = 354;
	/**
	 * 398 waits for the key to leave hardwareAktuellesFach, and 399 waits for any key press. Every
	 * error screen ends in one of these two states, and both lead back to state 0.
	 */
	static int StatusFehlerWartenBisStickEntfernt = 398;
	static int StatusFehlerMitTasteQuittieren = 399;
	/**
	 * Compared with the first payload byte in the mileage confirmation states. Any other first
	 * byte leaves those states unchanged.
	 */
	static int Enter = 95;
	
	/**
	 * Mileage typed in the vehicle-return or tag dialog. It is reset to 0 before each entry and
	 * for vehicles that need no entry. It is copied into the booking record or the Ereignis when
	 * the key is put back.
	 */
	int neuerKilometerstand = 0;
	/**
	 * Slot reported by the hardware in the polling event that led to an error screen. The 351 to
	 * 354 screens show it and light its LED, and state 398 waits until its key has been removed.
	 */
	int hardwareAktuellesFach = 0;
	/**
	 * Slot chosen by the user, by the single-slot shortcut or by a queued action. A removal event
	 * is booked only when the polled slot equals this value.
	 */
	int eingabeAktuellesFach = 0;
	private int status = 0;
	/**
	 * Counts passes through the card-input states that end without a recognised card, whether from
	 * an empty read or an unknown card. Above 10, the dialog falls back to its start screen, which
	 * redraws the prompt and clears the count.
	 */
	private int zaehler = 0;
	/**
	 * Number of slots the tag flow finds for the current staff card. 0 raises the invalid-card
	 * screen, 1 skips the slot prompt, and more shows it.
	 */
	int anzahlPlaetze = 0;
	/**
	 * Card number from the last card input, reduced from the raw payload. Both vehicle-key
	 * bookings append it after their fixed fields.
	 */
	String datentraeger = "";

	/**
	 * Current staff member and vehicle of the vehicle-key flow. The tag flow keeps its equivalents
	 * inside ereignis instead.
	 */
	Personal aktuellesPersonal;
	KFZ aktuellesKFZ;
	/**
	 * Event record of the tag flow. Each card read in state 1 and each queued action creates a
	 * fresh one. It gathers staff, vehicle, card, reason, cost centre and mileage until
	 * speichernDS_Buch() writes it.
	 */
	Ereignis ereignis;
	
	/**
	 * Pass counter for the vehicle-key slot entry in state 102. Every other numbered state clears
	 * it, so it counts only consecutive passes in that one state.
	 */
	int counter = 0;

	/**
	 * Guards the configuration sequence in run(). It is cleared only after the whole sequence has
	 * gone out, so a later restart of the outer loop does not resend it.
	 */
	boolean firsttime = true;
	
	@Override
	public void run() {
		// Outer loop: each pass resets the dialog, looks up the terminal and runs the inner loop
		// until shutdown or an exception. It is left only through the check at its end.
		while (true) {
			// Bei vorübergehender Pause wird eine Minute gewartet, wie im DeviceThread.
			if (Main.myDeviceThreadManager.getVoruebergehend()) TH_Utility.TH_sleep(60000);
			// Every restart begins at state 0, including one after an exception, so a
			// half-finished dialog is dropped without a booking.
			status = StatusKFZOderPersonalAnzeige;
			// In test mode no device is touched, and the thread only sleeps for a second per pass.
			if (Main.getTestBetrieb()) {
				TH_Utility.TH_sleep(1000);
			} else {
				try {
					/*****************************************************************************
					 * Terminalobjekt holen
					 *****************************************************************************/
					try {
						// Walks the shared terminal list to find the one wired to this thread's
						// device. If the list changes during the walk, the
						// ConcurrentModificationException is logged below, and the inner loop then
						// runs with whatever terminal already holds.
						Iterator iterator = Main.getMyTerminalManager().getVector().iterator();
						while (iterator.hasNext()) {
							Terminal terminalObject = (Terminal) iterator.next();
							if (terminalObject.device.devicename.equalsIgnoreCase(this.getDevice().devicename)) {
								terminal = (TMC_ProxSafe) terminalObject;

								/*****************************************************************************
								 * Versionsabfrage
								 *****************************************************************************/
								if (!Main.getTestBetriebOhneDeister()) {
									// The version request is sent on every pass of the outer loop,
									// unlike the configuration below, which runs once.
									terminal.deister_ProxSafe.getVersion(true);
								}
								/*****************************************************************************
								 * Terminal initialisieren
								 *****************************************************************************/
								if (firsttime) {
									// Each configuration string is written with
									// kommunizierenWriteRead, which also reads one reply.
									// kommunizierenReadWrite then reads the terminal's next packet
									// and acknowledges it. A 250 ms sleep follows each command.
									// One Kommunikation object is reused for all five strings, so
									// setDataOut replaces the payload each time.
									Kommunikation kommunikationsdaten = new Kommunikation();
									String datenstring = "";
									
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
									datenstring = "OFFLINE";
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									// kommunizierenWriteRead returns true on every path, so this
									// line is always printed. Only the ReadWrite result below
									// depends on the terminal having sent a data packet.
									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
											System.out.println(datenstring + ": kommunizierenWriteRead(): ja");
									}
									if (kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
											System.out.println(datenstring + ": kommunizierenReadWrite(): ja");
									}

									TH_Utility.TH_sleep(250);

									datenstring = "CFG 18 2";
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
											System.out.println(datenstring + ": kommunizierenWriteRead(): ja");
									}
									if (kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
											System.out.println(datenstring + ": kommunizierenReadWrite(): ja");
									}

									TH_Utility.TH_sleep(250);

									datenstring = "CFG 66 0";
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
											System.out.println(datenstring + ": kommunizierenWriteRead(): ja");
									}
									if (kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
											System.out.println(datenstring + ": kommunizierenReadWrite(): ja");
									}

									TH_Utility.TH_sleep(250);

									datenstring = "CFG 45 0";
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
											System.out.println(datenstring + ": kommunizierenWriteRead(): ja");
									}
									if (kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
											System.out.println(datenstring + ": kommunizierenReadWrite(): ja");
									}

									TH_Utility.TH_sleep(250);

									datenstring = "ONLINE";
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
											System.out.println(datenstring + ": kommunizierenWriteRead(): ja");
									}
									if (kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
											System.out.println(datenstring + ": kommunizierenReadWrite(): ja");
									}

									TH_Utility.TH_sleep(250);
									
									// Cleared only after all five strings have gone out. An
									// exception part-way through is caught by the outer catch, and
									// the whole sequence repeats on the next pass.
									firsttime = false;
								}
								// Stops the search at the first match, so a later terminal with
								// the same device name is never used.
								break;
							}
						}
					} catch (ConcurrentModificationException cme) {
						TH_Utility.exceptionlog(cme, true, true);
					}

					// Inner loop: one polling step and one dialog step per pass, then a 100 ms
					// sleep at the bottom.
					while (true) {
						// On global shutdown, the serial port is closed if it is open and the
						// inner loop ends. The exit check of the outer loop then decides whether
						// the thread stops or starts over.
						if (Main.myDeviceThreadManager.getKillingAllThreads()) {
							if (terminal.device.getPortOpened(terminal.commDefinition)) {
								terminal.device.close();
							}
							break;
						}

						/*****************************************************************************
						 * KFZ-Schluesselbox
						 *****************************************************************************/
						if (terminal instanceof Profitime_DamoSafe_KFZ) {
							/*****************************************************************************
							 * Einlesen und bearbeiten von Polling-Request
							 *****************************************************************************/
							if (status < 300) {
								// Drains polling replies. A reply shorter than 20 characters ends
								// the loop at once. A reply of 44 or more characters leads to
								// another poll unless an event was handled. Every handled event
								// leaves the loop, so the dialog switch below reacts to the new
								// status in the same pass.
								int lenInput;
								do {
									// pollingRequest(true) returns the controller's reply.
									// getInput() gives it as text, which is parsed below by fixed
									// character positions.
									TerminalDeister.Kommunikation kommunikationsdaten = terminal.deister_ProxSafe.pollingRequest(true);
									
									String input = kommunikationsdaten.getInput();
									lenInput = input.length();
									if (lenInput < 20) { // Antworteinheit sehr kurz, dann abbrechen
										break;
									}
									
									// The reply is read as fixed two-character fields starting at
									// offset 10: message id, error, reading position, result and
									// status. TH_HexstringToInt converts each field.
									int msg = TH_Utility.TH_HexstringToInt(input.substring(10, 12)); // 0x40 = PollingRequest
									int err = TH_Utility.TH_HexstringToInt(input.substring(12, 14));
									int loc = TH_Utility.TH_HexstringToInt(input.substring(14, 16)); // Lesestelle
									// Turns the reading position into a 1-based slot number from
									// the bits above the lowest three. A raw value of 0x10 (16)
									// gives 16 >> 3 = 2, plus 1, so slot 3. Raw values 0 to 7 all
									// give slot 1.
									loc = (loc >> 3) + 1;
									int rst = TH_Utility.TH_HexstringToInt(input.substring(16, 18)); // Ergebnis
									int mst = TH_Utility.TH_HexstringToInt(input.substring(18, 20)); // Status

									if (msg == 0x40) {
										// Only these four error codes count as usable. Any other
										// code is printed and the reply is ignored. The single |
										// is a non-short-circuit OR, which gives the same result
										// here as ||.
										if (err == 0 | err == 2 | err == 0x10 | err == 0x12) {

											if (lenInput >= 20) {
												if (rst == 0x0c) { // Transponder wird gelesen

													// The transponder id is built from the 16 characters
													// at offset 22. The last 8 of them are converted to
													// a number, which is left-padded to 11 digits. If
													// the conversion yields 1234, the padded text is
													// 000000000001234 and its last 11 characters give
													// 00000001234.
													String dummyDatentraeger = input.substring(22, 38);
													dummyDatentraeger = "00000000000" + TH_Utility.TH_HexstringToInt(dummyDatentraeger.substring(8, 16));
													String proxSafeDatentraeger = dummyDatentraeger.substring(dummyDatentraeger.length() - 11);

													System.out.println("Fach / Ausweis: " + loc + " / " + proxSafeDatentraeger);

													// The key is looked up by its transponder id.
													// kfz.getFach() is the slot the vehicle is assigned
													// to, and it is compared with loc, the slot where
													// the key was seen.
													KFZ kfz = terminal.myKFZManager.getKFZFromAusweis(proxSafeDatentraeger);
													// Order matters: a vehicle key seen in its own slot
													// counts as a return only while the dialog waits in
													// state 206 for that vehicle. At any other time the user must first
													// enter data, so 354 is raised and the slot is kept
													// for the error screen. The next check books the
													// return for state 206.
													if ((kfz != null) && (kfz.getFach() == loc) && (status != StatusKFZSchluesselrueckgabeQuittierung)) { // geht nicht, weil man zuerst Daten eingeben muss
														status = StatusFehlerZuerstDatenErfassen;
														hardwareAktuellesFach = loc;
														break;
													}

													// All four conditions must hold for a return
													// booking, including that the key belongs to
													// aktuellesKFZ, the vehicle whose card started this
													// dialog. A key read in its own slot while a
													// different vehicle is open in the dialog falls
													// through to the 351 screen below.
													if ((kfz != null) && (kfz.getFach() == loc) && (kfz == aktuellesKFZ) && (status == StatusKFZSchluesselrueckgabeQuittierung)) {
														System.out.println("KFZ-Rueckgabe(Fach/KFZ): " + loc + "/" + kfz.bezeichnung);

														// The terminal id defaults to 0 and stays 0 if the
														// terminal number is null or not numeric. That
														// failure is only logged.
														Buchung buchung = new Buchung(); // Buchung-Datensatz erstellen
														buchung.setTerminal_id(0);
														try {
															buchung.setTerminal_id(Integer.parseInt(terminal.getTerminalnummer()));
														} catch (NumberFormatException nfe) {
															TH_Utility.exceptionlog(nfe, true, true);
														} catch (NullPointerException npe) {
															TH_Utility.exceptionlog(npe, true, true);
														}
														// The read-out time is the current time in epoch
														// milliseconds. The record text takes its date and
														// time from a second Calendar created just after it.
														buchung.setAusgelesen(Calendar.getInstance().getTimeInMillis());
														Calendar now = Calendar.getInstance();
														String daten = "";

														// Builds the fixed-width return record: !61,
														// terminal number, medium type 2, six zeros, the
														// 8-digit vehicle id, YYMMDDhhmmss, S, old and new
														// mileage as six digits each, two spaces, the
														// 2-digit slot, 1, the card number, then XX.
														// DecimalFormat pads with zeros but never truncates,
														// so a value wider than its mask makes the record
														// longer.
														try {
															daten = daten + "!" + "61";
															daten = daten + terminal.getTerminalnummer();
															daten = daten + "2"; // Datentraegerart
															daten = daten + "000000"; // Transponder_Id (intern)
															// A non-numeric vehicle id throws here. The catch
															// below logs it, and the record saved is the prefix
															// built up to this point.
															daten = daten + (new DecimalFormat("00000000")).format(Integer.parseInt(kfz.id)); // Transponder_LogischeNr
															daten = daten + (new DecimalFormat("00")).format(now.get(Calendar.YEAR) % 100);
															// Calendar months are zero-based, so month index 0
															// is written as 01 and index 11 as 12.
															daten = daten + (new DecimalFormat("00")).format(now.get(Calendar.MONTH) + 1);
															daten = daten + (new DecimalFormat("00")).format(now.get(Calendar.DATE));
															daten = daten + (new DecimalFormat("00")).format(now.get(Calendar.HOUR_OF_DAY));
															daten = daten + (new DecimalFormat("00")).format(now.get(Calendar.MINUTE));
															daten = daten + (new DecimalFormat("00")).format(now.get(Calendar.SECOND));
															daten = daten + "S"; // Meldungstyp
															daten = daten + (new DecimalFormat("000000")).format(kfz.getKMStand()); // Kilometerstand alt
															// neuerKilometerstand holds the value typed in state
															// 202, or 0 when the vehicle needs no mileage entry.
															daten = daten + (new DecimalFormat("000000")).format(neuerKilometerstand); // Kilometerstand neu
															daten = daten + "  "; // Info_Schluesselinhaber
															daten = daten + (new DecimalFormat("00")).format(kfz.getFach()); // Platz_Nr
															daten = daten + "1"; // Datentraegerinhaber
															daten = daten + datentraeger;
															daten = daten + "XX";
														} catch (NumberFormatException nfe) {
															TH_Utility.exceptionlog(nfe, true, true);
														} catch (NullPointerException npe) {
															TH_Utility.exceptionlog(npe, true, true);
														}

														buchung.setDaten(daten);
														buchung.setTerminal_typ(terminal.typ);
														// The record is saved before the LEDs are cleared
														// and before setKFZStatus receives the new mileage.
														// The dialog then returns to state 0, and the break
														// lets the switch draw the start screen in this same
														// pass.
														buchung.speichernInDatei(); // Buchung-Datensatz in Datei speichern

														// Clears every slot LED, including the one switched
														// on for the return in state 205.
														terminal.deister_ProxSafe.clearAllLEDs(true);
														
														// For a return, setKFZStatus receives the vehicle
														// and the new mileage. The removal branch below
														// calls it with the staff member instead.
														Main.getMyTerminalManager().setKFZStatus(terminal, aktuellesKFZ, neuerKilometerstand);
														status = StatusKFZOderPersonalAnzeige; // zum Anfang des Programms
														break;
													}

													// Fach/KFZ nicht stimmig
													hardwareAktuellesFach = loc;
													status = StatusFehlerUnbekannterStick;
													break;
												}

												// A removal is matched by slot alone: the vehicle
												// comes from getKFZFromFach(loc). A booking needs
												// that slot to equal the one chosen in state 102,
												// and state 106 must be waiting for it.
												if (rst == 0) { // Transponder wird entnommen

													KFZ kfz = terminal.myKFZManager.getKFZFromFach(loc);

													if ((kfz != null) && (eingabeAktuellesFach == loc) && (status == StatusPersonalSchluesselentnahmeQuittierung)) {
														System.out.println("KFZ-Entnahme(Fach/KFZ): " + loc + "/" + kfz.bezeichnung);

														Buchung buchung = new Buchung(); // Buchung-Datensatz erstellen
														buchung.setTerminal_id(0);
														try {
															buchung.setTerminal_id(Integer.parseInt(terminal.getTerminalnummer()));
														} catch (NumberFormatException nfe) {
															TH_Utility.exceptionlog(nfe, true, true);
														} catch (NullPointerException npe) {
															TH_Utility.exceptionlog(npe, true, true);
														}
														buchung.setAusgelesen(Calendar.getInstance().getTimeInMillis());
														Calendar now = Calendar.getInstance();
														String daten = "";

														try {
															daten = daten + "!" + "61";
															daten = daten + terminal.getTerminalnummer();
															daten = daten + "2"; // Datentraegerart
															daten = daten + "000000"; // Transponder_Id (intern)
															// The removal record stores the staff id where the
															// return record stores the vehicle id.
															// aktuellesPersonal is set for every removal,
															// because only a staff card in state 1 leads to
															// state 101.
															daten = daten + (new DecimalFormat("00000000")).format(Integer.parseInt(aktuellesPersonal.id)); // Transponder_LogischeNr (Personal_Id)
															daten = daten + (new DecimalFormat("00")).format(now.get(Calendar.YEAR) % 100);
															daten = daten + (new DecimalFormat("00")).format(now.get(Calendar.MONTH) + 1);
															daten = daten + (new DecimalFormat("00")).format(now.get(Calendar.DATE));
															daten = daten + (new DecimalFormat("00")).format(now.get(Calendar.HOUR_OF_DAY));
															daten = daten + (new DecimalFormat("00")).format(now.get(Calendar.MINUTE));
															daten = daten + (new DecimalFormat("00")).format(now.get(Calendar.SECOND));
															// Type R record: after the old mileage comes the
															// vehicle id padded to six digits, and the holder
															// field is " 1" instead of two spaces.
															daten = daten + "R"; // Meldungstyp
															daten = daten + (new DecimalFormat("000000")).format(kfz.getKMStand()); // Kilometerstand alt
															daten = daten + (new DecimalFormat("000000")).format(Integer.parseInt(kfz.id)); // ID
															daten = daten + " 1"; // Info_Schluesselinhaber
															daten = daten + (new DecimalFormat("00")).format(kfz.getFach()); // Platz_Nr
															daten = daten + "1"; // Datentraegerinhaber
															daten = daten + datentraeger;
															daten = daten + "XX";
														} catch (NumberFormatException nfe) {
															TH_Utility.exceptionlog(nfe, true, true);
														} catch (NullPointerException npe) {
															TH_Utility.exceptionlog(npe, true, true);
														}

														buchung.setDaten(daten);
														buchung.setTerminal_typ(terminal.typ);
														buchung.speichernInDatei(); // Buchung-Datensatz in Datei
																					// speichern

														Main.getMyTerminalManager().setKFZStatus(terminal, aktuellesKFZ,	aktuellesPersonal);
														status = StatusKFZOderPersonalAnzeige; // zum Anfang des Programms
														break;
													}

													// Any other removal is printed and nothing else,
													// including one at the wrong slot or outside state
													// 106. The status stays as it was.
													System.out.println("Fehlerhafte Entnahme vom Fach: " + loc);
													break;

												} // if RC=12 oder 0
											} // lenInput>=20

										} else {
											System.out.println("Fehler bei PollingRequest: " + err);
										}

									} // 0x40, PollingRequest
								} while (lenInput >= 44);
							} // if status < 300

							/*****************************************************************************
							 * Benutzeraktion
							 *****************************************************************************/
							Kommunikation kommunikationsdaten;
							// Dialog step. Each case either writes a screen with
							// kommunizierenWriteRead and moves to the matching input state, or
							// reads one terminal packet with kommunizierenReadWrite and acts on
							// it. WriteRead returns true on every path, so display states always
							// advance after one pass.
							switch (status) {
								case 0: { // StatusKFZOderPersonalAnzeige

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
									
									// Screens begin with a prefix between colons (here :Mfk~:,
									// elsewhere :K0: or :K:) that is sent unchanged. The text
									// lines are joined with terminal.Displayformat_NewLine and
									// closed with Displayformat_ClearDisplay.
									String datenstring = ":Mfk~:"
											+ terminal.Displayformat_NewLine + " KFZ-Ausweis oder"
											+ terminal.Displayformat_NewLine + " Personalausweis"
											+ terminal.Displayformat_NewLine + " erfassen!"
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());

									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusKFZOderPersonalEingabe;
									} 
									
									// Runs each time the start screen is drawn with (true, false,
									// false). The slot-entry, return and hardware-error states
									// call setzeAbsperrung with (true, true, false) instead.
									terminal.deister_ProxSafe.setzeAbsperrung(true, false, false);
									// Clearing zaehler here gives state 1 a full count of eleven
									// passes each time the prompt is shown.
									zaehler = 0;
									break;
								}
								// Card input. Navigation keys are skipped. A staff card leads to
								// slot entry, a vehicle card to mileage entry or straight to the
								// return prompt, and any other card to 301.
								case 1: { // StatusKFZOderPersonalEingabe

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setReadWartezeit(2050); // 2 seconds waittime
									// The result is true only when a data packet arrived, was
									// acknowledged and had its payload copied to getDataIn(). An
									// empty or non-data read leaves the state unchanged and counts
									// towards the limit below.
									if (kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {

										String input = new String(kommunikationsdaten.getDataIn());
										// The up, down and backspace keys leave the state
										// unchanged without raising zaehler, because the break
										// leaves the switch before the count.
										if (
											input.equalsIgnoreCase("#dn")
											|| input.equalsIgnoreCase("#up")
											|| (input.equalsIgnoreCase("#bs")))
										{
											break;
										}

										// The raw payload is reduced first to the card's raw value
										// and then to the card number used for every lookup.
										datentraeger = terminal.getDatentraegerRohwert(input);
										datentraeger = terminal.getKartennummerFromRohwert(datentraeger);

										// Staff cards are checked before vehicle cards, so a card
										// number known to both managers starts the staff removal
										// path.
										aktuellesPersonal = terminal.myPersonalManager.getPersonalFromAusweis(datentraeger);
										if (aktuellesPersonal != null) {
											status = StatusPersonalFachAnzeige;
											break;
										}
										aktuellesKFZ = terminal.myKFZManager.getKFZFromAusweis(datentraeger);
										if (aktuellesKFZ != null) {
											// A vehicle that needs no mileage entry skips states
											// 201 to 204 and goes straight to the return prompt
											// with mileage 0.
											if(aktuellesKFZ.getKeineKMEingabe()) {
												status = StatusKFZSchluesselrueckgabeAnzeige;
												neuerKilometerstand = 0;
												break;
											}
											status = StatusKFZKilometerAnzeige;
											break;
										}
										status = StatusFehlerUngueltigerDatentraeger;
									}
									// Reached after an empty read or an unknown card. The eleventh
									// such pass (zaehler 11) forces state 0, which also overrides
									// a 301 set in the same pass.
									zaehler++;
									if (zaehler > 10) {
										status = StatusKFZOderPersonalAnzeige;
									}
									break;
								}
								case 101: { // StatusPersonalFachAnzeige

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
									
									String datenstring = ":K0:"
											+ terminal.Displayformat_NewLine + " Geben Sie den"
											+ terminal.Displayformat_NewLine + " Steckplatz ein:"
											+ terminal.Displayformat_NewLine + " __"
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());

									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										terminal.deister_ProxSafe.setzeAbsperrung(true, true, false);
										status = StatusPersonalFachEingabe; // eingabe terminieren
									} 
									break;
								}
								case 102: { // StatusPersonalFachEingabe

									// Counts passes in this state. On the sixth pass (counter 6)
									// the state becomes 302, but input read later in the same pass
									// can still set a different state.
									counter++;
									if (counter > 5) { // nach mehr als 5 Durchlaeufen abbrechen
										status = StatusFehlerUngueltigeFachnummer;
									}

									kommunikationsdaten  = new Kommunikation();
									kommunikationsdaten.setReadWartezeit(2050); // 2 seconds waittime
									if (kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
										
										String input = new String(kommunikationsdaten.getDataIn());
										if (
											input.equalsIgnoreCase("#dn")
											|| input.equalsIgnoreCase("#up"))
										{
											// do nothing
										} else if (input.equalsIgnoreCase("#bs")) {
											status = StatusKFZOderPersonalAnzeige;
										} else {
											// Reset first, so non-numeric input leaves slot 0,
											// which then goes through the permission and slot
											// checks like any other number.
											eingabeAktuellesFach = 0;
											try {
												eingabeAktuellesFach = Integer.parseInt(input);
											} catch (NumberFormatException nfe) {
												TH_Utility.exceptionlog(nfe, true, true);
											} catch (NullPointerException npe) {
												TH_Utility.exceptionlog(npe, true, true);
											}

											// Permission is checked before the slot is looked up,
											// so an unauthorised slot shows 305 even when it holds
											// no vehicle.
											if (!aktuellesPersonal.relaisberechtigung(eingabeAktuellesFach)) {
												status = StatusFehlerKeineBerechtigung;
											} else {
												// The slot's vehicle becomes aktuellesKFZ. A vehicle
												// flagged for no mileage entry skips the mileage
												// screens, and a slot without a vehicle gives 302.
												aktuellesKFZ = terminal.myKFZManager.getKFZFromFach(eingabeAktuellesFach);
												if (aktuellesKFZ != null) {
													if(aktuellesKFZ.getKeineKMEingabe()) {
														status = StatusPersonalSchluesselentnahmeAnzeige;
													} else {
														status = StatusPersonalKilometerAnzeige;
													}
												} else {
													status = StatusFehlerUngueltigeFachnummer;
												}
											}
										}
									}
									
									break;
								}
								// Shows the stored mileage only. In state 104 the user presses
								// Enter to go on or #bs to cancel, and nothing is typed.
								case 103: { // StatusPersonalKilometerAnzeige

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);

									String datenstring = ":K:"
											+ terminal.Displayformat_NewLine + " Aktueller"
											+ terminal.Displayformat_NewLine + " Kilometerstand:"
											+ terminal.Displayformat_NewLine + " " + aktuellesKFZ.getKMStand() + " km"
											+ terminal.Displayformat_NewLine + " Clear oder Enter."
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									
									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusPersonalKilometerQuittierung; // Quittierung oder Entnahme
									}
									
									break;
								}
								case 104: { // StatusPersonalKilometerQuittierung

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setReadWartezeit(2050); // 2 seconds waittime
									if (kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
										
										String input = new String(kommunikationsdaten.getDataIn());
										if (input.equalsIgnoreCase("#bs")) { // Abbruch mit BS
											status = StatusKFZOderPersonalAnzeige;
										} else { // Abschluss mit ENTER
											
											// Once #bs is ruled out, the first payload byte
											// decides: only Enter moves on, and any other key
											// leaves the screen waiting.
											if (kommunikationsdaten.getDataIn()[0] == Enter) { // Enter betaetigt
												status = StatusPersonalSchluesselentnahmeAnzeige;
											}
										}
									}
									
									break;
								}
								case 105: { // StatusPersonalSchluesselentnahmeAnzeige

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
	
									String datenstring =  ":K:"
											+ terminal.Displayformat_NewLine + " Entnehmen Sie"
											+ terminal.Displayformat_NewLine + " den Schluessel"
											+ terminal.Displayformat_NewLine + " vom Steckplatz " + aktuellesKFZ.getFach() + "!"
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									
									// The LED and relay for the vehicle's slot switch on only
									// after the prompt is written. The booking itself is made by
									// the polling step when the key leaves that slot while state
									// 106 is active.
									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusPersonalSchluesselentnahmeQuittierung;
										
										terminal.deister_ProxSafe.setzeLED(true, aktuellesKFZ.getFach(), true, true);
										terminal.deister_ProxSafe.setzeRelais(true, aktuellesKFZ.getFach(), true, false);
									}

									break;
								}
								case 106: { // StatusPersonalSchluesselentnahmeQuittierung

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setReadWartezeit(2050); // 2 seconds waittime
									// Any data packet here ends the removal without a booking. The
									// LED and relay of the slot are switched with (false, true),
									// and the dialog restarts.
									if (kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {

										terminal.deister_ProxSafe.setzeLED(true, aktuellesKFZ.getFach(), false, true);
										terminal.deister_ProxSafe.setzeRelais(true, aktuellesKFZ.getFach(), false, true);
										status = StatusKFZOderPersonalAnzeige;
									}
									
									break;
								}
								// Mileage screen for a returned vehicle: the stored value on the
								// second line and an empty seven-character field for the new one.
								case 201: { // StatusKFZKilometerAnzeige

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
									
									String datenstring = ":K0:"
											+ terminal.Displayformat_NewLine + " alter km-Stand:"
											+ terminal.Displayformat_NewLine + " " + aktuellesKFZ.getKMStand() + "."
											+ terminal.Displayformat_NewLine + " neuer km-Stand:"
											+ terminal.Displayformat_NewLine + " _______"
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());

									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusKFZKilometerEingabe;
									} 
									
									break;
								}
								case 202: { // StatusKFZKilometerEingabe

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setReadWartezeit(2050); // 2 seconds waittime
									if (kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {

										String input = new String(kommunikationsdaten.getDataIn());
										if (
											input.equalsIgnoreCase("#dn")
											|| input.equalsIgnoreCase("#up"))
										{
											// do nothing
										} else if (input.equalsIgnoreCase("#bs")) { // Abbruch mit BS
											status = StatusKFZOderPersonalAnzeige;
										} else {
											// A parse failure leaves 0, which counts as below the
											// stored mileage unless that is also 0. Example: with
											// 12000 stored, input 11999 gives 303 and input 12345
											// gives 203.
											neuerKilometerstand = 0;
											try {
												neuerKilometerstand = Integer.parseInt(input);
											} catch (NumberFormatException nfe) {
												TH_Utility.exceptionlog(nfe, true, true);
											} catch (NullPointerException npe) {
												TH_Utility.exceptionlog(npe, true, true);
											}
											if (neuerKilometerstand < aktuellesKFZ.getKMStand()) { // km-Eingabe < km-Stand
												status = StatusFehlerUngueltigeKilometereingabe;
											} else {
												status = StatusKFZGefahreneKilometerAnzeige;
											}
										}
									}
									break;
								}
								case 203: { // StatusKFZGefahreneKilometerAnzeige

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
									
									// Shows the distance as new minus stored mileage. With 12345
									// typed and 12000 stored, it shows 345.
									String datenstring = ":K:"
											+ terminal.Displayformat_NewLine + " Sie sind "
											+ terminal.Displayformat_NewLine + " " + (neuerKilometerstand - aktuellesKFZ.getKMStand()) + " Kilometer"
											+ terminal.Displayformat_NewLine + " gefahren!"
											+ terminal.Displayformat_NewLine + " Clear oder Enter."
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());

									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusKFZGefahreneKilometerQuittierung;
									}
									
									break;
								}
								// As in state 104: #bs restarts, Enter goes on to the return
								// prompt, and any other key keeps the screen waiting.
								case 204: { // StatusKFZGefahreneKilometerQuittierung

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setReadWartezeit(2050); // 2 seconds waittime
									if (kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
										
										String input = new String(kommunikationsdaten.getDataIn());
										if (input.equalsIgnoreCase("#bs")) { // Abbruch mit BS
											status = StatusKFZOderPersonalAnzeige;
										} else { // Abschluss mit ENTER
											
											if (kommunikationsdaten.getDataIn()[0] == Enter) { // Enter betaetigt
												status = StatusKFZSchluesselrueckgabeAnzeige;
											}
										}
									}
									
									break;
								}
								case 205: { // StatusKFZSchluesselrueckgabeAnzeige

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
	
									String datenstring =  ":K:"
											+ terminal.Displayformat_NewLine + " Geben Sie"
											+ terminal.Displayformat_NewLine + " den Schluessel in"
											+ terminal.Displayformat_NewLine + " den Steckplatz " + aktuellesKFZ.getFach() + "!"
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									
									// Only after the prompt is written does the slot's LED switch
									// on. The return is booked by the polling step when the
									// vehicle's own key is read in this slot while state 206
									// holds.
									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusKFZSchluesselrueckgabeQuittierung;

										terminal.deister_ProxSafe.setzeAbsperrung(true, true, false);
										terminal.deister_ProxSafe.setzeLED(true, aktuellesKFZ.getFach(), true, true);
									}

									break;
								}
								case 206: { // StatusKFZSchluesselrueckgabeQuittierung

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setReadWartezeit(2050); // 2 seconds waittime
									// A data packet here cancels the return and restarts the
									// dialog, so the key has to be inserted before any key press
									// for the booking to happen.
									if (kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
										status = StatusKFZOderPersonalAnzeige;
									}

									break;
								}
								// The plain error screens 301 to 305 only write their text and
								// move to 399 to wait for a key.
								case 301: { // StatusFehlerUngueltigerDatentraeger

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
									
									String datenstring = ":K:"
											+ terminal.Displayformat_NewLine + " Dies ist kein"
											+ terminal.Displayformat_NewLine + " gueltiger Ausweis!"
											+ terminal.Displayformat_NewLine + " Taste druecken."
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());

									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusFehlerMitTasteQuittieren;
									}

									break;
								}
								case 302: { // StatusFehlerUngueltigeFachnummer

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
	
									String datenstring = ":K:"
											+ terminal.Displayformat_NewLine + " Dies ist kein"
											+ terminal.Displayformat_NewLine + " gueltiger Steckplatz!"
											+ terminal.Displayformat_NewLine + " Taste druecken."
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusFehlerMitTasteQuittieren;
									}
									
									break;
								}
								case 303: { // StatusFehlerUngueltigeKilometereingabe

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
	
									String datenstring = ":K:"
											+ terminal.Displayformat_NewLine + " Ungueltiger"
											+ terminal.Displayformat_NewLine + " Kilometerstand!"
											+ terminal.Displayformat_NewLine + " Taste druecken."
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());

									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusFehlerMitTasteQuittieren;
									}
									
									break;
								}
								case 304: { // StatusFehlerFachLeer

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
	
									String datenstring = ":K:"
											+ terminal.Displayformat_NewLine + " Dieser Steckplatz"
											+ terminal.Displayformat_NewLine + " ist leer!"
											+ terminal.Displayformat_NewLine + " Taste druecken."
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusFehlerMitTasteQuittieren;
									}
									
									break;
								}
								case 305: { // StatusFehlerKeineBerechtigung

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
	
									String datenstring = ":K:"
											+ terminal.Displayformat_NewLine + " Keine Berechtigung"
											+ terminal.Displayformat_NewLine + " fuer diesen Platz!"
											+ terminal.Displayformat_NewLine + " Taste druecken."
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusFehlerMitTasteQuittieren;
									}
									
									break;
								}
								// Hardware error screens. For the slot in hardwareAktuellesFach
								// they light the LED, call setzeRelais with (true, true, false)
								// and turn the beeper on. 351 then moves to 398, which waits for
								// that key to be taken out.
								case 351: { // StatusFehlerUnbekannterStick

									counter = 0;

									terminal.deister_ProxSafe.setzeAbsperrung(true, true, false);

									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
									String datenstring = ""
											+ terminal.Displayformat_NewLine + " Falscher"
											+ terminal.Displayformat_NewLine + " Steckplatz (" + hardwareAktuellesFach + ")!"
											+ terminal.Displayformat_NewLine + " Bitte entfernen!"
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());

									terminal.deister_ProxSafe.setzeLED(true, hardwareAktuellesFach, true, true);
									terminal.deister_ProxSafe.setzeRelais(true, hardwareAktuellesFach, true, false);

									terminal.deister_ProxSafe.setzeBeeper(true, true);

									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusFehlerWartenBisStickEntfernt;
									}
								
									break;
								}
								// 352 and 353 use the same hardware signals as 351 but wait for a
								// key press in 399 instead of the key's removal.
								case 352: { // StatusFehlerFachNichtGeschlossen

									counter = 0;

									terminal.deister_ProxSafe.setzeAbsperrung(true, true, false);

									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);

									String datenstring =  ":K:"
											+ terminal.Displayformat_NewLine + " Lesefehler"
											+ terminal.Displayformat_NewLine + " beim Steckplatz " + hardwareAktuellesFach + "!"
											+ terminal.Displayformat_NewLine + " Bitte entfernen und"
											+ terminal.Displayformat_NewLine + " Taste druecken."
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());

									terminal.deister_ProxSafe.setzeLED(true, hardwareAktuellesFach, true, true);
									terminal.deister_ProxSafe.setzeRelais(true, hardwareAktuellesFach, true, false);

									terminal.deister_ProxSafe.setzeBeeper(true, true);

									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusFehlerMitTasteQuittieren;
									}

									break;
								}
								case 353: { // StatusFehlerFehlerhafteEntnahme

									counter = 0;

									terminal.deister_ProxSafe.setzeAbsperrung(true, true, false);

									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);

									String datenstring = ":K:"
											+ terminal.Displayformat_NewLine + " Fehlerhafte Entnahme"
											+ terminal.Displayformat_NewLine + " beim Steckplatz " + hardwareAktuellesFach + "!"
											+ terminal.Displayformat_NewLine + " Taste druecken."
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());

									terminal.deister_ProxSafe.setzeLED(true, hardwareAktuellesFach, true, true);
									terminal.deister_ProxSafe.setzeRelais(true, hardwareAktuellesFach, true, false);

									terminal.deister_ProxSafe.setzeBeeper(true, true);

									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusFehlerMitTasteQuittieren;
									}

									break;
								}
								// 354 names the slot of a key that was inserted while no return
								// was expected. Like 351, it waits in 398 until that key is out
								// again.
								case 354: { // StatusFehlerZuerstDatenErfassen

									counter = 0;

									terminal.deister_ProxSafe.setzeAbsperrung(true, true, false);
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);

									String datenstring =  ":K:"
											+ terminal.Displayformat_NewLine + " Zuerst Daten"
											+ terminal.Displayformat_NewLine + " erfassen fuer"
											+ terminal.Displayformat_NewLine + " Platz " + hardwareAktuellesFach + "!"
											+ terminal.Displayformat_NewLine + " Bitte entfernen!"
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());

									terminal.deister_ProxSafe.setzeLED(true, hardwareAktuellesFach, true, true);
									terminal.deister_ProxSafe.setzeRelais(true, hardwareAktuellesFach, true, false);

									terminal.deister_ProxSafe.setzeBeeper(true, true);

									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusFehlerWartenBisStickEntfernt;
									}
								
									break;
								}
								case 398: { // StatusFehlerWartenBisStickEntfernt

									counter = 0;

									// Checks for the key's removal from hardwareAktuellesFach,
									// with 2000 passed to wartenBisKeyEntfernt. Only a true result
									// turns the beeper off and returns to state 0; otherwise the
									// same check repeats on the next pass.
									if (terminal.deister_ProxSafe.wartenBisKeyEntfernt(true, hardwareAktuellesFach, 2000)) {
										status = StatusKFZOderPersonalAnzeige;
										terminal.deister_ProxSafe.setzeBeeper(true, false);
									}
									
									break;
								}
								case 399: { // StatusFehlerMitTasteQuittieren

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									// The result of this read is ignored, so the dialog returns to
									// state 0 whether a key was pressed or the read ended without
									// data.
									kommunikationsdaten.setReadWartezeit(15000); // up to 15 seconds waittime
									
									kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard);
									status = StatusKFZOderPersonalAnzeige;
									
									terminal.deister_ProxSafe.setzeBeeper(true, false);
		
									break;
								}
								default:
									break;
							}
						} // if KFZ

						/*****************************************************************************
						 * Hardware-Schluesselbox
						 *****************************************************************************/
						if (terminal instanceof Profitime_DamoSafe_1) {

							/*****************************************************************************
							 * Manipulationsschalter abfragen
							 *****************************************************************************/
							if (!Main.getTestBetriebOhneDeister()) {

								// Reads the status reply on every pass, whatever the dialog state,
								// and sets the tamper flag from bit 0x02 of the error field at
								// offset 12.
								TerminalDeister.Kommunikation getStatusKommunikationsdaten =  terminal.deister_ProxSafe.getStatus(true);
								
								String inputStatus = getStatusKommunikationsdaten.getInput();
								// A reply of 15 characters or fewer carries no status, so the
								// tamper flag keeps its previous value.
								if (inputStatus.length() > 15) { // Meldung kommt
									int error = TH_Utility.TH_HexstringToInt(inputStatus.substring(12, 14));
									int supply = TH_Utility.TH_HexstringToInt(inputStatus.substring(14, 16));
									if ((error & 0x02) == 0x02) { // 0x02 = tamper
										terminal.deister_ProxSafe.tamper = true;
									} else {
										terminal.deister_ProxSafe.tamper = false;
									}

									if (terminal.deister_ProxSafe.tamper) {
									}
								}
							}

							/*****************************************************************************
							 * Einlesen und bearbeiten von Polling-Request
							 *****************************************************************************/
							if (!Main.getTestBetriebOhneDeister()) {
								// The same draining loop as in the vehicle-key branch, with the
								// queued-action check run before each poll.
								if (status < 300) {
									int lenInput;
									do {
										/*****************************************************************************
										 * Ereignis automatisch ausfuehren
										 *****************************************************************************/
										try {
											// Queued actions. For each terminal on this thread's
											// device with a positive cycle, the first
											// AbarbeitungEinzeln entry runs once its cycle has
											// elapsed since the last run. At most one entry per
											// terminal is taken per pass.
											Iterator iterator = Main.getMyTerminalManager().getVector().iterator();
											while (iterator.hasNext()) {
												Terminal terminal_i = (Terminal) iterator.next();

												// Shutdown stops the scan between terminals. The
												// check at the top of the inner loop then closes the
												// port.
												if (Main.myDeviceThreadManager.getKillingAllThreads() == true) {
													break;
												}

												// Only terminals on this thread's device are
												// handled, so each device thread works through the
												// queues of its own terminals.
												if ((terminal_i.getZyklusAktionAusfuehren() > 0) // Zyklus für das Terminal gesetzt
														&& (terminal_i.device.devicename
																.equalsIgnoreCase(this.getDevice().devicename))) { // Link fuer das Terminal dieses Threads
													Iterator iterator_a = terminal_i.myAbarbeitungEinzelnManager
															.getVector().iterator();
													// Only the first entry is considered. Later entries
													// wait for later cycles.
													if (iterator_a.hasNext()) {
														AbarbeitungEinzeln abarbeitungEinzeln = (AbarbeitungEinzeln) iterator_a
																.next(); // just take the first datastack

														Calendar now = Calendar.getInstance();
														Calendar naechsterZugriff = Calendar.getInstance();

														// The stored Calendar is cloned before the cycle is
														// added, so the terminal's last-run time is not
														// shifted. Example: a last run at t with a cycle of
														// 5000 gives t + 5000 ms, and the action runs once
														// now is strictly later than that.
														naechsterZugriff = (Calendar) terminal_i
																.getLetzterZugriffAktionAusfuehren().clone();
														naechsterZugriff.add(Calendar.MILLISECOND,
																terminal_i.getZyklusAktionAusfuehren());

														if (now.compareTo(naechsterZugriff) > 0) { // Zeit für
																									// Zugriffsversuch
															abarbeitungEinzeln.ausfuehren();
															// A new Ereignis replaces the current one, even
															// while a dialog is in progress. It carries the
															// terminal id, the vehicle in the action's slot, and
															// a Personal that holds only the action's staff id.
															ereignis = new Ereignis();
															ereignis.terminal_id = terminal_i.id;
															ereignis.kfz = terminal_i.myKFZManager
																	.getKFZFromFach(abarbeitungEinzeln.terminalaktion.platz_id);
															ereignis.personal = new Personal();
															ereignis.personal.id = abarbeitungEinzeln.terminalaktion.personal_id;

															// Action id 2401 opens the removal screen (state
															// 107) for the action's slot without any card. Id
															// 2402 opens the return screen (state 209) with
															// mileage 0. Any other id is executed and removed
															// from the queue without a dialog.
															switch (abarbeitungEinzeln.terminalaktion.id) {
																case 2401: // Tagentnahme
																	// The action's slot becomes the slot the removal
																	// must happen at, as if it had been typed in slot
																	// entry.
																	eingabeAktuellesFach = abarbeitungEinzeln.terminalaktion.platz_id;
																	terminal.deister_ProxSafe.setzeAbsperrung(true, true, false);
																	status = StatusPersonalTagentnahmeAnzeige;
																	break;
																case 2402: // Tagrückgabe
																	neuerKilometerstand = 0;
																	status = StatusTagrueckgabeAnzeige;
																	break;
																default:
																	break;
															}
															// The entry is removed through the iterator and now
															// is stored as the last run, so the next entry waits
															// a full cycle.
															iterator_a.remove();
															terminal_i.setLetzterZugriffAktionAusfuehren(now);
														}
													}
												}
											}
										} catch (ConcurrentModificationException cme) {
											// If a list changes during the scan, the exception is
											// logged and polling carries on in this pass.
											TH_Utility.exceptionlog(cme, true, true);
										}

										// Re-checked inside the loop, so switching this flag while
										// replies are being drained stops polling before the next
										// request.
										if (Main.getTestBetriebOhneDeister()) {
											break;
										}

										TerminalDeister.Kommunikation kommunikationsdaten = terminal.deister_ProxSafe.pollingRequest(true);
										String input = kommunikationsdaten.getInput();

										// Same field layout as in the vehicle-key branch: short
										// replies end the loop, and replies of 44 characters or
										// more continue it.
										lenInput = input.length();
										if (lenInput < 20) { // Antworteinheit sehr kurz, dann abbrechen
											break;
										}

										int msg = TH_Utility.TH_HexstringToInt(input.substring(10, 12));  // 0x40 = PollingRequest
										int err = TH_Utility.TH_HexstringToInt(input.substring(12, 14));
										int loc = TH_Utility.TH_HexstringToInt(input.substring(14, 16)); // Lesestelle
										// Same slot conversion as above: a raw 0x18 (24) gives 24
										// >> 3 = 3, plus 1, so slot 4.
										loc = (loc >> 3) + 1;
										int rst = TH_Utility.TH_HexstringToInt(input.substring(16, 18)); // Ergebnis
										int mst = TH_Utility.TH_HexstringToInt(input.substring(18, 20)); // Status

										if (msg == 0x40) {
											if (err == 0 | err == 2 | err == 0x10 | err == 0x12) {

												if (lenInput >= 20) {

													if (rst == 0x0c) { // Transponder wird gelesen

														String dummyDatentraeger = input.substring(22, 38);
														dummyDatentraeger = "00000000000" + TH_Utility.TH_HexstringToInt(dummyDatentraeger.substring(8, 16));
														String proxSafeDatentraeger = dummyDatentraeger.substring(dummyDatentraeger.length() - 11);

														System.out.println("Fach / Ausweis: " + loc + " / " + proxSafeDatentraeger);

														KFZ kfz = terminal.myKFZManager.getKFZFromAusweis(proxSafeDatentraeger);

														// This check breaks in every other state, so the
														// return test below reads ereignis.kfz only while
														// the state is 210.
														if ((kfz != null) && (kfz.getFach() == loc) && (status != StatusTagrueckgabeQuittierung)) { // geht nicht, weil man zuerst Daten eingeben muss
															status = StatusFehlerZuerstDatenErfassen;
															hardwareAktuellesFach = loc;
															break;
														}

														System.out.println("1");
														System.out.println(kfz);
														System.out.println("2");
														if (kfz != null) {
															System.out.println(kfz.getFach());
														}
														System.out.println("3");
														System.out.println(loc);
														System.out.println("4");
														System.out.println(status);
														System.out.println("5");
														System.out.println(StatusTagrueckgabeQuittierung);
														System.out.println("6");
														
														// A tag return needs the key in its own slot,
														// matching the vehicle held in ereignis, in state
														// 210. A key in its own slot whose id matches a
														// different vehicle falls through to the 351 screen.
														if (
															(kfz != null) 
															&& (kfz.getFach() == loc) 
															// ereignis.kfz of a tag card is built from DS_Tag,
															// so the key is compared by its trimmed id
															&& kfz.id.trim().equals(ereignis.kfz.id.trim())
															&& (status == StatusTagrueckgabeQuittierung)
														) {

															System.out.println("KFZ-Rueckgabe(Fach/KFZ): " + loc + "/" + kfz.bezeichnung);

															// E marks a return. The typed mileage goes into the
															// event before speichernDS_Buch() writes it. The
															// vehicle's stored mileage is updated only for
															// vehicles that ask for mileage.
															ereignis.meldung = "E";
															ereignis.km = neuerKilometerstand;
															ereignis.speichernDS_Buch(); // Buchung-Datensatz erstellen und in buch schreiben 
															
															if (ereignis.kfz.getAbfrage_KM()) {
																ereignis.kfz.kmSpeichern(neuerKilometerstand);
															}

															terminal.deister_ProxSafe.clearAllLEDs(true);
															
															// The vehicle status is updated with ereignis.kfz
															// and the dialog returns to state 0. The break then
															// lets the start screen be drawn in this same pass.
															Main.getMyTerminalManager().setKFZStatus(terminal, ereignis.kfz, neuerKilometerstand);
															status = StatusTagOderPersonalAnzeige; // zum Anfang des Programms
															break;
														}

														// Fach/KFZ nicht stimmig
														hardwareAktuellesFach = loc;
														status = StatusFehlerUnbekannterStick;
														break;
													}

													if (rst == 0) { // Transponder wird entnommen
														KFZ kfz = terminal.myKFZManager.getKFZFromFach(loc);
														// A removal is booked only for the slot chosen in
														// state 102 or by a queued action, and only while
														// state 108 is waiting. It records A with the
														// event's staff member.
														if ((kfz != null) && (eingabeAktuellesFach == loc) && (status == StatusPersonalTagentnahmeQuittierung)) {
															System.out.println("KFZ-Entnahme(Fach/KFZ): " + loc + "/" + kfz.bezeichnung);

															ereignis.meldung = "A";
															ereignis.speichernDS_Buch(); // Buchung-Datensatz erstellen und in buch schreiben 

															// The vehicle status records the event's staff
															// member. For a queued removal, that Personal holds
															// only the action's staff id.
															Main.getMyTerminalManager().setKFZStatus(terminal, ereignis.kfz, ereignis.personal);
															status = StatusTagOderPersonalAnzeige; // zum Anfang des Programms
															break;
														}

														System.out.println("Fehlerhafte Entnahme vom Fach: " + loc);
														break;

													} // if RC=12 oder 0
												} // if lenInput

											} else {
												System.out.println("Fehler bei PollingRequest: " + err);
											}
										} // 0x40, PollingRequest											

									} while (lenInput >= 44);

								} // if status < 300
							} // if Main.getTestBetriebOhneDeister

							/*****************************************************************************
							 * Benutzeraktion
							 *****************************************************************************/
							Kommunikation kommunikationsdaten;
							// Tag dialog step. It follows the same pattern as the vehicle-key
							// switch, but keeps the collected data in ereignis.
							switch (status) {
								case 0: { // StatusTagOderPersonalAnzeige
									counter = 0;
									kommunikationsdaten  = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
									
									String datenstring = ":Mk~:"
											+ terminal.Displayformat_NewLine + " Tag oder"
											+ terminal.Displayformat_NewLine + " Personalausweis"
											+ terminal.Displayformat_NewLine + " erfassen!"
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());

									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusTagOderPersonalEingabe;
									} 
									
									// As in the vehicle-key flow, drawing the start screen resets
									// the idle count and calls setzeAbsperrung with (true, false,
									// false).
									terminal.deister_ProxSafe.setzeAbsperrung(true, false, false);
									zaehler = 0;
									break;
								}
								// Card input for the tag flow. Navigation keys are skipped without
								// counting. Otherwise a fresh Ereignis is created before anything
								// else, so every path from here writes into a new event.
								case 1: { // StatusTagOderPersonalEingabe

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setReadWartezeit(2050); // 2 seconds waittime
									if (kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {

										String input = new String(kommunikationsdaten.getDataIn());
										if (
											input.equalsIgnoreCase("#dn")
											|| input.equalsIgnoreCase("#up")
											|| (input.equalsIgnoreCase("#bs")))
										{
											break;
										}

										ereignis = new Ereignis();

										ereignis.terminal_id = terminal.id;
										
										// #B, in any letter case, skips the card and goes to slot
										// entry in state 211. The staff card is asked for only
										// after the slot is chosen.
										if (input.equalsIgnoreCase("#B")) { // Platzerkennung ohne Datentraeger
											status = StatusTagPlatzAnzeige;
											break;
										}

										datentraeger = terminal.getDatentraegerRohwert(input);
										datentraeger = terminal.getKartennummerFromRohwert(datentraeger);
										ereignis.ausweis = datentraeger;

										// The managers fill the Ereignis rather than returning a
										// value. Mode 1 is used here, and the result is read back
										// from ereignis.personal; the vehicle lookup is read back
										// from ereignis.kfz.
										terminal.myPersonalManager.getPersonalFromAusweis(datentraeger,	ereignis, 1);
										if (ereignis.personal != null) {
											status = StatusPersonalPlatzAnzeige;
											break;
										}
										terminal.myKFZManager.getKFZFromAusweis(datentraeger, ereignis);
										if (ereignis.kfz != null) {
											status = StatusTagPersonalAnzeige;
											break;
										}
										status = StatusFehlerUngueltigerDatentraeger;
									}
									// As in the vehicle-key flow, eleven passes without a
									// recognised card return to the start screen.
									zaehler++;
									if (zaehler > 10) {
										status = StatusTagOderPersonalAnzeige;
									}
									break;
								}
								case 101: { // StatusPersonalPlatzAnzeige
									
									counter = 0;
									// The slot count comes from the staff data in ereignis.
									// eingabeAktuellesFach is cleared first because state 102
									// reads input only while it is 0.
									anzahlPlaetze = terminal.myPersonalManager.getAnzahlPlaetzeFromTerminal(ereignis);
									eingabeAktuellesFach = 0;

									if (anzahlPlaetze == 0) {
										status = StatusFehlerUngueltigerPersonalDatentraeger;

									} else if (anzahlPlaetze == 1) {
										// With exactly one slot, the number is taken from the
										// staff data and the prompt is skipped. State 102 then
										// checks that slot without reading input.
										eingabeAktuellesFach = terminal.myPersonalManager.getPlatzNrFromTerminal(ereignis);
										terminal.deister_ProxSafe.setzeAbsperrung(true, true, false);
										status = StatusPersonalPlatzEingabe;

									} else { // mehr als ein Platz
										kommunikationsdaten  = new Kommunikation();
										kommunikationsdaten.setPakettyp(PakettypData);
										kommunikationsdaten.setReadWartezeit(2000);
										
										String datenstring = ":K0:"
												+ terminal.Displayformat_NewLine + " Geben Sie den"
												+ terminal.Displayformat_NewLine + " Steckplatz ein:"
												+ terminal.Displayformat_NewLine + " __"
												+ terminal.Displayformat_ClearDisplay;
										kommunikationsdaten.setDataOut(datenstring.getBytes());
										
										if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
												terminal.deister_ProxSafe.setzeAbsperrung(true, true, false);
												status = StatusPersonalPlatzEingabe; // eingabe terminieren
										}
									}
									break;
								}
								case 102: { // StatusPersonalPlatzEingabe

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setReadWartezeit(2050); // 2 seconds waittime
									// The && short-circuits. With a slot already known, no read is
									// made. With no slot, an empty or non-data read just waits
									// another pass. Non-numeric input leaves the slot at 0 for the
									// lookup below.
									if (eingabeAktuellesFach == 0 && (!kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard))) {
										// do nothing
									} else {
										if (eingabeAktuellesFach == 0) { // Platz noch nicht bekannt, Eingabe auswerten

											String input = new String(kommunikationsdaten.getDataIn());
											if (
												input.equalsIgnoreCase("#dn")
												|| input.equalsIgnoreCase("#up"))
											{
												break;
											}
											if (input.equalsIgnoreCase("#bs")) {
												status = StatusTagOderPersonalAnzeige;
												break;
											}
											try {
												eingabeAktuellesFach = Integer.parseInt(input);
											} catch (NumberFormatException nfe) {
												TH_Utility.exceptionlog(nfe, true, true);
											} catch (NullPointerException npe) {
												TH_Utility.exceptionlog(npe, true, true);
											}
										}
										// Looks up the vehicle for the slot, whether it was typed,
										// preset from a single slot, or left at 0 by a parse
										// failure.
										ereignis.kfz = terminal.myKFZManager.getKFZFromFach(eingabeAktuellesFach);
										if (ereignis.kfz != null) {
											// Permission is checked with the slot, the event and
											// the vehicle's plan flag. The order of the tests that
											// follow sets the path: four-eyes confirmation first,
											// then mileage, otherwise direct removal.
											if (!terminal.myPersonalManager.berechtigung(eingabeAktuellesFach, ereignis, ereignis.kfz.getAbfrage_Plan())) {
												// Clears the vehicle so that a refused slot leaves
												// no vehicle in the event.
												ereignis.kfz = null;

												status = StatusFehlerKeineBerechtigung;
											} else if (ereignis.kfz.getAbfrage_Vieraugenprinzip()) {
												status = StatusPersonalVieraugenprinzipAnzeige;
											} else if (ereignis.kfz.getAbfrage_KM()) { 
												status = StatusPersonalKMAnzeige;
											} else {
												status = StatusPersonalTagentnahmeAnzeige; // Direkt-Entnahme
											}
										} else {
											status = StatusFehlerUngueltigeFachnummer;
										}
									}
									break;
								}
								// Four-eyes screen: a second staff card must be read before the
								// key is released.
								case 103: { // StatusPersonalVieraugenprinzipAnzeige

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
									
									String datenstring =	":Mk~:"
											+ terminal.Displayformat_NewLine + " Personalausweis"
											+ terminal.Displayformat_NewLine + " (4-Augenprinzip)"
											+ terminal.Displayformat_NewLine + " erfassen!"
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									
									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusPersonalVieraugenprinzipEingabe;
									}
									
									// Clears the id held for the second person each time this
									// screen is shown, before state 104 reads that person's card.
									ereignis.personalVieraugenprinzip.id = null;
									zaehler = 0;
									break;
								}
								// Card input for the second person. Navigation keys are skipped,
								// and the idle count works as in state 1.
								case 104: { // StatusPersonalVieraugenprinzipEingabe

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setReadWartezeit(2050); // 2 seconds waittime
									if (kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {

										String input = new String(kommunikationsdaten.getDataIn());
										if (
											input.equalsIgnoreCase("#dn")
											|| input.equalsIgnoreCase("#up"))
										{
											break;
										}
										if (input.equalsIgnoreCase("#bs")) { // Abbruch mit BS
											status = StatusTagOderPersonalAnzeige;
											break;
										}

										datentraeger = terminal.getDatentraegerRohwert(input);
										datentraeger = terminal.getKartennummerFromRohwert(datentraeger);

										// Mode 2 fills ereignis.personalVieraugenprinzip. The
										// second card must carry a different staff id, compared
										// ignoring case, and the same person gives 309.
										terminal.myPersonalManager.getPersonalFromAusweis(datentraeger, ereignis, 2); // 1:Lesen, 2:Vieraugenprinzip
										if (ereignis.personalVieraugenprinzip != null) {

											if (ereignis.personal.id.compareToIgnoreCase(ereignis.personalVieraugenprinzip.id) == 0) {
												status = StatusFehlerVieraugenprinzip; // beide Personen dürfen nicht gleich sein
											} else {
												status = StatusPersonalTagentnahmeAnzeige;
											}
											break;
										}
										status = StatusFehlerUngueltigerDatentraeger;
									}
									zaehler++;
									if (zaehler > 10) {
										status = StatusTagOderPersonalAnzeige;
									}
									break;
								}

								// Shows the vehicle's stored mileage from getKM() for
								// confirmation. The tag flow uses getKM() where the vehicle-key
								// flow uses getKMStand().
								case 105: { // StatusPersonalKMAnzeige

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
									
									String datenstring = ":K:"
											+ terminal.Displayformat_NewLine + " Aktueller"
											+ terminal.Displayformat_NewLine + " Kilometerstand:"
											+ terminal.Displayformat_NewLine + " " + ereignis.kfz.getKM() + " km"
											+ terminal.Displayformat_NewLine + " Clear oder Enter."
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
								 			
									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusPersonalKMEingabe;
									}

									zaehler = 0;
									break;
								}
								// Unlike the vehicle-key mileage confirmation, this state counts
								// passes without a result and returns to the start screen after
								// eleven. No mileage is typed here; only Enter or #bs have an
								// effect.
								case 106: { // StatusPersonalKMEingabe

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setReadWartezeit(2050); // 2 seconds waittime
									if (kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {

										String input = new String(kommunikationsdaten.getDataIn());
										if (input.equalsIgnoreCase("#bs")) { // Abbruch mit BS
											status = StatusTagOderPersonalAnzeige;
											break;
										}

										if (kommunikationsdaten.getDataIn()[0] == Enter) { // Enter betaetigt
											status = StatusPersonalTagentnahmeAnzeige;
											break;
										}
									} 
									
									zaehler++;
									if (zaehler > 10) {
										status = StatusTagOderPersonalAnzeige;
									}
									break;
								}
								// Reached from slot entry, from the four-eyes check, from the
								// mileage confirmation or from queued action 2401. The slot's LED
								// and relay switch on only after the prompt is written. The
								// polling step makes the booking when the key leaves the slot in
								// state 108.
								case 107: { // StatusPersonalTagentnahmeAnzeige

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
	
									String datenstring = ":K:"
											+ terminal.Displayformat_NewLine + " Entnehmen Sie"
											+ terminal.Displayformat_NewLine + " den Schluessel"
											+ terminal.Displayformat_NewLine + " vom Steckplatz " + ereignis.kfz.getFach() + "!"
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());

									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusPersonalTagentnahmeQuittierung;

										terminal.deister_ProxSafe.setzeLED(true, ereignis.kfz.getFach(), true, true);
										terminal.deister_ProxSafe.setzeRelais(true, ereignis.kfz.getFach(), true, false);
									}
									break;
								}
								// A data packet here ends the removal without a booking and
								// switches the LED and relay back.
								case 108: { // StatusPersonalTagentnahmeQuittierung

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setReadWartezeit(2050); // 2 seconds waittime
									if (kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {

										terminal.deister_ProxSafe.setzeLED(true, ereignis.kfz.getFach(), false, true);
										terminal.deister_ProxSafe.setzeRelais(true, ereignis.kfz.getFach(), false, true);
										status = StatusTagOderPersonalAnzeige;
									}
									break;
								}
								// Entered after a tag card is recognised (vehicle in ereignis.kfz)
								// or after a slot was typed in state 212. The staff card read next
								// supplies the person for the return.
								case 201: { // StatusTagPersonalAnzeige

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
									
									String datenstring =	":Mfk~:"
											+ terminal.Displayformat_NewLine + " Personalausweis"
											+ terminal.Displayformat_NewLine + " erfassen!"
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									
									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusTagPersonalQuittierung;
									}

									break;
								}
								case 202: { // StatusTagPersonalQuittierung

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setReadWartezeit(2050); // 2 seconds waittime
									if (kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {

										String input = new String(kommunikationsdaten.getDataIn());
										if (
											input.equalsIgnoreCase("#dn")
											|| input.equalsIgnoreCase("#up"))
										{
											// do nothing
										} else if (input.equalsIgnoreCase("#bs")) {
											status = StatusTagOderPersonalAnzeige;
										} else {
											datentraeger = terminal.getDatentraegerRohwert(input);
											datentraeger = terminal.getKartennummerFromRohwert(datentraeger);
											ereignis.ausweis = datentraeger;

											// A recognised staff card resets the mileage and picks
											// the first data screen the vehicle asks for: mileage,
											// then reason, then cost centre, otherwise straight to
											// the return prompt. Example: a vehicle that asks only
											// for a reason goes through 205, 206 and 209.
											terminal.myPersonalManager.getPersonalFromAusweis(datentraeger, ereignis, 1);
											if (ereignis.personal != null) {
												neuerKilometerstand = 0;
												if (ereignis.kfz.getAbfrage_KM()) {
													status = StatusTagKilometerAnzeige;

												} else if (ereignis.kfz.getAbfrage_Grund()) {
													status = StatusTagGrundAnzeige;

												} else if (ereignis.kfz.getAbfrage_Kostenst()) {
													status = StatusTagKostenstelleAnzeige;

												} else {
													status = StatusTagrueckgabeAnzeige;
												}
											} else {
												status = StatusFehlerUngueltigerPersonalDatentraeger;

											}
										}

									}
									break;
								}
								// Mileage entry for a tag return shows the stored value in
								// brackets and an empty seven-character field.
								case 203: { // StatusTagKilometerAnzeige

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
									
									String datenstring = ":K0:"
											+ terminal.Displayformat_NewLine + " (alt: " + ereignis.kfz.getKM() + "km)"
											+ terminal.Displayformat_NewLine + " neuer km-Stand:"
											+ terminal.Displayformat_NewLine + " _______"
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									
									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusTagKilometerEingabe;
									} 
									
									break;
								}
								case 204: { // StatusTagKilometerEingabe
									
									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setReadWartezeit(2050); // 2 seconds waittime
									if (kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {

										String input = new String(kommunikationsdaten.getDataIn());
										if (
											input.equalsIgnoreCase("#dn")
											|| input.equalsIgnoreCase("#up"))
										{
											// do nothing
										} else if (input.equalsIgnoreCase("#bs")) { // Abbruch mit BS
											status = StatusTagOderPersonalAnzeige;
										} else {
											neuerKilometerstand = 0;
											try {
												neuerKilometerstand = Integer.parseInt(input);
											} catch (NumberFormatException nfe) {
												TH_Utility.exceptionlog(nfe, true, true);
											} catch (NullPointerException npe) {
												TH_Utility.exceptionlog(npe, true, true);
											}
											// A parse failure leaves 0. Example: with 12000
											// stored, input 11999 gives 310, and 12345 passes on
											// to the next screen the vehicle asks for.
											if (neuerKilometerstand < ereignis.kfz.getKM()) { // km-Eingabe < km-Stand
												status = StatusFehlerKMZuKlein;

											} else if (ereignis.kfz.getAbfrage_Grund()) {
												status = StatusTagGrundAnzeige;

											} else if (ereignis.kfz.getAbfrage_Kostenst()) {
												status = StatusTagKostenstelleAnzeige;

											} else {
												status = StatusTagrueckgabeAnzeige;
											}
										}
									}
									
									break;
								}
								// Reason entry with an eight-character field, reached only for
								// vehicles where getAbfrage_Grund() is true.
								case 205: { // StatusTagGrundAnzeige

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);

									String datenstring = ":K0:"
											+ terminal.Displayformat_NewLine + " Grund:"
											+ terminal.Displayformat_NewLine + " ________"
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									
									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusTagGrundEingabe;
									} 
									
									break;
								}
								case 206: { // StatusTagGrundEingabe
									
									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setReadWartezeit(2050);
									if (kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {

										String input = new String(kommunikationsdaten.getDataIn());
										if (
											input.equalsIgnoreCase("#dn")
											|| input.equalsIgnoreCase("#up"))
										{
											// do nothing
										} else if (input.equalsIgnoreCase("#bs")) {
											status = StatusTagOderPersonalAnzeige;
										} else {
											try {
												// The number is right-aligned in 8 characters, so 42
												// or 042 becomes six spaces followed by 42, and
												// checkGrund sees that padded form. On a parse
												// failure, ereignis.grund keeps its earlier value.
												ereignis.grund = String.format("%8s", Integer.parseInt(input.trim()));// rechtsbündig
											} catch (NumberFormatException nfe) {
												TH_Utility.exceptionlog(nfe, true, true);
											} catch (NullPointerException npe) {
												TH_Utility.exceptionlog(npe, true, true);
											}
											// An invalid reason gives 307. Otherwise the
											// cost-centre screen follows if the vehicle asks for
											// it, else the return prompt.
											if (!Main.myGrundManager.checkGrund(ereignis.grund)) {
												status = StatusFehlerUngueltigerGrund;

											} else if (ereignis.kfz.getAbfrage_Kostenst()) {
												status = StatusTagKostenstelleAnzeige;

											} else {
												status = StatusTagrueckgabeAnzeige;
											} 
										}
									} 
									
									break;
								}
								case 207: { // StatusTagKostenstelleAnzeige

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);

									// The field is pre-filled with the staff member's trimmed cost
									// centre, sent after ESC and %K. Eight terminal.BS characters
									// follow, one for each underscore of the eight-character
									// field.
									String datenstring = ":K,xxxxxxxx:"
										+ terminal.Displayformat_NewLine + " Kostenstelle:"
										+ terminal.Displayformat_NewLine + " ________"
										+ terminal.ESC + "%K" + ereignis.personal.kostenst.trim() + terminal.BS + terminal.BS + terminal.BS + terminal.BS + terminal.BS + terminal.BS + terminal.BS + terminal.BS
										+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									
									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusTagKostenstelleEingabe;
									}
									
									break;
								}
								case 208: { // StatusTagKostenstelleEingabe
									
									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setReadWartezeit(2050);
									if (kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {

										String input = new String(kommunikationsdaten.getDataIn());
										if (
											input.equalsIgnoreCase("#dn")
											|| input.equalsIgnoreCase("#up"))
										{
											// do nothing
										} else if (input.equalsIgnoreCase("#bs")) { // Abbruch mit BS
											status = StatusTagOderPersonalAnzeige;
										} else {
											try {
												// The trimmed input is passed with "_" to
												// TH_TrimFollowingChar and the result is
												// right-aligned to 8 characters. If the helper
												// returns 4711, the value is four spaces followed by
												// 4711, and checkKostenst sees that padded form.
												ereignis.kostenst = String.format("%8s", TH_Utility.TH_TrimFollowingChar(input.trim(), "_"));  // rechtsbündig
											} catch (NumberFormatException nfe) {
												TH_Utility.exceptionlog(nfe, true, true);
											} catch (NullPointerException npe) {
												TH_Utility.exceptionlog(npe, true, true);
											}
											// An unknown cost centre gives 308. A valid one leads
											// to the return prompt, which is the last data screen.
											if (!Main.myKostenstManager.checkKostenst(ereignis.kostenst)) {
												status = StatusFehlerUngueltigeKostenst;
											} else {
												status = StatusTagrueckgabeAnzeige;
											}
										}
									}
									
									break;
								}
								case 209: { // StatusTagrueckgabeAnzeige
									
									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
	
									String datenstring =  ":K:"
											+ terminal.Displayformat_NewLine + " Geben Sie"
											+ terminal.Displayformat_NewLine + " den Schluessel in"
											+ terminal.Displayformat_NewLine + " den Steckplatz " + ereignis.kfz.getFach() + "!"
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									
									// Return prompt for tags, reached from the data screens or
									// from queued action 2402. The LED of the vehicle's slot
									// switches on after the prompt. The polling step makes the
									// booking in state 210.
									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										terminal.deister_ProxSafe.setzeAbsperrung(true, true, false);
										status = StatusTagrueckgabeQuittierung;
										
										terminal.deister_ProxSafe.setzeLED(true, ereignis.kfz.getFach(), true, true);
									}

									break;
								}
								// A data packet cancels the return and restarts at state 0, so the
								// key has to be inserted first.
								case 210: { // StatusTagrueckgabeQuittierung

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setReadWartezeit(2050); // 2 seconds waittime
									if (kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {
										status = StatusTagOderPersonalAnzeige;
									}
									
									break;
								}
								// Slot prompt reached through #B in state 1.
								case 211: { // StatusTagPlatzAnzeige

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
									
									String datenstring = ":K0:"
											+ terminal.Displayformat_NewLine + " Geben Sie den"
											+ terminal.Displayformat_NewLine + " Steckplatz ein:"
											+ terminal.Displayformat_NewLine + " __"
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									
									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusTagPlatzQuittierung; // eingabe terminieren
									}
									
									break;
								}
								// Slot typed without a card. No permission check is made, and the
								// staff card is asked for next in state 201. A slot without a
								// vehicle gives 302.
								case 212: { // StatusTagPlatzQuittierung

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setReadWartezeit(2050);
									if (kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard)) {

										String input = new String(kommunikationsdaten.getDataIn());
										if (
											input.equalsIgnoreCase("#dn")
											|| input.equalsIgnoreCase("#up"))
										{
											// do nothing
										} else if (input.equalsIgnoreCase("#bs")) {
											status = StatusTagOderPersonalAnzeige;
										} else {
											try {
												eingabeAktuellesFach = Integer.parseInt(input);
											} catch (NumberFormatException nfe) {
												TH_Utility.exceptionlog(nfe, true, true);
											} catch (NullPointerException npe) {
												TH_Utility.exceptionlog(npe, true, true);
											}
											ereignis.kfz = terminal.myKFZManager.getKFZFromFach(eingabeAktuellesFach);
											if (ereignis.kfz != null) {
												// KFZ zurückgeben: keine Berechtigungsprüfung
												status = StatusTagPersonalAnzeige;
											} else {
												status = StatusFehlerUngueltigeFachnummer;
											} 
										}
									}
									break;
								}
								// The plain error screens 301 to 310 of the tag flow only write
								// their text and wait for a key in 399.
								case 301: { // StatusFehlerUngueltigerDatentraeger

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
									
									String datenstring = ":K:"
											+ terminal.Displayformat_NewLine + " Dies ist kein"
											+ terminal.Displayformat_NewLine + " gueltiger Ausweis!"
											+ terminal.Displayformat_NewLine + " Taste druecken."
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());

									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusFehlerMitTasteQuittieren;
									}

									break;
								}
								case 302: { // StatusFehlerUngueltigeFachnummer

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
	
									String datenstring = ":K:"
											+ terminal.Displayformat_NewLine + " Dies ist kein"
											+ terminal.Displayformat_NewLine + " gueltiger Steckplatz!"
											+ terminal.Displayformat_NewLine + " Taste druecken."
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusFehlerMitTasteQuittieren;
									}
									
									break;
								}
								case 303: { // StatusFehlerUngueltigeKilometereingabe

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
	
									String datenstring = ":K:"
											+ terminal.Displayformat_NewLine + " Ungueltiger"
											+ terminal.Displayformat_NewLine + " Kilometerstand!"
											+ terminal.Displayformat_NewLine + " Taste druecken."
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());

									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusFehlerMitTasteQuittieren;
									}
									
									break;
								}
								case 304: { // StatusFehlerFachLeer

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
	
									String datenstring = ":K:"
											+ terminal.Displayformat_NewLine + " Dieser Steckplatz"
											+ terminal.Displayformat_NewLine + " ist leer!"
											+ terminal.Displayformat_NewLine + " Taste druecken."
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusFehlerMitTasteQuittieren;
									}
									
									break;
								}
								case 305: { // StatusFehlerKeineBerechtigung

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
	
									String datenstring = ":K:"
											+ terminal.Displayformat_NewLine + " Keine Berechtigung"
											+ terminal.Displayformat_NewLine + " fuer diesen Platz!"
											+ terminal.Displayformat_NewLine + " Taste druecken."
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusFehlerMitTasteQuittieren;
									}
									
									break;
								}
								// 306 is raised when a staff card has no slot on this terminal, or
								// when the card read in state 202 is not a staff card.
								case 306: { // StatusFehlerUngueltigerPersonalDatentraeger
									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
									
									String datenstring = ":K:"
											+ terminal.Displayformat_NewLine + " Dies ist kein guelter"
											+ terminal.Displayformat_NewLine + " Personalausweis!"
											+ terminal.Displayformat_NewLine + " Taste druecken."
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									
									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusFehlerMitTasteQuittieren;
									}

									break;
								}
								case 307: { // StatusFehlerUngueltigerGrund

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
	
									String datenstring = ":K:"
											+ terminal.Displayformat_NewLine + " Dies ist kein"
											+ terminal.Displayformat_NewLine + " gueltiger Grund!"
											+ terminal.Displayformat_NewLine + " Taste druecken."
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());

									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusFehlerMitTasteQuittieren;
									}
									
									break;
								}
								case 308: { // StatusFehlerUngueltigeKostenst

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
	
									String datenstring = ":K:"
											+ terminal.Displayformat_NewLine + " Dies ist keine"
											+ terminal.Displayformat_NewLine + " gueltige Kostenst.!"
											+ terminal.Displayformat_NewLine + " Taste druecken."
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									
									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusFehlerMitTasteQuittieren;
									}

									break;
								}
								case 309: { // StatusFehlerVieraugenprinzip

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);

									String datenstring =  ":K:"
											+ terminal.Displayformat_NewLine + " Fehler bei"
											+ terminal.Displayformat_NewLine + " 4-Augenprinzip"
											+ terminal.Displayformat_NewLine + " Taste druecken."
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());
									
									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusFehlerMitTasteQuittieren;
									}

									break;
								}
								case 310: { // StatusFehlerKMZuKlein

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);

									String datenstring = ":K:"
											+ terminal.Displayformat_NewLine + " neuer km-Stand"
											+ terminal.Displayformat_NewLine + " ist zu gering!"
											+ terminal.Displayformat_NewLine + " Taste druecken."
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());

									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusFehlerMitTasteQuittieren;
									}

									break;
								}
								// Hardware error screens as in the vehicle-key flow: 351 and 354
								// wait for the key's removal, 352 and 353 for a key press.
								case 351: { // StatusFehlerUnbekannterStick

									counter = 0;

									terminal.deister_ProxSafe.setzeAbsperrung(true, true, false);

									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);
									String datenstring = ""
											+ terminal.Displayformat_NewLine + " Falscher"
											+ terminal.Displayformat_NewLine + " Steckplatz (" + hardwareAktuellesFach + ")!"
											+ terminal.Displayformat_NewLine + " Bitte entfernen!"
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());

									terminal.deister_ProxSafe.setzeLED(true, hardwareAktuellesFach, true, true);
									terminal.deister_ProxSafe.setzeRelais(true, hardwareAktuellesFach, true, false);

									terminal.deister_ProxSafe.setzeBeeper(true, true);

									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusFehlerWartenBisStickEntfernt;
									}
								
									break;
								}
								case 352: { // StatusFehlerFachNichtGeschlossen

									counter = 0;

									terminal.deister_ProxSafe.setzeAbsperrung(true, true, false);

									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);

									String datenstring =  ":K:"
											+ terminal.Displayformat_NewLine + " Lesefehler"
											+ terminal.Displayformat_NewLine + " beim Steckplatz " + hardwareAktuellesFach + "!"
											+ terminal.Displayformat_NewLine + " Bitte entfernen und"
											+ terminal.Displayformat_NewLine + " Taste druecken."
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());

									terminal.deister_ProxSafe.setzeLED(true, hardwareAktuellesFach, true, true);
									terminal.deister_ProxSafe.setzeRelais(true, hardwareAktuellesFach, true, false);

									terminal.deister_ProxSafe.setzeBeeper(true, true);

									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusFehlerMitTasteQuittieren;
									}

									break;
								}
								case 353: { // StatusFehlerFehlerhafteEntnahme

									counter = 0;

									terminal.deister_ProxSafe.setzeAbsperrung(true, true, false);

									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);

									String datenstring = ":K:"
											+ terminal.Displayformat_NewLine + " Fehlerhafte Entnahme"
											+ terminal.Displayformat_NewLine + " beim Steckplatz " + hardwareAktuellesFach + "!"
											+ terminal.Displayformat_NewLine + " Taste druecken."
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());

									terminal.deister_ProxSafe.setzeLED(true, hardwareAktuellesFach, true, true);
									terminal.deister_ProxSafe.setzeRelais(true, hardwareAktuellesFach, true, false);

									terminal.deister_ProxSafe.setzeBeeper(true, true);

									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusFehlerMitTasteQuittieren;
									}

									break;
								}
								case 354: { // StatusFehlerZuerstDatenErfassen

									counter = 0;

									terminal.deister_ProxSafe.setzeAbsperrung(true, true, false);
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setPakettyp(PakettypData);
									kommunikationsdaten.setReadWartezeit(2000);

									String datenstring =  ":K:"
											+ terminal.Displayformat_NewLine + " Zuerst Daten"
											+ terminal.Displayformat_NewLine + " erfassen fuer"
											+ terminal.Displayformat_NewLine + " Platz " + hardwareAktuellesFach + "!"
											+ terminal.Displayformat_NewLine + " Bitte entfernen!"
											+ terminal.Displayformat_ClearDisplay;
									kommunikationsdaten.setDataOut(datenstring.getBytes());

									terminal.deister_ProxSafe.setzeLED(true, hardwareAktuellesFach, true, true);
									terminal.deister_ProxSafe.setzeRelais(true, hardwareAktuellesFach, true, false);

									terminal.deister_ProxSafe.setzeBeeper(true, true);

									if (kommunikationsdaten.kommunizierenWriteRead(Terminal.TimeoutStandard)) {
										status = StatusFehlerWartenBisStickEntfernt;
									}
								
									break;
								}
								case 398: { // StatusFehlerWartenBisStickEntfernt

									counter = 0;

									if (terminal.deister_ProxSafe.wartenBisKeyEntfernt(true, hardwareAktuellesFach, 2000)) {
										status = StatusTagOderPersonalAnzeige;
										terminal.deister_ProxSafe.setzeBeeper(true, false);
									}
									
									break;
								}
								// Returns to the tag flow's start state 0 and turns the beeper
								// off, whether or not a key was pressed.
								case 399: { // StatusFehlerMitTasteQuittieren

									counter = 0;
									kommunikationsdaten = new Kommunikation();
									kommunikationsdaten.setReadWartezeit(15000); // up to 15 seconds waittime
									
									kommunikationsdaten.kommunizierenReadWrite(Terminal.TimeoutStandard);
									status = StatusTagOderPersonalAnzeige;
									
									terminal.deister_ProxSafe.setzeBeeper(true, false);
		
									break;
								}
								default:
									break;
							}
						} // if Profitime_DamoSafe_1

						// Paces the inner loop at about 100 ms per pass. An InterruptedException
						// from this sleep ends the inner loop through the catch below.
						sleep(100);

					} // while RunThread
				

				} catch (InterruptedException ie) {
					// Both catches only log. Control then reaches the exit check, and unless the
					// thread is shutting down, the outer loop starts over at state 0 with a fresh
					// terminal lookup.
					TH_Utility.exceptionlog(ie, true, true);
				} catch (Exception e) {
					TH_Utility.exceptionlog(e, true, true);
				}
			} // if Main.getTestBetrieb

			// The thread ends only when the manager kills all threads without a pause. After an
			// exception, lookup and dialog start again at once.
			if (Main.myDeviceThreadManager.getKillingAllThreads() && !Main.myDeviceThreadManager.getVoruebergehend()) { break; }
		} // while RunThread
	} // public void run

	/**
	 * Non-static inner class: it reads the outer thread's terminal, and kommunizierenPulldown
	 * writes the outer counter and status. One object holds one exchange: the payload to send, the
	 * whole frames sent and received, and the payload taken from a received data packet.
	 */
	public class Kommunikation {

		/**
		 * First byte of the outgoing frame. Only 2, 3 and 6 are written into the header; any other
		 * value leaves the first four header bytes at zero.
		 */
		int pakettyp = 0;

		/**
		 * Payload without the frame header. Callers set dataOut. dataIn is filled only by
		 * kommunizierenReadWrite from a received frame and is null after any other exchange.
		 */
		byte[] dataOut;
		byte[] dataIn;
		/**
		 * Read wait handed to the device read: 2000 for display writes, 2050 for input states and
		 * 15000 in state 399.
		 */
		int readWartezeit = 2000;

		/**
		 * Whole frames, header included, as written to and read from the device.
		 */
		byte[] output;
		byte[] input;
		
		int errorcode = 0;
		String errordesc = "";

		public void setPakettyp(int pakettyp) {
			this.pakettyp = pakettyp;
		}
		public int getPakettyp() {
			return pakettyp;
		}

		public void setReadWartezeit(int readWartezeit) {
			this.readWartezeit = readWartezeit;
		}
		public int getReadWartezeit() {
			return this.readWartezeit;
		}

		public void setDataOut(byte[] dataOut) {
			this.dataOut = dataOut;
		}
		public byte[] getDataOut() {
			return this.dataOut;
		}

		public void setDataIn(byte[] dataIn) {
			this.dataIn = dataIn;
		}
		public byte[] getDataIn() {
			return this.dataIn;
		}

		public void setOutput(byte[] output) {
			this.output = output;
		}
		public byte[] getOutput() {
			return this.output;
		}

		public void setInput(byte[] input) {
			this.input = input;
		}
		public byte[] getInput() {
			return this.input;
		}
		
		public void setErrorcode(int errorcode) {
			this.errorcode = errorcode;
		}
		public int getErrorcode() {
			return this.errorcode;
		}
		
		public void setErrordesc(String errordesc) {
			this.errordesc = errordesc;
		}
		public String getErrordesc() {
			return this.errordesc;
		}
		/**
		 * Makes sure the port is open, then writes one framed packet and logs it. It reads the
		 * reply into input with getReadWartezeit() as the wait, without acknowledging that reply.
		 */
		public boolean kommunizierenWriteRead(int timeout) {

			/*******************************************
			 * Open device, if neccesary and possible.
			 *******************************************/
			if (!terminal.device.getPortOpened(terminal.commDefinition)) {
				// Opens the port on first use. Both exchange methods repeat this check before
				// every packet.
				terminal.device.open(terminal.commDefinition);
			}
			// Once Device.maxErrorCount errors have built up, the port is closed and reopened
			// before the exchange.
			if (terminal.device.getErrorCount()>=Device.maxErrorCount) {
				terminal.device.close();
				terminal.device.open(terminal.commDefinition);
			}

			// The frame is the payload plus a 5-byte header. For ONLINE (6 bytes), output has 11
			// bytes: the type in byte 0, the packet number in byte 2 for data packets, and 0x01 in
			// byte 4.
			output = new byte[getDataOut().length + 5];
			switch (getPakettyp()) {
				case 2: {
					output[0] = (byte) 2;
					output[1] = (byte) 0x00;
					output[2] = (byte) 0x00;
					output[3] = (byte) 0x00;
					break;
				}
				case 3: {
					output[0] = (byte) 3;
					output[1] = (byte) 0x00;
					// Data packets carry the terminal's running packet number, which is
					// incremented after each use. The byte cast keeps only the low 8 bits, so 300
					// is sent as 44.
					output[2] = (byte) terminal.getPaketnummer();
					output[3] = (byte) 0x00;
					terminal.incPaketnummer();
					break;
				}
				case 6: {
					output[0] = (byte) 6;
					output[1] = (byte) 0x00;
					output[2] = (byte) 0x00;
					output[3] = (byte) 0x00;
					break;
				}
				default:
					break;
			}
			// Byte 4 is 0x01 in every sent frame and in every acknowledgement.
			output[4] = (byte) 0x01;
			for (int i = 0; i < getDataOut().length; i++) {
				output[i + 5] = dataOut[i];
			}
			terminal.device.setOutput(output);
			terminal.device.write();
			TH_Utility.terminallog(terminal.id, "Out:", "Klartext: " + TH_Utility.TH_ByteArrayToString(terminal.device.getOutput()) + "\n" +
					"Hex: " + TH_Utility.TH_ByteArrayToHexstring(terminal.device.getOutput()), terminal.protokoll, terminal.protokoll);

			// Input is cleared before the read, so a read that throws leaves an empty array
			// instead of the previous reply.
			setInput(new byte[0]);
			try {
				// The read is given getReadWartezeit() and the device's port. Its boolean result
				// is not checked here.
				terminal.device.read(getReadWartezeit(), terminal.device.port);
				setInput(terminal.device.getInputBytes());
				TH_Utility.terminallog(terminal.id, "In:", "Klartext: " + TH_Utility.TH_ByteArrayToString(getInput()) + "\n" +
						"Hex: " + TH_Utility.TH_ByteArrayToHexstring(getInput()), terminal.protokoll, terminal.protokoll);

			} catch (PortInUseException e) {
				TH_Utility.exceptionlog(e, true, true);
			}

			// dataIn is cleared and true is returned on every path, so the display states that
			// test this result always advance.
			setDataIn((byte[]) null);
			return true;
		} // kommunizierenWriteRead

		/**
		 * Reads one packet. #bs sets the start state 0; #dn and #up are accepted without effect.
		 * The method returns true on every path.
		 */
		public boolean kommunizierenPulldown(int timeout, String[] array) {

			counter = 0;
			setReadWartezeit(2050); // 2 seconds waittime
			if (kommunizierenReadWrite(Terminal.TimeoutStandard)) {
				String input = new String(getDataIn());
				if (input.equalsIgnoreCase("#dn")) {
				} else if (input.equalsIgnoreCase("#up")) {
				} else if (input.equalsIgnoreCase("#bs")) { // BS wurde gedrückt
					status = StatusTagOderPersonalAnzeige;
				}
			}
			return true;
		} // kommunizierenPulldown

		/**
		 * Reads one frame, strips it to its payload and acknowledges it with a type-4 frame. It
		 * returns true only for a data packet, so callers use getDataIn() only after true.
		 */
		public boolean kommunizierenReadWrite(int timeout) {

			/*
			 * Open device, if neccesary and possible.
			 */
			if (!terminal.device.getPortOpened(terminal.commDefinition)) {
				terminal.device.open(terminal.commDefinition);
			}
			if (terminal.device.getErrorCount()>=Device.maxErrorCount) {
				terminal.device.close();
				terminal.device.open(terminal.commDefinition);
			}

			boolean resultRead = false;
			setInput(new byte[0]);
			try {
				// Here the read's boolean result decides whether the frame is processed at all. A
				// PortInUseException leaves it false.
				resultRead = terminal.device.read(getReadWartezeit(), terminal.device.port);
				setInput(terminal.device.getInputBytes());
			} catch (PortInUseException e) {
				TH_Utility.exceptionlog(e, true, true);
			}

			// dataIn is reset before parsing, so a failed read leaves no payload from an earlier
			// packet.
			setDataIn((byte[]) null);
			if (resultRead) {
				// A successful read with no bytes returns false and sends no acknowledgement.
				if (getInput().length == 0) {
					return false;
				}
				
				TH_Utility.terminallog(terminal.id, "In:", "Klartext: " + TH_Utility.TH_ByteArrayToString(getInput()) + "\n" +
						"Hex: " + TH_Utility.TH_ByteArrayToHexstring(getInput()), terminal.protokoll, terminal.protokoll);

				// The payload leaves out the 5-byte header and the last byte. A 10-byte frame
				// gives a 4-byte payload from indices 5 to 8. Frames of 6 bytes or fewer give an
				// empty payload.
				int len = getInput().length - 6;
				if (len <= 0) {
					len = 0;
				}
				dataIn = new byte[len];
				for (int i = 5; i < getInput().length - 1; i++) {
					dataIn[i - 5] = input[i];
				}
				output = new byte[5];
				// Every received frame is acknowledged. For a data packet, the acknowledgement
				// copies bytes 2 and 3 of the received frame; for all other types they stay zero.
				byte pakettyp = getInput()[0];
				switch (pakettyp) {
				case (byte) 2: {
					output[0] = (byte) 4;
					output[1] = (byte) 0x00;
					output[2] = (byte) 0x00;
					output[3] = (byte) 0x00;
					break;
				}
				case (byte) 3: {
					output[0] = (byte) 4;
					output[1] = (byte) 0x00;
					output[2] = getInput()[2];
					output[3] = getInput()[3];
					break;
				}
				default: {
					output[0] = (byte) 4;
					output[1] = (byte) 0x00;
					output[2] = (byte) 0x00;
					output[3] = (byte) 0x00;
					break;
				}
				}
				output[4] = (byte) 0x01;
				terminal.device.setOutput(output);
				terminal.device.write();
				TH_Utility.terminallog(terminal.id, "Out:", "Klartext: " + TH_Utility.TH_ByteArrayToString(terminal.device.getOutput()) + "\n" +
						"Hex: " + TH_Utility.TH_ByteArrayToHexstring(terminal.device.getOutput()), terminal.protokoll, terminal.protokoll);
				// Frames of any other type, such as an incoming acknowledgement, are also
				// acknowledged but yield false.
				if (pakettyp == (byte) PakettypData) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} // kommunizierenReadWrite

	} // class Kommunikation

}
