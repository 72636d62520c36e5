/*
 * Reads the webmail box through /WebMail: three messages are delivered to reader@localhost, then
 * the list page, single-message pages and file downloads are checked. Messages are numbered by
 * arrival from 1 to 3, so the box must start empty. The webmail settings are removed in finally so
 * fetches in other classes leave this box alone.
 */
package email;

import static email.TestSite.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.mail.Transport;

import org.junit.BeforeClass;
import org.junit.Test;

public class WebMailTest {

	@BeforeClass
	public static void start() throws Exception {
		TestSite.start();
		TestSite.sql("INSERT INTO _settings_(name,value) VALUES ('webmail host','127.0.0.1'),('webmail username','reader@localhost'),('webmail password','x')");
	}

	@Test
	public void listsAndShowsMessages() throws Exception {
		try {
			Transport.send(TestSite.message("Ann <ann@localhost>", "reader@localhost", "first note", "a plain note"));
			// The attachment has its own content type, which the download must pass through.
			Transport.send(TestSite.withFile("bob@localhost", "reader@localhost", "with a file", "see the file <notes.dat>", "file bytes", "application/x-notes", "notes.dat"));
			File image = new File("target/leaf.gif");
			Files.write(image.toPath(), "GIF8".getBytes());
			new Mail(TestSite.site).setFrom("ann@localhost").setSubject("styled").setContent("<style>p{color:green}</style><p>leaves</p><img src=\"cid:leaf.gif\">", true).attachHTMLImage(image).send("reader@localhost");

			String list = http("ann:a", "/WebMail", null);
			assertTrue(list.contains("Ann &lt;ann@localhost&gt;") && list.contains("a plain note") && list.contains("<a href=\"?message=1\">first note</a>"));
			// The list shows the plain text escaped as HTML, with a <br /> after it.
			assertTrue(list.contains("bob@localhost") && list.contains("see the file &lt;notes.dat&gt;<br />") && list.contains("<a href=\"?message=2\">with a file</a>"));
			String shown = http("ann:a", "/WebMail?message=2", null);
			assertTrue(shown.contains("bob@localhost") && shown.contains("with a file") && shown.contains("<pre>see the file &lt;notes.dat&gt;</pre>"));
			// path=1 points at the file, the second part of the mixed body.
			assertTrue(shown.contains("<a href=\"?cmd=get_file&amp;message=2&amp;path=1\">notes.dat</a>"));
			assertEquals("file bytes", http("ann:a", "/WebMail?cmd=get_file&message=2&path=1", null));
			assertEquals("application/x-notes", TestSite.content_type.toLowerCase());
			shown = http("ann:a", "/WebMail?message=3", null);
			// The style element is dropped, and cid: image sources become get_file links by cid.
			assertTrue(shown.contains("<p>leaves</p><img src=\"?cmd=get_file&amp;message=3&amp;cid=leaf.gif\">") && !shown.contains("<style>"));
			assertEquals("GIF8", http("ann:a", "/WebMail?cmd=get_file&message=3&cid=leaf.gif", null));
		} finally {
			TestSite.sql("DELETE FROM _settings_ WHERE name LIKE 'webmail%'");
		}
	}
}
