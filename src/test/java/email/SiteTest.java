/*
 * Checks that startup creates the mail tables and the Mail Checker thread, and that basic-auth
 * login and the admin role gate the pages and the MailLists tasks.
 */
package email;

import static email.TestSite.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SiteTest {

	@BeforeClass
	public static void start() throws Exception {
		TestSite.start();
	}

	@Test
	public void startsAndLogsIn() throws Exception {
		for (String table : new String[] { "mail_lists", "mail_lists_people", "subscribers", "additional_emails", "people_mail_lists" })
			assertNotNull(table, TestSite.value("SELECT to_regclass('" + table + "')"));
		assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Mail Checker")));
		http(null, "/", null);
		// No credentials and a wrong password both get 401.
		assertEquals(401, TestSite.status);
		http("ann:wrong", "/", null);
		assertEquals(401, TestSite.status);
		String ann = http("ann:a", "/", null);
		assertEquals(200, TestSite.status);
		assertTrue(ann.contains("Edit Mail Lists") && ann.contains("Send E-Mail") && ann.contains("/site.js"));
		String bob = http("bob:b", "/", null);
		// The non-admin login neither sees the Edit Mail Lists link nor may open that page, which
		// answers 403.
		assertFalse(bob.contains("Edit Mail Lists"));
		http("bob:b", "/Edit%20Mail%20Lists", null);
		assertEquals(403, TestSite.status);
	}

	@Test
	public void adminTasksAreForAdmins() throws Exception {
		assertTrue(http("ann:a", "/MailLists?task=checkAll", null).contains("<h2>checkAll</h2>"));
		assertEquals(200, TestSite.status);
		http("bob:b", "/MailLists?task=checkAll", null);
		assertEquals(403, TestSite.status);
	}
}
