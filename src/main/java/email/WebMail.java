/*
 * Shows an IMAP INBOX read-only in the site: a list of messages, one message, or one part of a
 * message as a download. Every display opens its own connection through connect, using the site
 * settings, and closes the folder and store when done. Parts are addressed in one of two ways: by
 * a path of body-part indexes, which writePart puts into URLs through buildURL and writeFile
 * follows back down, or by a Content-ID for images that HTML bodies reference as cid:.
 */
package email;

import db.DBConnection;
import db.Module;
import db.Request;
import db.Settings;
import db.Site;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

import web.HTMLWriter;

public class WebMail extends Module
{
   /**
    * Turns a message number and part path into a relative link: message 5 with path [1,0] gives
    * "?cmd=get_file&message=5&path=1,0".
    */
   private static String buildURL(String message_id,List<Integer> path)
   {
      StringBuilder url=new StringBuilder();

      url.append("?cmd=get_file&message=");
      url.append(message_id);
      url.append("&path=");

      for(int i=0;i<path.size();i++)
      {
         if(i>0)
            url.append(',');

         url.append(path.get(i));
      }

      return url.toString();
   }

   private Site m_site;

   /**
    * The store is IMAP and the folder is opened READ_ONLY, so showing messages does not change
    * their flags. The caller owns the returned folder and must close both it and its store.
    */
   private Folder connect()
   {
      Properties props=new Properties();
      Settings settings=m_site.getSettings();

      props.put("mail.smtp.host",settings.getString("smtp"));

      Session session=Session.getInstance(props,null);

      try
      {
         Store store=session.getStore("imap");

         store.connect(settings.getString("webmail host"),
          settings.getString("webmail username"),settings.getString("webmail password"));

         Folder folder=store.getFolder("INBOX");

         folder.open(Folder.READ_ONLY);

         return folder;
      }
      catch(MessagingException e)
      {
         throw new RuntimeException(e);
      }
   }

   @Override
   public void init(Site site,DBConnection db)
   {
      m_site=site;
   }

   @Override
   public boolean handleRequest(Request request) throws IOException
   {
      // The base Module gets the first chance to handle the request.
      if(super.handleRequest(request))
         return true;

      String message_id=request.getParameter("message");

      if(message_id!=null)
      {
         String path_parameter=request.getParameter("path");
         String cid=request.getParameter("cid");

         // A path or cid parameter means a single part is streamed as a download instead of a
         // page.
         if(path_parameter!=null||cid!=null)
         {
            try
            {
               Folder folder=connect();
               Message message=folder.getMessage(Integer.parseInt(message_id));

               // Looks up the body part whose Content-ID is the cid in angle brackets; the
               // top-level content is cast to MimeMultipart.
               if(cid!=null)
                  writeFile(((MimeMultipart)message.getContent()).getBodyPart("<"+cid+">"),request);
               else
               {
                  // A path such as "1,0" becomes {1,0}, meaning body part 1 of the message and
                  // then part 0 inside that part.
                  String[] indexes=path_parameter.split(",");
                  int[] path=new int[indexes.length];

                  for(int j=0;j<indexes.length;j++)
                     path[j]=Integer.parseInt(indexes[j]);

                  writeFile(message,path,0,request);
               }
               folder.close(false);
               folder.getStore().close();
               return true;
            }
            catch(MessagingException e)
            {
               throw new RuntimeException(e);
            }
         }

         request.site.writePageOpen("",request);
         writeMessage(message_id,request.writer);
         request.close();
      }
      else
      {
         request.response.setContentType("text/html");
         request.site.writePageOpen("",request);
         writeMessageList(request.writer);
         request.close();
      }

      return true;
   }

   /**
    * Sets the response content type without its parameters and streams the part as an attachment
    * under its file name; "image/png; name=a.png", for example, becomes "image/png". A
    * MessagingException is passed to request.abort.
    */
   public static void writeFile(Part body_part,Request request) throws IOException
   {
      try
      {
         String content_type=body_part.getContentType();

         System.out.println(content_type);

         int index=content_type.indexOf(';');

         if(index!=-1)
            content_type=content_type.substring(0,index);

         request.response.setContentType(content_type);
         request.response.setHeader("Content-Disposition",
          "attachment;filename="+body_part.getFileName());
         request.writer.write(body_part.getInputStream());
      }
      catch(MessagingException e)
      {
         request.abort(e);
      }
   }

   /**
    * Descends one multipart level per call: path[depth] picks the body part at this level, and the
    * last index is streamed. Every level before the last must be multipart, or the cast throws
    * ClassCastException.
    */
   public static void writeFile(Part part,int[] path,int depth,Request request)
    throws IOException
   {
      try
      {
         Multipart multipart=(Multipart)part.getContent();
         BodyPart body_part=multipart.getBodyPart(path[depth]);

         if(depth<path.length-1)
            writeFile(body_part,path,depth+1,request);
         else
            writeFile(body_part,request);
      }
      catch(MessagingException e)
      {
         throw new RuntimeException("WebMail.writeFile",e);
      }
   }

   /**
    * Keeps only the content inside <body>, or the whole text if no body tag matches, then points
    * each "cid: reference at this module's get_file command. For message 7, "cid:img1 becomes
    * "?cmd=get_file&message=7&cid=img1.
    */
   private static void writeHTML(Part part,String message_id,HTMLWriter writer)
    throws IOException
   {
      try
      {
         StringBuilder html=new StringBuilder(part.getContent().toString());
         Pattern pattern=Pattern.compile(".*<\\s*body[^>]*>(.*)<\\s*/\\s*body\\s*>.*"
          ,Pattern.DOTALL);
         Matcher matcher=pattern.matcher(html.toString());

         if(matcher.find())
         {
            html.setLength(0);
            html.append(matcher.group(1));
         }

         int index=html.indexOf("\"cid:");

         // The next search starts at index+5, which falls inside the inserted query text; that
         // text holds no quoted cid:, so a reference is never rewritten twice.
         for(;index!=-1;index=html.indexOf("\"cid:",index+5))
         {
            html.replace(index+1,index+5,
             "?cmd=get_file&message="+message_id+"&cid=");
         }

         // the sender's HTML without scripts, styles or other active content; relative links (the cid URLs) stay
         writer.write(Jsoup.clean(html.toString(),"http://localhost/",Safelist.relaxed().preserveRelativeLinks(true),
          new Document.OutputSettings().prettyPrint(false)));
      }
      catch(MessagingException e)
      {
         throw new RuntimeException("WebMail.writeHTML",e);
      }
   }

   /**
    * Writes a one-column table of sent date, first From address, subject and body; the body starts
    * with an empty part path.
    */
   private void writeMessage(String message_id,HTMLWriter writer)
    throws IOException
   {
      Folder folder=connect();

      try
      {
         Message message=folder.getMessage(Integer.parseInt(message_id));

         writer.write("<table border=\"1\">");
         writer.write("<tr><td>");
         writer.write(message.getSentDate());
         writer.write("</td></tr><tr><td>");
         writer.write(HTMLWriter.escapeHTML(message.getFrom()[0].toString()));
         writer.write("</td></tr><tr><td>");
         writer.write(HTMLWriter.escapeHTML(message.getSubject()));
         writer.write("</td></tr><tr><td>");
         writePart(message,message_id,new ArrayList<Integer>(),writer);
         writer.write("</td></tr></table>");
         folder.close(false);
         folder.getStore().close();
      }
      catch(MessagingException e)
      {
         throw new RuntimeException(e);
      }
   }

   /**
    * One row per message: sent date, first sender, the message's content stream escaped line by
    * line with <br /> breaks, and the subject linked by message number, which folder.getMessage
    * resolves on the next request.
    */
   private void writeMessageList(HTMLWriter writer) throws IOException
   {
      try
      {
         Folder folder=connect();
         Message[] messages=folder.getMessages();

         writer.write("<table border=\"1\">");

         for(Message message : messages)
         {
            writer.write("<tr><td>");
            writer.write(message.getSentDate());
            writer.write("</td><td>");
            writer.write(HTMLWriter.escapeHTML(message.getFrom()[0].toString()));
            writer.write("</td><td>");

            BufferedReader br=new BufferedReader(
             new InputStreamReader(message.getInputStream()));
            StringBuilder sb=new StringBuilder();

            String line=null;

            while((line=br.readLine())!=null)
               sb.append(HTMLWriter.escapeHTML(line)+"<br />");

            br.close();
            writer.write(sb.toString());
            writer.write("</td><td>");
            writer.a(HTMLWriter.escapeHTML(message.getSubject()),"?message="+message.getMessageNumber());

            writer.write("</td></tr>");
         }

         folder.close(false);
         folder.getStore().close();
         writer.write("</table>");
      }
      catch(MessagingException e)
      {
         throw new RuntimeException(e);
      }
   }

   /**
    * Renders a part according to its content type. path holds the body-part indexes from the
    * message down to this part, so buildURL can address it later.
    */
   public static void writePart(Part part,String message_id
    ,ArrayList<Integer> path,HTMLWriter writer)
    throws IOException
   {
      try
      {
         String disposition=part.getDisposition();
         String type=part.getContentType().toLowerCase();

         if(type.startsWith("multipart"))
         {
            Multipart multipart=(Multipart)part.getContent();

            // For alternatives the first text/html part wins; only when none exists is each
            // text/plain part written. These children add nothing to path, because they are
            // rendered inline and need no URL.
            if(type.startsWith("multipart/alternative"))
            {
               // look for html first
               int count=multipart.getCount();

               for(int i=0;i<count;i++)
               {
                  BodyPart body_part=multipart.getBodyPart(i);

                  type=body_part.getContentType().toLowerCase();

                  if(type.startsWith("text/html"))
                  {
                     writeHTML(body_part,message_id,writer);
                     return;
                  }
               }

               // if no html, use text
               count=multipart.getCount();

               for(int i=0;i<count;i++)
               {
                  BodyPart body_part=multipart.getBodyPart(i);

                  type=body_part.getContentType().toLowerCase();

                  if(type.startsWith("text/plain"))
                  {
                     writer.write("<pre>");
                     writer.write(HTMLWriter.escapeHTML(body_part.getContent().toString()));
                     writer.write("</pre>");
                  }
               }
            }
            else
            {
               int count=multipart.getCount();

               for(int i=0;i<count;i++)
               {
                  // The index is pushed before the child is written and popped after it, so each
                  // sibling sees the right path.
                  path.add(i);
                  writePart(multipart.getBodyPart(i),message_id,path,writer);
                  path.remove(path.size()-1);
               }
            }
         }
         else if(part instanceof InputStream)
         {
            writer.write("======InputStream: "+
             part.getClass().getSimpleName()+"======<br />");
         }
         else if(disposition!=null&&disposition.toLowerCase().startsWith("attachment"))
         {
            if(type.startsWith("image"))
               writer.img(buildURL(message_id,path),null);
            else
            {
               writer.br();
               writer.write("attachment: ");
               writer.a(part.getFileName(),buildURL(message_id,path));
            }
         }
         else if(type.startsWith("image"))
         {
            // An image with a Content-ID is skipped here, since an HTML part shows it through its
            // cid link; only images without one are drawn by path.
            MimePart mp=(MimePart)part;
            
            if(mp.getContentID()==null)
               writer.img(buildURL(message_id,path),null);
         }
         else if(type.startsWith("text/plain"))
         {
            writer.write("<pre>");
            writer.write(HTMLWriter.escapeHTML(part.getContent().toString()));
            writer.write("</pre>");
         }
         else if(type.startsWith("text/html"))
            writeHTML(part,message_id,writer);
         else
         {
            // Any other content type is offered as a download link.
            writer.br();
            writer.write("attachment: ");
            writer.a(part.getFileName(),buildURL(message_id,path));
         }
      }
      catch(MessagingException e)
      {
         throw new RuntimeException("WebMail.writePart",e);
      }
   }
}
