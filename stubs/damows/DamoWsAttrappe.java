// Stand-in for the SOAP service that PAC_Interface_ASCU calls (operation PACEreignis at
// http://localhost:8080/axis/services/damo_ws): it answers true for a job that holds an
// <Ereignis>, false otherwise, and prints each job it receives.
// Start: java -cp target/classes damows.DamoWsAttrappe [PORT]   (default 8080)
package damows;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

public class DamoWsAttrappe
{
	private final HttpServer server;
	private final List<String> auftraege = new ArrayList<>();

	public static void main(String[] args) throws IOException
	{
		new DamoWsAttrappe(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
	}

	public DamoWsAttrappe(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/axis/services/damo_ws", austausch -> {
			String anfrage = new String(austausch.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			boolean ereignis = anfrage.contains("PACEreignis") && (anfrage.contains("&lt;Ereignis&gt;") || anfrage.contains("<Ereignis>"));
			synchronized (auftraege)
			{
				auftraege.add(anfrage);
			}
			System.out.println("DamoWsAttrappe: " + anfrage);
			byte[] antwort = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body><PACEreignisResponse>"
				+ "<PACEreignisReturn xsi:type=\"xsd:boolean\">" + ereignis + "</PACEreignisReturn>"
				+ "</PACEreignisResponse></soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
			austausch.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
			austausch.sendResponseHeaders(200, antwort.length);
			try (OutputStream out = austausch.getResponseBody())
			{
				out.write(antwort);
			}
		});
		server.start();
	}

	/** die bisher empfangenen SOAP-Anfragen */
	public List<String> getAuftraege()
	{
		synchronized (auftraege)
		{
			return new ArrayList<>(auftraege);
		}
	}

	public void stop()
	{
		server.stop(0);
	}
}
