/*
 * Describes one column by name, JDBC type and optional size, reference and default, and renders it
 * as the SQL column definition used when tables are created or altered.
 */
package db;

import java.sql.Types;

public class JDBCColumn {

	public JDBCColumn(String name, int type) {
		this(name, type, 0);
	}

	public JDBCColumn(String name, int type, int size) {
		m_name = name;
		m_type = type;
		m_size = size;
	}

	// a column that references a row of the table
	public JDBCColumn(String table) {
		// The column is named table_id, e.g. people gives people_id, and typed INTEGER.
		this(table + "_id", Types.INTEGER);
		m_references = table;
	}

	public JDBCColumn setDefaultValue(Object default_value) {
		m_default_value = default_value;
		return this;
	}

	String definition() {
		// Types map to BOOLEAN, INTEGER or otherwise VARCHAR; e.g. size 40 with default x renders
		// as name VARCHAR(40) DEFAULT 'x', the string escaped.
		String type = isBoolean() ? "BOOLEAN" : m_type == Types.INTEGER ? "INTEGER" : "VARCHAR";
		if (m_size > 0)
			type += "(" + m_size + ")";
		if (m_references != null)
			type += " REFERENCES " + m_references + " ON DELETE CASCADE";
		if (m_default_value != null)
			type += " DEFAULT " + (m_default_value instanceof String ? "'" + DBConnection.escape((String)m_default_value) + "'" : m_default_value);
		return m_name + " " + type;
	}

	public String getName() {
		return m_name;
	}

	public boolean isBoolean() {
		// Both BOOLEAN and BIT count, as drivers may report a boolean column either way.
		return m_type == Types.BOOLEAN || m_type == Types.BIT;
	}

	private Object m_default_value;
	private final String m_name;
	private String m_references;
	private final int m_size;
	private final int m_type;
}
