/*
 * Writes a table row by row and tracks what is open, so callers never close cells or rows
 * themselves. The first tr opens the table, each tr closes the row before it, td closes the cell
 * before it, and close ends whatever is still open. Style and cell padding apply only when set
 * before the first tr.
 */
package web;

import java.io.IOException;

public class Table {

	public Table(HTMLWriter writer) {
		m_writer = writer;
	}

	public Table addStyle(String name, String value) {
		m_style.append(name).append(':').append(value).append(';');
		return this;
	}

	public Table borderSpacing(int pixels) {
		return addStyle("border-spacing", pixels + "px");
	}

	public Table cellPadding(int pixels) {
		m_cell_padding = pixels;
		return this;
	}

	public Table tr() throws IOException {
		if (!m_open) {
			if (m_style.length() > 0)
				m_writer.setAttribute("style", m_style.toString());
			// -1, the default, means no cellpadding attribute; 0 writes cellpadding="0".
			if (m_cell_padding >= 0)
				m_writer.setAttribute("cellpadding", m_cell_padding);
			m_writer.tag("table", false);
			m_open = true;
		}
		closeRow();
		m_writer.tag("tr", false);
		m_in_row = true;
		return this;
	}

	public Table td() throws IOException {
		closeCell();
		m_writer.tag("td", false);
		m_in_cell = true;
		return this;
	}

	public Table td(String text) throws IOException {
		td();
		m_writer.write(text);
		return this;
	}

	public void close() throws IOException {
		// Closing the row first also closes an open cell, so the end tags come out in nesting
		// order.
		closeRow();
		if (m_open)
			m_writer.write("</table>");
		m_open = false;
	}

	private void closeCell() throws IOException {
		if (m_in_cell)
			m_writer.write("</td>");
		m_in_cell = false;
	}

	private void closeRow() throws IOException {
		closeCell();
		if (m_in_row)
			m_writer.write("</tr>");
		m_in_row = false;
	}

	private int m_cell_padding = -1;
	private boolean m_in_cell;
	private boolean m_in_row;
	private boolean m_open;
	private final StringBuilder m_style = new StringBuilder();
	private final HTMLWriter m_writer;
}
