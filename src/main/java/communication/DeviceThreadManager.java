package communication;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Vector;

/**
 * Der DeviceThreadManager hält die DeviceThreads, für jedes zu überwachende Device
 * einen		
 */
public class DeviceThreadManager extends Thread {

	//Alle DeviceThreads (für das jeweilige Device)
	Vector myDeviceThreads;
	
	
	
	
	//beim Beenden des Programms, wird dieser flag gesetzt 
	//(damit der run nicht mehr versucht bereits geleerte Lisen zu bearbeiten) 
	boolean killingAllThreads = false;
	
	
	
	/**
	 * Konstruktor
	 */
	public DeviceThreadManager(){
		super();
		
		//Vectoren instanzieren
		myDeviceThreads = new Vector();
	}
	
	
	/**
	 * Der Getter liefert killingAllThreads
	 * @return
	 */
	public boolean getKillingAllThreads(){
		
		return this.killingAllThreads;
	}//getKillingAllThreads
	
	
	/**
	 * Setzen von killingAllThreads
	 * @param killingAllThreads
	 */
	public void setKillingAllThreads(boolean killingAllThreads){
		this.killingAllThreads = killingAllThreads;
	}//setKillingAllThreads
	
	
	boolean voruebergehend = false;

	/**
	 * Der Getter liefert voruebergehend
	 * @return
	 */
	public boolean getVoruebergehend(){
		
		return this.voruebergehend;
	}//getVoruebergehend
	
	
	/**
	 * Setzen von voruebergehend
	 * @param voruebergehend
	 */
	public void setVoruebergehend(boolean voruebergehend){
		this.voruebergehend = voruebergehend;
	}//setVoruebergehend
	

	
	
	/**
	 * Es wird geschaut, ob überhaupt noch ein Thread am Leben ist
	 * @return true falls kein Thread mehr läuft
	 */
	public boolean noThreadIsAlive(){
		
		// Dead threads are removed while scanning, but the scan stops at the first live thread, so
		// dead entries after it stay in the vector. An empty vector yields true.
		boolean noThreadIsAlive = true;
		
		//in einem Trycatch, weil der Vector vergrößert und verkleinert werden kann
		try{		
			Iterator iterator = this.myDeviceThreads.iterator();
			while (iterator.hasNext()){
				
				DeviceThread deviceThread = (DeviceThread)iterator.next();
				if (deviceThread.isAlive()){
					noThreadIsAlive = false;
					break;
				}else{					
					iterator.remove();			//den Aufwand macht das enhanced for nicht mit
				}
			}//while
				
		}catch (ConcurrentModificationException e){
			TH_Utility.exceptionlog(e,true,true);
			// A concurrent add or remove during the scan is reported as if a thread were still alive.
			return false;
		}	
		return noThreadIsAlive;
	}//noThreadIsAlive

	
	

	/**
	 * Hinzufügen des DeviceThreads in den Vector
	 * @param deviceThread
	 */
	public void addDeviceThread(DeviceThread deviceThread){
		// Vector.add is synchronized, but the iterations in this class are not. Adding while run
		// or noThreadIsAlive iterates makes them throw ConcurrentModificationException.
		this.myDeviceThreads.add(deviceThread);
	}
	
	
	
	/**
	 * Hinzufügen für alle deviceThreads des deviceListeners 
	 * @param dcl
	 */
	public void addAllDeviceThreadsListener ( DeviceThreadListener dcl){
		
		//in einem Trycatch, weil der Vector vergrößert und verkleinert werden kann
		try{	
			// Only threads already in the vector get the listener. Threads added later do not.
			Iterator iterator = new Vector(this.getVector()).iterator();
			while (iterator.hasNext()){
				DeviceThread deviceThread = (DeviceThread) iterator.next();
				deviceThread.addDeviceThreadListener(dcl);
			}
		}catch (ConcurrentModificationException e){
			TH_Utility.exceptionlog(e,true,true);
		}
	}//addAllDeviceThreadsListener
	
	
	
	/**
	 * Der Getter liefert den Vector MyDeviceThread
	 * @return
	 */
	public Vector getVector(){
		
		return this.myDeviceThreads;
	}//getVector
		
	
	
	
	/**
	 * Diesen Thread starten
	 */
	public void run (){

		// Only an interrupt ends this loop, and nothing here starts it again.
		try{
			
			//jede Sekunde werden die DeviceThreads geprüft
			
			while (true){
				
				// Sleeping first means a thread added right after start waits up to one second
				// before it is started.
				sleep(1000);
				
				//nur wenn man nicht beim beenden des Programms ist
				if(this.getKillingAllThreads()==false){
				
					// A concurrent change to the vector aborts only this pass. The next pass
					// retries one second later.
					try{
						
						//schauen, ob die DeviceThreads noch laufen
						Iterator iterator = this.myDeviceThreads.iterator();
						while (iterator.hasNext()){
							Object deviceObject = iterator.next();
							
							DeviceThread deviceThread = (DeviceThread) deviceObject;
							
							
							//wenn es ein Device ist was auf ProxSafe kommuniziert
							if((deviceObject instanceof DeviceThreadTMC_ProxSafe) && (Main.getDorner()==false)){
									
								// The test is on the thread that DeviceManager.addDevice created
								// for the device, so the cast below always holds.
								DeviceThreadTMC_ProxSafe deviceThreadTMC_ProxSafe = (DeviceThreadTMC_ProxSafe) deviceObject;
								
								// Not alive and not TERMINATED means the thread was never started.
								// A finished thread is never started again and stays in the vector
								// until noThreadIsAlive removes it.
								if((deviceThreadTMC_ProxSafe.isAlive() == false) && 
								   (deviceThread.getState() != Thread.State.TERMINATED) ){
									
									try{
										// The thread may have been started elsewhere since the
										// check, so start can still throw. That is only logged.
										deviceThreadTMC_ProxSafe.start();
										
									}catch (IllegalThreadStateException ie){
										TH_Utility.exceptionlog(ie,true,true);
									}//try

								}

								//wenn es ein Device ist was über Lantronix mit Winkhaus kommuniziert
							}else if (deviceObject instanceof DeviceThreadTCPWinkhausColor){	

								// Likewise for a DeviceThreadTCPWinkhausColor.
								DeviceThreadTCPWinkhausColor deviceThreadTCPWinkhausColor = (DeviceThreadTCPWinkhausColor) deviceObject;									
								if ((deviceThreadTCPWinkhausColor.isAlive() == false) && 
									(deviceThread.getState() != Thread.State.TERMINATED) ){									
									
									try{

										deviceThreadTCPWinkhausColor.start();
										
									}catch (IllegalThreadStateException ie){
										TH_Utility.exceptionlog(ie,true,true);
									}
								}								
							}else{
								
								//Wenn der Thread noch nicht gestartet wurde
								if((deviceThread.isAlive() == false) && (deviceThread.getState() != Thread.State.TERMINATED) ){
									try{
										
										deviceThread.start();
									}catch (IllegalThreadStateException ie){
										TH_Utility.exceptionlog(ie,true,true);
									}
								}	
							}//else
					
						}//while
					
					}catch(ConcurrentModificationException e){
						TH_Utility.exceptionlog(e,true,true);
					}
				}//if
				
			}//while
			
		}catch (InterruptedException ie){
			TH_Utility.exceptionlog(ie,true,true);
		
		}

	}//run


}//class DeviceThreadManager
