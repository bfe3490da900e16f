package communication;

/**
 * dient zum Speichern der Kommunikationsdaten
 */
public class CommDefinition extends BasisObjekt
{
	/**
	 * Baud
	 */
	public int baud;
	
	/**
	 * Anzahl der Daten-Bits
	 */
	public int data;
	
	/**
	 * Anzahl der Stop-Bits
	 */
	public int stop;
	
	/**
	 * Paritaet: N=None O=Odd E=Even
	 */
	public String paritaet;
	
}
