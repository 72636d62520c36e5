/*
 * Serves one view request. handleRequest sends POSTs to post, which turns the form parameters into
 * column values, runs whichever insert, update or delete the view's access policy allows, and then
 * redirects. GETs that carry db_mode go to write, which renders an HTML form for one row. Both
 * read the table's live columns when the form is built. These columns supply the form's fields
 * when the view def names none, and they mark which fields are boolean. Edit forms also list
 * related rows through the view def's relationship defs.
 */
package db;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import db.column.Column;
import web.HTMLWriter;

// the form being written for a view: add, edit or read only; and the route /Views/<name> that serves views and their forms

public class Form {

	Form(View view, View.Mode mode, Request request) {
		m_view = view;
		m_mode = mode;
		m_request = request;
		m_view_def = view.getViewDef();
		// The table's live columns are read once per form; mode is null for POSTs, which do not
		// use it.
		m_table = request.db.getTable(m_view_def.getFrom());
	}

	// GET writes the form that db_mode names, else the view's component; POST does db_cmd and goes back to the page it came from
	static void handleRequest(String view_name, Request request) throws IOException {
		View view = request.site.newView(view_name, request);
		// View.Mode.valueOf throws for a db_mode that names no mode.
		String mode = request.getParameter("db_mode");
		if (request.request.getMethod().equals("POST"))
			new Form(view, null, request).post();
		else if (mode != null)
			new Form(view, View.Mode.valueOf(mode), request).write();
		else
			view.writeComponent();
	}

	/**
	 * False for a column the table lacks, so such a column is handled as text.
	 */
	public boolean isBoolean(String column) {
		JDBCColumn jdbc_column = m_table.getColumn(column);
		return jdbc_column != null && jdbc_column.isBoolean();
	}

	/**
	 * Without names in the view def, every table column but id is used, in the database's order.
	 */
	private String[] columnNames() {
		if (m_view_def.m_column_names_form != null)
			return m_view_def.m_column_names_form;
		List<String> names = new ArrayList<String>();
		for (JDBCColumn column : m_table.getColumns())
			if (!column.getName().equals("id"))
				names.add(column.getName());
		return names.toArray(new String[names.size()]);
	}

	private void post() throws IOException {
		String cmd = request("db_cmd");
		String key_value = request("db_key_value");
		NameValuePairs name_value_pairs = new NameValuePairs();
		for (String column : columnNames()) {
			String value = request(column);
			// Browsers send nothing for an unchecked checkbox, so a boolean is true just when its
			// parameter is present; other columns are set only when sent, and an empty string
			// becomes null so a blank field clears the column.
			if (isBoolean(column))
				name_value_pairs.set(column, value != null);
			else if (value != null)
				name_value_pairs.set(column, value.length() == 0 ? null : value);
		}
		// Each command runs only if the policy allows it; any other command, a missing db_cmd
		// included, aborts before the redirect.
		if ("insert".equals(cmd) && m_view_def.m_access_policy.m_add)
			m_view_def.insert(name_value_pairs, m_request);
		else if ("update".equals(cmd) && m_view_def.m_access_policy.m_edit)
			m_view_def.update(key_value, name_value_pairs, m_request);
		else if ("delete".equals(cmd) && m_view_def.m_access_policy.m_delete)
			m_request.db.delete(m_view_def.getFrom(), "id=?", Integer.parseInt(key_value));
		else
			m_request.abort(cmd + " is not allowed for " + m_view_def.getName());
		// Goes back to db_back when the form carried it, else to the Referer, else to the view's
		// own URL.
		String back = request("db_back") != null ? request("db_back") : m_request.request.getHeader("Referer");
		m_request.response.sendRedirect(back != null ? back : View.url(m_view_def.getName(), m_request));
	}

	private String request(String name) {
		return m_request.getParameter(name);
	}

	private void write() throws IOException {
		HTMLWriter writer = m_request.writer;
		// When the view def shows this mode as a dialog, no page head or closing tags are written.
		boolean page = !m_view_def.isDialog(m_mode);
		String record_name = m_view_def.getRecordName() != null ? m_view_def.getRecordName() : m_view_def.getName();
		if (page)
			m_request.site.writePageOpen((m_mode == View.Mode.ADD_FORM ? "add " : "") + record_name, m_request);
		String key_value = request("db_key_value");
		// Edit and read only forms load the row whose id is db_key_value into the view's data so
		// inputs and values can show it; an absent row aborts.
		if (m_mode != View.Mode.ADD_FORM) {
			ResultSet rs = m_request.db.query("SELECT * FROM " + m_view_def.getFrom() + " WHERE id=?", Integer.parseInt(key_value));
			try {
				if (!rs.next())
					m_request.abort(record_name + " " + key_value + " not found");
				m_view.m_data = View.readRow(rs);
				rs.getStatement().close();
			} catch (SQLException e) {
				m_request.abort(e);
			}
		}
		// The form posts back to this same /Views route, where handleRequest passes it to post.
		writer.formOpen("POST", View.url(m_view_def.getName(), m_request));
		// The edit form's delete button rewrites this value to delete before it submits.
		writer.hiddenInput("db_cmd", m_mode == View.Mode.ADD_FORM ? "insert" : "update");
		if (key_value != null)
			writer.hiddenInput("db_key_value", key_value);
		if (page && m_request.request.getHeader("Referer") != null)
			writer.hiddenInput("db_back", m_request.request.getHeader("Referer")); // a form page goes back to the page that linked it
		writer.write("<table class=\"db_form\">");
		for (String column_name : columnNames()) {
			// Labels show the column name with underscores as spaces, e.g. first_name reads first
			// name; columns the view def does not define get a plain Column.
			writer.write("<tr><td class=\"db_label\">").write(column_name.replace('_', ' ')).write("</td><td>");
			Column column = m_view_def.getColumn(column_name);
			if (m_mode == View.Mode.READ_ONLY_FORM)
				m_view.writeValue(column_name);
			else
				(column != null ? column : new Column(column_name)).writeFormInput(m_mode, m_view, this, m_request);
			writer.write("</td></tr>");
		}
		writer.write("</table>");
		if (m_mode != View.Mode.READ_ONLY_FORM)
			writer.write("<button type=\"submit\">save</button>");
		// Only edit forms of a view whose policy allows delete offer the delete button.
		if (m_mode == View.Mode.EDIT_FORM && m_view_def.m_access_policy.m_delete)
			writer.write(" <button type=\"submit\" onclick=\"this.form.db_cmd.value='delete'\">delete</button>");
		writer.tagClose();
		// Relationship lists need the saved row's id, so add forms show none.
		if (m_mode == View.Mode.EDIT_FORM)
			for (RelationshipDef relationship_def : m_view_def.m_relationship_defs)
				relationship_def.write(m_view_def, Integer.parseInt(key_value), m_request);
		if (page)
			m_request.close();
	}

	private final View.Mode m_mode;
	private final Request m_request;
	private final JDBCTable m_table;
	private final View m_view;
	private final ViewDef m_view_def;
}
