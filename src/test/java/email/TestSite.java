/*
 * Starts one site shared by every test class in the JVM and gives the tests plain helpers: SQL
 * against the test schema, HTTP requests with basic auth, building messages, reading GreenMail
 * boxes and adding lists through the site's own form. The static status and content_type hold the
 * last HTTP answer, so a test reads them right after its http call. start must run first; each
 * class calls it from @BeforeClass, and only the first call does the work.
 */
package email;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import db.Site;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

// the site as email.Main starts it, on the schema backend_test, with GreenMail on the standard ports; started once for all tests

public class TestSite {
	static final String DATABASE = "jdbc:postgresql://127.0.0.1:5432/test?currentSchema=backend_test";
	static GreenMail mail;
	static Site site;
	static String content_type;
	static int status;

	/**
	 * Synchronized and returning early once site is set, so the schema is rebuilt and the servers
	 * started only once per JVM.
	 */
	static synchronized void start() throws Exception {
		if (site != null)
			return;
		// Dropping and recreating the schema makes each run start from empty tables.
		sql("DROP SCHEMA IF EXISTS backend_test CASCADE;CREATE SCHEMA backend_test");
		File settings = File.createTempFile("site", ".json");
		// Port 18080 matches the address http uses, and target/test-files is the base path where
		// MailListsTest looks for stored messages.
		Files.writeString(settings.toPath(), "{\"port\":18080,\"database\":\"" + DATABASE + "\",\"database user\":\"postgres\",\"domain\":\"localhost\","
			+ "\"display name\":\"Test\",\"base file path\":\"target/test-files\",\"diff hours\":0,\"MailLists\":{\"store_protocol\":\"imap\"}}");
		// With authentication disabled, the IMAP logins that lists and webmail use succeed without
		// registered users.
		mail = new GreenMail(new ServerSetup[] { new ServerSetup(25, "127.0.0.1", "smtp"), new ServerSetup(143, "127.0.0.1", "imap") })
			.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		mail.start();
		// The _settings_ table and its smtp row exist before Main.start, so the site sends through
		// GreenMail from its first message.
		sql("CREATE TABLE _settings_(id SERIAL PRIMARY KEY,name VARCHAR,value VARCHAR);INSERT INTO _settings_(name,value) VALUES ('smtp','127.0.0.1')");
		site = Main.start(settings.getPath());
		// The first two rows are the people 1 and 2 that tests refer to by id. The third has no
		// login and is made inactive, and only the first gets the admin and mail roles.
		sql("INSERT INTO people(first,last,email,user_name,password) VALUES ('Ann','Lee','ann@localhost','ann','a'),('Bob','Ray','bob@localhost','bob','b'),('Cy','Old','cy@localhost',NULL,NULL);"
			+ "UPDATE people SET active=FALSE WHERE first='Cy';"
			+ "INSERT INTO user_roles(people_id,role) VALUES (1,'admin'),(1,'mail')");
	}

	static void sql(String sql) throws Exception {
		// Opens a new connection per call; statements separated by semicolons run in one execute.
		try (Connection c = DriverManager.getConnection(DATABASE, "postgres", null); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}

	static String value(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(DATABASE, "postgres", null); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			// Returns null when the query gives no row or the first column is SQL NULL.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	// the answer's body; status is its HTTP status
	static String http(String user, String path, String post) throws IOException {
		HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:18080" + path).openConnection();
		// Redirects are not followed, so a test can see the 302 that a form post returns.
		c.setInstanceFollowRedirects(false);
		if (user != null)
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes()));
		if (post != null) {
			// Setting doOutput makes this a POST; the body is sent unchanged, so callers must
			// form-encode it.
			c.setDoOutput(true);
			c.getOutputStream().write(post.getBytes(StandardCharsets.UTF_8));
		}
		status = c.getResponseCode();
		content_type = c.getContentType();
		// Error answers are read from the error stream, which can be null, hence the empty string.
		InputStream is = status < 400 ? c.getInputStream() : c.getErrorStream();
		return is == null ? "" : new String(is.readAllBytes(), StandardCharsets.UTF_8);
	}

	static MimeMessage message(String from, String to, String subject, String text) throws Exception {
		Properties properties = new Properties();
		// The session points at GreenMail, so Transport.send on the result delivers there.
		properties.put("mail.smtp.host", "127.0.0.1");
		MimeMessage message = new MimeMessage(Session.getInstance(properties));
		message.setFrom(from);
		message.setRecipients(Message.RecipientType.TO, to);
		message.setSubject(subject);
		message.setText(text);
		return message;
	}

	// a text with an attached file
	static MimeMessage withFile(String from, String to, String subject, String text, String file_content, String type, String file_name) throws Exception {
		MimeMessage message = message(from, to, subject, "");
		MimeMultipart mixed = new MimeMultipart();
		MimeBodyPart text_part = new MimeBodyPart();
		text_part.setText(text);
		MimeBodyPart file = new MimeBodyPart();
		file.setDataHandler(new DataHandler(new ByteArrayDataSource(file_content.getBytes(), type)));
		file.setFileName(file_name);
		file.setDisposition("attachment");
		mixed.addBodyPart(text_part);
		mixed.addBodyPart(file);
		message.setContent(mixed);
		return message;
	}

	// the messages in the address's IMAP box
	static List<MimeMessage> inbox(String address) throws Exception {
		List<MimeMessage> messages = new ArrayList<MimeMessage>();
		// An address no mail has reached has no GreenMail user, which gives an empty list rather
		// than an error.
		GreenMailUser user = mail.getUserManager().getUserByEmail(address);
		if (user != null)
			for (StoredMessage message : mail.getManagers().getImapHostManager().getInbox(user).getMessages())
				messages.add(message.getMimeMessage());
		return messages;
	}

	static MimeMessage find(String address, String subject) throws Exception {
		// Returns the first message whose subject matches exactly, or null.
		for (MimeMessage message : inbox(address))
			if (subject.equals(message.getSubject()))
				return message;
		return null;
	}

	// adds a list through the view's form, as a user does; its box is <name>@localhost
	static int addList(String name, String send_to, boolean store_on_disk) throws Exception {
		// Spaces in send_to become + for form encoding; the list's IMAP login is name@localhost on
		// GreenMail with password x.
		http("ann:a", "/Views/mail_lists", "db_cmd=insert&active=on&host=127.0.0.1&password=x&name=" + name + "&send_to=" + send_to.replace(" ", "+")
			+ "&username=" + name + "@localhost" + (store_on_disk ? "&store_on_disk=on" : ""));
		// The id is looked up by name, so list names must differ across all test classes.
		return Integer.parseInt(value("SELECT id FROM mail_lists WHERE name='" + name + "'"));
	}
}
