/*
 * Covers the Send E-Mail page and the /EMailForm handler it posts to, logging in over HTTP through
 * TestSite and reading results back from the database and the GreenMail boxes. start adds two
 * people who share the last name Form, and the tests use their addresses as recipients and as the
 * checkbox values the page renders. JUnit runs these tests in no fixed order, so the one that
 * changes the schema and settings undoes its changes in a finally block.
 */
package email;

import static email.TestSite.find;
import static email.TestSite.http;
import static email.TestSite.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

public class EMailFormTest {

	@BeforeClass
	public static void start() throws Exception {
		TestSite.start();
		// These rows are inserted once for the whole class, so the tests look up their ids by
		// email instead of assuming them.
		TestSite.sql("INSERT INTO people(first,last,email) VALUES ('Eve','Form','eve@form'),('Fay','Form','fay@form')");
	}

	@Test
	public void sendsAsGroupAndSeparately() throws Exception {
		String page = http("ann:a", "/Send%20E-Mail", null);
		String eve = value("SELECT id FROM people WHERE email='eve@form'");
		assertTrue(page.contains("action=\"/EMailForm\"") && page.contains("value=\"ann@localhost\"") && page.contains("Eve Form"));
		// Each person's checkbox has the id cb plus their row id, and posts their address as an
		// email value.
		assertTrue(page.contains("class=\"db_check\" id=\"cb" + eve + "\" name=\"email\" value=\"eve@form\""));
		assertTrue(page.contains("save currently checked people as list..."));
		// The doubled quote is SQL escaping, so the stored user_name is o'hara; the next request
		// checks that a login containing an apostrophe still gets its own address as the default
		// sender.
		TestSite.sql("INSERT INTO people(first,last,email,user_name,password) VALUES ('Dee','Hara','dee@form','o''hara','d')");
		assertTrue(http("o'hara:d", "/Send%20E-Mail", null).contains("name=\"from\" value=\"dee@form\""));
		// individually=0 yields a single message to both addresses, which is why either box holds
		// it and it lists two recipients.
		assertEquals("dialog_alert('','mail sent')", http("ann:a", "/EMailForm", "cmd=send&from=ann@localhost&subject=together&message=hi&individually=0&email=eve@form&email=fay@form"));
		MimeMessage message = find("eve@form", "together");
		assertEquals("ann@localhost", message.getFrom()[0].toString());
		assertEquals(2, message.getAllRecipients().length);
		assertNotNull(find("fay@form", "together"));
		// individually=1 sends one message per address, and each message names only its own
		// recipient.
		http("ann:a", "/EMailForm", "cmd=send&from=ann@localhost&subject=apart&message=hi&individually=1&email=eve@form&email=fay@form");
		assertEquals(1, find("fay@form", "apart").getAllRecipients().length);
		assertEquals("fay@form", find("fay@form", "apart").getAllRecipients()[0].toString());
		assertEquals("eve@form", find("eve@form", "apart").getAllRecipients()[0].toString());
	}

	@Test
	public void sendsFromLocalDomainAndMarksSent() throws Exception {
		// With the local-domain setting the form shows reply_to instead of from, and the site
		// sends as webmail@localhost. The optional sent column is expected to become true for the
		// recipient and to stay null for everyone else.
		TestSite.sql("ALTER TABLE people ADD COLUMN sent BOOLEAN;INSERT INTO _settings_(name,value) VALUES ('send from local domain','yes')");
		try {
			assertTrue(http("ann:a", "/Send%20E-Mail", null).contains("name=\"reply_to\" value=\"ann@localhost\""));
			http("ann:a", "/EMailForm", "cmd=send&reply_to=ann@localhost&subject=local&message=hi&email=eve@form");
			// The subject arrives prefixed with the sender's name in brackets, with no space
			// before the original subject.
			MimeMessage message = find("eve@form", "[Ann Lee]local");
			assertEquals("webmail@localhost", message.getFrom()[0].toString());
			assertEquals("ann@localhost", message.getReplyTo()[0].toString());
			assertEquals("t", value("SELECT sent FROM people WHERE email='eve@form'"));
			assertNull(value("SELECT sent FROM people WHERE email='fay@form'"));
		} finally {
			TestSite.sql("ALTER TABLE people DROP COLUMN sent;DELETE FROM _settings_ WHERE name='send from local domain'");
		}
	}

	@Test
	public void savesListsAndAsksForRecipients() throws Exception {
		// With no email parameter the send is refused with an alert rather than an error status.
		assertEquals("dialog_alert('','please select recipients for your email')", http("ann:a", "/EMailForm", "cmd=send&subject=none&message=hi"));
		// Saving a list with nobody checked still answers 200.
		http("ann:a", "/EMailForm", "cmd=save&list=nobody");
		assertEquals(200, TestSite.status);
		http("ann:a", "/EMailForm", "cmd=save&list=formers&email=eve@form&email=fay@form");
		String ids = value("SELECT id FROM people WHERE email='eve@form'") + "," + value("SELECT id FROM people WHERE email='fay@form'");
		// people_id 1 is the admin login used here, the first user inserted by TestSite.start; the
		// ids are stored comma-joined in the order they were posted.
		assertEquals(ids, value("SELECT people_ids FROM people_mail_lists WHERE name='formers' AND people_id=1"));
		assertTrue(http("ann:a", "/Send%20E-Mail", null).contains("cb_select('" + ids + "')"));
	}
}
