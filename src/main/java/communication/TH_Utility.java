/*
 * Static helpers for converting between hex strings, numbers, byte arrays and text, for writing
 * daily log files under "log/", for reading and writing whole files, and for sending mail over
 * SMTP. The conversions and the loggers are linked: almost every conversion and I/O helper reports
 * its caught exceptions through exceptionlog and then returns a default or partial result instead
 * of throwing. Every log file name ends with the current date from TH_DatumToString, so each day
 * starts a new file, and writes always append.
 */
package communication;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.MissingFormatArgumentException;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class TH_Utility
{
	// Hexadezimal-Strings <-> Integer/Long/byte-Array
	// -----------------------------------------------

	// Konvertiert Hex-String in Integer
	public static int TH_HexstringToInt (String hex)
	{
		int zahl = 0;
		try
		{
			// Prefixing "0x" makes decode read the text as hexadecimal, so "1A" yields 26; a value
			// beyond the int range, such as "80000000", or a null hex (which becomes "0xnull")
			// fails decode, gets logged and leaves the result 0.
			zahl = Integer.decode ("0x" + hex).intValue ();
		}
		catch (NumberFormatException e)
		{
			TH_Utility.exceptionlog (e, true, true);
		}
		catch (NullPointerException e)
		{
			TH_Utility.exceptionlog (e, true, true);
		}
		return zahl;
	}

	// Konvertiert Hex-String in Long
	public static long TH_HexstringToLong (String hex)
	{
		long zahl = 0;
		try
		{
			// Same as the int version but with long range, so "80000000" decodes to 2147483648
			// here; invalid text still returns 0 after logging.
			zahl = Long.decode ("0x" + hex).longValue ();
		}
		catch (NumberFormatException e)
		{
			TH_Utility.exceptionlog (e, true, true);
		}
		catch (NullPointerException e)
		{
			TH_Utility.exceptionlog (e, true, true);
		}
		return zahl;
	}

	// Wandelt Integer in Hexstring
	// laenge: Gewuenschte Ausgabe-Laenge als String
	public static String TH_IntToHexstring (int zahl, int laenge)
	{
		// Negative numbers come out as their 32-bit two's-complement hex, so -1 gives "FFFFFFFF".
		String s_Hex2 = Integer.toHexString (zahl).toUpperCase ();
		s_Hex2 = "0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000"
		        + s_Hex2;  // Vorne Nullen anhaengen

		// Keeping only the last laenge characters both pads and truncates: 10 with laenge 4 gives
		// "000A", while 0x1A3 with laenge 2 gives "A3", dropping high digits.
		s_Hex2 = s_Hex2.substring (s_Hex2.length () - laenge);  // auf laenge Stellen beschraenken
		return s_Hex2;
	}

	// Wandelt Long in Hexstring
	// laenge: Gewuenschte Ausgabe-Laenge als String
	public static String TH_LongToHexstring (long zahl, int laenge)
	{
		// Negative longs give 16 hex digits (two's complement); padding and truncation to laenge
		// then work as in TH_IntToHexstring.
		String s_Hex2 = Long.toHexString (zahl).toUpperCase ();
		s_Hex2 = "0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000"
		        + s_Hex2;  // Vorne Nullen anhaengen
		s_Hex2 = s_Hex2.substring (s_Hex2.length () - laenge);  // auf laenge Stellen beschraenken
		return s_Hex2;
	}

	// Konvertiert Hex-String in byte-Array
	public static byte[] TH_HexstringToBytearray (String hex)
	{
		int len = hex.length ();
		// Two hex characters make one byte, so the input is expected to have an even length;
		// "0AFF" gives a 2-byte array.
		byte output[] = new byte[len / 2];
		try
		{
			for (int i = 0,j = 0; i < len; i += 2, j++)
			{
				// Values 128 to 255 are cast to negative bytes, so "FF" is stored as -1; if a pair
				// fails to decode, the loop stops and the later bytes stay 0.
				int teil = Integer.decode ("0x" + hex.substring (i, i + 2)).intValue ();
				output[j] = (byte) teil;
			}
		}
		catch (NumberFormatException e)
		{
			TH_Utility.exceptionlog (e, true, true);
		}
		catch (NullPointerException e)
		{
			TH_Utility.exceptionlog (e, true, true);
		}
		return output;
	}

	// Konvertiert ByteArray nach Hex-String
	public static String TH_ByteArrayToHexstring (byte[] array_Byte)
	{
		String returnString = new String ("");
		for (int i = 0; i < array_Byte.length; i++)
		{
			int dummyInt = array_Byte[i];
			if (dummyInt < 0)
			{
				// Bytes are signed in Java; adding 256 maps -1 to 255 so each byte becomes exactly
				// two hex digits, e.g. -1 gives "FF".
				dummyInt = dummyInt + 256;
			}
			returnString = returnString + TH_IntToHexstring (dummyInt, 2);
		}
		return returnString;
	}

	// Konvertiert ByteArray nach String
	public static String TH_ByteArrayToString (byte[] array_Byte)
	{
		String returnString = new String ("");
		for (int i = 0; i < array_Byte.length; i++)
		{
			int dummyInt = array_Byte[i];               // 1 Byte (-128 bis +127)
			if (dummyInt < 0)
			{
				dummyInt = dummyInt + 256;                // 0 bis 255
			}
			// Each byte maps to the char with the same code 0 to 255, so no character set decoding
			// takes place.
			char dummyChar = (char) dummyInt;        // 0 bis 255
			returnString = returnString + dummyChar;
		}
		return returnString;
	}

	// Hexadezimal-Strings <-> Ascii
	// -----------------------------

	//Wandelt Hex in String
	public static String TH_HexStringToString (String hex)
	{
		String string = "";
		try
		{
			for (int i = 0; i < hex.length (); i = i + 2)
			{
				// Each pair of hex digits becomes one char, so "4142" gives "AB"; on an invalid
				// pair the text decoded so far is returned.
				int zeichen = Integer.decode ("0x" + hex.substring (i, i + 2)).intValue ();
				string = string + String.valueOf ((char) zeichen);
			}
		}
		catch (NumberFormatException e)
		{
			TH_Utility.exceptionlog (e, true, true);
		}
		catch (NullPointerException e)
		{
			TH_Utility.exceptionlog (e, true, true);
		}
		return string;
	}

	//Wandelt String in Hex
	public static String TH_StringToHexString (String s)
	{
		String hex = "";
		for (int i = 0; i < s.length (); i++)
		{
			char zeichen = s.charAt (i);
			// The leading "0" pads single-digit codes and substring keeps the last two digits, so
			// 'A' (65) gives "41", while chars above 0xFF keep only their low two hex digits.
			String stringHex = "0" + Integer.toHexString (zeichen);
			stringHex = stringHex.substring (stringHex.length () - 2);
			hex = hex + stringHex.toUpperCase ();
		}
		return hex;
	}

	// Aufgetretene Fehler Anzeigen / Speichern
	// ----------------------------------------

	// Schreibt Fehler aus catch in log-Datei
	public static boolean exceptionlog (Exception e, boolean anzeigen, boolean speichern)
	{
		if (anzeigen)
		{
			e.printStackTrace ();
		}
		if (speichern)
		{
			try
			{
				// Appends to a file named after today's date, so all errors of one day collect in
				// a single file.
				FileOutputStream filewrite = new FileOutputStream ("log/error_" + TH_DatumToString (Calendar.getInstance ()) +
				                                                   ".log", true);
				PrintStream ps = new PrintStream (filewrite, true);
				ps.println ("");
				ps.println (Calendar.getInstance ().getTime ().toString ());
				e.printStackTrace (ps);
				filewrite.flush ();
				filewrite.close ();
			}
			catch (FileNotFoundException ex)
			{
				// Failures of the error log itself only go to the console, which keeps
				// exceptionlog from calling itself again.
				ex.printStackTrace ();
			}
			catch (IOException ex)
			{
				ex.printStackTrace ();
			}
		}
		return true;
	}

	// Terminal-Info
	// *************
	public static boolean terminallog (int terminal_id, String text, String inhalt, boolean bildschirm, boolean speichern)
	{
		// An empty or null inhalt is written as "<LEER>", so the entry still shows that the
		// content was missing.
		if (inhalt == null || inhalt.length () == 0)
		{
			inhalt = "<LEER>";
		}
		if (bildschirm)
		{
			System.out.println ("Terminal-Log: " + text + " " + inhalt);
		}
		if (speichern)
		{
			try
			{
				// Each terminal id gets its own daily file; failures to write it are passed on to
				// exceptionlog.
				FileOutputStream filewrite = new FileOutputStream ("log/terminal_" + terminal_id + "_" + TH_DatumToString (Calendar.getInstance ()) +
				                                                   ".log", true);
				PrintStream ps = new PrintStream (filewrite, true);
				ps.println ("");
				ps.println (Calendar.getInstance ().getTime ().toString ());
				ps.println (text + " " + inhalt);
				filewrite.flush ();
				filewrite.close ();
			}
			catch (FileNotFoundException e)
			{
				TH_Utility.exceptionlog (e, true, true);
			}
			catch (IOException e)
			{
				TH_Utility.exceptionlog (e, true, true);
			}
		}
		return true;
	}

	// TCP/IP-Info
	// ***********
	public static boolean tcpiplog (String text, String inhalt, boolean bildschirm, boolean speichern)
	{
		if (inhalt == null || inhalt.length () == 0)
		{
			inhalt = "<LEER>";
		}
		if (bildschirm)
		{
			System.out.println ("TCP/IP: " + text + " " + inhalt);
		}
		if (speichern)
		{
			try
			{
				// One daily file for all TCP/IP entries, written in the same format as
				// terminallog.
				FileOutputStream filewrite = new FileOutputStream ("log/tcpip_" + TH_DatumToString (Calendar.getInstance ()) +
				                                                   ".log", true);
				PrintStream ps = new PrintStream (filewrite, true);
				ps.println ("");
				ps.println (Calendar.getInstance ().getTime ().toString ());
				ps.println (text + " " + inhalt);
				filewrite.flush ();
				filewrite.close ();
			}
			catch (FileNotFoundException e)
			{
				TH_Utility.exceptionlog (e, true, true);
			}
			catch (IOException e)
			{
				TH_Utility.exceptionlog (e, true, true);
			}
		}
		return true;
	}

	// Dummy-Info
	// **********
	public static boolean dummylog (String inhalt, boolean bildschirm, boolean speichern)
	{
		if (bildschirm)
		{
			System.out.println ("dummy: " + inhalt);
		}
		if (speichern)
		{
			try
			{
				FileOutputStream filewrite = new FileOutputStream ("log/dummy_" + TH_DatumToString (Calendar.getInstance ()) +
				                                                   ".log", true);
				PrintStream ps = new PrintStream (filewrite, true);
				ps.println ("");
				ps.println (Calendar.getInstance ().getTime ().toString ());
				ps.println (inhalt);
				filewrite.flush ();
				filewrite.close ();
			}
			catch (FileNotFoundException e)
			{
				// Write errors here are only printed to the console, not passed to exceptionlog.
				e.printStackTrace ();
			}
			catch (IOException e)
			{
				e.printStackTrace ();
			}
		}
		return true;
	}

	// Verschiedene Infos; <filename> bestimmt womit die Log-File-Anfangen soll
	// ************************************************************************
	public static boolean donelog (String filename, String inhalt, boolean bildschirm, boolean speichern)
	{
		if (bildschirm)
		{
			System.out.println ("dummy: " + inhalt);
		}
		if (speichern)
		{
			try
			{
				// filename becomes the prefix of the daily log file, e.g. "done" gives log/done_
				// followed by the date stamp and ".log".
				FileOutputStream filewrite = new FileOutputStream ("log/" + filename + "_" + TH_DatumToString (Calendar.getInstance ()) +
				                                                   ".log", true);
				PrintStream ps = new PrintStream (filewrite, true);
				ps.println ("");
				ps.println (Calendar.getInstance ().getTime ().toString ());
				ps.println (inhalt);
				filewrite.flush ();
				filewrite.close ();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace ();
			}
			catch (IOException e)
			{
				e.printStackTrace ();
			}
		}
		return true;
	}

	// Diverse Funktionen
	// ******************

	// Sleep in eine Funktio kapseln:
	public static void TH_sleep (int zeit_in_ms)
	{
		try
		{
			// An interruption ends the wait early and is logged, not rethrown, so callers cannot
			// tell a full sleep from a shortened one.
			Thread.sleep (zeit_in_ms);
		}
		catch (InterruptedException e)
		{
			TH_Utility.exceptionlog (e, true, true);
		}
	}

	// Zeit in String wandeln
	public static String TH_DatumToString (Calendar datum)
	{
		String s_Datum = "xxxxxx";
		try
		{
			// Formats as two-digit year, month and day, six digits in all; the log file names
			// depend on this stamp.
			s_Datum = String.format ("%1$ty%1$tm%1$td", datum);
		}
		catch (MissingFormatArgumentException e)
		{
			TH_Utility.exceptionlog (e, true, true);
		}
		return s_Datum;
	}

	// Entfernt am Anfang von "basis" die Zeichen bis zum ersten Zeichen das ungleich "leading" ist (also zB. 0000000001234567890=>1234567890)
	// *************************************************************************************************************************************
	public static String TH_TrimLeadingChar (String basis, String leading)
	{
		String result = basis;
		// Runs at most basis.length() times, removing one matching first character per pass, so a
		// string made only of leading characters ends up empty; the match ignores case.
		for (int i = 0; i < basis.length (); i++)
		{
			String dummy = result.substring (0, 1);
			if (dummy.compareToIgnoreCase (leading) == 0)
			{
				result = result.substring (1, result.length ());
			}
			else
			{
				break;
			}
		}
		return result;
	}

	// Entfernt am Ende von "basis" die Zeichen bis zum ersten Zeichen das ungleich "following" ist
	// ****************************************************************************************************************************************************
	public static String TH_TrimFollowingChar (String basis, String following)
	{
		String result = basis;
		// Walks from the end backwards, cutting one matching last character per pass and stopping
		// at the first non-match.
		for (int i = basis.length () - 1; i >= 0; i--)
		{
			String dummy = result.substring (i, i + 1);
			if (dummy.compareToIgnoreCase (following) == 0)
			{
				result = result.substring (0, i);
			}
			else
			{
				break;
			}
		}
		return result;
	}

	// Maskiert &, < und > in einem Text, der in XML steht
	// ****************************************************
	public static String TH_XMLText (String s_Text)
	{
		// "&" must be replaced first, otherwise the "&" inside the new "&lt;" and "&gt;" would be
		// escaped again; a null text yields the string "null".
		return String.valueOf (s_Text).replace ("&", "&amp;").replace ("<", "&lt;").replace (">", "&gt;");
	}

	// Schreibt Zeichenkette in Datei
	// ******************************
	public static boolean TH_InhaltSpeichernInDatei (String s_DateiName, String s_Inhalt)
	{
		// Without the append flag, any existing file is overwritten.
		try (FileOutputStream filewrite = new FileOutputStream (s_DateiName))
		{
			// getBytes() encodes with the platform default character set.
			filewrite.write (s_Inhalt.getBytes ());
			return true;
		}
		catch (IOException e)
		{
			TH_Utility.exceptionlog (e, true, true);
		}
		return false;
	}

	// Liest Inhalt von Datei und Liefert ihn zurueck
	// **********************************************
	public static String TH_InhaltLesenVonDatei (String s_DateiName)
	{
		String s_Inhalt = new String ("");
		int len = 0;
		byte[] buffer = new byte[10000];
		try (FileInputStream fileread = new FileInputStream (s_DateiName))
		{
			// A single read of at most 10000 bytes; an empty file (read returns -1) or one that
			// fills the whole buffer gives an empty string.
			len = fileread.read (buffer, 0, 10000);
			if (len > 0 && len < 10000)
			{
				s_Inhalt = new String (buffer, 0, len);
			}
			else
			{
				s_Inhalt = "";
			}
		}
		catch (IOException e)
		{
			// Read errors are only printed, and the empty string is returned.
			System.out.println (e);
		}
		return s_Inhalt;
	}

	// ALT:
	// Wandelt Hex in STRING in StringArray mit einem Eintrag je Byte (z.B. 01234567 in [1][35][69][103])
	public static String[] alt_hexToStringArray (String hex)
	{
		int l = hex.length ();
		String[] returnArray = new String[l / 2];
		try
		{
			for (int i = 0,j = 0; i < l; i = i + 2,j++)
			{
				// Each hex pair becomes its decimal value as text; se_set_master reads eight
				// entries, so it needs a 16-digit hex string, and entries after a failing pair
				// stay null.
				returnArray[j] = String.valueOf (Integer.decode ("0x" + hex.substring (i, i + 2)));
			}
		}
		catch (NumberFormatException e)
		{
			TH_Utility.exceptionlog (e, true, true);
		}
		catch (NullPointerException e)
		{
			TH_Utility.exceptionlog (e, true, true);
		}
		return returnArray;
	}

	public static void TH_SendMail (String smtpServer, int smtpPort, String smtpUser, String smtpPassword, String recipients[], String from, String subject, String message)
	{
		try
		{
			// assign debug variable if you want to view messages
			boolean debug = false;

			// create some properties and get a Session of their own
			Properties props = new Properties();
			// The host and user go into the session properties, and auth=true makes the connect
			// below log in with the password.
			props.put("mail.smtp.host", smtpServer);
			props.put("mail.smtp.user", smtpUser);
			props.put("mail.smtp.port", smtpPort);
			props.put("mail.smtp.auth", true);
			Session session = Session.getInstance(props, null);

			session.setDebug(debug);

			// create a message
			MimeMessage message1 = new MimeMessage(session);

			//For Debugging
			System.out.println("smtpServer: " + smtpServer);
			System.out.println("smtpUser: " + smtpUser);
			System.out.println("smtpPassword: " + "********");
			for (int i = 0 ; i < recipients.length ; i++)
			{
				System.out.println("to: " + recipients[i]);
			}
			System.out.println("from: " + from);

			// set the from and to address
			InternetAddress addressFrom = new InternetAddress(from);
			// The sender, the recipients, a custom header, the subject and a plain-text body are
			// set before sending.
			message1.setFrom(addressFrom);

			InternetAddress[] addressTo = new InternetAddress[recipients.length];
			for (int i = 0 ; i < recipients.length ; i++)
			{
				addressTo[i] = new InternetAddress(recipients[i]);
			}
			message1.setRecipients(Message.RecipientType.TO, addressTo);

			message1.addHeader("MyHeaderName", "myHeaderValue");
			message1.setSubject(subject);
			message1.setContent(message,"text/plain");
			// connect to the transport and send the message
			Transport tr = session.getTransport("smtp");
			tr.connect(smtpServer, smtpUser, smtpPassword);
			// saveChanges updates the message headers from its content before it is sent.
			message1.saveChanges();      // don't forget this

			tr.sendMessage(message1, message1.getAllRecipients());
			tr.close();
		}

		catch (Exception e)
		{
			// Any failure (address parsing, connect, send) is logged and swallowed, so the caller
			// gets no sign that the mail was not sent.
			TH_Utility.exceptionlog(e, true, true);
		}

	} // TH_SendMail
}
