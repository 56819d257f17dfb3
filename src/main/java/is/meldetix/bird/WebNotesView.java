/*
 * Renders a Domino view as XML: a "viewentries" element with the view name and last alias, one
 * "viewcolumn" per column with name, title, alignment and width, and one "viewentry" per document
 * with its column values as text. It reuses the "notes.session" attribute when present; otherwise
 * it opens its own session and recycles it afterwards. Entries are taken in view order or, when
 * random is set, drawn without repetition, up to the count limit.
 */
package is.meldetix.bird;

import is.meldetix.util.Util;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.NotesException;
import lotus.domino.Session;
import lotus.domino.View;
import lotus.domino.ViewColumn;
import lotus.domino.ViewEntry;
import lotus.domino.ViewEntryCollection;

import org.dom4j.Element;

/**
 * Returns notes view in xml format
 */
public final class WebNotesView extends WebElementBase {
  /**
   * Shared by all instances for picking random entries.
   */
  private final static Random random = new Random();

  /**
   * Indexed by the column alignment, so 0 is left, 1 right and 2 center.
   */
  private final static String[] ALIGN = new String[] {"left","right","center"};

  public WebNotesView() {
    // Describes the parameters for the inherited param and desc fields.
    param = new Parameter[5];
    param[0] = new Parameter("server","Name of the server (Default local)");
    param[1] = new Parameter("database","Name of the database");
    param[2] = new Parameter("view","Name of the view");
    param[3] = new Parameter("count",Parameter.INTEGER,"The number of entries to return (Default all)");
    param[4] = new Parameter("random",Parameter.BOOLEAN,"Returns the result in random order");
    desc = "Returns notes view in xml format, this works for any notes view";
  }

  /**
   * Column values are paired with columns by position, so both enumerations must be in the same
   * order. Numbers with a fixed decimal setting (format type 1) get that many minimum fraction
   * digits on the shared nf2, and other numbers use the default number format. Dates follow the
   * column's date-only or time-only setting, and any other date-time setting falls back to the
   * value's own string form. Strings have each NUL turned into CR LF.
   */
  private final static void doEntry(ViewEntry ve,Element root,Vector columns,NumberFormat nf2) throws NotesException {
    if (ve.isValid()) {
      Element eve = root.addElement("viewentry");
      eve.addAttribute("unid",ve.getUniversalID());
      Enumeration valueEnum = ve.getColumnValues().elements();
      Enumeration columnEnum = columns.elements();
      while (valueEnum.hasMoreElements()) {
        Object obj = valueEnum.nextElement();
        ViewColumn vc = (ViewColumn)columnEnum.nextElement();
        Element ed = eve.addElement("entrydata");
        ed.addAttribute("name",vc.getItemName());
        if (obj instanceof Double) {
          int formatType = vc.getNumberFormat();
          // check if Define number of decimal places is used
          if (formatType == 1) {
            nf2.setMinimumFractionDigits(vc.getNumberDigits());
            obj = nf2.format((Double)obj);
          } else {
            obj = NumberFormat.getInstance().format((Double)obj);
          }
        } else if (obj instanceof DateTime)  {
          Date date = ((DateTime)obj).toJavaDate();
          int dateFmt = vc.getTimeDateFmt();
          if (dateFmt == 0) {//date only
            obj = DateFormat.getDateInstance().format(date);
          } else if (dateFmt == 1) {//Time only
            int timeFmt = vc.getTimeFmt();
            if (timeFmt == 1) {//Short Time format
              obj = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
            } else { //Hour:Minute:Second
              obj = DateFormat.getTimeInstance().format(date);
            }
          }
        } else if (obj instanceof String) { // replace \0 (Notes multiline linefeed char)
          obj = Util.replace(obj.toString(),"\0","\r\n");
        }
        ed.addElement("text").addText(obj.toString());
      }
    }
  }

  public final void doGet(WebContext context) throws BirdException {
    try {
      NumberFormat nf2 = NumberFormat.getInstance();

      String sserver = context.getParameter("server");
      boolean skip_recycle = context.getParameter("skip_recycle","").equals("1");
      boolean is_random = context.getParameter("random","").equals("1");
      String sdatabase = context.getParameter("database");
      String sview = context.getParameter("view");
      // Without a count there is effectively no limit.
      int count = context.getParameterInt("count",Integer.MAX_VALUE);

      boolean created_session = false;
      // Decided before sserver is changed to an empty string below.
      boolean thread_session = sserver == null;
      Session session = (Session)context.getAttribute("notes.session");

      if (session == null) {
        String user = context.getParameter("user");
        String password = context.getParameter("password");

        session = WebNotesSession.createSession(sserver,user,password);
        created_session = true;
      }
      try {
        // An empty server name opens the database locally.
        sserver = sserver == null ? "" : sserver;
        Database db = session.getDatabase(sserver,sdatabase);
        if (db == null) {
          throw new BirdException("Database "+sdatabase+" on server \""+sserver+"\" not found");
        }
        View view = db.getView(sview);
        if (view == null) {
          throw new BirdException("View "+sview+" not found");
        }

        Element root = context.getRootElement().addElement("viewentries");
        root.addAttribute("name",view.getName());
        Vector v = view.getAliases();
        if (v.size() > 0) {
          root.addAttribute("alias",(String)v.lastElement());
        }

        Element evc;
        Vector columns = view.getColumns();
        Enumeration columnEnum = columns.elements();
        // write columns
        while (columnEnum.hasMoreElements()) {
          ViewColumn vc = (ViewColumn)columnEnum.nextElement();
          evc = root.addElement("viewcolumn");
          evc.addElement("name").addText(vc.getItemName());
          evc.addElement("title").addText(vc.getTitle());
          evc.addElement("align").addText(ALIGN[vc.getAlignment()]);
          evc.addElement("width").addText(vc.getWidth()+"");
        }

        ViewEntryCollection eventries;
        ViewEntry ve,nentry;
        eventries = view.getAllEntries();

        int i = 0;
        // get random entry
        if (is_random) {
          // get count of all notes
          int total = eventries.getCount();
          while ((total > 0) && (i < count)) {
            // getNthEntry is 1-based, so n ranges over 1..total. Removing the chosen entry from
            // the collection and re-reading the count keeps entries from repeating; for total 3
            // and count 5, only three entries are returned.
            int n = random.nextInt(total)+1;
            ve = eventries.getNthEntry(n);
            doEntry(ve,root,columns,nf2);
            // delete entry
            eventries.deleteEntry(ve);
            if (!skip_recycle) {
              ve.recycle();
            }
            // get count of all notes
            total = eventries.getCount();
            i++;
          }
        // get all entries in sequence
        } else {
          ve = eventries.getFirstEntry();
          while ((ve != null) && (i < count)) {
            doEntry(ve,root,columns,nf2);
            nentry = ve;
            // The next entry is fetched before the current one is recycled, since the collection
            // moves on from the current entry.
            ve = eventries.getNextEntry();
            if (!skip_recycle) {
              nentry.recycle();
            }
            i++;
          }
        }
      } finally {
        // Only a session opened here is recycled; one from WebNotesSession is left for that
        // element's destroy.
        if (created_session) {
          WebNotesSession.recycle(session,thread_session);
        }
      }
    } catch (NotesException e) {
      throw new BirdException(e.text,e);
    }
  }
}
