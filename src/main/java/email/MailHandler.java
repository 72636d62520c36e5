/*
 * Describes one mailing list by a display name and an optional SQL condition on people. Its
 * recipients are the people with an email who match that condition. Handlers sort by display name.
 * handleMessage and writeSubscribeInput are hooks that do nothing here, while writeSubscribers
 * lists the matching people's names.
 */
package email;

import db.DBConnection;
import db.Request;
import db.Site;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import web.NavList;
import web.Util;

public class MailHandler implements Comparable<MailHandler> {

	public MailHandler(String display_name) {
		m_display_name = display_name;
	}
	
	@Override
	public int compareTo(MailHandler m) {
		return getDisplayName().compareTo(m.getDisplayName());
	}
	
	public String getDisplayName() {
		return m_display_name;
	}
	
	/**
	 * Builds an address for each matching row. A row whose address fails to parse is left out and
	 * reported by e-mail to a fixed admin address, with the stack trace.
	 */
	public InternetAddress[] getRecipients(Site s, DBConnection db) {
		ArrayList<InternetAddress> rcpts = new ArrayList<InternetAddress>();
		List<String> emails = db.readValues("SELECT email FROM people WHERE " + getWhere());
		for (String email : emails) {
			try {
				rcpts.add(new InternetAddress(email));
			} catch (AddressException e) {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				new Mail(s)
					.send(
						"webmail@" + s.getDomain(),
						"admin@mail.example",
						"AddressException in MailHandler.getRecipients()",
						s.getDisplayName() + "\n" + email + "\n" + e.toString() + "\n" + sw.toString(),
						false
					);
			}
		}
		return rcpts.toArray(new InternetAddress[rcpts.size()]);
	}
	
	/**
	 * With a filter "active" this gives "email IS NOT NULL AND active". The filter is inserted as
	 * raw SQL.
	 */
	private String getWhere() {
		String where = "email IS NOT NULL";
		if (m_people_filter != null)
			where += " AND " + m_people_filter;
		return where;
	}
	
	//override if this mailling list handles its own messages
	public boolean handleMessage(MimeMessage message, DBConnection db) {
		return false;
	}
	
	public MailHandler setPeopleFilter(String f) {
		m_people_filter = f;
		return this;
	}
	
	//override to allow user to subscribe						
	public void writeSubscribeInput(Request r) throws IOException {
	}
	
	/**
	 * Writes the Subscribers heading only when at least one person matches, followed by each name
	 * as "first last".
	 */
	public void writeSubscribers(NavList nl, DBConnection db) throws IOException {
		String query = "SELECT first,last FROM people WHERE " + getWhere() + " ORDER BY first,last";
		ResultSet rs = null;
		try {
			rs = db.select(query);
			if (rs.next()) {
				nl.heading("Subscribers");
				do {
					nl.item(Util.join(" ", new String[] { rs.getString(1), rs.getString(2) }));
				} while (rs.next());
			}
			// Closes the statement, and with it the result set, on the normal path only.
			rs.getStatement().close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	protected String m_display_name;
	private String m_people_filter;
	
}
