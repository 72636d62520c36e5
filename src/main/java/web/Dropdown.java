/*
 * Writes a button that opens a list of links. Calls must come in order, open, then items and
 * dividers, then close, because each writes its markup at once. The label goes unchanged into both
 * the element's id and the button text.
 */
package web;

import java.io.IOException;

// a button that opens a menu (details/summary); the menu's id is "dropdown_" + label

public class Dropdown {

	public Dropdown(String label, String css_class, HTMLWriter writer) {
		m_label = label;
		m_css_class = css_class;
		m_writer = writer;
	}

	public Dropdown open() throws IOException {
		m_writer.write("<details class=\"dropdown ").write(m_css_class).write("\" id=\"dropdown_").write(m_label).write("\" style=\"display:inline-block;\"><summary class=\"btn\">")
			.write(m_label).write("</summary><ul style=\"list-style:none;padding:0 5px;\">");
		return this;
	}

	public Dropdown aOnClick(String text, String onclick) throws IOException {
		m_writer.write("<li>");
		m_writer.aOnClick(text, onclick);
		m_writer.write("</li>");
		return this;
	}

	public Dropdown divider() throws IOException {
		m_writer.write("<li><hr /></li>");
		return this;
	}

	public void close() throws IOException {
		m_writer.write("</ul></details>");
	}

	private final String m_css_class;
	private final String m_label;
	private final HTMLWriter m_writer;
}
