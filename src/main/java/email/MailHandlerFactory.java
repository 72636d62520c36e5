package email;

import db.DBConnection;

import java.io.IOException;

import web.HTMLWriter;

public interface MailHandlerFactory {
	
	public MailHandler getHandler(String display_name, DBConnection db);

	public void writeSendToOptions(String name, DBConnection db, HTMLWriter w) throws IOException;
}
