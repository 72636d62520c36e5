/*
 * Writes one view as an HTML table for a single request, using the ViewDef's settings and the
 * filter and check boxes kept in the user's session. writeComponent builds a SELECT from the base
 * filter, the session filter and an optional restriction to one parent id. It runs the query and
 * copies each row into m_data before writing that row's cells, so columns read the current row
 * through data(). Each cell goes first to the Column defined for that name and falls back to the
 * raw value. Add, edit and view links go through writeFormLink, which shows a form in a dialog or
 * as a page, as the view def's dialog modes say.
 */
package db;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import db.column.Column;
import web.HTMLWriter;

// a view of a table for one request: writes its rows as a component that the page can reload

public class View {

	/**
	 * The mode names travel as the db_mode parameter, because writeFormLink appends the enum's
	 * name to the URL.
	 */
	public enum Mode { ADD_FORM, EDIT_FORM, READ_ONLY_FORM }

	View(ViewDef view_def, Request request) {
		m_view_def = view_def;
		m_request = request;
	}

	// the current row
	public NameValuePairs data() {
		return m_data;
	}

	public ViewDef getViewDef() {
		return m_view_def;
	}

	// select only id and the table's columns
	public View setSelectColumnNamesTable() {
		m_select_column_names_table = true;
		return this;
	}

	/**
	 * Copies every column of the current row under its result-set name, so call it only after
	 * rs.next() has returned true.
	 */
	static NameValuePairs readRow(ResultSet rs) throws SQLException {
		NameValuePairs data = new NameValuePairs();
		for (String column : DBConnection.columnNames(rs))
			data.put(column, rs.getObject(column));
		return data;
	}

	static String url(String view_name, Request request) {
		// URLEncoder turns spaces into '+', which a path segment keeps as a literal plus, so each
		// '+' is swapped for %20; a view named "mail lists" gives context + "/Views/mail%20lists".
		return request.getContext() + "/Views/" + URLEncoder.encode(view_name, StandardCharsets.UTF_8).replace("+", "%20");
	}

	// a link to a form of the view: in a dialog for the view def's dialog modes, else as a page
	static void writeFormLink(String text, ViewDef view_def, Mode mode, String parameters, Request request) throws IOException {
		// parameters must be empty or start with '&', since db_mode already opened the query
		// string; EDIT_FORM with "&db_key_value=7" gives
		// .../Views/name?db_mode=EDIT_FORM&db_key_value=7.
		String url = url(view_def.getName(), request) + "?db_mode=" + mode + parameters;
		if (view_def.isDialog(mode))
			request.writer.aOnClick(text, "new Dialog({url:'" + HTMLWriter.escapeJavascriptString(url) + "',title:'" + HTMLWriter.escapeJavascriptString(text) + "'})");
		else
			request.writer.a(text, url);
	}

	void writeValue(String column_name) throws IOException {
		Column column = m_view_def.getColumn(column_name);
		// A name with no Column, or a Column whose writeValue returns false, falls back to the raw
		// value; a null value writes nothing and leaves the cell empty.
		if (column == null || !column.writeValue(this, m_data, m_request)) {
			Object value = m_data.get(column_name);
			if (value != null)
				m_request.writer.write(value);
		}
	}

	public void writeComponent() throws IOException {
		HTMLWriter writer = m_request.writer;
		// Filter and check-box settings come from the session, so two users of one view can see
		// different rows.
		ViewState view_state = ViewState.get(m_view_def.getName(), m_request);
		AccessPolicy policy = m_view_def.m_access_policy;
		// data-url carries the view's own URL so the page can reload just this div.
		writer.write("<div class=\"db_component\" data-url=\"").write(url(m_view_def.getName(), m_request)).write("\">");
		if (m_view_def.m_show_head) {
			for (Feature feature : m_view_def.m_features)
				feature.write(this, m_request);
			// When the view is limited to one parent row, the add link passes that column and id
			// on, so the add form can start with that value.
			if (policy.m_add)
				writeFormLink("add", m_view_def, Mode.ADD_FORM, m_one_column == null ? "" : "&" + m_one_column + "=" + m_one_id, m_request);
		}
		List<String> where = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		// Each filter is wrapped in parentheses so its own OR terms stay inside it when the ANDs
		// join the parts.
		for (String filter : new String[] { m_view_def.m_base_filter, view_state.m_filter })
			if (filter != null && filter.length() > 0)
				where.add("(" + filter + ")");
		// Only m_one_id is passed as a bound parameter; both filters go into the SQL as text.
		if (m_one_column != null) {
			where.add(m_one_column + "=?");
			values.add(m_one_id);
		}
		String[] columns = m_view_def.m_column_names_table;
		// With setSelectColumnNamesTable and table columns set, only id and those columns are
		// fetched; columns {"name","email"} give "SELECT id,name,email". id is added because the
		// edit links and check boxes read it.
		StringBuilder sql = new StringBuilder("SELECT ").append(m_select_column_names_table && columns != null ? "id," + String.join(",", columns) : "*");
		sql.append(" FROM ").append(m_view_def.getFrom());
		if (!where.isEmpty())
			sql.append(" WHERE ").append(String.join(" AND ", where));
		if (m_view_def.getDefaultOrderBy() != null)
			sql.append(" ORDER BY ").append(m_view_def.getDefaultOrderBy());
		// A row window size of 0 or less adds no LIMIT.
		if (m_view_def.getRowWindowSize() > 0)
			sql.append(" LIMIT ").append(m_view_def.getRowWindowSize());
		ResultSet rs = m_request.db.query(sql.toString(), values.toArray());
		try {
			// With no table columns set, every column the query returns except id is shown, in
			// result-set order.
			if (columns == null) {
				List<String> names = new ArrayList<String>(List.of(DBConnection.columnNames(rs)));
				names.remove("id");
				columns = names.toArray(new String[names.size()]);
			}
			writer.write("<table class=\"db_table\">");
			if (m_view_def.m_show_column_heads) {
				writer.write("<tr>");
				// The empty head cell keeps the heads above their columns when each row starts
				// with a check box.
				if (view_state.m_check_box_column != null)
					writer.write("<th></th>");
				for (String column : columns)
					writer.write("<th>").write(column.replace('_', ' ')).write("</th>");
				writer.write("</tr>");
			}
			int num_records = 0;
			while (rs.next()) {
				// m_data is replaced before any cell of the row is written, so the columns'
				// writeValue sees this row.
				m_data = readRow(rs);
				++num_records;
				writer.write("<tr>");
				if (view_state.m_check_box_column != null) {
					writer.write("<td>");
					// The box's id is "cb" plus the row id, and its value is the row's chosen
					// column, so a form posts the checked values under the session's name.
					writer.setAttribute("type", "checkbox").setAttribute("class", "db_check").setAttribute("id", "cb" + m_data.getString("id"))
						.setAttribute("name", view_state.m_check_box_name).setAttribute("value", m_data.getString(view_state.m_check_box_column)).tag("input", false);
					writer.write("</td>");
				}
				for (String column : columns) {
					writer.write("<td>");
					writeValue(column);
					writer.write("</td>");
				}
				// A row gets at most one link: edit when the policy allows it, otherwise view.
				if (policy.m_edit) {
					writer.write("<td>");
					writeFormLink("edit", m_view_def, Mode.EDIT_FORM, "&db_key_value=" + m_data.getString("id"), m_request);
					writer.write("</td>");
				} else if (policy.m_view) {
					writer.write("<td>");
					writeFormLink("view", m_view_def, Mode.READ_ONLY_FORM, "&db_key_value=" + m_data.getString("id"), m_request);
					writer.write("</td>");
				}
				writer.write("</tr>");
			}
			rs.getStatement().close();
			writer.write("</table>");
			// The count covers only the rows written, so with a row window it is at most the
			// window size; a count of 1 gives "1 record".
			if (m_view_def.m_show_num_records)
				writer.write(num_records).write(num_records == 1 ? " record" : " records");
		} catch (SQLException e) {
			// On a SQL failure the request is aborted; the closing div below is still written.
			m_request.abort(e);
		}
		writer.write("</div>");
	}

	/**
	 * The row being written, or null before writeComponent reads its first row.
	 */
	NameValuePairs m_data;
	/**
	 * When m_one_column is null, m_one_id is ignored; when it is set, only rows whose column
	 * equals m_one_id are shown.
	 */
	String m_one_column;
	int m_one_id;
	private final Request m_request;
	private boolean m_select_column_names_table;
	private final ViewDef m_view_def;
}
