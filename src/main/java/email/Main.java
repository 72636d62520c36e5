/*
 * Builds the site from a settings file and registers the mail list module, the e-mail form on the
 * people table and web mail. It also adds a "Send E-Mail" page to the user dropdown, then starts
 * the site. start returns the running site, so a caller can pass its own settings file.
 */
package email;

import db.Page;
import db.Request;
import db.Site;

import java.io.IOException;

// starts the site with the settings file named on the command line, site.json by default

public class Main {

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? args[0] : "site.json");
	}

	public static Site start(String settings_file) throws Exception {
		Site site = new Site(settings_file);
		site.addModule(new MailLists(site).addMailHandlerFactory(new PeopleMailHandlerFactory("All People", "active")));
		site.addModule(new EMailForm("people"));
		site.addModule(new WebMail());
		site.addUserDropdownItem(new Page("Send E-Mail", null, site) {
			@Override
			public void write(Request request) throws IOException {
				request.site.writePageOpen("Send E-Mail", request);
				((EMailForm)request.site.getModule("EMailForm")).write(true, true, request);
				request.close();
			}
		});
		site.start();
		return site;
	}
}
