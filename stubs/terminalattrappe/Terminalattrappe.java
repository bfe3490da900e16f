// Terminal stand-in: terminals are devices these machines lack. It listens on loopback TCP and/or
// UDP ports and answers each received frame from a reply script given by the tester; it holds no
// protocol logic of its own (frames and checksums are in the script). It prints what it receives
// and sends.
//
// Script, one line each ("#" starts a comment line):
//   tcp PORT                     listen on this TCP port
//   udp PORT                     listen on this UDP port (answers go out from this port)
//   nach MS -> FRAME             send FRAME unprompted MS milliseconds after a TCP connection opens
//   REGEX -> FRAME [-> FRAME …]  a received frame in which REGEX is found (bytes read as Latin-1)
//                                is answered by the frames, in order
//   einmal REGEX -> FRAME …      the same, but the rule fires only once
//   wenn BEDINGUNG : REGEL        the rule counts only once a received frame (on any port of this
//                                stand-in) matched the regular expression BEDINGUNG
// The first rule that matches answers. In FRAME, \r \n \t \\ and \xHH stand for those bytes.
// Start: java -cp target/classes terminalattrappe.Terminalattrappe SCRIPTFILE
package terminalattrappe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Terminalattrappe
{
	private static class Regel
	{
		Pattern muster;
		List<byte[]> antworten = new ArrayList<>();
		boolean einmal;
		boolean verbraucht;
		int nach = -1;
		Pattern wenn;
	}

	private final List<Regel> regeln = new ArrayList<>();
	private final List<java.io.Closeable> offen = new java.util.concurrent.CopyOnWriteArrayList<>();
	private final List<String> empfangen = new ArrayList<>();
	private final List<Thread> lauscher = new ArrayList<>();

	public static void main(String[] args) throws Exception
	{
		new Terminalattrappe(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.ISO_8859_1));
		Thread.currentThread().join();
	}

	public Terminalattrappe(String skript) throws IOException
	{
		List<Integer> tcp = new ArrayList<>();
		List<Integer> udp = new ArrayList<>();
		for (String zeile : skript.split("\n"))
		{
			zeile = zeile.trim();
			if (zeile.isEmpty() || zeile.startsWith("#")) continue;
			if (zeile.startsWith("tcp ")) { tcp.add(Integer.parseInt(zeile.substring(4).trim())); continue; }
			if (zeile.startsWith("udp ")) { udp.add(Integer.parseInt(zeile.substring(4).trim())); continue; }
			Regel regel = new Regel();
			if (zeile.startsWith("wenn "))
			{
				regel.wenn = Pattern.compile(zeile.substring(5, zeile.indexOf(" : ")), Pattern.DOTALL);
				zeile = zeile.substring(zeile.indexOf(" : ") + 3);
			}
			if (zeile.startsWith("einmal "))
			{
				regel.einmal = true;
				zeile = zeile.substring(7);
			}
			String[] teile = zeile.split(" -> ");
			if (teile[0].startsWith("nach ")) regel.nach = Integer.parseInt(teile[0].substring(5).trim());
			else regel.muster = Pattern.compile(teile[0], Pattern.DOTALL);
			for (int i = 1; i < teile.length; i++) regel.antworten.add(bytes(teile[i]));
			regeln.add(regel);
		}
		for (int port : tcp) tcpStarten(port);
		for (int port : udp) udpStarten(port);
	}

	/** was bisher empfangen wurde, ein Rahmen je Eintrag (Latin-1) */
	public synchronized List<String> getEmpfangen()
	{
		return new ArrayList<>(empfangen);
	}

	public void close()
	{
		for (java.io.Closeable c : offen)
		{
			try { c.close(); } catch (IOException e) { }
		}
		// der Port ist erst frei, wenn der lauschende Thread sein accept/receive verlassen hat
		for (Thread t : lauscher)
		{
			try { t.join(2000); } catch (InterruptedException e) { }
		}
	}

	static byte[] bytes(String frame)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < frame.length(); i++)
		{
			char c = frame.charAt(i);
			if (c == '\\' && i + 1 < frame.length())
			{
				char n = frame.charAt(++i);
				if (n == 'r') c = '\r';
				else if (n == 'n') c = '\n';
				else if (n == 't') c = '\t';
				else if (n == 'x') { c = (char) Integer.parseInt(frame.substring(i + 1, i + 3), 16); i += 2; }
				else c = n;
			}
			out.write(c);
		}
		return out.toByteArray();
	}

	private static String text(byte[] b, int laenge)
	{
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < laenge; i++)
		{
			int c = b[i] & 0xFF;
			s.append(c >= 32 && c < 127 && c != '\\' ? String.valueOf((char) c) : String.format("\\x%02X", c));
		}
		return s.toString();
	}

	/** die Antworten der ersten passenden Regel, oder keine */
	private synchronized List<byte[]> antworten(int port, String rahmen, byte[] roh)
	{
		empfangen.add(rahmen);
		System.out.println("Terminalattrappe " + port + " empfangen: " + text(roh, roh.length));
		for (Regel regel : regeln)
		{
			if (regel.muster == null || regel.verbraucht || !regel.muster.matcher(rahmen).find()) continue;
			if (regel.wenn != null && empfangen.stream().noneMatch(r -> regel.wenn.matcher(r).find())) continue;
			regel.verbraucht = regel.einmal;
			return regel.antworten;
		}
		return new ArrayList<>();
	}

	private void tcpStarten(int port) throws IOException
	{
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5);
		offen.add(server);
		lauscher.add(starte(() -> {
			while (!server.isClosed())
			{
				Socket socket = server.accept();
				offen.add(socket);
				starte(() -> verbindung(port, socket));
			}
		}));
	}

	private void verbindung(int port, Socket socket) throws Exception
	{
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		for (Regel regel : regeln)
		{
			if (regel.nach >= 0 && !regel.verbraucht)
			{
				regel.verbraucht = regel.einmal;
				starte(() -> {
					Thread.sleep(regel.nach);
					senden(port, out, null, regel.antworten);
				});
			}
		}
		byte[] puffer = new byte[4096];
		int n;
		while ((n = in.read(puffer)) > 0)
		{
			// was zusammen ankommt (oder binnen 30 ms nachkommt), ist ein Rahmen
			ByteArrayOutputStream rahmen = new ByteArrayOutputStream();
			rahmen.write(puffer, 0, n);
			Thread.sleep(30);
			while (in.available() > 0) rahmen.write(puffer, 0, in.read(puffer));
			byte[] roh = rahmen.toByteArray();
			senden(port, out, null, antworten(port, new String(roh, StandardCharsets.ISO_8859_1), roh));
		}
		socket.close();
	}

	private void udpStarten(int port) throws IOException
	{
		DatagramSocket socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
		offen.add(socket);
		lauscher.add(starte(() -> {
			byte[] puffer = new byte[65536];
			while (!socket.isClosed())
			{
				DatagramPacket paket = new DatagramPacket(puffer, puffer.length);
				socket.receive(paket);
				byte[] roh = java.util.Arrays.copyOf(paket.getData(), paket.getLength());
				List<byte[]> antworten = antworten(port, new String(roh, StandardCharsets.ISO_8859_1), roh);
				InetAddress adresse = paket.getAddress();
				int absender = paket.getPort();
				senden(port, null, b -> socket.send(new DatagramPacket(b, b.length, adresse, absender)), antworten);
			}
		}));
	}

	private interface Sender { void senden(byte[] b) throws IOException; }
	private interface Arbeit { void tun() throws Exception; }

	private void senden(int port, OutputStream out, Sender sender, List<byte[]> antworten) throws Exception
	{
		for (byte[] b : antworten)
		{
			System.out.println("Terminalattrappe " + port + " gesendet: " + text(b, b.length));
			if (out != null) { out.write(b); out.flush(); }
			else sender.senden(b);
			Thread.sleep(100);
		}
	}

	private static Thread starte(Arbeit arbeit)
	{
		Thread t = new Thread(() -> {
			try { arbeit.tun(); } catch (Exception e) { }
		}, "Terminalattrappe");
		t.setDaemon(true);
		t.start();
		return t;
	}
}
