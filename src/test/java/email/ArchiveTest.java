/*
 * Tests the mail list archive end to end against a test site. Setup creates one list archived in
 * the database and one on disk. It mails each a text message with an attachment and an HTML
 * message with an inline image, then runs fetchAndSendAll so both lists archive them. The tests
 * request archive pages, files, searches, replies and subscriptions and check the HTML and content
 * types. They share the archived messages, look up their ids by subject, and depend on setup
 * having finished.
 */
package email;

import static email.TestSite.http;
import static email.TestSite.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

import javax.mail.Transport;

import org.junit.BeforeClass;
import org.junit.Test;

public class ArchiveTest {
	/**
	 * The ids of the two lists; each list's messages live under the name ml_ plus its id.
	 */
	static int db_list;
	static int disk_list;

	// a list stored in the database and one on disk, each with a mail with an attachment and one with an inline image that Mail builds
	@BeforeClass
	public static void start() throws Exception {
		TestSite.start();
		db_list = TestSite.addList("archive", "Subscribers", false);
		disk_list = TestSite.addList("archive_disk", "Subscribers", true);
		// Puts people row 2 on the database list; subscribesUnsubscribesAndSends later checks that
		// this membership survives another user's unsubscribe.
		TestSite.sql("INSERT INTO mail_lists_people(mail_lists_id,people_id) VALUES (" + db_list + ",2)");
		File image = new File("target/rose.gif");
		// The file holds only "GIF8", which servesFilesByPathAndContentId expects back byte for
		// byte, along with an image/gif content type.
		Files.write(image.toPath(), "GIF8".getBytes());
		for (String list : new String[] { "archive", "archive_disk" }) {
			Transport.send(TestSite.withFile("Bob <bob@localhost>", list + "@localhost", "minutes of the meeting", "we met on Tuesday", "agenda text", "application/octet-stream", "agenda.bin"));
			new Mail(TestSite.site).setFrom("ann@localhost").setSubject("photo of the garden")
				.setContent("<html><body><p>roses in bloom</p><img src=\"cid:rose.gif\"></body></html>", true).attachHTMLImage(image).send(list + "@localhost");
		}
		// One fetch archives the mail sent to both lists; the page it returns is not checked.
		http("ann:a", "/MailLists?task=fetchAndSendAll", null);
	}

	@Test
	public void showsArchiveAndMessage() throws Exception {
		LocalDate today = LocalDate.now();
		String page = http("bob:b", "/MailLists?list=archive", null);
		// The archive page shows the current year as a heading, so these checks assume the mail
		// was archived today.
		assertTrue(page.contains("archive mail list archive") && page.contains("<summary>" + today.getYear() + "</summary>") && page.contains("Bob Ray"));
		// Month headings load their headers by script, so the page must hold the get_headers URL
		// for this month and year.
		assertTrue(page.contains("cmd=get_headers&month=" + today.getMonthValue() + "&year=" + today.getYear() + "');});"));
		String headers = http("bob:b", "/MailLists?list=ml_" + db_list + "&cmd=get_headers&month=" + today.getMonthValue() + "&year=" + today.getYear(), null);
		// Both messages appear, and the count line confirms there are exactly two.
		assertTrue(headers.contains("minutes of the meeting") && headers.contains("photo of the garden") && headers.contains("2 records"));
		String id = value("SELECT id FROM ml_" + db_list + " WHERE subject='minutes of the meeting'");
		String message = http("bob:b", "/MailLists?list=ml_" + db_list + "&cmd=get_message&db_key_value=" + id, null);
		assertTrue(message.contains("From: Bob Ray") && message.contains("reply to archive") && message.contains("reply to Bob Ray"));
		// The plain body is shown in a pre block, and the attachment is linked by part path 1,
		// with & written as &amp; inside the href.
		assertTrue(message.contains("<pre>we met on Tuesday</pre>") && message.contains("<a href=\"?cmd=get_file&amp;message=" + id + "&amp;list=ml_" + db_list + "&amp;path=1\">agenda.bin</a>"));
		String reply = http("bob:b", "/MailLists?list=ml_" + db_list + "&cmd=reply_sender&db_key_value=" + id, null);
		assertTrue(reply.contains("action=\"/EMailForm\"") && reply.contains("value=\"bob@localhost\"") && reply.contains("Re: minutes of the meeting"));
		assertTrue(http("bob:b", "/MailLists?list=ml_" + db_list + "&cmd=reply_list&db_key_value=" + id, null).contains("value=\"archive@localhost\""));
		// An unknown list name ends the response with the archive viewer's error.
		assertTrue(http("bob:b", "/MailLists?list=nope", null).endsWith("writeArchiveViewer: list: nope not found"));
		TestSite.addList("archive_empty", "Subscribers", false);
		assertTrue(http("bob:b", "/MailLists?list=archive_empty", null).contains("empty archives"));
	}

	@Test
	public void servesFilesByPathAndContentId() throws Exception {
		for (int list : new int[] { db_list, disk_list }) {
			String id = value("SELECT id FROM ml_" + list + " WHERE subject='minutes of the meeting'");
			// path=1 picks the attachment part; its body and content type must come back unchanged
			// for both storage kinds.
			assertEquals("agenda text", http("bob:b", "/MailLists?cmd=get_file&list=ml_" + list + "&message=" + id + "&path=1", null));
			assertEquals("application/octet-stream", TestSite.content_type);
			id = value("SELECT id FROM ml_" + list + " WHERE subject='photo of the garden'");
			// cid:rose.gif in the stored HTML is rewritten to a get_file link by content id, and
			// that link must return the image bytes.
			assertTrue(http("bob:b", "/MailLists?list=ml_" + list + "&cmd=get_message&db_key_value=" + id, null).contains("<img src=\"?cmd=get_file&amp;message=" + id + "&amp;list=ml_" + list + "&amp;cid=rose.gif\">"));
			assertEquals("GIF8", http("bob:b", "/MailLists?cmd=get_file&list=ml_" + list + "&message=" + id + "&cid=rose.gif", null));
			assertEquals("image/gif", TestSite.content_type);
		}
	}

	private static String search(int list, String words, String options) throws Exception {
		// Spaces become '+' as in a form submission; options must be empty or start with '&'.
		return http("bob:b", "/MailLists?cmd=search&list=ml_" + list + "&search=" + words.replace(" ", "+") + options, null);
	}

	@Test
	public void searchesSubjectsAndMessages() throws Exception {
		for (int list : new int[] { db_list, disk_list }) {
			// words=any matches a subject holding either word, and each subject holds one, so both
			// mails are found.
			String found = search(list, "garden minutes", "&words=any&subject=on");
			assertTrue(found.contains("any of the following words") && found.contains("photo of the garden") && found.contains("minutes of the meeting"));
			// words=all needs both words in one subject, and no subject has both, so the result is
			// 0 records.
			found = search(list, "garden minutes", "&words=all&subject=on");
			assertTrue(found.contains("0 records"));
			found = search(list, "Tuesday met", "&words=all&message=on");
			assertTrue(found.contains("minutes of the meeting") && !found.contains("photo of the garden"));
			// "nothing" is in no body, so with words=any only the body mentioning roses matches.
			found = search(list, "roses nothing", "&words=any&message=on");
			assertTrue(found.contains("photo of the garden") && !found.contains("minutes of the meeting"));
			found = search(list, "Tuesday roses", "&words=all&message=on");
			assertTrue(found.contains("all of the following words") && found.contains("0 records"));
		}
		assertTrue(search(db_list, "", "&subject=on").contains("no words to search entered"));
		// %3C decodes to '<', and the echoed search words must come back escaped.
		assertTrue(search(db_list, "x%3Cy", "&subject=on").contains(": x&lt;y<br />"));
		// Without a subject or message option the search refuses and asks for one.
		assertTrue(search(db_list, "roses", "").contains("you must select \"search subject\" or \"search message\" or both"));
	}

	@Test
	public void repliesToSubjectsWithMarkupOrNone() throws Exception {
		// A separate list keeps these two mails out of the counts that the other tests check on
		// the shared lists.
		int list = TestSite.addList("replies", "Subscribers", false);
		Transport.send(TestSite.message("bob@localhost", "replies@localhost", "prices < $10", "x"));
		// A mail with no subject checks that replying to it still gives the sender's address.
		Transport.send(TestSite.message("bob@localhost", "replies@localhost", null, "x"));
		http("ann:a", "/MailLists?task=fetchAndSendAll", null);
		LocalDate today = LocalDate.now();
		// A '<' in the subject must appear escaped in both the header list and the reply form.
		assertTrue(http("bob:b", "/MailLists?list=ml_" + list + "&cmd=get_headers&month=" + today.getMonthValue() + "&year=" + today.getYear(), null).contains(">prices &lt; $10</a>"));
		String id = value("SELECT id FROM ml_" + list + " WHERE subject IS NOT NULL");
		assertTrue(http("bob:b", "/MailLists?list=ml_" + list + "&cmd=reply_list&db_key_value=" + id, null).contains("Re: prices &lt; $10</p>"));
		id = value("SELECT id FROM ml_" + list + " WHERE subject IS NULL");
		assertTrue(http("bob:b", "/MailLists?list=ml_" + list + "&cmd=reply_sender&db_key_value=" + id, null).contains("value=\"bob@localhost\""));
	}

	@Test
	public void subscribesUnsubscribesAndSends() throws Exception {
		// The ann:a login is people row 1; subscribe then unsubscribe must add and then remove
		// exactly its membership row.
		http("ann:a", "/MailLists?cmd=subscribe&list_id=" + db_list, null);
		assertEquals("1", value("SELECT count(*) FROM mail_lists_people WHERE people_id=1 AND mail_lists_id=" + db_list));
		http("ann:a", "/MailLists?cmd=unsubscribe&list_id=" + db_list, null);
		assertEquals("0", value("SELECT count(*) FROM mail_lists_people WHERE people_id=1 AND mail_lists_id=" + db_list));
		assertFalse(value("SELECT count(*) FROM mail_lists_people WHERE people_id=2 AND mail_lists_id=" + db_list).equals("0"));
		// The send command posts a form; the delivered content must equal the HTML as decoded from
		// %3C and %3E.
		http("ann:a", "/MailLists", "cmd=send&from=ann@localhost&to=archive_reader@localhost&subject=sent+from+the+archive&message=%3Cb%3Ehi%3C/b%3E");
		assertEquals("<b>hi</b>", TestSite.find("archive_reader@localhost", "sent from the archive").getContent());
	}
}
