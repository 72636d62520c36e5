/*
 * Runs a background loop that, every five minutes, opens a database connection for the site and
 * asks the mail lists to fetch and send everything. It logs any messaging or runtime failure to
 * the site and keeps looping.
 */
package email;

import db.DBConnection;
import db.Site;

import javax.mail.MessagingException;

public class CheckerThread implements Runnable {
	
	public CheckerThread(MailLists mail_lists, Site site) {
		m_mail_lists = mail_lists;
		m_site = site;
	}
	
	//implement Runnable
	@Override
	public void run() {
		while (true) {
			try {
				// An interrupt during the sleep ends the thread at once. An interrupt raised while
				// mail is being processed is seen only at the check after the cycle.
				Thread.sleep(5 * 60000);	//run every 5 minutes
			} catch (InterruptedException e) {
				m_site = null;
				return;
			}
			try {
				DBConnection db = new DBConnection(m_site);
				try {
					m_mail_lists.fetchAndSendAll(db);
				} catch (MessagingException e1) {
					m_site.log(e1);
				} catch (RuntimeException e) {
					m_site.log(e);
				}
				// Both inner catches handle their errors, so the connection is closed after each
				// cycle even when fetching or sending fails.
				db.close();
			} catch (RuntimeException e) {
				m_site.log(e);
			}
			Thread.yield();
			if (Thread.currentThread().isInterrupted())
				break;
		}
		m_site = null;
	}
	
	private MailLists m_mail_lists;
	private Site m_site;
}
