/*
 * Callbacks around a row insert: beforeInsert receives the values, and afterInsert also receives
 * the new row id.
 */
package db;

public interface InsertHook {
	public boolean beforeInsert(NameValuePairs name_value_pairs, Request request);

	public void afterInsert(NameValuePairs name_value_pairs, int row_id, Request request);
}
