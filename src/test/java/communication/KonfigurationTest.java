package communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JTree;

import org.junit.Test;

/** Konfiguration und Stammdaten: Uebergabe_Terminal, Asciidatei, Personal, KFZ, Gebaeude, Gebaeudedetails */
public class KonfigurationTest extends ServerTestBasis
{
	static final String PERSONAL = personal(17, "J\u00fcrgen", "M\u00fcller", "0815", null);
	static final String KFZ = "<KFZ-LISTE><KFZ><KFZ-ID>K1</KFZ-ID><KFZ-BEZEICHNUNG>Golf</KFZ-BEZEICHNUNG><KFZ-FACH>3</KFZ-FACH><KFZ-KMSTAND>100</KFZ-KMSTAND>"
		+ "<AUSWEIS-LISTE></AUSWEIS-LISTE></KFZ></KFZ-LISTE>";
	static final String LISTEN = PERSONAL + KFZ
		+ "<AKTIONEN-LISTE><AKTION><AKTIONEN-ID>2001</AKTIONEN-ID><AKTIONEN-BEZEICHNUNG>Relais ein</AKTIONEN-BEZEICHNUNG></AKTION></AKTIONEN-LISTE>"
		+ "<OPTOKOPPLER-LISTE><OPTOKOPPLER><OPTOKOPPLER-ID>1</OPTOKOPPLER-ID><OPTOKOPPLER-BEZEICHNUNG>Tuer</OPTOKOPPLER-BEZEICHNUNG>"
		+ "<OPTOKOPPLER-EINSTELLUNG>1</OPTOKOPPLER-EINSTELLUNG><OPTOKOPPLER-X>0</OPTOKOPPLER-X><OPTOKOPPLER-Y>0</OPTOKOPPLER-Y></OPTOKOPPLER></OPTOKOPPLER-LISTE>"
		+ "<ZUSTAND-LISTE><ZUSTAND><ZUSTAND-ID>1001</ZUSTAND-ID><ZUSTAND-BEZEICHNUNG>offen</ZUSTAND-BEZEICHNUNG><ZUSTAND-BILD></ZUSTAND-BILD>"
		+ "<ZUSTAND-C3-FLDTEXT></ZUSTAND-C3-FLDTEXT><ZUSTAND-C3-FLD1></ZUSTAND-C3-FLD1><ZUSTAND-C3-FLD2></ZUSTAND-C3-FLD2><ZUSTAND-C3-FLD3></ZUSTAND-C3-FLD3><ZUSTAND-C3-FLD4></ZUSTAND-C3-FLD4>"
		+ "<ZUSTAND-ZULANGEOFFEN-C3-FLDTEXT></ZUSTAND-ZULANGEOFFEN-C3-FLDTEXT><ZUSTAND-ZULANGEOFFEN-C3-FLD1></ZUSTAND-ZULANGEOFFEN-C3-FLD1><ZUSTAND-ZULANGEOFFEN-C3-FLD2></ZUSTAND-ZULANGEOFFEN-C3-FLD2>"
		+ "<ZUSTAND-ZULANGEOFFEN-C3-FLD3></ZUSTAND-ZULANGEOFFEN-C3-FLD3><ZUSTAND-ZULANGEOFFEN-C3-FLD4></ZUSTAND-ZULANGEOFFEN-C3-FLD4></ZUSTAND></ZUSTAND-LISTE>";
	static final String ZWEI_TERMINALS = terminal(51, "GAT 1005", 1, "COM51", 0, LISTEN) + terminal(52, "KF Normal", 2, "KF52", 1001, PERSONAL + KFZ);
	static final String AREA = "<AREA><AREA-ID>5</AREA-ID><BEZEICHNUNG>%s</BEZEICHNUNG><EVENT-LISTE></EVENT-LISTE></AREA>";

	static int baumgroesse(String feld) throws Exception
	{
		java.lang.reflect.Field f = Visualisierung.class.getDeclaredField(feld);
		f.setAccessible(true);
		JTree baum = (JTree) f.get(Main.getMyFensterManager().ausgabeFenster);
		return baum.getModel().getChildCount(baum.getModel().getRoot());
	}

	private static void pruefeZweiTerminals() throws Exception
	{
		assertEquals(2, Main.getMyTerminalManager().getVector().size());
		assertEquals("KF_Normal", Main.getMyTerminalManager().getTerminal(52).getClass().getSimpleName());
		assertEquals(2, Main.getMyDeviceManager().getVector().size());
		assertEquals(2, Main.getMyGebaeudeManager().getVector().size());
		assertEquals(2, baumgroesse("jTreeTerminal"));
		assertEquals(2, baumgroesse("jTreeDevice"));
		assertTrue(warteBis(() -> {
			for (Object t : (Vector) Main.getMyDeviceThreadManager().getVector()) if (!((Thread) t).isAlive()) return false;
			return Main.getMyDeviceThreadManager().getVector().size() == 2;
		}, 5000));
	}

	@Test
	public void uebergabeTerminalLaedtTerminalsGeraeteGebaeudeUndAreas() throws Exception
	{
		String antwort = uebergeben(ZWEI_TERMINALS, 1, String.format(AREA, "alt"));
		assertTrue(antwort, antwort.startsWith("01"));
		pruefeZweiTerminals();
		Terminal gat = Main.getMyTerminalManager().getTerminal(51);
		assertEquals("M\u00fcller", ((Personal) gat.myPersonalManager.getVector().get(0)).nachname);
		assertEquals("Relais ein", gat.myTerminalaktionManager.existTerminalaktion(2001).bezeichnung);
		assertEquals(1, gat.myOptokopplerManager.getVector().size());
		assertEquals("alt", Main.getMyAreaManager().getArea(5).bezeichnung);

		uebergeben(ZWEI_TERMINALS, 1, String.format(AREA, "neu"));
		assertEquals("neu", Main.getMyAreaManager().getArea(5).bezeichnung);
		assertEquals(1, Main.getMyAreaManager().getVector().size());
	}

	@Test
	public void eintraegeOhneTexteHaltenDieFolgendenNichtAuf() throws Exception
	{
		String luecken = LISTEN.replace("<AKTIONEN-LISTE>", "<AKTIONEN-LISTE><AKTION><AKTIONEN-ID>2002</AKTIONEN-ID></AKTION>")
			.replace("<OPTOKOPPLER-LISTE>", "<OPTOKOPPLER-LISTE><OPTOKOPPLER><OPTOKOPPLER-ID>2</OPTOKOPPLER-ID></OPTOKOPPLER>")
			.replace("<ZUSTAND-LISTE>", "<ZUSTAND-LISTE><ZUSTAND><ZUSTAND-ID>1002</ZUSTAND-ID></ZUSTAND>");
		uebergeben(terminal(54, "GAT 1005", 4, "COM54", 0, luecken), 1, "");
		Terminal t = Main.getMyTerminalManager().getTerminal(54);
		assertEquals("Relais ein", t.myTerminalaktionManager.existTerminalaktion(2001).bezeichnung);
		assertEquals("Direktkommunikation", t.myTerminalaktionManager.existTerminalaktion(1).bezeichnung);
		assertEquals(2, t.myOptokopplerManager.getVector().size());
		assertEquals(1, ((Optokoppler) t.myOptokopplerManager.getVector().get(1)).myTerminalzustandManager.getVector().size());
	}

	@Test
	public void asciidateiLaedtDieKonfigurationAusDerDatei() throws Exception
	{
		uebergeben(terminal(53, "GAT 1005", 3, "COM53", 0, ""), 1, "");
		// wie das Paket: ein Byte je Zeichen, ohne XML-Deklaration
		Files.write(new File("konfiguration.xml").toPath(), ("<COMM-SERVER>" + konfiguration(ZWEI_TERMINALS, 1, "") + "</COMM-SERVER>").getBytes("ISO-8859-1"));
		// die Antwort ist die Quittung allein, ohne weiteren Rahmen dahinter
		try (java.net.Socket s = new java.net.Socket("127.0.0.1", port))
		{
			s.getOutputStream().write(rahmen("<COMM-SERVER><ASCIIDATEI>konfiguration.xml</ASCIIDATEI></COMM-SERVER>"));
			s.setSoTimeout(30000);
			byte[] b = new byte[100];
			int n = 0;
			try { for (int r; (r = s.getInputStream().read(b, n, b.length - n)) > 0; s.setSoTimeout(1000)) n += r; } catch (java.net.SocketTimeoutException e) { }
			String antwort = new String(b, 0, n, "ISO-8859-1");
			assertTrue(antwort, antwort.matches("\u0002\u0002    701 +\\d+XX\u0003\u0003"));
		}
		pruefeZweiTerminals();
		assertEquals("M\u00fcller", ((Personal) Main.getMyTerminalManager().getTerminal(51).myPersonalManager.getVector().get(0)).nachname);
	}

	@Test
	public void personalUndKfzStammdaten() throws Exception
	{
		assertTrue(anfrage("<UEBERGABE-TYP>2</UEBERGABE-TYP>" + PERSONAL, 5000).startsWith("01"));
		Personal personal = (Personal) Main.getMyPersonalManager().getVector().get(0);
		assertEquals("M\u00fcller", personal.nachname);
		assertEquals(personal, Main.getMyPersonalManager().getPersonalFromAusweis("0815"));
		assertEquals(1, baumgroesse("jTreePersonal"));

		assertTrue(anfrage("<UEBERGABE-TYP>3</UEBERGABE-TYP>" + KFZ, 5000).startsWith("01"));
		assertEquals("Golf", ((KFZ) Main.getMyKFZManager().getVector().get(0)).bezeichnung);
		assertEquals(1, baumgroesse("jTreeKFZ"));
	}

	@Test
	public void gebaeudeUndGebaeudedetails() throws Exception
	{
		uebergeben(ZWEI_TERMINALS, 1, "");
		String liste = anfrage("<GEBAEUDEABFRAGE></GEBAEUDEABFRAGE>", 5000);
		assertTrue(liste, liste.contains("<GEBAEUDE-ID>1</GEBAEUDE-ID>") && liste.contains("<GEBAEUDE-ID>2</GEBAEUDE-ID>"));

		String details = anfrage("<BENUTZER-ID>1</BENUTZER-ID><GEBAEUDE-ID>1</GEBAEUDE-ID>", 5000);
		assertTrue(details, details.contains("<TERMINAL-ID>51</TERMINAL-ID>") && !details.contains("<TERMINAL-ID>52</TERMINAL-ID>"));
		assertTrue(details, details.contains("<AKTIONEN-ID>2001</AKTIONEN-ID>") && details.contains("<OPTOKOPPLER-ID>1</OPTOKOPPLER-ID>"));
		// keine Zahl: wie 0, die Liste aller Gebaeude
		assertEquals(liste, anfrage("<BENUTZER-ID>1</BENUTZER-ID><GEBAEUDE-ID>eins</GEBAEUDE-ID>", 5000));

		// Namen mit & werden maskiert; ein Gebaeude mit der Id 0 steht in der Liste einmal
		uebergeben(ZWEI_TERMINALS.replace("Terminal 51", "Tor &amp; T\u00fcr").replace("Relais ein", "Relais &amp; Licht").replace("<GEBAEUDE-ID>2<", "<GEBAEUDE-ID>0<"), 1, "");
		details = anfrage("<BENUTZER-ID>1</BENUTZER-ID><GEBAEUDE-ID>1</GEBAEUDE-ID>", 5000);
		assertTrue(details, details.contains("<TERMINAL-BEZEICHNUNG>Tor &amp; T\u00fcr</TERMINAL-BEZEICHNUNG>") && details.contains("<AKTIONEN-BEZEICHNUNG>Relais &amp; Licht</AKTIONEN-BEZEICHNUNG>"));
		assertEquals(1, anfrage("<GEBAEUDEABFRAGE></GEBAEUDEABFRAGE>", 5000).split("<GEBAEUDE-ID>0</GEBAEUDE-ID>", -1).length - 1);
	}
}
