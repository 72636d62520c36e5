/*
 * A LinkedHashMap from column name to value that keeps the order in which pairs are set, which
 * DBConnection relies on to match columns with ? marks; setting a name again replaces its value in
 * place.
 */
package db;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.LinkedHashMap;

// column values of one row, in the order they are set

public class NameValuePairs extends LinkedHashMap<String, Object> {

	public NameValuePairs set(String name, String value) {
		put(name, value);
		return this;
	}

	public NameValuePairs set(String name, int value) {
		put(name, value);
		return this;
	}

	public NameValuePairs set(String name, boolean value) {
		put(name, value);
		return this;
	}

	public NameValuePairs setDateTime(String name, Calendar calendar) {
		// Stores the calendar's instant as a SQL Timestamp.
		put(name, new Timestamp(calendar.getTimeInMillis()));
		return this;
	}

	public boolean getBoolean(String name) {
		Object value = get(name);
		// A Boolean value is returned as it is; otherwise the text true, t or on counts as true,
		// and anything else, null included, is false.
		return value instanceof Boolean ? (Boolean)value : "true".equals(value) || "t".equals(value) || "on".equals(value);
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	private static final long serialVersionUID = 1L;
}
