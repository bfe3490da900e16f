package communication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Startet den Server einmal je Test-JVM wie Main, im Arbeitsordner der Tests (target/run/cs, von
 * Surefire gesetzt, mit den ausgelieferten Dateien aus work/), und spricht ihn ueber seinen TCP-Port an.
 */
public abstract class ServerTestBasis
{
	/** die Terminalattrappen eines Tests, nach jedem Test geschlossen */
	terminalattrappe.Terminalattrappe attrappe, zweite;

	@org.junit.BeforeClass
	public static void start() throws Exception
	{
		starteServer();
	}

	@org.junit.After
	public void attrappenSchliessen()
	{
		if (attrappe != null) attrappe.close();
		if (zweite != null) zweite.close();
	}

	static final File WORK = new File(System.getProperty("basedir", "."), "work");
	static int port;
	private static boolean gestartet;

	static synchronized void starteServer() throws Exception
	{
		if (gestartet) return;
		gestartet = true;
		for (String name : new String[] {"parameter.htm", "belegung.htm"})
		{
			Files.copy(new File(WORK, name).toPath(), new File(name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		for (String ordner : new String[] {"Daten", "log", "todo", "../../pac/request"}) new File(ordner).mkdirs();
		for (File f : new File("db").listFiles() == null ? new File[0] : new File("db").listFiles()) f.delete();
		for (String dsn : new String[] {"CS_CW", "CS_C3", "EasiNetLog"})
		{
			System.setProperty("odbc." + dsn, db(dsn));
		}
		Thread server = new Thread(() -> Main.main(new String[0]), "Main");
		server.setDaemon(true);
		server.start();
		TH_XML parameter = new TH_XML();
		parameter.parse(new File("parameter.htm"));
		port = Integer.parseInt(parameter.getValue("PORTNUMBER"));
		for (int i = 0; i < 200; i++)
		{
			try (Socket s = new Socket("127.0.0.1", port)) { return; }
			catch (Exception e) { Thread.sleep(100); }
		}
	}

	/** die H2-URL hinter der Datenquelle, aus ihrem Schema angelegt */
	static String db(String dsn)
	{
		return "jdbc:h2:./db/" + dsn + ";INIT=RUNSCRIPT FROM '" + new File(WORK, "schema/" + dsn + ".sql").getAbsolutePath() + "'";
	}

	/** fuehrt SQL auf der Datenquelle aus; bei einer Abfrage die erste Spalte aller Zeilen, mit | getrennt */
	static String sql(String dsn, String sql) throws Exception
	{
		try (java.sql.Connection c = java.sql.DriverManager.getConnection(db(dsn), "", ""); java.sql.Statement s = c.createStatement())
		{
			if (!s.execute(sql)) return "";
			java.sql.ResultSet r = s.getResultSet();
			String zeilen = "";
			while (r.next())
			{
				for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) zeilen += (i > 1 ? "," : "") + r.getString(i);
				zeilen += "|";
			}
			return zeilen;
		}
	}

	static byte[] rahmen(String payload)
	{
		return ("\u0002" + String.format("%05d", payload.length()) + payload + "XX\u0003").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	/** sendet den Rahmen und liefert, was bis zum doppelten ETX (oder bis zum Schliessen) zurueckkommt */
	static String sende(byte[] rahmen, int wartezeit) throws Exception
	{
		try (Socket s = new Socket("127.0.0.1", port))
		{
			s.getOutputStream().write(rahmen);
			s.setSoTimeout(wartezeit);
			InputStream in = s.getInputStream();
			ByteArrayOutputStream antwort = new ByteArrayOutputStream();
			try
			{
				int b;
				while ((b = in.read()) >= 0)
				{
					antwort.write(b);
					String a = antwort.toString("ISO-8859-1");
					if (a.endsWith("\u0003\u0003") || !a.startsWith("\u0002") && a.endsWith("</COMM-SERVER>")) break;
				}
			}
			catch (java.net.SocketTimeoutException e) { }
			return antwort.toString("ISO-8859-1");
		}
	}

	/** das Paket gerahmt senden; die Nutzdaten der Antwort (ohne STX, Laenge, XX, ETX) */
	static String anfrage(String xml, int wartezeit) throws Exception
	{
		String a = sende(rahmen("<COMM-SERVER>" + xml + "</COMM-SERVER>"), wartezeit);
		return a.startsWith("\u0002") && a.length() >= 11 ? a.substring(7, a.length() - 4) : a;
	}

	/** wartet, bis die Bedingung gilt (hoechstens ms Millisekunden); liefert sie */
	static boolean warteBis(java.util.function.BooleanSupplier bedingung, int ms) throws InterruptedException
	{
		long ende = System.currentTimeMillis() + ms;
		while (!bedingung.getAsBoolean())
		{
			if (System.currentTimeMillis() > ende) return false;
			Thread.sleep(50);
		}
		return true;
	}

	/** ein GAT-Rahmen fuer das Skript der Terminalattrappe: '#', Koerper, Summe der Zeichen modulo 256 (2 hex), CR */
	static String gat(String koerper)
	{
		int summe = 0;
		for (char c : koerper.toCharArray()) summe += c;
		return "#" + koerper + String.format("%02X", summe % 256) + "\\r";
	}

	/** ob die Attrappe einen Rahmen empfangen hat, in dem der Ausdruck vorkommt */
	static boolean empfing(terminalattrappe.Terminalattrappe attrappe, String regex, int ms) throws InterruptedException
	{
		java.util.regex.Pattern p = java.util.regex.Pattern.compile(regex);
		return warteBis(() -> attrappe.getEmpfangen().stream().anyMatch(r -> p.matcher(r).find()), ms);
	}

	/** eine PERSONAL-LISTE mit einer Person und ihrer Karte (relais null: ohne PERSONAL-RELAIS) */
	static String personal(int id, String vorname, String nachname, String karte, String relais)
	{
		return "<PERSONAL-LISTE><PERSONAL><PERSONAL-ID>" + id + "</PERSONAL-ID><PERSONAL-EXT_ID>" + id + "</PERSONAL-EXT_ID><PERSONAL-VORNAME>" + vorname + "</PERSONAL-VORNAME>"
			+ "<PERSONAL-NACHNAME>" + nachname + "</PERSONAL-NACHNAME><PERSONAL-BILD></PERSONAL-BILD>" + (relais == null ? "" : "<PERSONAL-RELAIS>" + relais + "</PERSONAL-RELAIS>")
			+ "<AUSWEIS-LISTE><AUSWEIS><AUSWEIS-ID>" + karte + "</AUSWEIS-ID><AUSWEIS-EFFEKTIV1>" + karte + "</AUSWEIS-EFFEKTIV1><AUSWEIS-EFFEKTIV2>" + karte + "</AUSWEIS-EFFEKTIV2>"
			+ "</AUSWEIS></AUSWEIS-LISTE></PERSONAL></PERSONAL-LISTE>";
	}

	/** ein TERMINAL-Element; zusatz steht am Ende (Listen, TERMINAL-JUENGSTEBUCHUNG …) */
	static String terminal(int id, String typ, int gebaeude, String device, int port, String zusatz)
	{
		String t = "<TERMINAL><TERMINAL-ID>" + id + "</TERMINAL-ID><TERMINAL-EXT_ID>" + id + "</TERMINAL-EXT_ID><TERMINAL-ID2></TERMINAL-ID2>"
			+ "<TERMINAL-BEZEICHNUNG>Terminal " + id + "</TERMINAL-BEZEICHNUNG><TERMINAL-TYP>" + typ + "</TERMINAL-TYP><TERMINAL-BILD>t.gif</TERMINAL-BILD>"
			+ "<TERMINAL-PROTOKOLL>1</TERMINAL-PROTOKOLL><TERMINAL-X>1</TERMINAL-X><TERMINAL-Y>2</TERMINAL-Y>"
			+ "<TERMINAL-ZYKLUS_GETDATEN>200</TERMINAL-ZYKLUS_GETDATEN><TERMINAL-ZYKLUS_GETOPTO>200</TERMINAL-ZYKLUS_GETOPTO>"
			+ "<TERMINAL-ZYKLUS_AKTIONEN>100</TERMINAL-ZYKLUS_AKTIONEN><TERMINAL-ZYKLUS_POLLBETRIEB>200</TERMINAL-ZYKLUS_POLLBETRIEB>"
			+ "<GEBAEUDE-ID>" + gebaeude + "</GEBAEUDE-ID><GEBAEUDE-TYP>1</GEBAEUDE-TYP><GEBAEUDE-BEZEICHNUNG>Gebäude " + gebaeude + "</GEBAEUDE-BEZEICHNUNG>"
			+ "<GEBAEUDE-BILD>g.gif</GEBAEUDE-BILD><GEBAEUDE-IP>127.0.0.1</GEBAEUDE-IP><GEBAEUDE-PORT>0</GEBAEUDE-PORT><GEBAEUDE-REFRESHZYKLUS>10</GEBAEUDE-REFRESHZYKLUS>"
			+ "<TERMINAL-DEVICE>" + device + "</TERMINAL-DEVICE><TERMINAL-IP>127.0.0.1</TERMINAL-IP><TERMINAL-PORT>" + port + "</TERMINAL-PORT>"
			+ "<TERMINAL-BAUDRATE>9600</TERMINAL-BAUDRATE><TERMINAL-DATABITS>8</TERMINAL-DATABITS><TERMINAL-PARITAET>N</TERMINAL-PARITAET><TERMINAL-STOPPBITS>1</TERMINAL-STOPPBITS>"
			+ "<TERMINAL-EINAUSTRITT>0</TERMINAL-EINAUSTRITT><TERMINAL-KARTENTYP>0</TERMINAL-KARTENTYP><MAStatus>0</MAStatus>"
			+ zusatz;
		for (String liste : new String[] {"PERSONAL-LISTE", "KFZ-LISTE", "AKTIONEN-LISTE", "OPTOKOPPLER-LISTE", "ZUSTAND-LISTE"})
		{
			if (!t.contains("<" + liste + ">")) t += "<" + liste + "></" + liste + ">";
		}
		return t + "</TERMINAL>";
	}

	/** das Uebergabe_Terminal-Paket (ohne COMM-SERVER) */
	static String konfiguration(String terminals, int connectiontype, String areas)
	{
		return "<UEBERGABE-TYP>1</UEBERGABE-TYP><TERMINAL-LISTE>" + terminals + "</TERMINAL-LISTE>"
			+ "<ZULANGEOFFEN-KONTROLLE><ZU-LANGE-OFFEN-ERLAUBT-LISTE></ZU-LANGE-OFFEN-ERLAUBT-LISTE><REST></REST></ZULANGEOFFEN-KONTROLLE>"
			+ "<ALLGEMEIN><REFRESH>0</REFRESH><PAC-Pfad></PAC-Pfad><CONNECTIONTYPE>" + connectiontype + "</CONNECTIONTYPE></ALLGEMEIN>"
			+ "<AREA-LISTE>" + areas + "</AREA-LISTE>";
	}

	static String uebergeben(String terminals, int connectiontype, String areas) throws Exception
	{
		return anfrage(konfiguration(terminals, connectiontype, areas), 30000);
	}
}
