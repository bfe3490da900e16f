package communication;

import java.util.Vector;

/**
 * One batch of single commands. Every new batch starts as status_Unerledigt (1), and the commands
 * are collected in myAbarbeitungEinzeln.
 */
public class AbarbeitungBatch extends BasisObjekt 
{
	static int				status_Unerledigt			=1;	// Uebergeben an C3, aber keine Antwort erhalten
	static int				status_inArbeit				=2;	// Antwort von C3
	static int				status_Fertig				=3;	// Antwort von C3
	
	public double			id;

	public int				status						=status_Unerledigt;
	public boolean			statusAbgefragt				=false;		// Wurde der Status vom Server abgefragt	
	public int				anzahlBefehle				=0;
	public int				abgearbeiteteBefehle		=0;
	
	public Vector			myAbarbeitungEinzeln;
	public Vector			myListeners;
	
	/**
	 * Constructor
	 *
	 */	
	public AbarbeitungBatch()
	{
		super();
		
		myListeners=new Vector();
		// Both lists must exist before any add method runs, or add throws NullPointerException.
		myAbarbeitungEinzeln=new Vector();		// enthaelt nur diese aus auszufuehrenden Aktionen
	}	

	
	/**
	 * Constructor
	 * 
	 * @param double batch_id
	 * @param String sbatch_id
	 * @param Terminal terminal
	 * @param TCP_Kommunikation tcp_Kommunikation - Socket zum Server
	 *
	 */
	public AbarbeitungBatch(double batch_id, String sbatch_id, Terminal terminal, TCP_Kommunikation tcp_Kommunikation)
	{
		id=batch_id;
		myListeners=new Vector();
		myAbarbeitungEinzeln=new Vector();		// enthaelt nur diese aus auszufuehrenden Aktionen
	}
	
	/**
	 * Listener hinzufuegen
	 * 
	 * @param AbarbeitungBatchListener al
	 * 
	 *  
	 */
	public void addAbarbeitungBatchListener(AbarbeitungBatchListener al) 
	{
		myListeners.add(al);
	}

	public void addAbarbeitungEinzeln(AbarbeitungEinzeln abarbeitungEinzeln)
	{
		// There is no check for duplicates or null, so the same command can be listed twice.
		myAbarbeitungEinzeln.add(abarbeitungEinzeln);
	}

	
}
