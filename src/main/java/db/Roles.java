package db;

public class Roles {

	// records the role in the table roles if it is not there
	public static void addRole(String role, DBConnection db) {
		// Checked first so each role is recorded once.
		if (db.lookup("SELECT role FROM roles WHERE role=?", role) == null)
			db.execute("INSERT INTO roles(role) VALUES (?)", role);
	}
}
