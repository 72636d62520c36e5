package db;

import javax.servlet.http.HttpSession;

// what a user's session asks of a view: a filter, check boxes

public class ViewState {

	static ViewState get(String view_name, Request request) {
		HttpSession session = request.request.getSession();
		// The key is "ViewState:" plus the view name. The state lasts as long as the session.
		ViewState view_state = (ViewState)session.getAttribute("ViewState:" + view_name);
		if (view_state == null) {
			view_state = new ViewState();
			session.setAttribute("ViewState:" + view_name, view_state);
		}
		return view_state;
	}

	/**
	 * A null or empty filter clears the filter, because the view skips both.
	 */
	public static void setFilter(String view_name, String filter, Request request) {
		get(view_name, request).m_filter = filter;
	}

	// each row gets a check box named name whose value is the row's column
	public static void setShowCheckBoxes(String view_name, String column, String name, Request request) {
		ViewState view_state = get(view_name, request);
		view_state.m_check_box_column = column;
		view_state.m_check_box_name = name;
	}

	String m_check_box_column;
	String m_check_box_name;
	String m_filter;
}
