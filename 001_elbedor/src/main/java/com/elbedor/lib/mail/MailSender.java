package com.elbedor.lib.mail;

import java.util.Date;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends plain text mails through an SMTP server.
 */
public final class MailSender {

	/**
	 * simple form of an e-mail address: local part, @, domain with a dot
	 */
	private final static Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

	private MailSender() {
	}

	/**
	 * Check whether the given string is a valid e-mail address
	 * @param email address
	 * @return true if valid
	 */
	public static boolean isValidEMail(String email) {
		if (email == null || !EMAIL.matcher(email.trim()).matches()) {
			return false;
		}
		try {
			new InternetAddress(email.trim(), true);
			return true;
		} catch (AddressException e) {
			return false;
		}
	}

	/**
	 * Send a plain text mail (UTF-8)
	 * @param mailhost SMTP server, "host" (port 25) or "host:port"
	 * @param to recipients (comma separated)
	 * @param cc copy recipients (comma separated, may be empty or null)
	 * @param from sender
	 * @param subject subject
	 * @param body text
	 * @throws MessagingException when the mail could not be sent
	 */
	public static void send(String mailhost, String to, String cc, String from, String subject, String body) throws MessagingException {
		Properties props = new Properties();
		String host = mailhost;
		int colon = mailhost.lastIndexOf(':');

		if (colon > 0) {
			host = mailhost.substring(0, colon);
			props.put("mail.smtp.port", mailhost.substring(colon + 1));
		}
		props.put("mail.smtp.host", host);
		Session session = Session.getInstance(props);
		MimeMessage message = new MimeMessage(session);

		message.setFrom(new InternetAddress(from));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		if (cc != null && cc.trim().length() > 0) {
			message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
		}
		message.setSubject(subject, "UTF-8");
		message.setText(body, "UTF-8");
		message.setSentDate(new Date());
		Transport.send(message);
	}
}
