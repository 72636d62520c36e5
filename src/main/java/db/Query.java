/*
 * Builds a SELECT from column, table, where and order by text placed as given; a null where or
 * order by drops that clause, e.g. id, people, active, null gives SELECT id FROM people WHERE
 * active.
 */
package db;

public class Query {

	public Query(String columns, String table, String where) {
		this(columns, table, where, null);
	}

	public Query(String columns, String table, String where, String order_by) {
		m_columns = columns;
		m_table = table;
		m_where = where;
		m_order_by = order_by;
	}

	@Override
	public String toString() {
		StringBuilder sql = new StringBuilder("SELECT ").append(m_columns).append(" FROM ").append(m_table);
		if (m_where != null)
			sql.append(" WHERE ").append(m_where);
		if (m_order_by != null)
			sql.append(" ORDER BY ").append(m_order_by);
		return sql.toString();
	}

	private final String m_columns;
	private final String m_order_by;
	private final String m_table;
	private final String m_where;
}
