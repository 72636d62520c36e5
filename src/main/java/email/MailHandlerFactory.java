/*
 * Maps a send-to value to its mail handler and writes the available send-to choices as HTML.
 */
package email;

import db.DBConnection;

import java.io.IOException;

import web.HTMLWriter;

public interface MailHandlerFactory {
	
	public MailHandler getHandler(String send_to, DBConnection db);

	public void writeSendToOptions(String selected_value, DBConnection db, HTMLWriter w) throws IOException;
}
