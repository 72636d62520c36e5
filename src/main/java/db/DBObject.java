package db;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DBObject {

	// fills the object's @DBField fields from the first row of table that matches where; leaves them as they are if none does
	public static void load(Object object, String table, String where, DBConnection db) {
		ResultSet rs = db.select("*", table, where);
		try {
			if (rs.next())
				for (Field field : object.getClass().getDeclaredFields())
					if (field.isAnnotationPresent(DBField.class)) {
						field.setAccessible(true);
						// The column is the field name minus its first two characters, e.g. m_name
						// reads name. SQL NULL keeps the field's value.
						Object value = rs.getObject(field.getName().substring(2));
						if (value != null)
							field.set(object, value);
					}
			rs.getStatement().close();
		} catch (SQLException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
