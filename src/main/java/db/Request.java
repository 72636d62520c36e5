/*
 * Bundles one logged in HTTP request with its response, site, user, database connection and an
 * HTML writer on the response stream. abort throws Abort, which Site's servlet catches to write
 * the message and log any cause. m_page_open records whether writePageOpen began a page, so close
 * ends it only once.
 */
package db;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import web.HTMLWriter;

// one HTTP request of a logged in user, with its database connection

public class Request {

	Request(HttpServletRequest http_request, HttpServletResponse http_response, Site site, User user, DBConnection db) throws IOException {
		request = http_request;
		response = http_response;
		this.site = site;
		m_user = user;
		this.db = db;
		writer = new HTMLWriter(http_response.getOutputStream());
	}

	// stops the request: the site answers with the message
	public void abort(String message) {
		throw new Abort(message, null);
	}

	public void abort(Exception e) {
		throw new Abort(e.toString(), e);
	}

	// ends the page that Site.writePageOpen began
	public void close() throws IOException {
		if (m_page_open)
			writer.write("</body></html>");
		// Repeated calls write the closing tags once.
		m_page_open = false;
	}

	public String getContext() {
		return request.getContextPath();
	}

	public int getInt(String name, int default_value) {
		String value = getParameter(name);
		// A missing or empty parameter gives the default; other non-numeric text throws
		// NumberFormatException.
		return value == null || value.length() == 0 ? default_value : Integer.parseInt(value);
	}

	public String getParameter(String name) {
		return request.getParameter(name);
	}

	public User getUser() {
		return m_user;
	}

	/**
	 * Being unchecked, it passes through methods that declare only IOException up to the servlet's
	 * catch.
	 */
	static class Abort extends RuntimeException {
		Abort(String message, Exception cause) {
			super(message, cause);
		}

		private static final long serialVersionUID = 1L;
	}

	public final DBConnection db;
	public final HttpServletRequest request;
	public final HttpServletResponse response;
	public final Site site;
	public final HTMLWriter writer;
	boolean m_page_open;
	private final User m_user;
}
