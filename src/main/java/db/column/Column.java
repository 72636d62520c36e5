package db.column;

import db.Form;
import db.Request;
import db.View;

import java.io.IOException;
import java.util.Map;

import web.HTMLWriter;

// how a view shows a column and how its forms take it

public class Column {

	public Column(String name) {
		m_name = name;
	}

	public String getName() {
		return m_name;
	}

	public Column setDefaultValue(Object default_value) {
		m_default_value = default_value;
		return this;
	}

	// the renderer writes the value in the view's rows
	public Column setValueRenderer(MultiColumnRenderer value_renderer, boolean in_forms) {
		m_value_renderer = value_renderer;
		return this;
	}

	// writes the input with the row's value, or in an add form the request's value or the default value
	public void writeFormInput(View.Mode mode, View view, Form form, Request request) throws IOException {
		// Outside add forms the value comes from the view's current row, so data() must already
		// hold that row.
		String value = mode == View.Mode.ADD_FORM ? request.getParameter(m_name) : view.data().getString(m_name);
		// A request value, even an empty one, takes precedence over the default.
		if (value == null && mode == View.Mode.ADD_FORM && m_default_value != null)
			value = m_default_value.toString();
		writeInput(mode, value, view, form, request);
	}

	protected void writeInput(View.Mode mode, String default_value, View view, Form form, Request request) throws IOException {
		HTMLWriter writer = request.writer;
		if (form.isBoolean(m_name)) {
			writer.setAttribute("type", "checkbox").setAttribute("name", m_name);
			// Both "true" and "t" count as checked. Any other value, null included, leaves the box
			// unchecked.
			if ("true".equals(default_value) || "t".equals(default_value))
				writer.setAttribute("checked", "checked");
			writer.tag("input", false);
		} else
			writer.textInput(m_name, null, default_value);
	}

	// false when it wrote nothing, so the view writes the plain value
	public boolean writeValue(View view, Map<String, Object> data, Request request) throws IOException {
		if (m_value_renderer == null)
			return false;
		m_value_renderer.write(data, request.writer);
		return true;
	}

	private Object m_default_value;
	protected final String m_name;
	private MultiColumnRenderer m_value_renderer;
}
