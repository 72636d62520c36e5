package db;

import java.util.List;

// a person of the people table who has logged in; role admin has every role

public class User {

	User(int id, String username, List<String> roles) {
		m_id = id;
		m_username = username;
		m_roles = roles;
	}

	public String getEmail(DBConnection db) {
		return db.lookup("SELECT email FROM people WHERE id=?", m_id);
	}

	public int getId() {
		return m_id;
	}

	public String getUsername() {
		return m_username;
	}

	/**
	 * A null role asks for no role and always passes; the admin role passes every check.
	 */
	public boolean hasRole(String role) {
		return role == null || m_roles.contains(role) || m_roles.contains("admin");
	}

	private final int m_id;
	private final List<String> m_roles;
	private final String m_username;
}
