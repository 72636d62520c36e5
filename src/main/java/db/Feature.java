package db;

import java.io.IOException;

// written at the top of a view, before the rows

public abstract class Feature {
	/**
	 * The returned text is what appears above the view's rows.
	 */
	public abstract String write(View view, Request request) throws IOException;
}
