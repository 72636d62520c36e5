/*
 * Four fixed flags for whether a view allows add, delete, edit and view.
 */
package db;

public class AccessPolicy {

	public AccessPolicy(boolean add, boolean delete, boolean edit, boolean view) {
		m_add = add;
		m_delete = delete;
		m_edit = edit;
		m_view = view;
	}

	final boolean m_add;
	final boolean m_delete;
	final boolean m_edit;
	final boolean m_view;
}
