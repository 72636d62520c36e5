package db;

import java.io.IOException;

// the rows of table whose <one>_id is the form's row, with an add link that presets it

public class OneToMany extends RelationshipDef {

	public OneToMany(String table) {
		m_table = table;
	}

	@Override
	void write(ViewDef view_def, int key_value, Request request) throws IOException {
		request.writer.h4(m_table);
		View view = request.site.newView(m_table, request);
		// Limits the view to rows whose <from>_id is the form's key, e.g. people_id = 7.
		view.m_one_column = view_def.getFrom() + "_id";
		view.m_one_id = key_value;
		view.writeComponent();
	}

	private final String m_table;
}
