/*
 * Runs a site's mailing lists. It fetches each active list's inbox, rewrites each message and
 * relays it to the list's recipients over SMTP, archives it in a per-list table named ml_<id>, and
 * serves a web archive with month navigation, search, message display and reply forms.
 * fetchAndSendAll reads credentials from mail_lists and calls fetchAndSend, which serializes each
 * message and hands it to handleMessage. handleMessage filters, offers the message to a
 * MailHandler, then runs configMessage, send and MailList.archive. Handlers are cached per list
 * name, built on demand by the registered factories. Failures are mostly mailed out through
 * sendError rather than thrown.
 */
package email;

import com.sun.mail.util.MailConnectException;

import db.AccessPolicy;
import db.DBConnection;
import db.Filter;
import db.Form;
import db.InsertHook;
import db.JDBCColumn;
import db.JDBCTable;
import db.JSONField;
import db.ManyToMany;
import db.Module;
import db.NameValuePairs;
import db.OneToMany;
import db.Page;
import db.Query;
import db.Request;
import db.Roles;
import db.Settings;
import db.Site;
import db.View;
import db.ViewDef;
import db.ViewState;
import db.column.Column;
import db.column.LookupColumn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import web.Accordion;
import web.AdminTask;
import web.HTMLWriter;
import web.NavList;

/**
 * As an InsertHook it creates a new list's archive table after each mail_lists row insert; as a
 * Module it answers the /MailLists requests built by its own page scripts.
 */
public class MailLists extends Module implements InsertHook {

  /**
   * Consulted in registration order by getMailHandler, and asked for extra send_to options when
   * the list form is drawn.
   */
  List<MailHandlerFactory> m_mail_handler_factories = new ArrayList<MailHandlerFactory>();
  /**
   * Keyed by list name. Entries come from addMailHandler or are cached by getMailHandler, which
   * runs from both fetchAndSend and request handling, so the map must tolerate concurrent access.
   */
  Map<String, MailHandler> m_mail_handlers = new ConcurrentHashMap<String, MailHandler>();
  /**
   * Built once by getSession; the "smtp" setting is read only on that first call, so later changes
   * to it are not picked up.
   */
  private Session m_session;
  private Site m_site;
  /**
   * Read by fetchAndSend and, through the registered module instance, by the static checkAll.
   */
  @JSONField
  private String m_store_protocol = "imaps";

  public MailLists(Site site) {
    m_site = site;
  }

  /**
   * Replaces any handler already stored for the list, including one cached from a factory; returns
   * this so calls can be chained.
   */
  public MailLists addMailHandler(String list, MailHandler mail_handler) {
    m_mail_handlers.put(list, mail_handler);
    return this;
  }

  public MailLists addMailHandlerFactory(MailHandlerFactory mail_handler_factory) {
    m_mail_handler_factories.add(mail_handler_factory);
    return this;
  }

  /**
   * Runs after the row is stored so its id is known; ml_<row_id> is the table that archiveTable,
   * get_headers and writeArchiveViewer later address, and the arrived index serves their month
   * filters and newest-first ordering.
   */
  public void afterInsert(NameValuePairs name_value_pairs, int row_id, Request request) {
    request.db.createTable("ml_" + row_id, "sender VARCHAR,subject VARCHAR,message VARCHAR,arrived TIMESTAMP");
    request.db.createIndex("ml_" + row_id, "arrived");
  }

  public boolean beforeInsert(NameValuePairs name_value_pairs, Request request) {
    return true;
  }

  @AdminTask
  public static void checkAll(Request request) throws IOException {
    final HTMLWriter writer = request.writer;
    final List<String[]> rows = request.db.readRows("SELECT host,username,password FROM mail_lists WHERE active");
    final Properties props = new Properties();
    final Session session = Session.getInstance(props, null);
    for (String[] row : rows) {
      if (row.length != 3 || row[0] == null || row[1] == null || row[2] == null)
        continue;
      try {
        writer.h4(row[1]);
        // A static method has no instance, so the protocol is taken from the module registered
        // under "MailLists".
        final Store store = session.getStore(((MailLists)request.site.getModule("MailLists")).m_store_protocol);
        store.connect(row[0], row[1], row[2]);
        final Folder folder = store.getFolder("INBOX");
        folder.open(Folder.READ_ONLY);
        final Message[] messages = folder.getMessages();
        if (messages.length > 0) {
          // Starts true and is cleared when the first message opens the table, so the closing tag
          // is written only when a table was opened.
          boolean all_spam = true;
          for (Message message : messages) {
            if (all_spam) {
              writer.write("<table border=\"1\">");
              all_spam = false;
            }
            writer.write("<tr><td>");
            final Date date = message.getReceivedDate();
            if (date != null)
              writer.write(date);
            writer.write("</td><td>");
            writer.write(HTMLWriter.escapeHTML(message.getFrom()[0].toString()));
            writer.write("</td><td>");
            writer.write(HTMLWriter.escapeHTML(message.getSubject()));
            writer.write("</td><td>");
            writer.write(message.getSize());
            writer.write("</td></tr>");
          }
          if (!all_spam)
            writer.write("</table>");
          else
            writer.write("all spam");
        }
        else
          writer.write("0 messages");
        // Closed with false, so nothing is expunged; this check only reads.
        folder.close(false);
        store.close();
      }
      catch (MessagingException e) {
        writer.write(e.toString());
      }
      catch (IOException e) {
        writer.write(e.toString());
      }
    }
  }

  private void configMessage(MimeMessage message, String list, String name, DBConnection db) {
    try {
      // Must run before setFrom overwrites the sender. send later reads this reply-to to tell the
      // sender when the list has nobody on it.
      message.setReplyTo(new Address [] {message.getFrom()[0]});
      String to = "To " + list;
      final String list_address = list + '@' + m_site.getDomain();
      // A name that is the list address itself would repeat it, so the display name is then just
      // "To <list>".
      if (!name.equals(list_address))
        to = name + ' ' + to;
      message.setFrom(to + " <" + list_address + '>');
      message.setHeader("To", list_address);
      message.removeHeader("Return-Path");
      message.removeHeader("Bcc");
      message.removeHeader("Cc");
      message.removeHeader("Newsgroup");
      final String subject = message.getSubject();
      if (subject == null)
        message.setSubject("[" + list + "]");
      else if (subject.indexOf("[" + list + "]") == -1)
        message.setSubject("[" + list + "] " + subject);
    }
    catch (AddressException e) {
      // On failure the error is mailed, and the caller still sends the partly rewritten message.
      sendError(list, "configMessage", null, message, e);
    }
    catch (MessagingException e) {
      sendError(list, "configMessage", null, message, e);
    }
  }

  @AdminTask
  // fetch mail lists using settings 
  public void fetchAndSendAll(DBConnection db) throws MessagingException {
    ArrayList<String[]> rows = db.readRows("SELECT name,username,host,password FROM mail_lists WHERE active");
    for (String[] row : rows)
      if (row[1] != null && row[2] != null && row[3] != null)
        fetchAndSend(row[0], row[1], row[2], row[3], db);
    final Settings settings = m_site.getSettings();
    final String username = settings.getString("webmail username");
    if (username != null)
      fetchAndSend("webmail", username, settings.getString("webmail host"), settings.getString("webmail password"), db);
  }

  @AdminTask({"list", "username", "host", "password"})
  // fetch mail lists 
  public synchronized void fetchAndSend(String list, String username, String host, String password, DBConnection db) throws MessagingException {
    // handleMessage runs on the registered module instance, which may differ from this one.
    final MailLists mail_lists = (MailLists)m_site.getModule("MailLists");
    final Session session = Session.getInstance(new Properties(), null);
    Folder folder = null;
    Store store = null;
    try {
      store = session.getStore(m_store_protocol);
      try {
        // The finally block still runs after these early returns, so the store is closed.
        store.connect(host, username, password);
      }
      catch (AuthenticationFailedException e) {
        sendError(list, "fetchAndSend", "store.connect", null, e);
        return;
      }
      catch (MailConnectException e) {
        // Connection failures to these two hosts are skipped silently; any other host rethrows to
        // the outer handler, which logs it.
        if (host.equals("172.21.0.1") || host.equals("mailhost.example"))
          return;
        throw e;
      }
      folder = store.getFolder("INBOX");
      try {
        folder.open(Folder.READ_WRITE);
      }
      catch (MessagingException e) {
        // A server that answers the open with BYE just skips this round; other open errors go to
        // the outer handler.
        if (e.toString().indexOf("* BYE") != -1)
          return;
        else
          throw e;
      }
      final Message [] messages = folder.getMessages();
      long now = new Date().getTime();
      // 10*60*1000 = 600000 ms. The first stale message sends one report and stops the scan, so a
      // backlog produces a single warning per fetch.
      for (Message message : messages) { // log if over 10 minutes old
        final Date received_date = message.getReceivedDate();
        if (received_date != null && now - received_date.getTime() > 10*60*1000) {
          sendError(list, "fetchAndSend", "message more than 10 minutes old", null, null);
          break;
        }
      }
      for (Message message : messages) {
        // Only the first To address is checked. A plus-addressed one such as "list+tag@domain"
        // causes deletion without any processing.
        final Address [] recipients = message.getRecipients(Message.RecipientType.TO);
        if (recipients != null) {
          final String to = recipients[0].toString();
          if (to == null)
            System.out.println("to is null");
          final int index = to.indexOf('+');
          if (index != -1) {
            message.setFlag(Flags.Flag.DELETED, true);
            continue;
          }
        }
        // Messages in the webmail account are deleted without being handled.
        if (list.equals("webmail"))
          message.setFlag(Flags.Flag.DELETED, true);
        else {
          // The raw message is serialized and handed over as text. handleMessage parses it again
          // into its own MimeMessage, and the same text is what gets archived. A message stays in
          // the inbox when handleMessage returns false or throws.
          final ByteArrayOutputStream os = new ByteArrayOutputStream();
          try {
            message.writeTo(os);
            if (mail_lists.handleMessage(list, os.toString(), db))
              message.setFlag(Flags.Flag.DELETED, true);
          }
          catch (IOException e) {
            sendError(list, "fetchAndSend", null, message, e);
          }
          catch (MessagingException e) {
            sendError(list, "fetchAndSend", null, message, e);
          }
        }
      }
    }
    catch (MessagingException e) {
      // These texts mark a server-side disconnect and are ignored instead of logged.
      if (e.toString().indexOf("Connection dropped by server?") != -1
       || e.toString().indexOf("BYE JavaMail") != -1) {
        return;
      }
      m_site.log(e);
    }
    finally {
      // close(true) expunges the DELETED-flagged messages. A failure here is reported but does not
      // stop the store from being closed.
      try {
        if (folder != null)
          if (folder.isOpen())
            folder.close(true);
      }
      catch (Exception e) {
        sendError(list, "fetchAndSend", "closing folder", null, e);
      }
      if (store != null)
        store.close();
    }
  }

  /**
   * A stored or cached handler wins. Otherwise the list's send_to value is offered to each factory
   * in order, and the first non-null handler is cached and returned. Returns null when the list
   * has no send_to or no factory accepts it, and since nothing is cached then, that lookup runs
   * again on every call.
   */
  public MailHandler getMailHandler(String list, DBConnection db) {
    final MailHandler mail_handler = m_mail_handlers.get(list);
    if (mail_handler != null)
      return mail_handler;
    final String send_to = db.lookupString(new Query("send_to", "mail_lists", "name='" + HTMLWriter.escapeJavascriptString(list) + "'"));
    if (send_to != null)
      for (MailHandlerFactory mail_handler_factory : m_mail_handler_factories) {
        MailHandler handler = mail_handler_factory.getHandler(send_to, db);
        if (handler != null) {
          m_mail_handlers.put(list, handler);
          return handler;
        }
      }
    return null;
  }

  /**
   * Lazily created and reused for parsing archived or fetched messages and for sending.
   */
  private Session getSession() {
    if (m_session == null) {
      final Properties props = new Properties();
      final String smtp = m_site.getSettings().getString("smtp");
      if (smtp != null)
        props.put("mail.smtp.host", smtp);
      m_session = Session.getInstance(props);
    }
    return m_session;
  }

  /**
   * Returns true when the message may be removed from the inbox and false only when sending it to
   * the list failed. Steps: drop messages marked X-ignore or X-Autoreply, resolve the sender, drop
   * spam, let a handler take it, then archive only or send and archive. Example: subject
   * "Minutes&cmd=archive" is archived as "Minutes" and is not sent.
   */
  private boolean handleMessage(String list, String s, DBConnection db) throws MessagingException {
    final MimeMessage message = new MimeMessage(getSession(), new ByteArrayInputStream(s.getBytes()));
    if (message.getHeader("X-ignore") != null
     || message.getHeader("X-Autoreply") != null) // don't send or archive auto reply message
      return true;
    // info and marketing are folded into outreach, so handler lookup, rewriting and archiving all
    // use the outreach list.
    if (list.equals("info") || list.equals("marketing"))
      list = "outreach";
    String name;
    // Outreach mail and mail carrying X-from-site skip the sender check; the raw address serves as
    // the name.
    if (list.equals("outreach") || message.getHeader("X-from-site") != null)
      name = ((InternetAddress)message.getFrom()[0]).getAddress();
    else {
      // Any other list accepts only senders that lookupName can resolve.
      name = lookupName(((InternetAddress)message.getFrom()[0]).getAddress(), db);
      if (name == null)
        return true;  // don't send message, but delete it from the mailbox
    }
    final String subject = message.getSubject();
    if (isSpam(subject, db))
      return true;
    final MailHandler mail_handler = getMailHandler(list, db);
    // A handler that returns true has taken full charge of the message, so it is neither sent here
    // nor archived.
    if (mail_handler != null)
      if (mail_handler.handleMessage(message, db))
        return true;
    final MailList mail_list = new MailList(list, m_site, db);
    // An id of 0 means no mail_lists row has this name. The message is then only logged to the
    // console, and true is still returned, so it is deleted.
    if (mail_list.getId() != 0) {
      String archive_subject = subject;
      final int index = archive_subject == null ? -1 : archive_subject.indexOf("&cmd=archive");
      if (index != -1)
        archive_subject = archive_subject.substring(0, index);
      else {
        configMessage(message, list, name, db);
        // When a handler exists but declined the message, it still supplies the recipients;
        // otherwise the list's own subscribers are used.
        final InternetAddress recipients[] = mail_handler != null ? mail_handler.getRecipients(m_site, db) : mail_list.getRecipients(db);
        // Returning false keeps the message in the inbox unarchived, so the next fetch tries it
        // again.
        if (!send(list, message, recipients))
          return false;
      }
      // The text archived is the one fetched, not the rewritten message. A failed archive is
      // reported, but the message still counts as handled.
      try {
        mail_list.archive(name, archive_subject, s, db);
      }
      catch (Exception e) {
        sendError(list, "handleMessage:mail_list.archive", null, message, e);
      }
    }
    else
      System.out.println("list not found: " + list);
    return true;
  }

  @Override
  public boolean handleRequest(Request request) throws IOException {
    if (super.handleRequest(request))
      return true;
    request.response.setContentType("text/html");
    final String cmd = request.getParameter("cmd");
    try {
      if (cmd == null) {
        request.site.writePageOpen("", request);
        writeArchiveViewer(request.getParameter("list"), request);
        request.close();
      }
      else if (cmd.equals("get_file")) {
        // substring(3) drops the "ml_" prefix, so "ml_12" opens list 12.
        final MailList mail_list = new MailList(Integer.parseInt(request.getParameter("list").substring(3)), request.site, request.db);
        try {
          final InputStream is = new ByteArrayInputStream(mail_list.loadMessage(request.getParameter("message"), request.db).getBytes());
          final MimeMessage message = new MimeMessage(getSession(), is);
          final String cid = request.getParameter("cid");
          if (cid == null) {
            // path holds comma-separated part indexes into nested multiparts; "1,0" becomes {1,0}
            // and is walked from depth 0. With a cid, the top-level content is treated as
            // multipart and the part is found by Content-ID wrapped in angle brackets.
            final String [] indexes = request.getParameter("path").split(",");
            final int [] path = new int [indexes.length];
            for (int i = 0; i < indexes.length; ++i)
              path[i] = Integer.parseInt(indexes[i]);
            WebMail.writeFile(message, path, 0, request);
            return true;
          }
          final MimeMultipart part = (MimeMultipart)message.getContent();
          WebMail.writeFile(part.getBodyPart("<" + cid + '>'), request);
        }
        catch (MessagingException e) {
          sendError(mail_list.getName(), "handleRequest", null, null, e);
        }
        catch (SQLException e) {
          sendError(mail_list.getName(), "handleRequest", null, null, e);
        }
      }
      else if (cmd.equals("get_headers")) {
        final String list = archiveTable(request.getParameter("list"));
        // Missing month or year defaults to -1. The range ends on the 1st of the next month, and
        // December wraps to month 1 of year+1.
        final int month = request.getInt("month", -1);
        final int year = request.getInt("year", -1);
        ViewState.setFilter(list, "arrived>='" + month + "/1/" + year + "' AND arrived<'"
         + (month == 12 ? 1 : month + 1) + "/1/" + (month == 12 ? year + 1 : year) + "'", request);
        // The view picks up the filter that ViewState stored for this table name on the line
        // above.
        request.site.newView(list, request).setSelectColumnNamesTable()
         .writeComponent();
      }
      else if (cmd.equals("get_message"))
        writeMessage(request.getParameter("list"), Integer.toString(request.getInt("db_key_value", 0)), request);
      else if (cmd.equals("reply_list"))
        writeReplyForm(request.getParameter("list"), Integer.toString(request.getInt("db_key_value", 0)), false, request);
      else if (cmd.equals("reply_sender"))
        writeReplyForm(request.getParameter("list"), Integer.toString(request.getInt("db_key_value", 0)), true, request);
      else if (cmd.equals("search")) {
        final String search = request.getParameter("search");
        // At least one word and at least one of the subject and message checkboxes are required.
        // words=all requires every word to match; anything else matches any word.
        if (search.length() == 0)
          request.writer.write("no words to search entered");
        else {
          final boolean all = "all".equals(request.getParameter("words"));
          final boolean subject = request.getParameter("subject") != null;
          final boolean message = request.getParameter("message") != null;
          if (!subject && !message)
            request.writer.write("you must select \"search subject\" or \"search message\" or both");
          else {
            final String list = request.getParameter("list");
            final MailList mail_list = new MailList(Integer.parseInt(list.substring(3)), request.site, request.db);
            mail_list.search(search, all, subject, message, request);
          }
        }
        request.close();
      }
      else if (cmd.equals("send"))
        new Mail(request.site).send(request.getParameter("from"), request.getParameter("to"), request.getParameter("subject"), request.getParameter("message"), true);
      else if (cmd.equals("subscribe"))
        request.db.insert("mail_lists_people", "mail_lists_id,people_id", request.getInt("list_id", 0) + "," + request.getUser().getId());
      else if (cmd.equals("unsubscribe"))
        request.db.delete("mail_lists_people", "mail_lists_id=" + request.getInt("list_id", 0) + " AND people_id=" + request.getUser().getId());
    }
    catch (IOException e) {
      System.out.println(e);
    }
    return true;
  }

  /**
   * Creates or aligns the tables, registers the "mail" role and its edit page, and starts a "Mail
   * Checker" thread. The thread is started only when the base file path does not begin with /Users
   * and the "smtp" setting is non-empty.
   */
  public void init(Site site, DBConnection db) {
    JDBCTable table_def = new JDBCTable()
     .add(new JDBCColumn("name", Types.VARCHAR, 60))
     .add(new JDBCColumn("active", Types.BOOLEAN).setDefaultValue(true))
     .add(new JDBCColumn("send_to", Types.VARCHAR))
     .add(new JDBCColumn("username", Types.VARCHAR, 60))
     .add(new JDBCColumn("host", Types.VARCHAR, 60))
     .add(new JDBCColumn("password", Types.VARCHAR, 30))
     .add(new JDBCColumn("store_on_disk", Types.BOOLEAN));
    // dropExtraColumns removes every mail_lists column not listed above, so any new column must be
    // added to table_def first.
    db.getTable("mail_lists", true).createMissingColumns(table_def, db).dropExtraColumns(table_def, db);
    db.createManyToManyLinkTable("mail_lists", "people");
    db.createManyTable("mail_lists", "subscribers", "email VARCHAR(60)");

    table_def = new JDBCTable()
     .add(new JDBCColumn("people"))
     .add(new JDBCColumn("email", Types.VARCHAR, 60));
    db.getTable("additional_emails", true).createMissingColumns(table_def, db).dropExtraColumns(table_def, db);

    Roles.addRole("mail", db);
    site.addUserDropdownItem(new Page("Edit Mail Lists", this, site) {
      public void write(Request request) throws IOException {
        request.site.writePageOpen("Edit Mail Lists", request);
        request.site.newView("mail_lists", request).writeComponent();
        request.close();
      }
    }.setRole("mail"));
    if (!site.getBaseFilePath().toString().startsWith("/Users")) {
      final String smtp = site.getSettings().getString("smtp");
      if (smtp != null && smtp.length() > 0) {
        final Thread thread = new Thread(new CheckerThread(this, site));
        thread.setName("Mail Checker");
        site.addThread(thread);
        thread.start();
      }
    }
  }

  public boolean insert(Request request) {
    return false;
  }

  /**
   * The subject is lowercased and checked for each comma-separated entry of the "spam phrases"
   * setting as a plain substring. Entries are neither trimmed nor lowercased, so they only match
   * when stored lowercase without stray spaces. Example: setting "free money,winner" and subject
   * "You are a WINNER" match on "winner". A null subject is never spam.
   */
  private boolean isSpam(String subject, DBConnection db) {
    if (subject != null) {
      final String subject_lc = subject.toLowerCase();
      if (db.lookupString("_settings_", "value", "name='spam phrases'") != null) {
        final String [] spam_phrases = db.lookupString("_settings_", "value", "name='spam phrases'").split(",");
        for (String spam_phrase : spam_phrases)
          if (subject_lc.indexOf(spam_phrase) != -1) {
            System.out.println("subject is spam: " + subject);
            return true;
          }
      }
    }			
    return false;
  }

  /**
   * Tries three sources in order: an active person whose email starts with the address,
   * case-insensitively; an active person linked through additional_emails; and a subscribers entry
   * whose email starts with it. Returns null when none matches, which makes handleMessage drop the
   * message. Because of the trailing %, a stored email longer than the given one still matches.
   */
  protected String lookupName(String email, DBConnection db) {
    String name = db.lookupString("people", "first,last", "active AND email ILIKE '" + DBConnection.escape(email) + "%'");
    if (name == null)
      name = db.lookupString("people", "first,last", "active AND id="
       + db.lookupString("additional_emails", "people_id", "email ILIKE '" + DBConnection.escape(email) + "%'"));
    if (name == null)
      name = db.lookupString("subscribers", "email", "email ILIKE '" + DBConnection.escape(email) + "%'");
    return name;
  }

  @AdminTask
  public static void moveAllMessagesToDisk(Request request) {
    try {
      final List<String> lists = request.db.readValues("SELECT name FROM mail_lists WHERE NOT store_on_disk");
      for (String list : lists) {
        request.writer.write("writing " + list + "<br />");
        System.out.println("writing " + list);
        new MailList(list, request.site, request.db).moveMessagesToDisk(request);
      }
    }
    catch (IOException e) {
      request.abort(e);
    }
  }

  @AdminTask("list name")
  public static void moveMessagesToDisk(String list_name, Request request) {
    try {
      new MailList(list_name, request.site, request.db).moveMessagesToDisk(request);
    }
    catch (IOException e) {
      request.abort(e);
    }
  }

  /**
   * Supplies the view definitions for this module's tables by name; ml_ names match by prefix, and
   * unknown names give null.
   */
  public ViewDef newViewDef(String name, Site site) {
    if (name.equals("additional_emails"))
      return new ViewDef(name).setDefaultOrderBy("email").setDialogModes(View.Mode.ADD_FORM, View.Mode.EDIT_FORM, View.Mode.READ_ONLY_FORM).setRecordName("Additional email");

    if (name.equals("mail_lists"))
      return new ViewDef(name) {
        @Override
        public boolean beforeUpdate(String key_value, NameValuePairs name_value_pairs, Request request) {
          // When a list goes from active to inactive, every person subscription to it is removed
          // before the update. Entries in the subscribers table are kept.
          if (!name_value_pairs.getBoolean("active") && request.db.lookupBoolean(new Query("active", "mail_lists", "id=" + key_value)))
            request.db.delete("mail_lists_people", "mail_lists_id=" + key_value);
          return super.beforeUpdate(key_value, name_value_pairs, request);
        }
      }.addInsertHook(this).setDefaultOrderBy("name").setRecordName("Mail List").setColumnNamesForm("name", "send_to", "active", "username", "host", "password", "store_on_disk").setColumnNamesFormTable("name")
       .setColumnNamesTable("name", "send_to", "active").setColumn(new Column("active").setDefaultValue(true))
       .setColumn(new Column("send_to") {
        // The drop-down always offers Subscribers, followed by each factory's options. The current
        // value is passed only in edit mode, so factories can mark it selected.
        protected void writeInput(View.Mode mode, String default_value, View view, Form form, Request request) throws IOException {
          String send_to = null;
          if (mode == View.Mode.EDIT_FORM) {
            send_to = view.data().getString("send_to");
          }
          final HTMLWriter writer = request.writer;
          writer.write("<select name=\"send_to\"><option value=\"Subscribers\">Subscribers</options>");
          for (MailHandlerFactory mail_handler_factory : m_mail_handler_factories) {
            mail_handler_factory.writeSendToOptions(send_to, request.db, writer);              
          }
          writer.write("</select>");
        }          

        // Lists with send_to Subscribers display that word. Others display the display name of the
        // handler resolved from the row's list name, or nothing when none resolves.
        public boolean writeValue(View view, Map<String, Object> data, Request request) throws IOException {
          final String send_to = view.data().getString("send_to");
          if ("Subscribers".equals(send_to))
            request.writer.write(send_to);
          else {
            MailHandler mail_handler = getMailHandler(view.data().getString("name"), request.db);
            if (mail_handler != null)
              request.writer.write(mail_handler.getDisplayName());
          }
          return true;
        }          
      })
       .addRelationshipDef(new ManyToMany("people", "mail_lists_people", "first,last"))
       .addRelationshipDef(new OneToMany("subscribers"));
    if (name.equals("mail_lists_people"))
      return new ViewDef(name).setDialogModes(View.Mode.ADD_FORM, View.Mode.EDIT_FORM)
       .setColumn(new LookupColumn("mail_lists_id", "mail_lists", "name", new Query("id,name,send_to,active", "mail_lists", null, "name"), "name").setFilter(new Filter() {
        // Only active lists that send to Subscribers can be chosen when adding a person
        // subscription.
        public boolean accept(ResultSet rs, Request request) {
          try {
            if (rs.getBoolean("active") && "Subscribers".equals(rs.getString("send_to")))
              return true;
          }
          catch (SQLException e) {
            request.abort(e);
          }
          return false;
        }
      } ))
       .setColumn(new LookupColumn("people_id", "people", "first,last").setFilter(site.getPeopleFilter()));

    // Archive tables are shown newest first with every access flag off. Each subject opens a
    // dialog that calls get_message with the row id.
    if (name.startsWith("ml_"))
      return new ViewDef(name).setAccessPolicy(new AccessPolicy(false, false, false, false)).setDefaultOrderBy("arrived DESC").setRecordName("Message").setRowWindowSize(0).setShowFilterLink(false)
       .setShowHead(false).setColumnNamesTable("arrived", "sender", "subject")
       .setColumn(new Column("subject") {
        public boolean writeValue(View view, Map<String, Object> data, Request request) throws IOException {
          String subject = view.data().getString("subject");
          if (subject == null || subject.length() == 0)
            subject = "(no subject)";
          request.writer.aOnClick(HTMLWriter.escapeHTML(subject), "new Dialog({url:context+'/MailLists?list=" + view.getViewDef().getName()
           + "&cmd=get_message&db_key_value=" + view.data().getString("id") + "',title:'" + HTMLWriter.escapeJavascriptString(subject) + "'});");
          return true;
        }
      }
      );
    if (name.equals("people mail_lists"))
      return new ViewDef(name).setAccessPolicy(new AccessPolicy(true, true, false, false)).setDialogModes(View.Mode.ADD_FORM, View.Mode.EDIT_FORM).setFrom("mail_lists").setRecordName("Mail List").setColumnNamesTable("name");
    if (name.equals("subscribers"))
      return new ViewDef(name).setDefaultOrderBy("email").setRecordName("Subscriber");
    return null;
  }

  public void nightly(Site site, DBConnection db) {}

  /**
   * Normalizes an archive table name by parsing everything after the first three characters:
   * "ml_007" becomes "ml_7". A non-numeric remainder throws NumberFormatException.
   */
  private static String archiveTable(String list) {
    return "ml_" + Integer.parseInt(list.substring(3));
  }

  /**
   * With no recipients, the reply-to address set by configMessage is told the message was archived
   * but not sent, and true is returned so archiving and deletion go ahead. SMTP authentication is
   * used only when both the username and password settings exist. Returns false only after an
   * error was reported.
   */
  private synchronized boolean send(String list, Message message, InternetAddress [] recipients) {
    try {
      if (recipients == null || recipients.length <= 0) {
        new Mail(m_site).send(list + '@' + m_site.getDomain(), message.getReplyTo()[0].toString(), m_site.getDisplayName() + ": mail error", "Your recent message to " + list + '@'
         + m_site.getDomain() + "with subject \"" + message.getSubject() + "\" was archived but not sent because currently no one is signed up for that list.", false);
        return true;
      }
      final String smtp_username = m_site.getSettings().getString("smtp username");
      final String smtp_password = m_site.getSettings().getString("smtp password");
      if (smtp_username != null && smtp_password != null)
        Transport.send(message, recipients, smtp_username, smtp_password);
      else
        Transport.send(message, recipients);
      return true;
    }
    catch (AddressException e) {
      sendError(list, "send", null, message, e);
    }
    catch (MessagingException e) {
      sendError(list, "send", null, message, e);
    }
    return false;
  }

  /**
   * Builds a report from the method name and exception, the optional note, the raw message and the
   * stack trace, then mails it from the list address to a fixed administrator address. Example:
   * method "send" with an AddressException starts "send: javax.mail.internet.AddressException...".
   * Exceptions containing "* BYE JavaMail Exception" are dropped, and failure to serialize the
   * message becomes a RuntimeException.
   */
  private void sendError(String list, String method_name, String text, Message message, Exception e) {
    try {
      if (e != null && e.toString().indexOf("* BYE JavaMail Exception") != -1)
        return;
      String message_text = e == null ? method_name : method_name + ": " + e.toString();
      if (text != null)
        message_text += "\n" + text + "\n";
      if (message != null) {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
          message_text += "\n";
          message.writeTo(os);
        }
        catch (IOException e1) {
          System.out.println("sendError: " + e1);
          throw new RuntimeException(e1);
        }
        message_text += os.toString();
      }
      if (e != null) {
        message_text += "\n";
        final StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        message_text += sw.toString();
      }
      new Mail(m_site).send(list + '@' + m_site.getDomain(), "admin@mailhost.example", m_site.getDisplayName() + ": mail error", message_text, false);
    }
    catch (MessagingException e1) {
      m_site.log(e1);
    }
  }

  private void writeArchiveViewer(String list, Request request) throws IOException {
    final MailList mail_list = new MailList(list, request.site, request.db);
    if (mail_list.getId() == 0)
      request.abort("writeArchiveViewer: list: " + list + " not found");
    final String list_table = "ml_" + mail_list.getId();
    final HTMLWriter writer = request.writer;
    writer.write("<h3>").write(list).write(" mail list archive</h3>");
    writer.write("<table><tr><td style=\"padding:0 10px;vertical-align:top;width:200px;\">");
    int most_recent_month = 0;
    int most_recent_year = 0;
    // Newest year first and months ascending within a year, which is the order the accordion
    // groups and the most-recent-month logic below rely on.
    final ResultSet rs = request.db.select("SELECT DISTINCT extract(month from arrived) m,extract(year from arrived) y FROM " + list_table + " ORDER BY y DESC,m");
    try {
      if (rs.next()) {
        writer.write("<div class=\"list_border_outer\"><div class=\"list_border_inner\">");
        final Accordion accordion = new Accordion(writer).setActiveGroup(0).open();
        NavList nav_list = new NavList(writer);
        final String [] months = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
        int year = 0;
        // Ends as the newest year's highest month. Example: rows (newest, 3), (newest, 7), (older,
        // 11): the heading for the older year copies 7, the previous row's month. With a single
        // year, the check after the loop takes the last month read.
        int month = most_recent_month;
        most_recent_year = rs.getInt(2);
        do {
          if (year != rs.getInt(2)) {
            if (most_recent_month == -1)
              most_recent_month = 0;
            else if (most_recent_month == 0)
              most_recent_month = month;
            nav_list.close();
            year = rs.getInt(2);
            accordion.heading(Integer.toString(year));
            nav_list.open();
          }
          month = rs.getInt(1);
          // months is indexed from 0, hence month-1. Each link reloads the ml_headers pane for
          // that month and year.
          nav_list.aOnClick(months[rs.getInt(1) - 1], "$('ml_headers').replace(context+'/MailLists?list=" + list_table + "&cmd=get_headers&month=" + month + "&year=" + year + "');");
        }
        while (rs.next());
        if (most_recent_month <= 0)
          most_recent_month = month;
        nav_list.close();
        accordion.close();
        writer.write("</div></div>"); // list_border
        writer.write("<div class=\"well\" style=\"margin:10px 0;\"><form id=\"search\">");
        writer.hiddenInput("cmd", "search");
        writer.hiddenInput("list", list_table);
        writer.write("Search for:");
        writer.setAttribute("onfocus", "$('options').style.display='block'");
        writer.setAttribute("onkeypress", "if(event.keyCode==13){$('go_btn').click();return false;}");
        writer.textInput("search", null, null);
        writer.write("<div id=\"options\" style=\"display:none;\">show emails containing:");
        writer.setAttribute("id", "all");
        writer.radioButton("words", "all search words", "all", true, null);
        writer.radioButton("words", "any search word", "any", false, null);
        writer.setAttribute("id", "subject");
        writer.checkbox("subject", "search subject", true, false);
        writer.setAttribute("id", "message");
        writer.checkbox("message", "search message (slow)", false, false);
        writer.write("</div>");
        // The button sends the whole search form (cmd, list, search, words, subject, message) as a
        // query string.
        writer.setAttribute("id", "go_btn").aButtonOnClick("go", "var m=$('ml_headers');m.set('html','searching...');m.replace(context+'/MailLists?'+$('search').toQueryString());");
        writer.write("</form></div>");
        writer.scriptOpen().write("window.addEvent('load',function(){$('ml_headers').replace(context+'/MailLists?list=")
         .write(list_table).write("&cmd=get_headers&month=").write(most_recent_month)
         .write("&year=").write(most_recent_year).write("');});").scriptClose();
      }
      else
        writer.write("empty archives");
      // Closes the statement behind the result set, since it was opened with a raw select.
      rs.getStatement().close();
    }
    catch (SQLException e) {
      request.abort(e);
    }
    writer.write("<div id=\"subscribers\"><div class=\"list_border_outer\"><div class=\"list_border_inner\">");

    NavList nav_list = new NavList(writer).addStyle("font-size", "12px");
    nav_list.addStyle("white-space", "nowrap"); // keep emails from wrapping
    nav_list.open();
    // A list served by a handler shows that handler's subscribers; otherwise the list's own
    // subscribers are shown.
    final MailHandler mail_handler = getMailHandler(list, request.db);
    if (mail_handler != null)
      mail_handler.writeSubscribers(nav_list, request.db);
    else
      mail_list.writeSubscribers(nav_list, request.db);
    nav_list.close();
    writer.write("</div></div>"); // list_border
    writer.write("</div></td><td valign=\"top\" style=\"height:200px;padding:0 10px 10px 0;\">");
    writer.write("<div id=\"ml_headers\" class=\"mail_archive_headers\"></td></tr></table>");
  }

  /**
   * Shows sender and arrival time, two reply buttons that replace the ml_message div with a reply
   * form, then the parsed message. The key passed to WebMail.writePart carries the row id and the
   * "&list=" table name, so attachment links reach get_file.
   */
  private void writeMessage(String list, String db_key_value, Request request) throws IOException {
    list = archiveTable(list);
    HTMLWriter writer = request.writer;
    try {
      final ResultSet rs = request.db.select("sender,arrived,message", list, "id=" + db_key_value);
      if (rs.next()) {
        final String sender = rs.getString(1);
        writer.write("<div id=\"ml_message\">From: ").write(sender).write(" - ").write(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(rs.getTimestamp(2))).br();
        MailList mail_list = new MailList(Integer.parseInt(list.substring(3)), request.site, request.db);

        writer.aButtonOnClick("reply to " + mail_list.getName(), "$('ml_message').replace(context+'/MailLists?list=" + list + "&cmd=reply_list&db_key_value=" + db_key_value + "');");
        writer.space();
        writer.aButtonOnClick("reply to " + sender, "$('ml_message').replace(context+'/MailLists?list=" + list + "&cmd=reply_sender&db_key_value=" + db_key_value + "');");

        writer.hr();

        try {
          final String text = mail_list.loadMessage(db_key_value, rs);
          final InputStream is = new ByteArrayInputStream(text.getBytes());
          MimeMessage message = new MimeMessage(getSession(), is);
          WebMail.writePart(message, db_key_value + "&list=" + list, new ArrayList<Integer>(), writer);
        }
        catch (MessagingException e) {
          sendError(list, "writeMessage", null, null, e);
        }
        writer.write("</div>"); // ml_message
      }
      else
        writer.write("message not found");
      rs.getStatement().close();
    }
    catch (SQLException e) {
      sendError(list, "writeMessage", null, null, e);
    }
  }

  private void writeReplyForm(String list, String db_key_value, boolean reply_to_sender, Request request) throws IOException {
    list = archiveTable(list);
    HTMLWriter writer = request.writer;
    try {
      final ResultSet rs = request.db.select("subject,message", list, "id=" + db_key_value);
      rs.next();
      String subject = rs.getString(1);
      if (subject == null)
        subject = "";
      MailList mail_list = new MailList(Integer.parseInt(list.substring(3)), request.site, request.db);
      final String text = mail_list.loadMessage(db_key_value, rs);
      // Closed only after loadMessage, which is given this result set.
      rs.getStatement().close();
      String to;
      if (reply_to_sender) {
        try {
          MimeMessage message = new MimeMessage(getSession(), new ByteArrayInputStream(text.getBytes()));
          to = message.getHeader("Return-Path") == null ? message.getFrom()[0].toString() : message.getHeader("Return-Path")[0];
          int index = to.indexOf('<');
          if (index != -1)
            to = to.substring(index + 1, to.indexOf('>', index));
        }
        catch (MessagingException e) {
          sendError(list, "writeReplyForm", null, null, e);
          throw new RuntimeException(e);
        }
      }
      else
        to = mail_list.getName() + '@'  + m_site.getDomain();
      // Subjects of two characters or fewer never get the prefix. Longer ones get "Re: " unless
      // they already begin with it in any case.
      if (subject.length() > 2 && !subject.substring(0, 3).equalsIgnoreCase("Re:"))
        subject = "Re: " + subject;
      writer.write("<form method=\"POST\" action=\"").write(request.getContext()).write("/EMailForm\"><p><b>from: </b>");
      String from = request.getUser().getEmail(request.db);
      writer.write(from);
      writer.write("</p><p><b>to: </b>");
      writer.hiddenInput("cmd", "send");
      boolean send_from_local_domain = request.site.getSettings().getString("send from local domain") != null;
      // With the "send from local domain" setting, the user's address goes out as reply_to instead
      // of from.
      writer.hiddenInput(send_from_local_domain ? "reply_to" : "from", from);
      writer.hiddenInput("email", to);
      writer.write(HTMLWriter.escapeHTML(to));
      writer.write("</p><p><b>subject: </b>");
      writer.hiddenInput("subject", subject);
      writer.write(HTMLWriter.escapeHTML(subject));
      writer.write("</p><p><textarea id=\"message_ta\" name=\"message\" style=\"width:100%;height:400px;\">");
      writer.write("<br /><br /><blockquote style=\"border-left: 2px solid rgb(16, 16, 255); margin-left: 5px; padding-left: 5px;\">");
      try {
        final InputStream is = new ByteArrayInputStream(text.getBytes());
        WebMail.writePart(new MimeMessage(getSession(), is), db_key_value + "&list=" + list, new ArrayList<Integer>(), writer);
      }
      catch (MessagingException e) {
        sendError(list, "writeReplyForm", null, null, e);
        throw new RuntimeException(e);
      }
      writer.write("</blockquote>");
      writer.write("</textarea></p><p>");
      writer.aButtonOnClick("send", "send_form(this,function(t){rich_text_remove($('ml_message'));$('ml_message').set('html','message sent')})");
      writer.write("</p></form>");
      writer.javascript("rich_text('message_ta');");
    }
    catch (SQLException e) {
      sendError(list, "writeReplyForm", null, null, e);
      throw new RuntimeException(e);
    }
  }
}
