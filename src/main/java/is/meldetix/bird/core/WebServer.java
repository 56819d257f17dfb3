/*
 * Form for viewing and changing the session's server configuration. The constructor declares the
 * boolean and integer fields. queryOpen puts the config table into the form with start_date turned
 * into short text. doSave does the reverse: it turns the parameters and namespaces text fields
 * into PropertiesEx objects, hands the whole table to putConfig and redirects to bird:server.
 */
package is.meldetix.bird.core;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.BirdSession;
import is.meldetix.bird.Field;
import is.meldetix.bird.Form;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebForm;
import is.meldetix.util.PropertiesEx;
import is.meldetix.util.Util;

import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

public final class WebServer extends WebForm {
   public WebServer() {
      add(new Field("gzip", Field.BOOLEAN)); 
      add(new Field("usedoctype", Field.BOOLEAN)); 
      add(new Field("indent", Field.BOOLEAN)); 
      add(new Field("ignore_error", Field.BOOLEAN)); 
      add(new Field("debug", Field.BOOLEAN));
      add(new Field("templates", Field.INTEGER));
      add(new Field("files", Field.INTEGER));
      add(new Field("max_idle", Field.INTEGER));
      add(new Field("max_active", Field.INTEGER));
      add(new Field("max_wait", Field.INTEGER));
      add(new Field("abandoned_timeout", Field.INTEGER));
      add(new Field("log_level", Field.INTEGER));
      add(new Field("webservice", Field.BOOLEAN));
      add(new Field("cp1252", Field.BOOLEAN));
   }

   public final boolean queryOpen(WebContext context, Form data) throws BirdException {
      BirdSession bc = context.getSession();
      Hashtable h = bc.getConfig();
      // start_date is read as a Date and stored back under the same key as its
      // Util.dateTimeToShort text before the table is given to data.put.
      Date date = (Date)h.get("start_date");
      h.put("start_date", Util.dateTimeToShort(date));
      data.put(h);
      return true;
   }

   public final void doSave(WebContext context, Form data) throws BirdException {
      BirdSession bc = context.getSession();
      Hashtable h = data.getHashtable();
      // Both entries arrive as strings. Each one is parsed by PropertiesEx and replaced in the
      // table, so putConfig receives Properties objects under these two keys.
      Properties p = new PropertiesEx((String)h.get("parameters"));
      Properties n = new PropertiesEx((String)h.get("namespaces"));
      h.put("parameters", p);
      h.put("namespaces", n);
      bc.putConfig(h);
      context.setRedirectPage("bird:server");
   }

}
