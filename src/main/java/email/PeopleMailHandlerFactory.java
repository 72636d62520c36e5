/*
 * Offers a single send-to choice named m_name: writeSendToOptions writes it as an option, selected
 * when it equals selected_value, and getHandler returns a MailHandler restricted by the people
 * filter for that name only, and null for any other value.
 */
package email;

import db.DBConnection;

import java.io.IOException;

import web.HTMLWriter;

public class PeopleMailHandlerFactory implements MailHandlerFactory
{
   private String m_filter;
   private String m_name;

   public PeopleMailHandlerFactory(String name,String filter)
   {
      m_name=name;
      m_filter=filter;
   }

   @Override
   public MailHandler getHandler(String send_to,DBConnection db)
   {
      if(m_name.equals(send_to))
         return new MailHandler(m_name).setPeopleFilter(m_filter);
      else
         return null;
   }

   @Override
   public void writeSendToOptions(String selected_value,DBConnection db
    ,HTMLWriter writer)
    throws IOException
   {
      writer.option(m_name,m_name,m_name.equals(selected_value));
   }
}
