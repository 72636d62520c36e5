/*
 * Under an edit form, renders the rows of another table linked to the form's row through a link
 * table. It joins the two on <table>_id and keeps the rows whose <from>_id is the form's id. Each
 * row shows the chosen columns with a remove button that posts a delete of the link row. An add
 * link opens the link table's add form with the form's id preset.
 */
package db;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import web.Util;

// the rows of table linked to the form's row through link_table, each with a remove button, and an add link

public class ManyToMany extends RelationshipDef {

	public ManyToMany(String table, String link_table, String columns) {
		m_table = table;
		m_link_table = link_table;
		m_columns = columns;
	}

	@Override
	void write(ViewDef view_def, int key_value, Request request) throws IOException {
		String one_column = view_def.getFrom() + "_id";
		request.writer.h4(m_table);
		request.writer.write("<table>");
		// The link row's id is selected first so remove deletes the link, not the linked row; e.g.
		// table tags, link items_tags and form table items filter on items_tags.items_id=?.
		ResultSet rs = request.db.query("SELECT " + m_link_table + ".id," + m_columns + " FROM " + m_table + " JOIN " + m_link_table + " ON " + m_table + ".id="
			+ m_link_table + "." + m_table + "_id WHERE " + m_link_table + "." + one_column + "=? ORDER BY " + m_columns, key_value);
		try {
			while (rs.next()) {
				// Column 1 is the link id, so only columns 2 onward are shown, joined with spaces.
				String[] values = new String[rs.getMetaData().getColumnCount() - 1];
				for (int i = 0; i < values.length; i++)
					values[i] = rs.getString(i + 2);
				request.writer.write("<tr><td>").write(Util.join(" ", values)).write("</td><td>");
				request.writer.formOpen("POST", View.url(m_link_table, request));
				request.writer.hiddenInput("db_cmd", "delete").hiddenInput("db_key_value", rs.getString(1));
				request.writer.write("<button type=\"submit\">remove</button>").tagClose();
				request.writer.write("</td></tr>");
			}
			rs.getStatement().close();
		} catch (SQLException e) {
			request.abort(e);
		}
		request.writer.write("</table>");
		View.writeFormLink("add", request.site.getViewDef(m_link_table), View.Mode.ADD_FORM, "&" + one_column + "=" + key_value, request);
	}

	private final String m_columns;
	private final String m_link_table;
	private final String m_table;
}
