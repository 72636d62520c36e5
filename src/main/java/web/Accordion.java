/*
 * Writes groups that open and close, each under a heading; each heading closes the group before
 * it, and close ends the last group and the outer div. Groups count from 0, so setActiveGroup(1)
 * opens the second one.
 */
package web;

import java.io.IOException;

// groups under headings that open and close (details/summary); the active group starts open

public class Accordion {

	public Accordion(HTMLWriter writer) {
		m_writer = writer;
	}

	public Accordion setActiveGroup(int group) {
		m_active_group = group;
		return this;
	}

	public Accordion open() throws IOException {
		m_writer.write("<div class=\"accordion\">");
		return this;
	}

	public Accordion heading(String text) throws IOException {
		// m_group starts at -1, so the first heading has no group to close.
		if (m_group >= 0)
			m_writer.write("</details>");
		++m_group;
		m_writer.write(m_group == m_active_group ? "<details open>" : "<details>").write("<summary>").write(text).write("</summary>");
		return this;
	}

	public void close() throws IOException {
		if (m_group >= 0)
			m_writer.write("</details>");
		m_writer.write("</div>");
	}

	private int m_active_group = -1;
	private int m_group = -1;
	private final HTMLWriter m_writer;
}
