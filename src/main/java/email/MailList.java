/*
 * Keeps one mailing list, loaded from its mail_lists row, and archives each posted message as a
 * row of the per-list table "ml_<id>". Each message body is stored in one of two places, chosen by
 * m_store_on_disk: the row's message column, or a file in m_dir named by the row id. Both
 * constructors load the fields first and then call getDir, because the directory path depends on
 * the loaded id and flag. loadMessage and search read from whichever store is active, and
 * moveMessagesToDisk moves bodies from the column to files and sets the flag. getRecipients and
 * writeSubscribers read members linked through mail_lists_people plus the extra addresses in
 * subscribers.
 */
package email;

import db.DBConnection;
import db.DBField;
import db.DBObject;
import db.NameValuePairs;
import db.Request;
import db.Site;
import db.View;
import db.ViewState;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import web.HTMLWriter;
import web.NavList;
import web.Util;

public class MailList
{
   /**
    * Directory for message files, built by getDir from the site's base file path, "mail" and the
    * list id; it is set even when bodies stay in the database.
    */
   private String m_dir;
   @DBField private int m_id;
   @DBField private String m_name;
   @DBField private String m_send_to;
   private Site m_site;
   /**
    * When true, bodies live in files named by their ml_<id> row id and the message column is left
    * unset.
    */
   @DBField private boolean m_store_on_disk;

   public MailList(int id,Site site,DBConnection db)
   {
      m_site=site;
      DBObject.load(this,"mail_lists","id="+id,db);
      m_dir=getDir();
   }

   public MailList(String name,Site site,DBConnection db)
   {
      m_site=site;
      // The name is escaped because it is placed inside a quoted literal of the where clause.
      DBObject.load(this,"mail_lists","name='"+DBConnection.escape(name)+"'",db);
      m_dir=getDir();
   }

   /**
    * The file can be written only after the insert, because its name is the id returned by
    * db.insert; in database mode the body is instead stored with a "From \n" prefix in the same
    * row.
    */
   public void archive(String name,String subject,String message,DBConnection db)
   {
      NameValuePairs name_value_pairs=new NameValuePairs();

      name_value_pairs.set("sender",name);

      if(subject!=null)
         name_value_pairs.set("subject",subject);

      if(!m_store_on_disk)
         name_value_pairs.set("message","From \n"+message);
      
      // The arrival time is the server clock shifted by the site's hour difference, e.g. 14:00
      // with a difference of -3 is stored as 11:00.
      Calendar calendar=Calendar.getInstance();
      int diff_hours=m_site.getDiffHours();
      
      if(diff_hours!=0)
         calendar.add(Calendar.HOUR_OF_DAY,diff_hours);

      name_value_pairs.setDateTime("arrived",calendar);
      int id=db.insert("ml_"+m_id,name_value_pairs);

      if(m_store_on_disk)
         storeMessage(message,id);
   }

   /**
    * The directory is created only in disk mode and only if missing, and setWritable(true,false)
    * grants write access to all users, not just the owner; the path is returned in both modes.
    */
   private String getDir()
   {
      String dir_path=m_site.getBaseFilePath().append("mail"
       ).append(m_id).toString();

      if(m_store_on_disk)
      {
         File dir=new File(dir_path);

         if(!dir.exists())
         {
            dir.mkdirs();
            dir.setWritable(true,false);
         }
      }

      return dir_path;
   }

   public int getId()
   {
      return m_id;
   }

   public String getName()
   {
      return m_name;
   }

   /**
    * Gathers emails of linked people and of standalone subscribers, skipping NULLs in SQL. A
    * malformed address is left out and reported by mail, with its stack trace, from the list's own
    * address at the site domain, so one bad entry does not stop the others.
    */
   public InternetAddress[] getRecipients(DBConnection db)
   {
      ArrayList<InternetAddress> recipients=new ArrayList<InternetAddress>();
      List<String> addresses=db.readValues(
       "SELECT email FROM people JOIN mail_lists_people"+
       " ON (people.id=mail_lists_people.people_id)"+
       " WHERE email IS NOT NULL AND mail_lists_id="+m_id);

      addresses.addAll(db.readValues(
       "SELECT email FROM subscribers"+
       " WHERE email IS NOT NULL AND mail_lists_id="+m_id));

      for(String address : addresses)
      {
         try
         {
            recipients.add(new InternetAddress(address));
         }
         catch(AddressException e)
         {
            StringWriter sw=new StringWriter();
            e.printStackTrace(new PrintWriter(sw));

            new Mail(m_site).send(
             m_name+"@"+m_site.getDomain(),"admin@mail.example",
             "AddressException in MailList.getRecipients()",
             m_site.getDisplayName()+"\n"+
             address+"\n"+
             e.toString()+"\n"+
             sw.toString(),false);
         }
      }

      return recipients.toArray(new InternetAddress[recipients.size()]);
   }

   /**
    * In disk mode it delegates with a null ResultSet, since only the id is needed for the file
    * path; otherwise the id is trimmed and parsed as an int, so a non-numeric id throws
    * NumberFormatException before any query runs.
    */
   public String loadMessage(String message_id,DBConnection db)
    throws SQLException
   {
      if(m_store_on_disk)
         return loadMessage(message_id,(ResultSet)null);
      else
      {
         ResultSet rs=db.select("message","ml_"+m_id,"id="+Integer.parseInt(message_id.trim()));

         rs.next();
         String message=rs.getString(1);
         // Closing the statement releases the query's resources once the single value has been
         // read.
         rs.getStatement().close();
         
         return message;
      }
   }

   /**
    * In database mode this reads the "message" column from the row where the caller has already
    * positioned rs. In disk mode rs is ignored and the file is read line by line.
    */
   public String loadMessage(String message_id,ResultSet rs)
    throws SQLException
   {
      if(m_store_on_disk)
      {
         StringBuilder sb=new StringBuilder();

         try
         {
            BufferedReader br=new BufferedReader(new FileReader(
             m_dir+File.separator+message_id));
            String line=br.readLine();

            while(line!=null)
            {
               // A newline goes only between lines, so a file holding "a\nb\n" comes back as
               // "a\nb".
               if(sb.length()>0)
                  sb.append('\n');

               // These patterns match literal backslash sequences, not control characters. The
               // two-character pair backslash-r backslash-n is replaced first; otherwise its
               // backslash-n half would be turned into a newline and leave a stray backslash-r.
               sb.append(line.replaceAll("\\\\r\\\\n","\n"
                ).replaceAll("\\\\n","\n"
                ).replaceAll("\\\\t","\t"));
               line=br.readLine();
            }

            br.close();
         }
         catch(IOException e)
         {
            throw new RuntimeException(e);
         }
         
         return sb.toString();
      }
      else
         return rs.getString("message");
   }

   /**
    * Each non-null body is written to a file named by its id. Only afterwards are the columns
    * cleared and store_on_disk set in mail_lists. This object's m_store_on_disk keeps its old
    * value; a MailList loaded later sees the new flag.
    */
   public void moveMessagesToDisk(Request request) throws IOException
   {
      // create directory
      new File(m_dir).mkdirs();

      // loop over messages and write files
      try
      {
         // Only the ids are selected here, and each body is then fetched by its own query inside
         // the loop.
         ResultSet rs=request.db.select(
          "SELECT id FROM ml_"+m_id+" WHERE message IS NOT NULL");

         while(rs.next())
         {
            String id=rs.getString(1);
            BufferedWriter bw=new BufferedWriter(new FileWriter(
             m_dir+File.separator+id));

            bw.write(request.db.lookupString(
             "SELECT message FROM ml_"+m_id+" WHERE id="+id));
            bw.close();
         }

         rs.getStatement().close();
      }
      catch(SQLException e)
      {
         // On an SQL error the message goes to the response and the method returns before the
         // updates, so no database body is cleared.
         request.writer.write(e.toString());
         return;
      }

      // clear database records and set flag
      request.db.update("ml_"+m_id,"message=NULL",null);
      request.db.update("mail_lists","store_on_disk=true","id="+m_id);
   }

   /**
    * Splits the search on single spaces, shows what is searched for, builds an SQL filter over
    * subject and/or message, stores it as the view state of ml_<id>, and renders that view. Empty
    * tokens, e.g. from double spaces, are skipped when building clauses.
    */
   public void search(String search,boolean all,boolean subject,boolean message
    ,Request request)
    throws IOException
   {
      // display what is being searched for
      HTMLWriter writer=request.writer;

      writer.write("messages that contain");

      String[] tokens=search.split(" ");

      // tokens.length counts empty tokens too: "a  b" splits into "a", "" and "b", which still
      // gives the all/any wording.
      if(tokens.length>1)
      {
         writer.write(all ? " all" : " any");
         writer.write(" of the following words: ");
      }
      else
         writer.write(": ");

      writer.write(HTMLWriter.escapeHTML(search));
      writer.write("<br />");

      // put together where clause
      search=DBConnection.escape(search);

      StringBuilder filter=new StringBuilder();

      // Each non-empty token becomes a contains test joined by AND or OR. For "foo bar" with
      // all=false this gives (subject ILIKE '%foo%' OR subject ILIKE '%bar%').
      if(subject)
      {
         filter.append('(');

         int num_tokens=0;

         for(String token : tokens)
         {
            if(token.length()>0)
            {
               if(num_tokens!=0)
                  filter.append(all ? " AND " : " OR ");

               filter.append("subject ILIKE ");
               token=DBConnection.escape(token);

               // A token containing % is written as an E'' literal with the percent
               // backslash-escaped, so it matches a literal percent sign: "50%" becomes
               // E'%50\\%%', which LIKE reads as %50\%%.
               if(token.indexOf('%')!=-1)
               {
                  filter.append("E'%");
                  filter.append(token.replace("%","\\\\%"));
               }
               else
               {
                  filter.append("'%");
                  filter.append(token);
               }

               filter.append("%'");
               num_tokens++;
            }
         }

         filter.append(')');
      }

      if(message)
      {
         // The message clause is always joined to the subject clause with OR, whatever the value
         // of all.
         filter.append(filter.length()==0 ? '(' : " OR (");

         if(!m_store_on_disk)
         {
            int num_tokens=0;

            for(String token : tokens)
            {
               if(token.length()>0)
               {
                  if(num_tokens!=0)
                     filter.append(all ? " AND " : " OR ");

                  filter.append("message ILIKE ");
                  token=DBConnection.escape(token);

                  if(token.indexOf('%')!=-1)
                  {
                     filter.append("E'%");
                     filter.append(token.replace("%","\\\\%"));
                  }
                  else
                  {
                     filter.append("'%");
                     filter.append(token);
                  }

                  filter.append("%'");
                  num_tokens++;
               }
            }
         }
         else
         {
            String ids=searchOnDisk(tokens,all);
            // In disk mode matching file names, which are row ids, become an IN list; with no
            // match, FALSE makes the filter select nothing.
            filter.append(ids.length()>0?"id IN ("+ids+")":"FALSE");
         }

         filter.append(')');
      }

      // The filter is saved under the table name, which is how the view created next picks it up.
      ViewState.setFilter("ml_"+m_id,filter.toString(),request);

      // write filtered list
      View view=request.site.newView("ml_"+m_id,request);

      view.setSelectColumnNamesTable().writeComponent();
   }

   /**
    * Lower-cases the caller's words array in place, then reads each whole file lower-cased for a
    * case-insensitive substring test. match starts as all: in all mode any missing word clears it,
    * and in any mode the first word found sets it. The result is matching file names joined by
    * commas.
    */
   private String searchOnDisk(String[] words,boolean all) throws IOException
   {
      StringBuilder ids=new StringBuilder();
      String[] files=new File(m_dir).list();

      for(int i=0;i<words.length;i++)
         words[i]=words[i].toLowerCase();

      for(String file : files)
      {
         String text=new String(Files.readAllBytes(Paths.get(
          m_dir,file))).toLowerCase();
         boolean match=all;

         for(String word : words)
         {
            if(text.indexOf(word)!=-1)
            {
               if(!all)
               {
                  match=true;
                  break;
               }
            }
            else if(all)
            {
               match=false;
               break;
            }
         }

         if(match)
         {
            if(ids.length()>0)
               ids.append(',');

            ids.append(file);
         }
      }

      return ids.toString();
   }

   /**
    * The body is written unchanged; loadMessage later turns literal backslash sequences into real
    * line breaks and tabs.
    */
   private void storeMessage(String message,int id)
   {
      try
      {
         FileWriter fw=new FileWriter(m_dir+File.separator+id);

         fw.write(message);
         fw.close();
      }
      catch(IOException e)
      {
         throw new RuntimeException(e);
      }
   }

   /**
    * Writes two sections, linked people as "first last" in name order and then extra subscriber
    * emails; each heading is written only when its query returns at least one row.
    */
   public void writeSubscribers(NavList nav_list,DBConnection db)
    throws IOException
   {
      try
      {
         ResultSet rs=db.select(
          "SELECT first,last FROM people JOIN mail_lists_people"+
          " ON (people.id=mail_lists_people.people_id)"+
          " WHERE mail_lists_id="+m_id+
          " ORDER BY first,last");

         if(rs.next())
         {
            nav_list.heading("Subscribers");

            do
            {
               nav_list.item(Util.join(" ",
                new String[]{rs.getString(1),rs.getString(2)}));
            }
            while(rs.next());
         }

         rs.getStatement().close();

         rs=db.select(
          "SELECT email FROM subscribers"+
          " WHERE mail_lists_id="+m_id);

         if(rs.next())
         {
            nav_list.heading("Additional Subscribers");

            do
               nav_list.item(rs.getString(1));
            while(rs.next());
         }

         rs.getStatement().close();
      }
      catch(SQLException e)
      {
         throw new RuntimeException(e);
      }
   }
}
