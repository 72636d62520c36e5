/*
 * Builds a MIME message from optional plain text, HTML, inline images and file attachments, then
 * sends it over the SMTP host in the site settings. Setters store the parts and clear the cached
 * message. getMessage rebuilds it lazily, nesting the parts as needed, and each send sets the To
 * recipients on that cached message. Sending does nothing when no SMTP host is configured. Send
 * failures are printed with the message and not passed to the caller.
 */
package email;

import db.Site;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class Mail {

	public Mail(Site site) {
		m_site = site;
	}
	
	/**
	 * Any change to the parts clears m_message, so the next send rebuilds the message with the new
	 * parts.
	 */
	public Mail attachFile(File file) {
		if (m_files == null)
			m_files = new ArrayList<File>();
		m_files.add(file);
		m_message = null;
		return this;
	}
	
	public Mail attachHTMLImage(File file) {
		if (m_html_images == null)
			m_html_images = new ArrayList<File>();
		m_html_images.add(file);
		m_message = null;
		return this;
	}
	
	/**
	 * Returns a related multipart only when there is both HTML and at least one inline image;
	 * otherwise it returns null.
	 */
	private Multipart getHTMLMultipart() throws MessagingException {
		if (m_content_html != null && m_html_images != null) {
			Multipart multipart = new MimeMultipart("related");
			MimeBodyPart body_part = new MimeBodyPart();
			body_part.setContent(m_content_html, "text/html");
			multipart.addBodyPart(body_part);
			for (File file : m_html_images) {
				body_part = new MimeBodyPart();
				body_part.setDataHandler(new DataHandler(new FileDataSource(file)));
				// Each image's Content-ID is its file name in angle brackets, so the HTML can
				// refer to it as cid:name.
				body_part.setHeader("Content-ID", "<" + file.getName() + ">");
				multipart.addBodyPart(body_part);
			}
			return multipart;
		}
		return null;
	}
	
	/**
	 * Returns an alternative multipart only when both text and HTML exist. The HTML side is the
	 * related image multipart when there is one. Example: text, HTML and one image give
	 * alternative{text/plain, related{text/html, image}}.
	 */
	private Multipart getTextMultipart() throws MessagingException {
		if (m_content_text != null && m_content_html != null) {
			Multipart multipart = new MimeMultipart("alternative");
			MimeBodyPart body_part = new MimeBodyPart();
			body_part.setContent(m_content_text, "text/plain");
			multipart.addBodyPart(body_part);
			Multipart part = getHTMLMultipart();
			body_part = new MimeBodyPart();
			if (part != null)
				body_part.setContent(part);
			else
				body_part.setContent(m_content_html, "text/html");
			multipart.addBodyPart(body_part);
			return multipart;
		}
		return null;
	}
	
	/**
	 * Builds the message once and caches it in m_message until a setter clears it. The session is
	 * also created once and then reused.
	 */
	private MimeMessage getMessage() {
		String smtp = m_site.getSettings().getString("smtp");
		if (smtp == null || smtp.length() == 0)
			return null;
		if (m_session == null)
			m_session = newSession();
		if (m_message == null) {
			m_message = new MimeMessage(m_session);
			try {
				if (m_from != null && m_from.length() > 0)
					m_message.setFrom(m_from);
				if (m_reply_to != null && m_reply_to.length() > 0)
					m_message.setReplyTo(new Address[] { new InternetAddress(m_reply_to) });
				m_message.setSubject(m_subject);
				Multipart text_multipart = getTextMultipart();
				Multipart html_multipart = null;
				// The HTML-with-images multipart is only needed on its own when there is no text
				// part, because getTextMultipart already contains it.
				if (text_multipart == null)
					html_multipart = getHTMLMultipart();
				// With attachments, the body parts go into a mixed multipart followed by one part
				// per file. HTML without images becomes a plain text/html part there.
				if (m_files != null) {
					Multipart mixed = new MimeMultipart();
					if (text_multipart != null) {
						MimeBodyPart body_part = new MimeBodyPart();
						body_part.setContent(text_multipart);
						mixed.addBodyPart(body_part);
					} else if (m_content_text != null) {
						MimeBodyPart body_part = new MimeBodyPart();
						body_part.setContent(m_content_text, "text/plain");
						mixed.addBodyPart(body_part);
					}
					if (html_multipart != null) {
						MimeBodyPart body_part = new MimeBodyPart();
						body_part.setContent(html_multipart);
						mixed.addBodyPart(body_part);
					} else if (text_multipart == null && m_content_html != null) {
						MimeBodyPart body_part = new MimeBodyPart();
						body_part.setContent(m_content_html, "text/html");
						mixed.addBodyPart(body_part);
					}
					for (File file : m_files) {
						MimeBodyPart body_part = new MimeBodyPart();
						body_part.setDataHandler(new DataHandler(new FileDataSource(file)));
						body_part.setFileName(file.getName());
						mixed.addBodyPart(body_part);
					}
					m_message.setContent(mixed);
				} else if (text_multipart != null) {
					m_message.setContent(text_multipart);
				} else if (html_multipart != null) {
					m_message.setContent(html_multipart);
				} else if (m_content_html != null) {
					m_message.setContent(m_content_html, "text/html");
				} else if (m_content_text != null) {
					m_message.setContent(m_content_text, "text/plain");
				} else {
					System.out.println("no content in Mail.getMessage()");
				}
			} catch (AddressException e) {
				handleError("Mail.getMessage", m_message, e);
				throw new RuntimeException(e);
			} catch (MessagingException e) {
				handleError("Mail.getMessage", m_message, e);
				throw new RuntimeException(e);
			}
		}
		return m_message;
	}
	
	/**
	 * Prints the method name, the exception, its stack trace and the message source to standard
	 * output. If writing the message fails, the message is skipped and that error is printed
	 * instead.
	 */
	private static void handleError(String method_name, Message message, Exception e) {
		System.out.println("error in " + method_name);
		System.out.println(e);
		e.printStackTrace(System.out);
		try {
			message.writeTo(System.out);
			System.out.println();
		} catch (IOException e1) {
			System.out.println(e1);
		} catch (MessagingException e1) {
			System.out.println(e1);
		}
		System.out.println();
	}
	
	/**
	 * The only session property is the SMTP host from the site settings.
	 */
	private Session newSession() {
		Properties properties = new Properties();
		properties.put("mail.smtp.host", m_site.getSettings().getString("smtp"));
		return Session.getInstance(properties);
	}
	
	public void send(String recipient) {
		String[] recipients = { recipient };
		send(recipients);
	}
			
	public void send(List<String> recipients) {
		send(recipients.toArray(new String[recipients.size()]));
	}
	
	public void send(String[] recipients) {
		// Returns without sending when the site's base file path starts with /Users.
		if (m_site.getBaseFilePath().toString().startsWith("/Users"))
			return;
		String smtp = m_site.getSettings().getString("smtp");
		if (smtp == null || smtp.length() == 0) {
			return;
		}
		MimeMessage m = getMessage();
		if (m == null) {
			System.out.println("Mail.send(): message is null");
			return;
		}
		try {
			// Only adds the header and never removes it, so once set it stays on the cached
			// message.
			if (m_from_site)
				m.setHeader("X-from-site", "true");
			List<Address> addresses = new ArrayList<Address>();
			for (String e : recipients) {
		      if (e == null) System.out.println("null recipient in Mail.send(String[])");
				// Parsing is non-strict, and one string may hold several comma-separated
				// addresses. All addresses go into the To header, replacing the recipients of any
				// earlier send.
				for (InternetAddress a : InternetAddress.parse(e, false))
					addresses.add(a);
			}
			m.setRecipients(Message.RecipientType.TO, addresses.toArray(new Address[addresses.size()]));
			String smtp_username = m_site.getSettings().getString("smtp username");
			String smtp_password = m_site.getSettings().getString("smtp password");
			// Authenticates only when both the SMTP username and the password settings are
			// present.
			if (smtp_username != null && smtp_password != null)
				Transport.send(m, smtp_username, smtp_password);
			else
				Transport.send(m);
		} catch (AddressException e) {
			handleError("Mail.send", m, e);
			return;
		} catch (MessagingException e) {
			handleError("Mail.send", m, e);
			return;
		}
	}
	
	//sends from the site's webmail address
	public void send(String recipient, String subject, String content_text, boolean html) {
		// The sender shows the site's display name with the webmail address at the "mail list
		// domain" setting.
		m_from_site = true;
		send(m_site.getDisplayName()
			+ " <webmail@"
			+ m_site.getSettings().getString("mail list domain")
			+ ">", recipient, subject, content_text, html
		);
	}
	
	/**
	 * Setting the HTML content leaves any earlier text content in place, and the reverse is also
	 * true. Both can end up in the message.
	 */
	public void send(String from, String recipient, String subject, String content_text, boolean html) {
		m_subject = subject;
		if (html)
			m_content_html = content_text;
		else
			m_content_text = content_text;
		m_from = from;
		m_message = null;
		send(recipient);
	}
	
	//sends from the site's webmail address
	public void send(List<String> recipients, String subject, String content_text, boolean html) {
		m_from_site = true;
		send(m_site.getDisplayName()
			+ " <webmail@"
			+ m_site.getSettings().getString("mail list domain")
			+ ">", recipients, subject, content_text, html
		);
	}
	
	public void send(String from, List<String> recipients, String subject, String content_text, boolean html) {
		m_subject = subject;
		if (html)
			m_content_html = content_text;
		else
			m_content_text = content_text;
		m_from = from;
		m_message = null;
		send(recipients);
	}

	public Mail setContent(String content, boolean html) {
		if (html)
			m_content_html = content;
		else
			m_content_text = content;
		m_message = null;
		return this;
	}
	
	public Mail setContent(String content_text, String content_html) {
		m_content_text = content_text;
		m_content_html = content_html;
		m_message = null;
		return this;
	}
	
	public Mail setFrom(String from) {
		m_from = from;
		m_message = null;
		return this;
	}
	
	/**
	 * Only marks the message with the X-from-site header at send time. It doesn't change the
	 * sender address.
	 */
	public Mail setFromSite() {
		m_from_site = true;
		return this;
	}
	
	public Mail setReplyTo(String reply_to) {
		m_reply_to = reply_to;
		m_message = null;
		return this;
	}
	
	public Mail setSubject(String subject) {
		m_subject = subject;
		m_message = null;
		return this;
	}

	private String m_content_text;
	private String m_content_html;
	private ArrayList<File> m_files;
	private ArrayList<File> m_html_images;
	private boolean m_from_site;
	private MimeMessage m_message;
	private Session m_session;
	private Site m_site;
	private String m_from;
	private String m_reply_to;
	private String m_subject;
	
}
