/*
 * Runs the mail list processor end to end: mail is delivered to GreenMail boxes named after each
 * list, the admin triggers MailLists tasks over HTTP, and the tests check what was forwarded, what
 * was archived in the list's ml_<id> table or on disk, and what was removed from the boxes. Each
 * test makes its own list through TestSite.addList, so boxes and archives don't overlap. Any
 * setting a test adds is deleted once the fetch has run, so fetches in other tests are unaffected.
 */
package email;

import static email.TestSite.find;
import static email.TestSite.http;
import static email.TestSite.inbox;
import static email.TestSite.message;
import static email.TestSite.sql;
import static email.TestSite.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.mail.Address;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

public class MailListsTest {

	@BeforeClass
	public static void start() throws Exception {
		TestSite.start();
	}

	/**
	 * Callers check boxes and tables right after this call, relying on the task being finished
	 * when the answer arrives.
	 */
	private static void fetchAndSendAll() throws Exception {
		http("ann:a", "/MailLists?task=fetchAndSendAll", null);
		assertEquals(200, TestSite.status);
	}

	@Test
	public void forwardsArchivesAndEmptiesTheWebmailBox() throws Exception {
		int id = TestSite.addList("club", "Subscribers", false);
		// People 1 and 2 are the two logins from TestSite.start. 'dan at home' is not a valid
		// address; it must be skipped while the valid subscriber still gets the message.
		sql("INSERT INTO mail_lists_people(mail_lists_id,people_id) VALUES (" + id + ",1),(" + id + ",2);INSERT INTO subscribers(mail_lists_id,email) VALUES (" + id + ",'dan at home'),(" + id + ",'dan@localhost')");
		Transport.send(message("Bob <bob@localhost>", "club@localhost", "hello", "see you"));
		// checkAll shows the waiting message with its sender HTML-escaped, and leaves it in the
		// box for the fetch below.
		assertTrue(http("ann:a", "/MailLists?task=checkAll", null).contains("<td>Bob &lt;bob@localhost&gt;</td><td>hello</td>"));
		// These webmail settings make the same fetch also drain the webbox box, which is checked
		// empty afterwards. They are deleted right after so fetches in other tests leave their
		// webmail boxes alone.
		sql("INSERT INTO _settings_(name,value) VALUES ('webmail host','127.0.0.1'),('webmail username','webbox@localhost'),('webmail password','x')");
		Transport.send(message("bob@localhost", "webbox@localhost", "to the site", "x"));
		fetchAndSendAll();
		sql("DELETE FROM _settings_ WHERE name LIKE 'webmail%'");
		assertTrue(inbox("webbox@localhost").isEmpty());
		for (String address : new String[] { "ann@localhost", "bob@localhost", "dan@localhost" }) {
			MimeMessage message = find(address, "[club] hello");
			// From is rewritten to the sender's name from the people table plus "To club" at the
			// list address, while Reply-To keeps the original sender's address.
			assertEquals("Bob Ray To club <club@localhost>", message.getHeader("From")[0]);
			assertEquals("bob@localhost", ((InternetAddress)message.getReplyTo()[0]).getAddress());
		}
		// Joins the count, sender, subject and whether arrived is set into one string; the archive
		// stores the sender's name and the subject without the [club] prefix.
		assertEquals("1 Bob Ray hello true", value("SELECT count(*) || ' ' || max(sender) || ' ' || max(subject) || ' ' || (max(arrived) IS NOT NULL) FROM ml_" + id));
		assertTrue(inbox("club@localhost").isEmpty());
	}

	@Test
	public void dropsWhatItMustNotSend() throws Exception {
		int id = TestSite.addList("drops", "Subscribers", false);
		// Only person 2 belongs to this list, so the bob@localhost box is where any leaked message
		// would show. The spam phrases are comma-separated and, as the second message shows,
		// matched regardless of case.
		sql("INSERT INTO mail_lists_people(mail_lists_id,people_id) VALUES (" + id + ",2);INSERT INTO _settings_(name,value) VALUES ('spam phrases','cheap pills,win big')");
		// The sender is not in the people table.
		Transport.send(message("stranger@nowhere", "drops@localhost", "from a stranger", "x"));
		Transport.send(message("ann@localhost", "drops@localhost", "Win Big today", "x"));
		// Messages carrying an X-ignore or X-Autoreply header are expected to be dropped.
		for (String header : new String[] { "X-ignore", "X-Autoreply" }) {
			MimeMessage message = message("ann@localhost", "drops@localhost", header, "x");
			message.setHeader(header, "yes");
			Transport.send(message);
		}
		// The envelope goes to the list box while the To header names a plus address.
		Transport.send(message("ann@localhost", "drops+x@localhost", "plus", "x"), new Address[] { new InternetAddress("drops@localhost") });
		// All five are in the box before the fetch; afterwards the box must be empty, the member
		// must get none of them and nothing must be archived.
		assertEquals(5, inbox("drops@localhost").size());
		fetchAndSendAll();
		sql("DELETE FROM _settings_ WHERE name='spam phrases'");
		assertTrue(inbox("drops@localhost").isEmpty());
		for (String subject : new String[] { "from a stranger", "Win Big today", "X-ignore", "X-Autoreply", "plus" })
			assertNull(find("bob@localhost", "[drops] " + subject));
		assertEquals("0", value("SELECT count(*) FROM ml_" + id));
	}

	@Test
	public void handlerListSendsToItsPeople() throws Exception {
		// An All People list sends to the people table. The invalid 'gil at home' must not stop
		// delivery to the others, and the inactive row from TestSite.start gets nothing.
		TestSite.addList("everyone", "All People", false);
		sql("INSERT INTO people(first,last,email) VALUES ('Gil','Typo','gil at home'),('Hal','Next','hal@localhost')");
		Transport.send(message("ann@localhost", "everyone@localhost", "to all", "x"));
		fetchAndSendAll();
		// The extra people are deleted right after the fetch, so later tests that list people
		// don't see them.
		sql("DELETE FROM people WHERE last IN ('Typo','Next')");
		assertNotNull(find("bob@localhost", "[everyone] to all"));
		assertNotNull(find("hal@localhost", "[everyone] to all"));
		assertTrue(inbox("cy@localhost").isEmpty()); // not active
	}

	@Test
	public void listWithoutRecipientsArchivesAndTellsTheSender() throws Exception {
		int id = TestSite.addList("nobody", "Subscribers", false);
		Transport.send(message("bob@localhost", "nobody@localhost", "anyone there", "x"));
		fetchAndSendAll();
		assertEquals("1", value("SELECT count(*) FROM ml_" + id));
		// The error notice goes back to the sender under the display name Test from the settings
		// file, and quotes the prefixed subject.
		boolean told = false;
		for (MimeMessage message : inbox("bob@localhost"))
			told |= message.getSubject().equals("Test: mail error") && message.getContent().toString().contains("\"[nobody] anyone there\" was archived but not sent");
		assertTrue(told);
	}

	@Test
	public void storesOnDiskAndMovesMessagesThere() throws Exception {
		// With store_on_disk the archive row's message column stays null, and the raw message is
		// written under the base file path as mail/<list id>/<archive row id>.
		int id = TestSite.addList("disk", "Subscribers", true);
		Transport.send(message("bob@localhost", "disk@localhost", "on disk", "kept in a file"));
		fetchAndSendAll();
		String archive_id = value("SELECT id FROM ml_" + id + " WHERE message IS NULL");
		assertTrue(Files.readString(new File("target/test-files/mail/" + id + "/" + archive_id).toPath()).contains("kept in a file"));

		int moved = TestSite.addList("moved", "Subscribers", false);
		Transport.send(message("bob@localhost", "moved@localhost", "to move", "moved to a file"));
		fetchAndSendAll();
		archive_id = value("SELECT id FROM ml_" + moved);
		// moveMessagesToDisk selects the list by name, writes stored messages to the same path
		// layout, clears the message column and switches the list to store_on_disk.
		http("ann:a", "/MailLists?task=moveMessagesToDisk&list%20name=moved", null);
		assertNull(value("SELECT message FROM ml_" + moved));
		assertEquals("t", value("SELECT store_on_disk FROM mail_lists WHERE id=" + moved));
		assertTrue(Files.readString(new File("target/test-files/mail/" + moved + "/" + archive_id).toPath()).contains("moved to a file"));
	}
}
