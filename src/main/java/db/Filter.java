package db;

import java.sql.ResultSet;

// decides whether a row may be offered

public interface Filter {
	/**
	 * True keeps the row. rs is positioned on the row being tested.
	 */
	public boolean accept(ResultSet rs, Request request);
}
