package db;

import java.io.IOException;

// a page of the user drop-down, at /<name>, open to users with its role

public class Page {

	public Page(String name, Module module, Site site) {
		m_name = name;
	}

	public String getName() {
		return m_name;
	}

	public String getRole() {
		return m_role;
	}

	public Page setRole(String role) {
		m_role = role;
		return this;
	}

	/**
	 * Does nothing here. Site calls it only for users with the page's role.
	 */
	public void write(Request request) throws IOException {
	}

	private final String m_name;
	private String m_role;
}
