package communication;

import java.util.Vector;

//------------------------------------------------------------------------------------------------
//
//Prüft Kostenstellen gegen die Tabelle Kostenst
//

public class KostenstManager extends BasisObjektManager {

	Vector myKostenst = new Vector();

	public KostenstManager() {
		SerializeFilename = "Daten/KostenstManager.ser";
	}

	/**
	 * überprüft eine Kostenst auf Gültigkeit
	 * 
	 * @param kostenst
	 * @return OK
	 */
	public boolean checkKostenst( String kostenst ) {
		String select;
		String[] kostenstKontrolle;

		try {
			// Hochkommas verdoppeln, damit der Wert das SQL-Literal nicht verlassen kann
			select = "Select Kostenst From Kostenst Where Kostenst = '" + String.valueOf( kostenst ).replace( "'", "''" ) + "'";
			kostenstKontrolle = TH_UtilitySQL.TH_SQL_Select( select, 1 );

			// A null first element means no matching row, so the cost centre is invalid; any
			// exception also yields false.
			if ( kostenstKontrolle[ 0 ] == null ) {
				return false;
			}
			return true;
		}
		catch ( Exception e ) {
			TH_Utility.exceptionlog( e, true, true );
			return false;
		}
	}
}
