package communication;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class TH_Utility2
{
	/**
	 * Sends one plain-text mail over SMTP with authentication. Every failure is caught and logged
	 * and the method returns normally, so callers cannot tell whether the mail went out.
	 */
	public static void TH_SendMail (String smtpServer, int smtpPort, String smtpUser, String smtpPassword, String recipients[], String from, String subject, String message)
	{
		try
		{
			// assign debug variable if you want to view messages
			boolean debug = false;

			// create some properties and get a Session of their own
			Properties props = new Properties();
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
			// The password is masked so it never reaches the console.
			System.out.println("smtpPassword: " + "********");
			for (int i = 0 ; i < recipients.length ; i++)
			{
				System.out.println("to: " + recipients[i]);
			}
			System.out.println("from: " + from);

			// set the from and to address
			InternetAddress addressFrom = new InternetAddress(from);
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
			// connect receives server, user and password directly, so these do not depend on the
			// session properties.
			tr.connect(smtpServer, smtpUser, smtpPassword);
			// sendMessage does not update headers itself, so saveChanges must run before it for
			// the message to go out with its final headers.
			message1.saveChanges();      // don't forget this

			tr.sendMessage(message1, message1.getAllRecipients());
			tr.close();
		}

		catch (Exception e)
		{
			TH_Utility.exceptionlog(e, true, true);
		}

	} // TH_SendMail


}
