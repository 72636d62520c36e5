package db;

import java.io.IOException;

// rows of another table that belong to the row of an edit form

public abstract class RelationshipDef {
	/**
	 * Writes below the edit form of the row whose id is key_value.
	 */
	abstract void write(ViewDef view_def, int key_value, Request request) throws IOException;
}
