/*
 * Runs the web site. The constructor reads the JSON settings file, and modules and drop-down pages
 * are registered before start. start creates the built-in tables, runs each module's init on one
 * shared connection, and then serves every path through one servlet on Jetty. Each request gets
 * its own connection and a Basic login against people. It is then routed by its first path segment
 * to site.js, the home page, /Views forms, a module or a page. View defs are built on first use,
 * cached by name and shared across requests.
 */
package db;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;

// the web site: its settings file, database, modules, pages and views, served by Jetty

public class Site {

	public Site(String settings_file) throws IOException {
		// Files.readString reads UTF-8; a missing or malformed file fails construction.
		m_settings_file = new JSONObject(Files.readString(Paths.get(settings_file)));
	}

	// sets the module's @JSONField fields from the settings file's object of the module's name
	public void addModule(Module module) {
		// A module with no object in the settings file keeps its field values; adding a second
		// module of the same name replaces the first.
		JSONObject settings = m_settings_file.optJSONObject(module.getName());
		if (settings != null)
			for (Field field : module.getClass().getDeclaredFields())
				if (field.isAnnotationPresent(JSONField.class) && settings.has(field.getName().substring(2)))
					try {
						field.setAccessible(true);
						field.set(module, settings.get(field.getName().substring(2)));
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
		m_modules.put(module.getName(), module);
	}

	public void addThread(Thread thread) {
		m_threads.add(thread);
	}

	public void addUserDropdownItem(Page page) {
		m_pages.put(page.getName(), page);
	}

	Connection connect() {
		try {
			// The settings give the JDBC URL and an optional user; no password is passed.
			return DriverManager.getConnection(m_settings_file.getString("database"), m_settings_file.optString("database user", null), null);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public FilePath getBaseFilePath() {
		return new FilePath(m_settings_file.getString("base file path"));
	}

	public int getDiffHours() {
		// optInt gives 0 when the key is absent.
		return m_settings_file.optInt("diff hours");
	}

	public String getDisplayName() {
		return m_settings_file.getString("display name");
	}

	public String getDomain() {
		return m_settings_file.getString("domain");
	}

	public Module getModule(String name) {
		return m_modules.get(name);
	}

	public Filter getPeopleFilter() {
		// Keeps only rows whose active column is true; an SQL error aborts the request.
		return new Filter() {
			@Override
			public boolean accept(ResultSet rs, Request request) {
				try {
					return rs.getBoolean("active");
				} catch (SQLException e) {
					request.abort(e);
					return false;
				}
			}
		};
	}

	public Settings getSettings() {
		return m_settings;
	}

	// the first module's view def for the name, else a plain one for that table
	public synchronized ViewDef getViewDef(String name) {
		ViewDef view_def = m_view_defs.get(name);
		if (view_def == null) {
			for (Module module : m_modules.values())
				if (view_def == null)
					view_def = module.newViewDef(name, this);
			if (view_def == null)
				view_def = new ViewDef(name);
			m_view_defs.put(name, view_def);
		}
		return view_def;
	}

	public void log(Throwable throwable) {
		throwable.printStackTrace();
	}

	public View newView(String name, Request request) {
		return new View(getViewDef(name), request);
	}

	public void start() throws Exception {
		// The built-in tables exist before any module's init runs, and this connection is closed
		// before the server takes requests.
		DBConnection db = new DBConnection(this);
		db.createTable("people", "first VARCHAR,last VARCHAR,email VARCHAR,user_name VARCHAR,password VARCHAR,active BOOLEAN DEFAULT TRUE");
		db.createTable("_settings_", "name VARCHAR,value VARCHAR");
		db.createTable("roles", "role VARCHAR");
		db.createManyTable("people", "user_roles", "role VARCHAR");
		for (Module module : m_modules.values())
			module.init(this, db);
		db.close();
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(new ServletHolder(new SiteServlet()), "/*");
		m_server = new Server(m_settings_file.getInt("port"));
		m_server.setHandler(context);
		m_server.start();
	}

	public void stop() throws Exception {
		// Threads are only interrupted, not joined, before the server stops.
		for (Thread thread : m_threads)
			thread.interrupt();
		m_server.stop();
	}

	// the page head with the site script, the links to the pages this user may open, and the title
	public void writePageOpen(String title, Request request) throws IOException {
		request.writer.write("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").write(getDisplayName()).write("</title><script>var context='")
			.write(request.getContext()).write("';</script><script src=\"").write(request.getContext()).write("/site.js\"></script></head><body><div class=\"user_dropdown\">");
		// A page link appears only for users with the page's role; names are URL encoded with
		// spaces as %20 because + means a space only in query strings.
		for (Page page : m_pages.values())
			if (request.getUser().hasRole(page.getRole()))
				request.writer.a(page.getName(), request.getContext() + "/" + URLEncoder.encode(page.getName(), StandardCharsets.UTF_8).replace("+", "%20")).space();
		request.writer.write("</div>");
		if (title.length() > 0)
			request.writer.write("<h2>").write(title).write("</h2>");
		// Lets Request.close know it must write the closing tags.
		request.m_page_open = true;
	}

	// HTTP Basic login against people.user_name and password
	private User login(HttpServletRequest http_request, DBConnection db) {
		String authorization = http_request.getHeader("Authorization");
		if (authorization == null || !authorization.startsWith("Basic "))
			return null;
		// Splits at the first colon only, so a password may contain colons; a header with no colon
		// gives no user.
		String[] user_password = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		if (user_password.length < 2)
			return null;
		String id = db.lookup("SELECT id FROM people WHERE user_name=? AND password=?", user_password[0], user_password[1]);
		if (id == null)
			return null;
		// Roles come from the user_roles rows whose people_id is the matched id.
		return new User(Integer.parseInt(id), user_password[0], db.readValues("SELECT role FROM user_roles WHERE people_id=?", Integer.parseInt(id)));
	}

	private class SiteServlet extends HttpServlet {
		@Override
		protected void service(HttpServletRequest http_request, HttpServletResponse http_response) throws IOException {
			// The leading / of the path info is cut, so /Views/items gives path Views/items and
			// first Views.
			String path = http_request.getPathInfo() == null ? "" : http_request.getPathInfo().substring(1);
			String first = path.split("/", 2)[0];
			// site.js is served from the classpath before any login check.
			if (first.equals("site.js")) {
				http_response.setContentType("text/javascript");
				try (InputStream is = Site.class.getResourceAsStream("/site.js")) {
					is.transferTo(http_response.getOutputStream());
				}
				return;
			}
			DBConnection db = new DBConnection(Site.this);
			User user = login(http_request, db);
			// Without a valid login the connection is closed and a 401 asks the browser for Basic
			// credentials.
			if (user == null) {
				db.close();
				http_response.setHeader("WWW-Authenticate", "Basic realm=\"" + getDisplayName() + "\"");
				http_response.sendError(401);
				return;
			}
			http_response.setContentType("text/html;charset=utf-8");
			Request request = new Request(http_request, http_response, Site.this, user, db);
			try {
				Module module = m_modules.get(first);
				Page page = m_pages.get(first);
				// Order decides the route: an empty path is the home page, then Views/<name>,
				// where the length check ensures a name follows and substring(6) removes Views/,
				// then a module that handles the request, then a page. A module that returns false
				// falls through to the page checks; a known page without the role gets 403,
				// anything else 404.
				if (first.length() == 0) {
					writePageOpen("", request);
					request.close();
				} else if (first.equals("Views") && path.length() > 6)
					Form.handleRequest(path.substring(6), request);
				else if (module != null && module.handleRequest(request))
					;
				else if (page != null && user.hasRole(page.getRole()))
					page.write(request);
				else if (page != null)
					http_response.sendError(403);
				else
					http_response.sendError(404);
			} catch (Request.Abort e) {
				// An Abort's message is written into the response as it stands, and its cause, if
				// any, is logged.
				if (e.getCause() != null)
					Site.this.log(e.getCause());
				request.writer.write(e.getMessage());
			} finally {
				// Closes the connection whatever the outcome, once login has succeeded.
				request.db.close();
			}
		}

		private static final long serialVersionUID = 1L;
	}

	/**
	 * Linked maps keep registration order, which sets module init and view def lookup order and
	 * the order of drop-down links.
	 */
	private final Map<String, Module> m_modules = new LinkedHashMap<String, Module>();
	private final Map<String, Page> m_pages = new LinkedHashMap<String, Page>();
	private Server m_server;
	private final Settings m_settings = new Settings(this);
	private final JSONObject m_settings_file;
	private final List<Thread> m_threads = new ArrayList<Thread>();
	/**
	 * Filled lazily by getViewDef, which guards it with the site's lock.
	 */
	private final Map<String, ViewDef> m_view_defs = new HashMap<String, ViewDef>();
}
