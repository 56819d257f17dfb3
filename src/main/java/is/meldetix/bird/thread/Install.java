/*
 * Registers the schedule manager component with the Bird platform. install creates the bird_thread
 * table, a private page type, four elements mapped to this package's web classes, two stored files
 * and three admin pages, then passes install.xml to BirdInstallHelper. start wraps the session
 * database in a ThreadDataStoreImpl and gives it to ThreadManager before starting the manager;
 * stop and refresh only forward to ThreadManager. The static lang bundle is loaded by install and
 * start and read by WebLang, so one of them must run before WebLang renders. uninstall deletes the
 * elements, pages, page type, files and a menu by name and does not drop the table.
 */
package is.meldetix.bird.thread;

import is.meldetix.bird.BirdComponentBase;
import is.meldetix.bird.BirdDatabase;
import is.meldetix.bird.BirdElement;
import is.meldetix.bird.BirdException;
import is.meldetix.bird.BirdFile;
import is.meldetix.bird.BirdPage;
import is.meldetix.bird.BirdPageType;
import is.meldetix.bird.BirdSession;
import is.meldetix.bird.core.BirdInstallHelper;
import is.meldetix.bird.core.BirdUtil;
import is.meldetix.thread.ThreadDataStore;
import is.meldetix.thread.ThreadManager;
import is.meldetix.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

/**
 * This class defines the Thread component.
 */
public final class Install extends BirdComponentBase {
  /**
   * Name and version returned by getInfo; filled once by the static block and shared by every
   * instance.
   */
  private final static Properties info = new Properties();

  static {
    info.put("name", "Bird:Schedule Manager");
    info.put("version", "1.2.0");
  }

  /**
   * Component information
   */
  public Properties getInfo() {
    return info;
  }

  /**
   * Language bundle shared with WebLang. It is null until install or start has run, and each call
   * replaces it with the bundle for that session's locale, so the most recent caller's locale is
   * used.
   */
  static ResourceBundle lang;

  public final void install(BirdSession context) throws BirdException {
    lang = ResourceBundle.getBundle("is.meldetix.bird.thread.bird_thread", context.getLocale());
    BirdDatabase db = context.getDatabase();

    InputStream is = null;
    Document doc = null;

    try {
      /* Database table */
      Hashtable columns = new Hashtable();

      // Column types are plain SQL type strings keyed by column name.
      try {
        columns.put("id", "VARCHAR(64)");
        columns.put("name", "VARCHAR(255)");
        columns.put("server", "VARCHAR(255)");
        columns.put("parameters", "LONG VARCHAR");
        columns.put("type", "VARCHAR(50)");
        columns.put("datapump", "VARCHAR(255)");
        columns.put("classname", "VARCHAR(255)");
        columns.put("enabled", "CHAR(1)");
        columns.put("run", "VARCHAR(20)");
        columns.put("start", "TIME");
        columns.put("startdate", "DATE");
        columns.put("enddate", "DATE");
        columns.put("seconds", "INTEGER");
        columns.put("minutes", "INTEGER");
        columns.put("hours", "INTEGER");
        columns.put("day", "INTEGER");
        columns.put("loglevel", "CHAR(1)");
        columns.put("logconsole", "CHAR(1)");
        columns.put("email", "VARCHAR(100)");
        columns.put("sms", "VARCHAR(50)");
        columns.put("log", "CLOB");
        columns.put("lastrun", "TIMESTAMP");
        columns.put("mailserver", "VARCHAR(100)");
        columns.put("mailresult", "CHAR(1)");
        columns.put("modified", "TIMESTAMP");
        columns.put("modified_by", "VARCHAR(100)");

        // A BirdException from createTable is ignored, so the rest of the install still runs when
        // the table cannot be created.
        db.createTable("bird_thread", columns);
      } catch (BirdException ignore) {
      }

      /* Pagetype */
      BirdPageType pagetype = db.createPageType();

      pagetype.put("isprivate", "1");
      pagetype.put("name", "bird:thread");
      // Names bird:thread_lang, the element registered below with WebLang, as this page type's
      // element.
      pagetype.put("elements", "bird:thread_lang");
      pagetype.put("head", Util.getResourceString(this, "files/pagetype_head.html"));
      pagetype.put("body", Util.getResourceString(this, "files/pagetype_body.html"));
      pagetype.save();

      /* Elements */
      BirdElement element = db.createElement();

      // One element object is reused for all four saves. Each put overwrites name and classname,
      // and isprivate set here carries over unchanged to the next three saves.
      element.put("name", "bird:threadlist");
      element.put("classname", WebThreadList.class.getName());
      element.put("isprivate", "1");
      element.save();

      element.put("name", "bird:thread");
      element.put("classname", WebThread.class.getName());
      element.save();

      element.put("name", "bird:thread_lang");
      element.put("classname", WebLang.class.getName());
      element.save();

      element.put("name", "bird:log");
      element.put("classname", WebLog.class.getName());
      element.save();

      /* File */
      {
        BirdFile file = db.createFile();
        String filename = "thread.js";

        file.put("name", "bird/thread");
        file.put("filename", filename);

        // The resource path is relative to this class's package. The stream becomes the file body
        // and is closed after save, so save must consume it first.
        InputStream in = getClass().getResourceAsStream("files/" + filename);
        file.put("body", in);
        file.put("isprivate", "1");
        file.save();
        in.close();
      }

      /* File */
      {
        BirdFile file = db.createFile();
        String filename = "kicked.gif";

        file.put("name", "bird/kicked");
        file.put("filename", filename);

        InputStream in = getClass().getResourceAsStream("images/" + filename);
        file.put("body", in);
        file.put("isprivate", "1");
        file.save();
        in.close();
      }

      /* Page: Threads */
      {
        BirdPage page = db.createPage();

        page.put("isprivate", "1");
        // The alias bird:threadlist is the name WebThread and WebLog pass to setRedirectPage.
        page.put("name", "admin/bird_threads.html");
        page.put("alias", "bird:threadlist");
        page.put("elements", "bird:threadlist");
        page.put("title", "Schedule Manager");
        page.put("pagetype", "bird:thread");
        page.put("body", getFileContents("threads.html"));
        page.save();
      }

      /* Page: Thread */
      {
        BirdPage page = db.createPage();

        page.put("isprivate", "1");
        page.put("name", "admin/bird_thread.html");
        page.put("alias", "bird:thread");
        page.put("elements", "bird:thread");
        page.put("title", "Thread");
        page.put("pagetype", "bird:thread");
        page.put("body", getFileContents("thread.html"));
        page.save();
      }

      /* Page: Log */
      {
        BirdPage page = db.createPage();

        page.put("isprivate", "1");
        page.put("name", "admin/bird_log.html");
        page.put("alias", "bird:log");
        page.put("elements", "bird:log");
        page.put("title", "Log");
        page.put("pagetype", "bird:thread");
        page.put("body", getFileContents("log.html"));
        page.save();
      }
      // install.xml is parsed with dom4j, and any parse failure becomes a BirdException. The
      // finally block closes the stream whether or not parsing succeeded.
      try {
        is = getClass().getResourceAsStream("install.xml");
        SAXReader xml = new SAXReader();
        doc = xml.read(is);
      } catch (Exception e) {
        throw new BirdException("Could not read the install.xml", e);
      } finally {
        try {
          if (is != null)
            is.close();
        } catch (Exception e) {
          throw new BirdException(e);
        }
      }

      // The helper receives the parsed document, the bundle just loaded and this component. It
      // runs only after the table, elements, files and pages above have been saved.
      BirdInstallHelper installHelper = new BirdInstallHelper(doc, lang, this);

      installHelper.Install(context, db);
    } catch (IOException e) {
      throw new BirdException(e);
    }
  }

  public final void start(BirdSession context) throws BirdException {
    // lang is reloaded here because it is null in a fresh class load and start can run without
    // install.
    lang = ResourceBundle.getBundle("is.meldetix.bird.thread.bird_thread", context.getLocale());
    ThreadDataStore ds = new ThreadDataStoreImpl(context.getDatabase());

    // The store is set before start, so ThreadManager already has its source of thread rows when
    // it starts.
    ThreadManager.setDataStore(ds);
    ThreadManager.start();
  }

  public final void stop(BirdSession context) throws BirdException {
    ThreadManager.stop();
  }

  public final void refresh(BirdSession context) throws BirdException {
    ThreadManager.refresh();
  }

  public final void uninstall(BirdSession context) throws BirdException {
    BirdDatabase db = context.getDatabase();

    BirdUtil.deleteElement(db, "bird:threadlist");
    BirdUtil.deleteElement(db, "bird:thread");
    BirdUtil.deleteElement(db, "bird:log");
    BirdUtil.deleteElement(db, "bird:thread_lang");

    BirdUtil.deletePage(db, "bird:thread");
    BirdUtil.deletePage(db, "bird:threadlist");
    BirdUtil.deletePage(db, "bird:log");

    // The page type is removed after the three pages that use it.
    BirdUtil.deletePageType(db, "bird:thread");
    BirdUtil.deleteFile(db, "bird/thread");
    BirdUtil.deleteFile(db, "bird/kicked");

    BirdUtil.deleteMenu(db, "bird:threads");
  }

  /**
   * Reads a resource from files/ one byte at a time. Each byte is cast to a char of the same code,
   * for example byte 65 becomes 'A', and the collected text is returned.
   */
  private final String getFileContents(String filename) throws BirdException {
    StringWriter out = new StringWriter();

    try {
      InputStream in = getClass().getResourceAsStream("files/" + filename);

      for (int c = in.read(); c != -1; c = in.read())
        out.write((char) c);

      in.close();
    } catch (IOException e) {
      throw new BirdException(e);
    }

    return out.toString();
  }
}
