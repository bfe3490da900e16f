package communication;

import java.io.Serializable;

/**
 * Basisklasse der Objekte, die die Manager halten; das Gegenstueck zu BasisObjektManager.
 */
public class BasisObjekt implements Serializable 
{
	public BasisObjekt()
	{
		super();
	}
}
