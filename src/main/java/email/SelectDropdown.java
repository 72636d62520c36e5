/*
 * Writes a "select" dropdown for a form of people checkboxes. It has all/none entries, one entry
 * for each saved list of the current user, read from people_mail_lists, and an entry that saves
 * the current checks as a new list. It then defines the JavaScript functions those entries call.
 */
package email;

import db.Feature;
import db.Request;
import db.View;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import web.Dropdown;

public class SelectDropdown extends Feature
{
   public String write(View view,Request request) throws IOException
   {
      Dropdown dropdown=new Dropdown("select","btn-xs",request.writer);

      dropdown.open();
      dropdown.aOnClick("all",
       "cb_set_all($(this).ancestor('FORM'),'db_check',true)");
      dropdown.aOnClick("none",
       "cb_set_all($(this).ancestor('FORM'),'db_check',false)");

      ResultSet rs=request.db.select(
       "SELECT * FROM people_mail_lists WHERE people_id="+
       request.getUser().getId()+" ORDER BY name");

      try
      {
         // isBeforeFirst is true only when the query returned rows, so the divider above the saved
         // lists appears only when the user has some.
         if(rs.isBeforeFirst())
            dropdown.divider();

         while(rs.next())
         {
            // people_ids is passed as a comma-separated string; cb_select splits it and checks the
            // checkbox with id "cb" plus each value that exists.
            dropdown.aOnClick(rs.getString("name"),
             "cb_select('"+rs.getString("people_ids")+"')");
         }

         rs.getStatement().close();
      }
      catch(SQLException e)
      {
         throw new RuntimeException(e);
      }

      dropdown.divider();
      dropdown.aOnClick("save currently checked people as list...","save_list(this)");
      dropdown.close();

      request.writer.scriptOpen();
      request.writer.javascriptFunction("cb_select","ids",
       "var c=ids.split(',');"+
       "for(var i=0;i<c.length;i++){var cb=$('cb'+c[i]);if(cb)cb.checked=true;}");
      // save_list prompts for a name, submits the form with cmd set to "save" and the name in the
      // list field, and on reply sets cmd back to "send", removes the dropdown element and shows a
      // confirmation.
      request.writer.javascriptFunction("save_list","a",
       "var l=prompt('enter name for list');"+
       "if(l){var f=$(a).ancestor('FORM');"+
       "f.cmd.value='save';"+
       "f.list.value=l;"+
       "send_form(a,function(t){f.cmd.value='send';var p=$('dropdown_select');if(p)p.dispose();"+
       "c_(a).replace();dialog_alert('','list saved');});}");
      request.writer.scriptClose();

      return null;
   }
}
