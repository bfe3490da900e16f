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
		for (String ordner : new String[] {"Daten", "log", "todo"}) new File(ordner).mkdirs();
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
					if (a.endsWith("\u0003\u0003")) break;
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
		return a.length() >= 11 ? a.substring(7, a.length() - 4) : a;
	}
}
