/*
 * Runs a polling loop for one device over the shared terminal list, acting only on terminals whose
 * device name matches this thread's device, ignoring case. Each inner pass sleeps, writes a
 * heartbeat log about once a minute, runs queued single actions and then polling. Every tenth pass
 * it also runs batches, status queries and data fetches. The flags of Main.myDeviceThreadManager
 * and the terminals' last-access timestamps and queues are shared state, and abbruchWegenAktion
 * lets pending single or batch jobs cut lower-priority work short. setDevice must be called before
 * the thread starts, because run dereferences getDevice().
 */
package communication;

import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Vector;

/**Thread zur zyklischen Abarbeitung der Terminals eines Device.
 */
public class DeviceThread extends Thread

{
	/** Devices. */
	private Device device;
	
	/** Kalendar für dauerhaften Einsatz. */
	Calendar dummyCalendar = Calendar.getInstance();
	
	/** Alle Object-Listener dieser Klasse. */
	public Vector myListeners = new Vector();

	/** Hinzufügen des DeviceThreadListener
	 * @param thl spezieller Listener
	 */
	public void addDeviceThreadListener(DeviceThreadListener thl)
	{
	// run never calls the listeners added here. Duplicates are not rejected.
	myListeners.add(thl);

	}
	
	/** Lesen des Device
	 * @return Device des Threads
	 */
	public Device getDevice()
	{
		return device;
	}
	
	/** Setzen des Device
	 * @param device Device des Threads
	 */
	public void setDevice(Device device)
	{
		this.device = device;
	}
	
	/** Run - Thread. */
	public void run()
	{
		// The pause flag is checked only once per outer pass, before the inner loop starts; the
		// inner loop itself ends only in test mode or when all threads are being killed.
		do
		{
			
			try
			{
				//	Bei vorübergehender Pause wird eine Minute gewartet.
				if (Main.myDeviceThreadManager.getVoruebergehend() == true)
				{
					sleep(60000);
				}
			}
			catch (InterruptedException ie)
			{
				TH_Utility.exceptionlog(ie, true,true);
			}
			catch (Exception e)
			{
				TH_Utility.exceptionlog(e, true,true);
			}
			
			
			try
			{
				boolean unterbrechenWegenAbarbeitung = false;
				int countAbarbeitungEinzeln = 0;
				// The pass delay grows with the size of the terminal list: with 100 terminals it
				// is 50 + 100 * 2 = 250 ms.
				int delay = 50 + Main.getMyTerminalManager().getVector().size() * 2;
				while (true)
				{
					// In test mode no terminal is processed; the inner loop is left after one
					// second and the outer loop starts it again.
					if (Main.getTestBetrieb() == true)
					{
						sleep(1000);
						break;
					}
					else
					{
						// The open device is closed before leaving. The outer condition then ends
						// the thread, unless the pause flag is still set.
						if (Main.myDeviceThreadManager.getKillingAllThreads() == true)
						{
							if (this.getDevice().getPortOpened() == true)
							{
								System.out.println(
										"DeviceThread::run()" +
										" - Device will be closed: "
										+ this.getDevice().devicename);
								this.getDevice().close();
							}
							else
							{
								System.out.println(
										"DeviceThread::run()" +
										" - Device not opened: "
										+ this.getDevice().devicename);
								
							}
							break;
						}
					//	Delay für die Bearbeitung.
						sleep(delay);
						Calendar nowDummy = Calendar.getInstance();
						Calendar naechsterZugriffDummy = Calendar.getInstance();
						// dummyCalendar holds the time of the last heartbeat log, so the first log
						// appears about a minute after the thread object is created.
						naechsterZugriffDummy = (Calendar) dummyCalendar.clone();
						naechsterZugriffDummy.add(Calendar.MILLISECOND, 60000);
				
						if (nowDummy.compareTo(naechsterZugriffDummy) > 0)
						{
		    	    TH_Utility.donelog(
		    	    		"done", 
		    	    		"DeviceThread: " + this.getName(), 
		    	    		false, 
		    	    		true);
							dummyCalendar = Calendar.getInstance();
						}
			    
						try
						{

			    		// If the terminal vector changes during iteration, the
			    		// ConcurrentModificationException is logged below and the rest of this
			    		// section is skipped until the next pass.
			    		Iterator iterator = Main.getMyTerminalManager().getVector().iterator();
							while (iterator.hasNext())
							{
								Terminal terminal = (Terminal) iterator.next();
								if (Main.myDeviceThreadManager.getKillingAllThreads() == true)
								{
									break;
								}
								//	Abarbeitung aller in Versand befindlichen Kommandos; Zugriff auf eigenen Vector zur Abarbeitung.
								if (
										(terminal.getZyklusAktionAusfuehren() > 0) &&  
										(terminal.device.devicename.equalsIgnoreCase(this.getDevice().devicename) == true))
								{
									if (terminal.datumzeitSetzen == true)
									{
										System.out.println("Datum und Zeit wird gesetzt!");
										// The flag is cleared only when setting date and time
										// reports success, so a failed attempt is retried on every
										// pass.
										if(terminal.datumzeitSetzen(true, Calendar.getInstance()) == true)
										{
											terminal.datumzeitSetzen = false;
										}
									}
									Iterator iterator_a =
										terminal.myAbarbeitungEinzelnManager.getVector().iterator();
									while (iterator_a.hasNext())
									{
										AbarbeitungEinzeln abarbeitungEinzeln = (AbarbeitungEinzeln) iterator_a.next();
										Calendar now = Calendar.getInstance();
										Calendar naechsterZugriff = Calendar.getInstance();
										// Each queued single action runs only once the terminal's
										// action cycle has passed since its last access. Setting
										// the last access to now after each run makes the
										// remaining entries wait for the next cycle. Example:
										// cycle 500 ms, last access 10:00:00.000, so the next
										// entry runs only after 10:00:00.500.
										naechsterZugriff = (Calendar) terminal.getLetzterZugriffAktionAusfuehren().clone();
										naechsterZugriff.add(Calendar.MILLISECOND, terminal.getZyklusAktionAusfuehren());
										if (now.compareTo(naechsterZugriff) > 0)
										{
											abarbeitungEinzeln.ausfuehren();
											iterator_a.remove();
											terminal.setLetzterZugriffAktionAusfuehren(now);
										}
									}
								}
							}
						}
						catch (ConcurrentModificationException e)
						{
							TH_Utility.exceptionlog(e, true,true);
						}
						try
						{
			    		Iterator iterator = Main.getMyTerminalManager().getVector().iterator();
							while (iterator.hasNext())
							{
								//	Direkte Abfrage aller bedingten Daten innerhalb des DauerBetrieb
								//		bzw. Pollbetrieb.
								Terminal terminal = (Terminal) iterator.next();
								if (Main.myDeviceThreadManager.getKillingAllThreads() == true)
								{
									break;
								}
								if (
										(terminal.getZyklusPollbetrieb() > 0) &&  
										(terminal.device.devicename.equalsIgnoreCase(this.getDevice().devicename) == true))
								{
									Calendar now = Calendar.getInstance();
									Calendar naechsterZugriff = Calendar.getInstance();
									naechsterZugriff = (Calendar) terminal.getLetzterZugriffPollbetrieb().clone();
									naechsterZugriff.add(Calendar.MILLISECOND, terminal.getZyklusPollbetrieb());
									if (now.compareTo(naechsterZugriff) > 0)
									{
										terminal.pollbetrieb(true);
										terminal.setLetzterZugriffPollbetrieb(now);
									}
				    			// After each matching terminal is polled, any queued single action
				    			// or open batch on this device stops polling of the remaining
				    			// terminals for this pass.
				    			unterbrechenWegenAbarbeitung = abbruchWegenAktion(true,true);
				    			if (unterbrechenWegenAbarbeitung == true)
				    			{
				    				break;
				    			}
								}
							}
						}
						catch (ConcurrentModificationException e)
						{
							TH_Utility.exceptionlog(e, true,true);
						}
						
						//	Batches, Status und Daten werden nur bei jedem zehnten Durchlauf abgearbeitet.
						countAbarbeitungEinzeln++;
						if (countAbarbeitungEinzeln >= 10)
						{
							countAbarbeitungEinzeln = 0;
							// The flag is reset here so that the batch, status and data phases can
							// start even if polling was cut short.
							unterbrechenWegenAbarbeitung = false;
							//	Abarbeitung aller in Versand befindlichen Meldungen; Zugriff auf eigenen Vector zur Abarbeitung.
							try
							{
			    			Iterator iterator = Main.getMyTerminalManager().getVector().iterator();
								while (iterator.hasNext())
								{
									Terminal terminal = (Terminal) iterator.next();
									if (Main.myDeviceThreadManager.getKillingAllThreads() == true)
									{
										break;
									}
									if (
											(terminal.getZyklusAktionAusfuehren() > 0) &&  
											(terminal.device.devicename.equalsIgnoreCase(this.getDevice().devicename) == true))
									{
										Iterator iterator_a =
											terminal.myAbarbeitungBatchManager.getVector().iterator();
										while (iterator_a.hasNext())
										{
											AbarbeitungBatch abarbeitungBatch =
												(AbarbeitungBatch) iterator_a.next();
											if (Main.myDeviceThreadManager.getKillingAllThreads() == true)
											{
												break;
											}
											// Unfinished batches use the same action cycle and
											// last-access timestamp as single actions.
											if (abarbeitungBatch.status != AbarbeitungBatch.status_Fertig)
											{
													Calendar now = Calendar.getInstance();
													Calendar naechsterZugriff = Calendar.getInstance();
													naechsterZugriff = (Calendar) terminal.getLetzterZugriffAktionAusfuehren().clone();
													naechsterZugriff.add(Calendar.MILLISECOND, terminal.getZyklusAktionAusfuehren());
													if (now.compareTo(naechsterZugriff) > 0)
													{
														boolean returnValue = true;
														Iterator iterator_einzeln = abarbeitungBatch.myAbarbeitungEinzeln.iterator();
														while (iterator_einzeln.hasNext())
														{
															if (Main.myDeviceThreadManager.getKillingAllThreads() == true)
															{
																break;
															}
								    			// Only queued single actions or a data carrier being
								    			// read can interrupt a batch, because the batch
								    			// check is switched off here. Otherwise a batch
								    			// would always block itself.
								    			unterbrechenWegenAbarbeitung = abbruchWegenAktion(true,false);
								    			if (unterbrechenWegenAbarbeitung == true)
								    			{
								    				break;
								    			}
			    									AbarbeitungEinzeln abarbeitungEinzeln = (AbarbeitungEinzeln) iterator_einzeln.next();
															returnValue = abarbeitungEinzeln.ausfuehren();
															abarbeitungBatch.abgearbeiteteBefehle++;
															// Each executed entry is counted and removed, so an
															// interrupted batch resumes later with its remaining
															// entries.
															iterator_einzeln.remove();
															// A failed entry marks the whole batch finished and
															// leaves any entries not yet run in its list.
															if (returnValue == false)
															{
																//	Meldung ist bearbeitet...
																abarbeitungBatch.status = AbarbeitungBatch.status_Fertig;
																break;
															}
														} // while (iterator_einzeln.hasNext()).
														// If the batch was interrupted, its status and the
														// last-access timestamp stay unchanged, so it is
														// picked up again on a later tenth pass.
														if (unterbrechenWegenAbarbeitung != true)
														{
															//	Meldung ist bearbeitet...
															abarbeitungBatch.status = AbarbeitungBatch.status_Fertig;
															terminal.setLetzterZugriffAktionAusfuehren(now);
														}
													}
											}
										}
									}
								}
							}
							catch (ConcurrentModificationException e)
							{
								TH_Utility.exceptionlog(e, true,true);
							}
							try
							{
				    		Iterator iterator = Main.getMyTerminalManager().getVector().iterator();
								// If the batch phase was interrupted, status queries are skipped
								// on this tenth pass. The same rule holds for data fetches below.
								if (unterbrechenWegenAbarbeitung == false)
								{
									while (iterator.hasNext())
									{
										Terminal terminal = (Terminal) iterator.next();
										if (Main.myDeviceThreadManager.getKillingAllThreads() == true)
										{
											break;
										}
										if ((terminal.getZyklusStatusAbfragen() > 0) &&  
												(terminal.device.devicename.equalsIgnoreCase(this.getDevice().devicename) == true))
										{
											Calendar now = Calendar.getInstance();
											Calendar naechsterZugriff = Calendar.getInstance();
											naechsterZugriff = (Calendar) terminal.getLetzterZugriffStatusAbfragen().clone();
											naechsterZugriff.add(Calendar.MILLISECOND, terminal.getZyklusStatusAbfragen());
											if (now.compareTo(naechsterZugriff) > 0)
											{
												// Runs only after the status cycle has elapsed since
												// the last status query, then records the current
												// time.
												terminal.getOptokopplerStatus(true,true);
												terminal.setLetzterZugriffStatusAbfragen(now);
											}
					    			unterbrechenWegenAbarbeitung = abbruchWegenAktion(true, true);
					    			if (unterbrechenWegenAbarbeitung == true)
					    			{
					    				break;
					    			}
										}
									}
								}
							}
							catch (ConcurrentModificationException e)
							{
								TH_Utility.exceptionlog(e, true,true);
							}	    
				    
							try
							{
				    		Iterator iterator = Main.getMyTerminalManager().getVector().iterator();
								if (unterbrechenWegenAbarbeitung == false)
								{
									while (iterator.hasNext())
									{
										Terminal terminal = (Terminal) iterator.next();
										if (Main.myDeviceThreadManager.getKillingAllThreads() == true)
										{
											break;
										}
										if ((terminal.getZyklusGetDaten() > 0) &&  
												(terminal.device.devicename.equalsIgnoreCase(this.getDevice().devicename) == true))
										{
											Calendar now = Calendar.getInstance();
											Calendar naechsterZugriff = Calendar.getInstance();
											naechsterZugriff = (Calendar) terminal.getLetzterZugriffGetDaten().clone();
											naechsterZugriff.add(Calendar.MILLISECOND, terminal.getZyklusGetDaten());
											if (now.compareTo(naechsterZugriff) > 0)
											{
												// Runs only after the data cycle has elapsed since
												// the last fetch, then records the current time.
												terminal.getDaten(true);
												terminal.setLetzterZugriffGetDaten(now);
											}
					    			unterbrechenWegenAbarbeitung = abbruchWegenAktion(true, true);
					    			if (unterbrechenWegenAbarbeitung == true)
					    			{
					    				break;
					    			}
										}
									}
								}
							}
							catch (ConcurrentModificationException e)
							{
								TH_Utility.exceptionlog(e, true,true);
							}	    
						}
					}
				}
			}
			catch (InterruptedException ie)
			{
				TH_Utility.exceptionlog(ie, true,true);
			}
			catch (Exception e)
			{
				TH_Utility.exceptionlog(e, true,true);
	
			}
		}  // do		
		// The thread keeps running while threads are not being killed, or while the pause flag is
		// set, even during a kill.
		while ((Main.myDeviceThreadManager.getKillingAllThreads() != true) 
			|| (Main.myDeviceThreadManager.getVoruebergehend() == true));
		
	}
	
	/** Liefert die Abbruchkriterien bezgl. Jobs.
	 * @param einzeln eine einzelne Abarbeitung ?
	 * @param batch Batchbearbeitung ?
	 * @return Ergebnis true oder false
	 */
	private boolean abbruchWegenAktion(boolean einzeln, boolean batch)
	{
		//	Prüft, ob für Terminals dieses Device Einzel- oder Batchaufträge anstehen;
		//		während ein Datenträger eingelesen wird, wird gewartet.
		boolean unterbrechenWegenAbarbeitung = false;
		// Counts one-second waits across all terminals and rescans, so the 600-wait limit covers
		// the whole call, about ten minutes.
		boolean datentraegerEinlesen = false;
		int datentraegerEinlesen_Count = 0;
		do
		{
			datentraegerEinlesen = false;

			// Only terminals of this device with an action cycle greater than zero are checked.
			// The first terminal found with pending work ends the scan.
			Iterator iterator_check = Main.getMyTerminalManager().getVector().iterator();
			while (iterator_check.hasNext())
			{
				Terminal terminal_check = (Terminal) iterator_check.next();
				if (
						(terminal_check.getZyklusAktionAusfuehren() > 0) &&  
						(terminal_check.device.devicename.equalsIgnoreCase(this.getDevice().devicename) == true))
				{
					if (einzeln == true)
					{
						if (terminal_check.datentraegerEinlesen)
						{
							//	Während des Datenträger-Einlesens wird gewartet.
							TH_Utility.TH_sleep(1000);
							datentraegerEinlesen = true;
							// When the limit is passed, the reading flag is cleared and the scan
							// is repeated after 10 s. Since datentraegerEinlesen is still true,
							// the next scan then skips that terminal's wait.
							if (++datentraegerEinlesen_Count > 600)
							{
								//	10 Minuten auf den Datenträger gewartet; das muss gelöscht werden.
								terminal_check.datentraegerEinlesen = false;
								TH_Utility.TH_sleep(10000);
								break;
							}
							break;
						}
						// Any queued single action on a matching terminal requests an
						// interruption.
						if (terminal_check.myAbarbeitungEinzelnManager.getVector().size() > 0)
						{
							unterbrechenWegenAbarbeitung = true;
							break;
						}
					}
					if (batch == true)
					{
						//	Offene Batches prüfen
						Iterator iterator_AbarbeitungBatch =
							terminal_check.myAbarbeitungBatchManager.getVector().iterator();
						while (iterator_AbarbeitungBatch.hasNext())
						{
							AbarbeitungBatch abarbeitungBatch_check =
								(AbarbeitungBatch) iterator_AbarbeitungBatch.next();
							// A batch that is still unstarted or in progress counts as pending;
							// finished batches are ignored.
							if (
									(abarbeitungBatch_check.status == AbarbeitungBatch.status_Unerledigt) ||
									(abarbeitungBatch_check.status == AbarbeitungBatch.status_inArbeit))
							{
								unterbrechenWegenAbarbeitung = true;
								break;
							}
						}
					}
					if (unterbrechenWegenAbarbeitung == true)
					{
						break;
					}
				}
			}
		}
		while (datentraegerEinlesen == true);
		// Returns true only when pending single or batch work was found. Waiting for a data
		// carrier alone does not interrupt the caller.
		return unterbrechenWegenAbarbeitung;
	}
}
