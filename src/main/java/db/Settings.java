package db;

// the site's settings in the table _settings_ (name, value)

public class Settings {

	Settings(Site site) {
		m_site = site;
	}

	public String getString(String name) {
		// Opens its own connection for each call and closes it. Returns null when the name is
		// absent.
		DBConnection db = new DBConnection(m_site);
		try {
			return db.lookup("SELECT value FROM _settings_ WHERE name=?", name);
		} finally {
			db.close();
		}
	}

	private final Site m_site;
}
