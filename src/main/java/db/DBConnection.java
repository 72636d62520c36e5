/*
 * Runs SQL over one JDBC connection taken from Site.connect. Statements are prepared with
 * positional parameters. Reads come back either as open result sets or as rows copied into
 * strings, and writes go through execute. Insert, update and delete build their SQL text from
 * table and column names and send the row's values as parameters. Schema helpers create tables
 * with a serial id key, indexes and reference columns, and read a table's columns back from the
 * driver's metadata. SQL errors are rethrown unchecked.
 */
package db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import web.Util;

// one connection to the site's database; the SQL that callers pass is run as it is, values of new SQL are parameters

public class DBConnection {

	/**
	 * The connection opens at once, and whoever creates this object must close it, as Site's
	 * servlet and Settings do.
	 */
	public DBConnection(Site site) {
		m_connection = site.connect();
	}

	public void close() {
		try {
			m_connection.close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Doubles single quotes so s can sit inside a '...' SQL literal, e.g. it's becomes it''s; null
	 * passes through.
	 */
	public static String escape(String s) {
		return s == null ? null : s.replace("'", "''");
	}

	/**
	 * Binds values to the ? marks in order, counting from JDBC index 1; the caller owns the
	 * returned statement and must close it.
	 */
	private PreparedStatement prepare(String sql, Object... values) throws SQLException {
		PreparedStatement statement = m_connection.prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
			if (values[i] instanceof String) // the server takes the column's type, as for a literal
				statement.setObject(i + 1, values[i], Types.OTHER);
			else
				statement.setObject(i + 1, values[i]);
		return statement;
	}

	// the caller closes rs.getStatement()
	public ResultSet select(String sql) {
		return query(sql);
	}

	/**
	 * Returns the open result set; its statement stays open until the caller closes
	 * rs.getStatement(), as readRows does.
	 */
	public ResultSet query(String sql, Object... values) {
		try {
			return prepare(sql, values).executeQuery();
		} catch (SQLException e) {
			// The failing statement's text is added to the message so the error shows which SQL
			// broke.
			throw new RuntimeException(e.getMessage() + "\n" + sql, e);
		}
	}

	public ResultSet select(String columns, String table, String where) {
		return select(new Query(columns, table, where).toString());
	}

	public void execute(String sql, Object... values) {
		try (PreparedStatement statement = prepare(sql, values)) {
			statement.execute();
		} catch (SQLException e) {
			throw new RuntimeException(e.getMessage() + "\n" + sql, e);
		}
	}

	/**
	 * Copies each row's columns as strings, JDBC column i+1 into row[i], then closes the statement
	 * so callers have nothing to clean up; no rows gives an empty list.
	 */
	public ArrayList<String[]> readRows(String sql, Object... values) {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		ResultSet rs = query(sql, values);
		try {
			int num_columns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				String[] row = new String[num_columns];
				for (int i = 0; i < num_columns; i++)
					row[i] = rs.getString(i + 1);
				rows.add(row);
			}
			rs.getStatement().close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return rows;
	}

	/**
	 * Keeps each row's first column, in row order.
	 */
	public List<String> readValues(String sql, Object... values) {
		List<String> column = new ArrayList<String>();
		for (String[] row : readRows(sql, values))
			column.add(row[0]);
		return column;
	}

	public String lookupString(String sql) {
		return lookup(sql);
	}

	// the first row's columns joined with a space, or null when there is no row
	public String lookup(String sql, Object... values) {
		ArrayList<String[]> rows = readRows(sql, values);
		return rows.isEmpty() ? null : Util.join(" ", rows.get(0));
	}

	public String lookupString(String table, String columns, String where) {
		return lookupString(new Query(columns, table, where));
	}

	public String lookupString(Query query) {
		return lookupString(query.toString());
	}

	public boolean lookupBoolean(Query query) {
		String value = lookupString(query);
		// Accepts the text forms t and true; any other value, or null when no row matches, gives
		// false.
		return "t".equals(value) || "true".equals(value);
	}

	public int insert(String table, NameValuePairs name_value_pairs) {
		// One ? per pair in map order, e.g. keys a,b give INSERT INTO t(a,b) VALUES (?,?)
		// RETURNING id: repeat makes ?,?, and replaceFirst drops the trailing comma.
		String sql = "INSERT INTO " + table + "(" + String.join(",", name_value_pairs.keySet()) + ") VALUES ("
			+ "?,".repeat(name_value_pairs.size()).replaceFirst(",$", "") + ") RETURNING id";
		// With no pairs the column list would be empty, so the row is inserted with every column
		// at its default.
		if (name_value_pairs.isEmpty())
			sql = "INSERT INTO " + table + " DEFAULT VALUES RETURNING id";
		// The values array follows the same order as keySet, since both views of the LinkedHashMap
		// iterate alike; lookup returns the RETURNING id as text.
		return Integer.parseInt(lookup(sql, name_value_pairs.values().toArray()));
	}

	public void insert(String table, String columns, String values) {
		execute("INSERT INTO " + table + "(" + columns + ") VALUES (" + values + ")");
	}

	/**
	 * set and where go into the SQL unchanged; a null where updates every row.
	 */
	public void update(String table, String set, String where) {
		execute("UPDATE " + table + " SET " + set + (where == null ? "" : " WHERE " + where));
	}

	public void update(String table, NameValuePairs name_value_pairs, String where, Object... where_values) {
		// An empty SET clause would be invalid SQL, so nothing is run.
		if (name_value_pairs.isEmpty())
			return;
		// The SET values come first and where_values after, matching the order of the ? marks in
		// the statement.
		List<Object> values = new ArrayList<Object>(name_value_pairs.values());
		for (Object value : where_values)
			values.add(value);
		StringBuilder set = new StringBuilder();
		for (Map.Entry<String, Object> entry : name_value_pairs.entrySet())
			set.append(set.length() > 0 ? "," : "").append(entry.getKey()).append("=?");
		execute("UPDATE " + table + " SET " + set + " WHERE " + where, values.toArray());
	}

	/**
	 * The update branch passes no where values, so where must hold no ? marks of its own.
	 */
	public void updateOrInsert(String table, NameValuePairs name_value_pairs, String where) {
		if (lookupString("SELECT id FROM " + table + " WHERE " + where) != null)
			update(table, name_value_pairs, where);
		else
			insert(table, name_value_pairs);
	}

	public void delete(String table, String where, Object... values) {
		execute("DELETE FROM " + table + " WHERE " + where, values);
	}

	public void createTable(String name, String columns) {
		// Every table starts with id SERIAL PRIMARY KEY; null columns gives a table of the id
		// alone, and IF NOT EXISTS leaves an existing table unchanged.
		execute("CREATE TABLE IF NOT EXISTS " + name + "(id SERIAL PRIMARY KEY" + (columns == null ? "" : "," + columns) + ")");
	}

	public void createIndex(String table, String column) {
		// The index is named table_column_idx, e.g. people and email give people_email_idx.
		execute("CREATE INDEX IF NOT EXISTS " + table + "_" + column + "_idx ON " + table + "(" + column + ")");
	}

	public void createManyTable(String one, String many, String columns) {
		// The many table gets a one_id INTEGER column referencing one with ON DELETE CASCADE, e.g.
		// people and user_roles give user_roles.people_id.
		createTable(many, new JDBCColumn(one).definition() + "," + columns);
	}

	public void createManyToManyLinkTable(String a, String b) {
		// Named a_b, with a_id and b_id each referencing its table with cascading delete.
		createTable(a + "_" + b, new JDBCColumn(a).definition() + "," + new JDBCColumn(b).definition());
	}

	// the table's columns as the database has them, or null if there is no such table
	public JDBCTable getTable(String name) {
		// The name is passed to getColumns as a pattern within the connection's current schema.
		try (ResultSet rs = m_connection.getMetaData().getColumns(null, m_connection.getSchema(), name, null)) {
			JDBCTable table = null;
			while (rs.next()) {
				// The table object is made only on the first column row, so a table with no
				// columns found stays null.
				if (table == null)
					table = new JDBCTable(name);
				table.add(new JDBCColumn(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE")));
			}
			return table;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public JDBCTable getTable(String name, boolean create) {
		// With create, an absent table is first made with only its id column.
		if (create)
			createTable(name, null);
		return getTable(name);
	}

	static String[] columnNames(ResultSet rs) throws SQLException {
		ResultSetMetaData meta_data = rs.getMetaData();
		String[] names = new String[meta_data.getColumnCount()];
		// JDBC column indexes start at 1, array indexes at 0.
		for (int i = 0; i < names.length; i++)
			names[i] = meta_data.getColumnName(i + 1);
		return names;
	}

	private final Connection m_connection;
}
