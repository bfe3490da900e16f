package communication;

/**Interfaces DeviceThreadListener für Meldungen über alle Klassen.
 */
public interface DeviceThreadListener
{

	/** Schnittstelle wird geöffnet.
	 * @param thl betroffener Thread
	 */
	public void oeffneSchnitstelle(DeviceThread thl);
	
	/** Schnittstelle wird geschlossen.
	 * @param thl betroffener Thread
	 */
	public void schliesseSchnitstelle(DeviceThread thl);
	
}
