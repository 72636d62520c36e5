/*
 * Holds a table's display and edit settings through chained setters that each return this, so one
 * expression can build a whole definition. View reads the package fields directly while writing.
 * insert and update run the hooks and beforeUpdate around the DBConnection calls. m_from starts as
 * the name, so a view over a table of the same name needs no setFrom. After setFrom the name still
 * forms the view's URL and its session key.
 */
package db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import db.column.Column;

// how a table is shown: which rows, which columns and how, what a user may change, and what runs around changes

public class ViewDef {

	public ViewDef(String name) {
		m_name = name;
		m_from = name;
	}

	public ViewDef addFeature(Feature feature) {
		m_features.add(feature);
		return this;
	}

	public ViewDef addInsertHook(InsertHook insert_hook) {
		m_insert_hooks.add(insert_hook);
		return this;
	}

	public ViewDef addRelationshipDef(RelationshipDef relationship_def) {
		m_relationship_defs.add(relationship_def);
		return this;
	}

	// true lets the update go ahead
	public boolean beforeUpdate(String key_value, NameValuePairs name_value_pairs, Request request) {
		// Subclasses override this to check or change the values; returning false skips the update
		// quietly, and update reports nothing to its caller.
		return true;
	}

	public Column getColumn(String name) {
		return m_columns.get(name);
	}

	public String getDefaultOrderBy() {
		return m_default_order_by;
	}

	public String getFrom() {
		return m_from;
	}

	public String getName() {
		return m_name;
	}

	public String getRecordName() {
		return m_record_name;
	}

	public int getRowWindowSize() {
		return m_row_window_size;
	}

	// the row's new id, or 0 when an insert hook stopped it
	int insert(NameValuePairs name_value_pairs, Request request) {
		// Hooks run in the order they were added; the first to return false stops the insert, so
		// no later beforeInsert and no afterInsert runs.
		for (InsertHook insert_hook : m_insert_hooks)
			if (!insert_hook.beforeInsert(name_value_pairs, request))
				return 0;
		// afterInsert hooks run only once the row exists, and they get its new id.
		int id = request.db.insert(m_from, name_value_pairs);
		for (InsertHook insert_hook : m_insert_hooks)
			insert_hook.afterInsert(name_value_pairs, id, request);
		return id;
	}

	void update(String key_value, NameValuePairs name_value_pairs, Request request) {
		// key_value must be a decimal integer; Integer.parseInt throws NumberFormatException for
		// anything else, so nothing is updated.
		if (beforeUpdate(key_value, name_value_pairs, request))
			request.db.update(m_from, name_value_pairs, "id=?", Integer.parseInt(key_value));
	}

	boolean isDialog(View.Mode mode) {
		return m_dialog_modes.contains(mode);
	}

	public ViewDef setAccessPolicy(AccessPolicy access_policy) {
		m_access_policy = access_policy;
		return this;
	}

	public ViewDef setBaseFilter(String base_filter) {
		m_base_filter = base_filter;
		return this;
	}

	public ViewDef setColumn(Column column) {
		// Columns are keyed by name, so a second column with the same name replaces the first.
		m_columns.put(column.getName(), column);
		return this;
	}

	public ViewDef setColumnNamesForm(String... column_names) {
		m_column_names_form = column_names;
		return this;
	}

	// this view lists no rows inside its forms
	public ViewDef setColumnNamesFormTable(String... column_names) {
		return this;
	}

	public ViewDef setColumnNamesTable(String... column_names) {
		m_column_names_table = column_names;
		return this;
	}

	public ViewDef setDefaultOrderBy(String default_order_by) {
		m_default_order_by = default_order_by;
		return this;
	}

	public ViewDef setDialogModes(View.Mode... modes) {
		// Arrays.asList gives a fixed-size list over the given array; any mode not listed opens as
		// a page.
		m_dialog_modes = Arrays.asList(modes);
		return this;
	}

	public ViewDef setFrom(String from) {
		m_from = from;
		return this;
	}

	public ViewDef setRecordName(String record_name) {
		m_record_name = record_name;
		return this;
	}

	public ViewDef setRowWindowSize(int row_window_size) {
		m_row_window_size = row_window_size;
		return this;
	}

	public ViewDef setShowColumnHeads(boolean show_column_heads) {
		m_show_column_heads = show_column_heads;
		return this;
	}

	// views have no filter link
	public ViewDef setShowFilterLink(boolean show_filter_link) {
		return this;
	}

	// the head: the features and the add link
	public ViewDef setShowHead(boolean show_head) {
		m_show_head = show_head;
		return this;
	}

	public ViewDef setShowNumRecords(boolean show_num_records) {
		m_show_num_records = show_num_records;
		return this;
	}

	AccessPolicy m_access_policy = new AccessPolicy(true, true, true, true); // none set allows all
	String m_base_filter;
	String[] m_column_names_form;
	String[] m_column_names_table;
	/**
	 * Only names given a Column here get their own rendering; View writes all other columns raw.
	 */
	private final Map<String, Column> m_columns = new HashMap<String, Column>();
	private String m_default_order_by;
	private List<View.Mode> m_dialog_modes = new ArrayList<View.Mode>();
	final List<Feature> m_features = new ArrayList<Feature>();
	private String m_from;
	private final List<InsertHook> m_insert_hooks = new ArrayList<InsertHook>();
	private final String m_name;
	private String m_record_name;
	final List<RelationshipDef> m_relationship_defs = new ArrayList<RelationshipDef>();
	/**
	 * Defaults to 0, which adds no LIMIT.
	 */
	private int m_row_window_size;
	/**
	 * All three display flags default to true, so a new view shows column heads, the head and the
	 * record count.
	 */
	boolean m_show_column_heads = true;
	boolean m_show_head = true;
	boolean m_show_num_records = true;
}
