/*
 * Writes a vertical navigation list with no bullets or padding; styles added before open come
 * first in its style attribute. Items must follow open. close writes the end tag only when open
 * ran, and only once.
 */
package web;

import java.io.IOException;

public class NavList {

	public NavList(HTMLWriter writer) {
		m_writer = writer;
	}

	public NavList addStyle(String name, String value) {
		m_style.append(name).append(':').append(value).append(';');
		return this;
	}

	public NavList open() throws IOException {
		m_writer.setAttribute("class", "nav_list");
		m_writer.setAttribute("style", m_style + "list-style:none;padding:0;");
		m_writer.tag("ul", false);
		m_open = true;
		return this;
	}

	public void close() throws IOException {
		// Without open, close writes nothing, and calling it twice writes one end tag.
		if (m_open)
			m_writer.write("</ul>");
		m_open = false;
	}

	public NavList heading(String text) throws IOException {
		m_writer.write("<li class=\"nav_heading\"><b>").write(text).write("</b></li>");
		return this;
	}

	public NavList item(String text) throws IOException {
		m_writer.write("<li>").write(text).write("</li>");
		return this;
	}

	public NavList aOnClick(String text, String onclick) throws IOException {
		m_writer.write("<li>");
		m_writer.aOnClick(text, onclick);
		m_writer.write("</li>");
		return this;
	}

	private boolean m_open;
	private final StringBuilder m_style = new StringBuilder();
	private final HTMLWriter m_writer;
}
