/*
 * Checks which MIME tree Mail builds for each mix of plain text, HTML, inline images and
 * attachments. Each received message is flattened with structure and the resulting string is
 * compared. Messages go through the site's SMTP setting to GreenMail and are read back with
 * TestSite.find by subject, so each subject here is unique.
 */
package email;

import static email.TestSite.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

public class MailTest {

	@BeforeClass
	public static void start() throws Exception {
		TestSite.start();
	}

	// the part's MIME types, nested multiparts in brackets
	private static String structure(Part part) throws Exception {
		// Parameters such as charset or boundary are cut off, so only the bare type is compared.
		String type = part.getContentType().split(";")[0].toLowerCase();
		if (!(part.getContent() instanceof Multipart))
			return type;
		Multipart multipart = (Multipart)part.getContent();
		StringBuilder sb = new StringBuilder(type).append('[');
		for (int i = 0; i < multipart.getCount(); i++)
			sb.append(i > 0 ? "," : "").append(structure(multipart.getBodyPart(i)));
		return sb.append(']').toString();
	}

	@Test
	public void buildsTheMultipartsItsContentNeeds() throws Exception {
		File image = new File("target/logo.png");
		Files.write(image.toPath(), new byte[] { (byte)0x89, 'P', 'N', 'G' });
		File file = new File("target/notes.txt");
		Files.writeString(file.toPath(), "attached notes");

		// The full case: plain and HTML form an alternative, the HTML and its cid image form a
		// related part inside it, and the attached file is a sibling in the outer mixed part.
		new Mail(TestSite.site).setFrom("ann@localhost").setSubject("all parts").setContent("plain", "<p>html<img src=\"cid:logo.png\"></p>")
			.attachHTMLImage(image).attachFile(file).send("mail@localhost");
		MimeMessage message = find("mail@localhost", "all parts");
		assertEquals("multipart/mixed[multipart/alternative[text/plain,multipart/related[text/html,image/png]],text/plain]", structure(message));
		Multipart mixed = (Multipart)message.getContent();
		BodyPart related = ((Multipart)((Multipart)mixed.getBodyPart(0).getContent()).getBodyPart(1).getContent()).getBodyPart(1);
		// The content id is the file name in angle brackets, matching the cid: reference in the
		// HTML.
		assertEquals("<logo.png>", ((MimeBodyPart)related).getContentID());
		assertEquals("notes.txt", mixed.getBodyPart(1).getFileName());
		assertEquals("attached notes", mixed.getBodyPart(1).getContent());

		new Mail(TestSite.site).setSubject("text and html").setContent("plain", "<b>html</b>").send("mail@localhost");
		message = find("mail@localhost", "text and html");
		assertEquals("multipart/alternative[text/plain,text/html]", structure(message));
		assertTrue(((Multipart)message.getContent()).getBodyPart(1).getContent().toString().contains("<b>html</b>"));

		// HTML alone with an image needs no alternative, so related is the top part.
		new Mail(TestSite.site).setSubject("html with image").setContent("<img src=\"cid:logo.png\">", true).attachHTMLImage(image).send("mail@localhost");
		assertEquals("multipart/related[text/html,image/png]", structure(find("mail@localhost", "html with image")));

		// The final false asks for plain text, giving a single text body with no multipart.
		new Mail(TestSite.site).send("ann@localhost", "mail@localhost", "text only", "just text", false);
		assertEquals("just text", find("mail@localhost", "text only").getContent());
	}
}
