/*
 * Tests the generic /Views pages for the mail tables: add and edit forms, lookups limited by their
 * filters, side effects of inserting and updating lists, and per-table access policies. Lists are
 * created with TestSite.addList under names starting with views_ so they don't collide with other
 * classes, and the checks read both the rendered HTML and the database.
 */
package email;

import static email.TestSite.http;
import static email.TestSite.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ViewsTest {

	@BeforeClass
	public static void start() throws Exception {
		TestSite.start();
	}

	@Test
	public void addingAListCreatesItsArchive() throws Exception {
		String form = http("ann:a", "/Views/mail_lists?db_mode=ADD_FORM", null);
		// A new list's active box is checked by default, and send_to offers All People.
		assertTrue(form.contains("<input type=\"checkbox\" name=\"active\" checked=\"checked\">") && form.contains("<option value=\"All People\">All People</option>"));
		int id = TestSite.addList("views_new", "Subscribers", false);
		// A successful insert answers with a redirect, and the list's archive table gets an index
		// named ml_<id>_arrived_idx.
		assertEquals(302, TestSite.status);
		assertNotNull(value("SELECT to_regclass('ml_" + id + "_arrived_idx')"));
		TestSite.addList("views_handler", "All People", false);
		String page = http("ann:a", "/Edit%20Mail%20Lists", null);
		// The overview shows name, send_to and active, then an edit link keyed by the list id,
		// with & escaped as &amp;.
		assertTrue(page.contains("<td>views_new</td><td>Subscribers</td><td>true</td><td><a href=\"/Views/mail_lists?db_mode=EDIT_FORM&amp;db_key_value=" + id + "\">edit</a>"));
		assertTrue(page.contains("<td>views_handler</td><td>All People</td>"));
	}

	@Test
	public void deactivatingAListDropsItsPeople() throws Exception {
		int id = TestSite.addList("views_old", "Subscribers", false);
		TestSite.sql("INSERT INTO mail_lists_people(mail_lists_id,people_id) VALUES (" + id + ",1);INSERT INTO subscribers(mail_lists_id,email) VALUES (" + id + ",'old@localhost')");
		String form = http("ann:a", "/Views/mail_lists?db_mode=EDIT_FORM&db_key_value=" + id, null);
		assertTrue(form.contains("value=\"views_old\"") && form.contains("<td>Ann Lee</td>") && form.contains("mail_lists_people?db_mode=ADD_FORM&amp;mail_lists_id=" + id));
		assertTrue(form.contains("<td>old@localhost</td>") && form.contains("/Views/subscribers?db_mode=ADD_FORM&amp;mail_lists_id=" + id));
		// The update omits active, which the form handling treats as unchecked, so the list
		// becomes inactive. Its people links are then expected to be removed while its subscribers
		// stay.
		http("ann:a", "/Views/mail_lists", "db_cmd=update&db_key_value=" + id + "&name=views_old&send_to=Subscribers&host=h");
		assertEquals("false h", value("SELECT active || ' ' || host FROM mail_lists WHERE id=" + id));
		assertEquals("0", value("SELECT count(*) FROM mail_lists_people WHERE mail_lists_id=" + id));
		assertEquals("1", value("SELECT count(*) FROM subscribers WHERE mail_lists_id=" + id));
	}

	@Test
	public void lookupsOfferWhatTheirFiltersAccept() throws Exception {
		int open = TestSite.addList("views_open", "Subscribers", false);
		int handler = TestSite.addList("views_people", "All People", false);
		int closed = TestSite.addList("views_closed", "Subscribers", false);
		TestSite.sql("UPDATE mail_lists SET active=FALSE WHERE id=" + closed);
		String form = http("ann:a", "/Views/mail_lists_people?db_mode=ADD_FORM&mail_lists_id=" + open, null);
		assertTrue(form.contains("<option value=\"" + open + "\" selected=\"selected\">views_open</option>"));
		// Only active lists that send to Subscribers are offered, so both the inactive list and
		// the All People list must be absent.
		assertFalse(form.contains("views_closed") || form.contains("views_people") || form.contains("value=\"" + handler + "\">"));
		// The person options leave out the inactive row.
		assertTrue(form.contains(">Ann Lee</option>") && form.contains(">Bob Ray</option>") && !form.contains("Cy Old"));
		http("ann:a", "/Views/mail_lists_people", "db_cmd=insert&mail_lists_id=" + open + "&people_id=2");
		// Extracts the cell after views_open in the listing, which must name the person just
		// added.
		assertEquals("Bob Ray", http("ann:a", "/Views/mail_lists_people", null).replaceAll(".*<td>views_open</td><td>(.*?)</td>.*", "$1"));
	}

	@Test
	public void accessPoliciesLimitWhatAViewOffers() throws Exception {
		int id = TestSite.addList("views_policy", "Subscribers", false);
		String archive = http("ann:a", "/Views/ml_" + id, null);
		// Archive tables offer no add link, and a posted insert stores nothing.
		assertFalse(archive.contains(">add</a>"));
		http("ann:a", "/Views/ml_" + id, "db_cmd=insert&sender=x");
		assertEquals("0", value("SELECT count(*) FROM ml_" + id));
		String lists = http("ann:a", "/Views/people%20mail_lists", null);
		// 'people mail_lists' is a view whose rows end with the list name.
		assertTrue(lists.contains(">add</a>") && lists.contains("<td>views_policy</td></tr>"));
		http("ann:a", "/Views/additional_emails", "db_cmd=insert&people_id=2&email=bob.ray@elsewhere");
		String emails = http("ann:a", "/Views/additional_emails", null);
		// additional_emails allows both adding and editing.
		assertTrue(emails.contains(">add</a>") && emails.contains("<td>bob.ray@elsewhere</td>") && emails.contains("db_mode=EDIT_FORM"));
	}
}
