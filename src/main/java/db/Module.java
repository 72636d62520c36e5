/*
 * Base of a site part. Site registers it by simple class name, sets its @JSONField fields from
 * settings, calls init at start and asks newViewDef for view defs. handleRequest lets an admin run
 * the public @AdminTask method that the task parameter names, inside a page.
 */
package db;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import web.AdminTask;

// a part of the site, at /<simple class name>

public class Module {

	public Module() {
		m_name = getClass().getSimpleName();
	}

	public String getName() {
		return m_name;
	}

	// runs the method marked @AdminTask that the parameter task names, for an admin
	public boolean handleRequest(Request request) throws IOException {
		String task = request.getParameter("task");
		if (task == null)
			return false;
		// getMethods lists public methods only, inherited ones included.
		for (Method method : getClass().getMethods()) {
			AdminTask admin_task = method.getAnnotation(AdminTask.class);
			if (admin_task == null || !method.getName().equals(task))
				continue;
			if (!request.getUser().hasRole("admin")) {
				request.response.setStatus(403);
				request.abort("task " + task + " needs role admin");
			}
			Class<?>[] types = method.getParameterTypes();
			Object[] args = new Object[types.length];
			int string_index = 0;
			// Arguments are filled by type: Request and DBConnection get this request's, and each
			// String parameter takes, in order, the request parameter named by the next entry of
			// the annotation's value; other types stay null.
			for (int i = 0; i < types.length; i++)
				if (types[i] == Request.class)
					args[i] = request;
				else if (types[i] == DBConnection.class)
					args[i] = request.db;
				else if (types[i] == String.class)
					args[i] = request.getParameter(admin_task.value()[string_index++]);
			request.site.writePageOpen(task, request);
			try {
				method.invoke(Modifier.isStatic(method.getModifiers()) ? null : this, args);
			} catch (InvocationTargetException e) {
				// The task's own exception is passed on rather than the reflective wrapper.
				request.abort(e.getCause() instanceof Exception ? (Exception)e.getCause() : e);
			} catch (IllegalAccessException e) {
				request.abort(e);
			}
			request.close();
			return true;
		}
		return false;
	}

	public void init(Site site, DBConnection db) {
	}

	public ViewDef newViewDef(String name, Site site) {
		return null;
	}

	protected String m_name;
}
