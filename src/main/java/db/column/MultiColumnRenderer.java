package db.column;

import java.io.IOException;
import java.util.Map;

import web.HTMLWriter;

// writes the values of several columns as one: on one line joined with spaces, or one a line; with or without the column names

public class MultiColumnRenderer {

	public MultiColumnRenderer(String[] columns, boolean one_line, boolean labels) {
		m_columns = columns;
		m_one_line = one_line;
		m_labels = labels;
	}

	void write(Map<String, Object> data, HTMLWriter writer) throws IOException {
		boolean first = true;
		for (String column : m_columns) {
			Object value = data.get(column);
			// A null value is skipped along with its label and separator, so no stray space or br
			// appears.
			if (value == null)
				continue;
			if (!first)
				writer.write(m_one_line ? " " : "<br />");
			if (m_labels)
				writer.write(column).write(": ");
			writer.write(value);
			first = false;
		}
	}

	private final String[] m_columns;
	private final boolean m_labels;
	private final boolean m_one_line;
}
