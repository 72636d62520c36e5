/*
 * Writes HTML as UTF-8 bytes straight to an output stream. Attributes from setAttribute collect in
 * a buffer and go out with the next tag, which empties the buffer, so set them just before the tag
 * they belong to. Tags opened with remember go on a stack, and tagClose pops and closes the most
 * recent one. setAttribute escapes values; write sends text unchanged.
 */
package web;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

public class HTMLWriter {

	public HTMLWriter(OutputStream os) {
		m_os = os;
	}

	public HTMLWriter write(String s) throws IOException {
		// A null string writes nothing, so optional text can be passed straight through.
		if (s != null)
			m_os.write(s.getBytes(StandardCharsets.UTF_8));
		return this;
	}

	public HTMLWriter write(Object o) throws IOException {
		return write(o == null ? null : o.toString());
	}

	public HTMLWriter write(InputStream is) throws IOException {
		// Copies the rest of the stream to the output and leaves the input stream open.
		is.transferTo(m_os);
		return this;
	}

	public HTMLWriter setAttribute(String name, String value) {
		m_attributes.append(' ').append(name).append("=\"").append(escapeHTML(value)).append('"');
		return this;
	}

	public HTMLWriter setAttribute(String name, int value) {
		return setAttribute(name, Integer.toString(value));
	}

	// writes the tag with the pending attributes; a tag opened with remember is closed by tagClose()
	public HTMLWriter tag(String name, boolean remember) throws IOException {
		write("<").write(name).write(m_attributes.toString()).write(">");
		m_attributes.setLength(0);
		if (remember)
			m_open_tags.push(name);
		return this;
	}

	public HTMLWriter tagClose() throws IOException {
		// Popping an empty stack throws NoSuchElementException, so each tagClose needs an earlier
		// tag(name, true).
		return write("</").write(m_open_tags.pop()).write(">");
	}

	public HTMLWriter formOpen(String method, String action) throws IOException {
		return setAttribute("method", method).setAttribute("action", action).tag("form", true);
	}

	public HTMLWriter hiddenInput(String name, String value) throws IOException {
		setAttribute("type", "hidden").setAttribute("name", name);
		if (value != null)
			setAttribute("value", value);
		return tag("input", false);
	}

	public HTMLWriter textInput(String name, Integer size, String value) throws IOException {
		setAttribute("type", "text").setAttribute("name", name);
		if (size != null)
			setAttribute("size", size);
		if (value != null)
			setAttribute("value", value);
		return tag("input", false);
	}

	public HTMLWriter textAreaOpen(String name, Integer cols, Integer rows) throws IOException {
		setAttribute("name", name);
		if (cols != null)
			setAttribute("cols", cols);
		if (rows != null)
			setAttribute("rows", rows);
		return tag("textarea", true);
	}

	public HTMLWriter radioButton(String name, String label, String value, boolean checked, String onclick) throws IOException {
		return input("radio", name, label, value, checked, onclick);
	}

	public HTMLWriter checkbox(String name, String label, boolean checked, boolean inline) throws IOException {
		input("checkbox", name, label, null, checked, null);
		// Unless inline, a br follows, so the next box starts on a new line.
		return inline ? this : br();
	}

	private HTMLWriter input(String type, String name, String label, String value, boolean checked, String onclick) throws IOException {
		// The pending attributes are saved and cleared so the label element is written without
		// them, then put back so they land on the input.
		String attributes = m_attributes.toString();
		m_attributes.setLength(0);
		write("<label>");
		m_attributes.append(attributes);
		setAttribute("type", type).setAttribute("name", name);
		if (value != null)
			setAttribute("value", value);
		if (checked)
			setAttribute("checked", "checked");
		if (onclick != null)
			setAttribute("onclick", onclick);
		tag("input", false);
		return write(label).write("</label>");
	}

	public HTMLWriter option(String text, String value, boolean selected) throws IOException {
		setAttribute("value", value);
		if (selected)
			setAttribute("selected", "selected");
		return tag("option", false).write(text).write("</option>");
	}

	public HTMLWriter a(String text, String href) throws IOException {
		return setAttribute("href", href).tag("a", false).write(text).write("</a>");
	}

	public HTMLWriter aOnClick(String text, String onclick) throws IOException {
		// Appending ";return false;" keeps the browser from following the "#" href after the
		// handler runs.
		return setAttribute("href", "#").setAttribute("onclick", onclick + ";return false;").tag("a", false).write(text).write("</a>");
	}

	public HTMLWriter aButtonOnClick(String text, String onclick) throws IOException {
		setAttribute("class", "btn");
		return aOnClick(text, onclick);
	}

	public HTMLWriter img(String src, String alt) throws IOException {
		setAttribute("src", src);
		if (alt != null)
			setAttribute("alt", alt);
		return tag("img", false);
	}

	public HTMLWriter h4(String text) throws IOException {
		return tag("h4", false).write(text).write("</h4>");
	}

	public HTMLWriter br() throws IOException {
		return tag("br", false);
	}

	public HTMLWriter hr() throws IOException {
		return tag("hr", false);
	}

	public HTMLWriter space() throws IOException {
		return write("&nbsp;");
	}

	public HTMLWriter javascript(String code) throws IOException {
		return scriptOpen().write(code).scriptClose();
	}

	public HTMLWriter scriptOpen() throws IOException {
		return tag("script", false);
	}

	public HTMLWriter scriptClose() throws IOException {
		return write("</script>");
	}

	public HTMLWriter javascriptFunction(String name, String params, String body) throws IOException {
		return write("function ").write(name).write("(").write(params).write("){").write(body).write("}");
	}

	public static String escapeJavascriptString(String s) {
		// Backslashes are doubled first, so the backslashes added before quotes are not doubled
		// again; a'b becomes a\'b, and carriage returns are dropped.
		return s == null ? null : s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "");
	}

	// text or an attribute value as HTML shows it
	public static String escapeHTML(String s) {
		// & is replaced first, so the entities made by the later steps are not escaped again;
		// a<"b" becomes a&lt;&quot;b&quot;. Single quotes stay as they are, so values belong in
		// double-quoted attributes, which is how setAttribute writes them.
		return s == null ? null : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private final StringBuilder m_attributes = new StringBuilder();
	private final Deque<String> m_open_tags = new ArrayDeque<String>();
	private final OutputStream m_os;
}
