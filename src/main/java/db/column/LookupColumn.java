/*
 * A column that holds the id of a row in another table. In a view it looks up that row's value
 * columns and writes them. In a form it writes a select whose options come from running the
 * options query, thinned by an optional Filter. Each option is labeled either by one label column
 * or by the value columns joined with spaces.
 */
package db.column;

import db.Filter;
import db.Form;
import db.Query;
import db.Request;
import db.View;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import web.HTMLWriter;

// a column that holds the id of a row of another table: shows that row's value columns, and takes a choice among the options that its filter accepts

public class LookupColumn extends Column {

	public LookupColumn(String name, String table, String value_columns) {
		this(name, table, value_columns, new Query("*", table, null, value_columns), null);
	}

	public LookupColumn(String name, String table, String value_columns, Query options, String option_label_column) {
		super(name);
		m_table = table;
		m_value_columns = value_columns;
		m_options = options;
		m_option_label_column = option_label_column;
	}

	public LookupColumn setFilter(Filter filter) {
		m_filter = filter;
		return this;
	}

	@Override
	protected void writeInput(View.Mode mode, String default_value, View view, Form form, Request request) throws IOException {
		HTMLWriter writer = request.writer;
		// The select is opened with remember, so the tagClose() below writes its end tag even when
		// the query fails.
		writer.setAttribute("name", m_name).tag("select", true);
		ResultSet rs = request.db.select(m_options.toString());
		try {
			while (rs.next())
				if (m_filter == null || m_filter.accept(rs, request)) {
					String label = m_option_label_column;
					if (label == null) {
						// Without a label column, each option joins the value columns;
						// "first,last" gives a label such as "Ann Lee", and Util.join leaves out
						// null parts.
						String[] columns = m_value_columns.split(",");
						for (int i = 0; i < columns.length; i++)
							columns[i] = rs.getString(columns[i]);
						label = web.Util.join(" ", columns);
					} else
						label = rs.getString(label);
					// The option whose id equals the form's value is marked selected; each option
					// row must have a non-null id.
					writer.option(label, rs.getString("id"), rs.getString("id").equals(default_value));
				}
			rs.getStatement().close();
		} catch (SQLException e) {
			request.abort(e);
		}
		writer.tagClose();
	}

	@Override
	public boolean writeValue(View view, Map<String, Object> data, Request request) throws IOException {
		Object id = data.get(m_name);
		if (id != null)
			request.writer.write(request.db.lookup("SELECT " + m_value_columns + " FROM " + m_table + " WHERE id=?", id));
		// Returns true even for a null id, so a row with no linked id shows an empty cell rather
		// than a raw value.
		return true;
	}

	private Filter m_filter;
	private final String m_option_label_column;
	private final Query m_options;
	private final String m_table;
	private final String m_value_columns;
}
