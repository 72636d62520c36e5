/*
 * Lets a user e-mail people whose rows in a given table have an address, or save the chosen people
 * as a named list. write renders the form: a sender or subject field, a checkbox list of
 * recipients from the emailform view, a rich-text message box and a send-mode choice.
 * handleRequest takes the form's POST: the save command stores the chosen people's ids, and any
 * other request sends the message. init creates the table for saved lists. newViewDef builds the
 * checkbox view from settings copied out of the table's own view definition.
 */
package email;

import db.AccessPolicy;
import db.DBConnection;
import db.Module;
import db.NameValuePairs;
import db.Request;
import db.Site;
import db.ViewDef;
import db.ViewState;
import db.column.Column;
import db.column.MultiColumnRenderer;

import java.io.IOException;

import web.HTMLWriter;
import web.Table;

//EMailForm is used for sending emails to address book entries

public class EMailForm extends Module {

	public EMailForm(String table) {
		m_table = table;
	}
	
	/**
	 * Gives the base module the first chance to handle the request. Every path below returns true,
	 * so this module claims any request that reaches it.
	 */
	@Override
	public boolean handleRequest(Request r) throws IOException {
		if (super.handleRequest(r))
			return true;
		String[] selected = r.request.getParameterValues("email");
		String cmd = r.getParameter("cmd");
		// Saves the checked addresses as a list owned by the current user. No mail is sent in this
		// branch.
		if ("save".equals(cmd)) {
			String list = r.getParameter("list");
			NameValuePairs nvp = new NameValuePairs();
			nvp.set("name", list);
			nvp.set("people_id", r.getUser().getId());
			StringBuilder people_ids = new StringBuilder();
			if (selected != null)
				for (String e : selected) {
					if (people_ids.length() > 0)
						people_ids.append(',');
					// Each checked address is turned into an id from the people table, not from
					// m_table, and joined with commas. Two addresses with ids 12 and 15 give
					// "12,15".
					people_ids.append(r.db.lookupString("people", "id", "email='" + DBConnection.escape(e) + "'"));
				}
			nvp.set("people_ids", people_ids.toString());
			// The condition picks this user's row with this list name. updateOrInsert uses it as
			// the row to update.
			r.db.updateOrInsert("people_mail_lists", nvp, "people_id=" + r.getUser().getId() + " AND name='" + DBConnection.escape(list) + "'");
			return true;
		}
		// The checkbox values are the recipient addresses. With none checked, only an alert script
		// is written back.
		if (selected != null) {
			Mail mail = new Mail(r.site);
			mail.setContent(r.getParameter("message"), true);
			String reply_to = r.getParameter("reply_to");
			// A reply_to field is present in send-from-local-domain mode. The mail then goes from
			// the site's webmail address with the user as Reply-To. The subject is prefixed with
			// the bracketed result of looking up that address's first and last columns in people.
			if (reply_to != null) {
				mail.setFrom("webmail@" + r.site.getDomain());
				mail.setReplyTo(reply_to);
				mail.setSubject("[" + r.db.lookupString("people", "first,last", "email='" + DBConnection.escape(reply_to) + "'") + "]" + r.getParameter("subject"));
			} else {
				mail.setFrom(r.getParameter("from"));
				mail.setSubject(r.getParameter("subject"));
			}
			// "1" sends one message per address, so recipients don't see each other. Anything else
			// puts every address on a single message. The same Mail object is reused for each
			// send.
			boolean individually = "1".equals(r.getParameter("individually"));
			if (individually) {
				for (String e : selected)
					mail.send(e);
			} else {
				mail.send(selected);
			}
			// Recipients are marked as sent only when the table has a sent column.
			if (r.db.getTable(m_table).getColumn("sent") != null)
				for (String e : selected)
					r.db.update(m_table, "sent=TRUE", "email='" + DBConnection.escape(e) + "'");
			// The response is JavaScript that the send button's callback passes to eval.
			r.writer.write("dialog_alert('','mail sent')");
		} else {
			r.writer.write("dialog_alert('','please select recipients for your email')");
		}
		return true;
	}
	
	@Override
	public void init(Site site, DBConnection db) {
		// Creates the table that holds saved lists: a list name and a comma-separated people_ids
		// string, linked to people.
		db.createManyTable("people", "people_mail_lists", "name VARCHAR,people_ids VARCHAR");
	}
	
	@Override
	public ViewDef newViewDef(String name, Site site) {
		// Only the name "emailform:" plus the table is built here; other names return null. The
		// view shows rows that have an email and allows no edits, since every AccessPolicy flag is
		// false. Ordering, record name and row window are copied from the table's own view
		// definition, and the name column combines first and last.
		if (name.equals("emailform:" + m_table)) {
			ViewDef view_def = site.getViewDef(m_table);
			return new ViewDef("emailform:" + m_table)
				.addFeature(new SelectDropdown())
				.setAccessPolicy(new AccessPolicy(false, false, false, false))
				.setBaseFilter("email IS NOT NULL")
				.setDefaultOrderBy(view_def.getDefaultOrderBy())
				.setFrom(m_table)
				.setRecordName(view_def.getRecordName())
				.setShowColumnHeads(false)
				.setShowFilterLink(false)
				.setShowNumRecords(false)
				.setRowWindowSize(view_def.getRowWindowSize())
				.setColumnNamesTable(m_column_names)
				.setColumn(
					new Column("name").setValueRenderer(
						new MultiColumnRenderer(new String[] {"first", "last"}, true, false), false
					)
				);
		}
		return null;
	}
	
	/**
	 * Writes a header cell, then opens an empty data cell for the input that follows. The
	 * attributes set before each td apply only to that cell.
	 */
	private void rowOpen(Table t, String column_head, HTMLWriter w) throws IOException {
		w.setAttribute("class", "db_columnheads");
		w.setAttribute("style", "vertical-align:top;height:1%;");
		t.td(column_head);
		w.setAttribute("class", "db_row");
		w.setAttribute("style", "vertical-align:top;height:1%;");
		t.td();
	}
	
	public EMailForm setColumnNames(String[] column_names) {
		m_column_names = column_names;
		return this;
	}
	
	/**
	 * is_user means the sender is the logged-in user. Their address comes from their own record as
	 * a hidden field, and only the subject is asked. list adds the recipient checklist and the
	 * send-mode radios.
	 */
	public void write(boolean is_user, boolean list, Request r) throws IOException {
		HTMLWriter w = r.writer;
	    w.formOpen("POST", r.getContext() + "/" + m_name);
	    w.hiddenInput("cmd", "send");
	    w.hiddenInput("list", null);
	    // Any non-null value of this setting turns the mode on. The user's address then travels as
	    // reply_to instead of from, and handleRequest switches the From to the webmail address.
	    boolean send_from_local_domain = r.site.getSettings().getString("send from local domain") != null;
	    if (is_user)
	    	w.hiddenInput(send_from_local_domain ? "reply_to" : "from", r.db.lookup("SELECT email FROM " + m_table + " WHERE user_name=?", r.getUser().getUsername()));
	    Table t = new Table(w).addStyle("margin", "0 auto").borderSpacing(5).cellPadding(5);
	    t.tr();
	    if (list)
	    	w.write("<td class=\"db_columnheads\" style=\"vertical-align:top;\">send e-mail to</td>");
	    // The first row asks for the subject when a user sends. Otherwise it asks for the sender
	    // address, and the subject row follows later.
	    rowOpen(t, is_user ? "subject" : (send_from_local_domain ? "reply_to" : "from"), w);
	    w.setAttribute("style", "margin:0;width:500px;");
	    w.textInput(is_user ? "subject" : (send_from_local_domain ? "reply_to" : "from"), null, null);
	    t.tr();
	    if (list) {
	    	// The recipient cell spans the rows after it. For a user these are the message,
	    	// send-mode and button rows (3); otherwise the subject row is added (4).
	    	w.setAttribute("rowspan", is_user ? 3 : 4);
	    	w.setAttribute("style", "vertical-align:top;");
	    	t.td();
	    	// Turns on checkboxes keyed by email for this view, so the checked addresses come back
	    	// as the email values that handleRequest reads.
	    	ViewState.setShowCheckBoxes("emailform:" + m_table, "email", "email", r);
			r.site.newView("emailform:" + m_table, r).writeComponent();
	    }
	    if (! is_user) {
	    	rowOpen(t, "subject", w);
		    w.setAttribute("style", "margin:0;width:500px;");
		    w.textInput("subject", null, null);
		    t.tr();
	    }
	    w.setAttribute("class", "db_columnheads");
	    w.setAttribute("style", "vertical-align:top;");
	    t.td("message");
	    w.setAttribute("class", "db_row");
	    w.setAttribute("style", "vertical-align:top;height:300px;");
	    t.td();
	    w.setAttribute("style", "height:300px;width:500px;");
	    w.textAreaOpen("message", null, null);
	    w.tagClose();
	    w.javascript("rich_text('message');");
	    if (list) {
	    	t.tr();
	        rowOpen(t, "individually or group", w);
	    	w.radioButton("individually", "send a single email to selected people (allows \"reply all\")", "0", true, null);
	    	w.radioButton("individually", "send separate email to each person (recipients don't see each other)", "1", false, null);
	    }
	    // The button row has an empty first cell, which keeps the button under the input column.
	    t.tr().td("&nbsp;");
	    w.setAttribute("style", "text-align:center;vertical-align:top");
	    t.td();
	    w.aButtonOnClick("send", "send_form(this,function(t){eval(t)})");
	    t.close();
	    w.tagClose();
	}
	
	/**
	 * Used as the view's column-names table unless setColumnNames replaces it.
	 */
	private String[] m_column_names = {"name"};
	private String m_table;
}
