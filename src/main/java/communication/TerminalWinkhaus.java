/*
 * Placeholder terminal in which every method does nothing: no device is touched and no state is
 * kept. goOnline, kfz_laden, fachinitialisierung, relaisSetzen, relaisSetzenSekunden and
 * getTerminal report false. datumzeitSetzen and maInfoLaden report true, and sendString and
 * nurLesen return an empty string.
 */
package communication;

import java.util.Calendar;

import org.w3c.dom.Node;

public class TerminalWinkhaus extends Terminal
{
	public void init()
	{
	}

	public void melden()
	{
	}

	// ohne Funktion, liefert einen leeren String
	public String sendString(boolean direkt, String befehl)
	{
		return "";
	}

	public void getOptokopplerStatus(boolean direkt, boolean alarmeLoeschen)
	{
		return;
	}

	public void sendKommandosteuerung(boolean direkt, String kommando)
	{
	}

	public void getDaten(boolean direkt)
	{
	}

	// zyklische Abfrage des Terminals
	public void pollbetrieb(boolean direkt)
	{
	}

	public boolean goOnline()
	{
		return false;
	}

	public boolean kfz_laden(boolean direkt, KFZ kfz)
	{
		return false;
	}

	public boolean fachinitialisierung(boolean direkt)
	{
		return false;
	}

	public boolean relaisSetzen(boolean direkt, boolean setzen)
	{
		return false;
	}

	public boolean relaisSetzenSekunden(boolean direkt, int sekunden)
	{
		return false;
	}

	public boolean getTerminal(Node node)
	{
		return false;
	}

	public String nurLesen(boolean direkt)
	{
		return "";
	}

    /**
     * Returns true even though no time is set, unlike the other boolean stubs here.
     */
    public boolean datumzeitSetzen(boolean direkt, Calendar now)
    {
    	return true;    	
    }
    
	/**
	 * Bei diesem Terminal ohne Funktion.
	 * 
	 * @return	immer true
	 */
	public boolean maInfoLaden(boolean direkt, String ausweis, String sDatum, String sZeit, boolean anwesend)
	{
		return true;
	}
}
