package communication;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ServerTest extends ServerTestBasis
{
	@Test
	public void versionWirdGerahmtBeantwortet() throws Exception
	{
		assertEquals("\u0002\u0002    5 1.0 XX\u0003\u0003", sende(rahmen("<COMM-SERVER><VERSION></VERSION></COMM-SERVER>"), 5000));
	}

	@Test
	public void rahmenMitLeerzeichenInDerLaengeUndZeilenumbruechen() throws Exception
	{
		// die Laenge mit Leerzeichen aufgefuellt, wie der Server selbst schreibt
		String paket = "<COMM-SERVER><VERSION></VERSION></COMM-SERVER>";
		assertEquals(" 1.0 ", anfrage2("\u0002" + String.format("%5d", paket.length()) + paket + "XX\u0003"));
		// Zeilenumbrueche im Paket und nach dem schliessenden Tag
		paket = "<COMM-SERVER>\r\n<VERSION></VERSION>\r\n</COMM-SERVER>\r\n";
		assertEquals(" 1.0 ", anfrage2("\u0002" + String.format("%05d", paket.length()) + paket + "XX\u0003"));
	}

	@Test
	public void falscherRahmenUndKeinXml() throws Exception
	{
		String paket = "<COMM-SERVER><VERSION></VERSION></COMM-SERVER>";
		String falscheLaenge = "\u0002" + String.format("%05d", paket.length() + 1) + paket + "XX\u0003";
		assertEquals("02", anfrage2(falscheLaenge));
		String falscheSumme = "\u0002" + String.format("%05d", paket.length()) + paket + "YY\u0003";
		assertEquals("02", anfrage2(falscheSumme));
		// kein gueltiges XML: der Server antwortet nicht und schliesst die Verbindung
		assertEquals("", sende(rahmen("<COMM-SERVER><VERSION></COMM-SERVER>"), 5000));
	}

	private static String anfrage2(String rahmen) throws Exception
	{
		String a = sende(rahmen.getBytes("ISO-8859-1"), 3000);
		return a.substring(7, a.length() - 4);
	}
}
