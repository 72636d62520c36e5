/*
 * Holds a table's columns, either read from the database or listed as a wanted definition. It
 * brings the live table in line with a definition through ALTER TABLE, adding missing columns and
 * dropping extra ones.
 */
package db;

import java.util.ArrayList;
import java.util.List;

public class JDBCTable {

	public JDBCTable() {
		this(null);
	}

	JDBCTable(String name) {
		m_name = name;
	}

	public JDBCTable add(JDBCColumn column) {
		m_columns.add(column);
		return this;
	}

	public JDBCColumn getColumn(String name) {
		for (JDBCColumn column : m_columns)
			if (column.getName().equals(name))
				return column;
		return null;
	}

	List<JDBCColumn> getColumns() {
		return m_columns;
	}

	public JDBCTable createMissingColumns(JDBCTable table_def, DBConnection db) {
		// Columns match by name only, so a column whose type differs is left as it is.
		for (JDBCColumn column : table_def.m_columns)
			if (getColumn(column.getName()) == null) {
				db.execute("ALTER TABLE " + m_name + " ADD COLUMN " + column.definition());
				add(column);
			}
		return this;
	}

	public JDBCTable dropExtraColumns(JDBCTable table_def, DBConnection db) {
		// Iterates over a copy because matching columns are removed from m_columns inside the
		// loop; id is always kept.
		for (JDBCColumn column : new ArrayList<JDBCColumn>(m_columns))
			if (!column.getName().equals("id") && table_def.getColumn(column.getName()) == null) {
				db.execute("ALTER TABLE " + m_name + " DROP COLUMN " + column.getName());
				m_columns.remove(column);
			}
		return this;
	}

	private final List<JDBCColumn> m_columns = new ArrayList<JDBCColumn>();
	private final String m_name;
}
