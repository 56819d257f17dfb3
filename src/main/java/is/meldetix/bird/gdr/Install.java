/*
 * Lifecycle component that installs, starts and stops the GDR routers and holds them in static
 * state that the service and web pages share. install imports three data files and runs the
 * install helper on install.xml. start finds WEB-INF, from the "dir.web-inf" parameter or else
 * from the servlet's real path. It then makes the logs, routers and attachments folders, and
 * starts one router with its own file log for each file in routers. Last, it starts the attachment
 * cleanup thread. stop undoes this. The static helpers create, rename and delete routers, each
 * mapped to routers/<name>.xml.
 */
package is.meldetix.bird.gdr;

import is.meldetix.bird.BirdComponentBase;
import is.meldetix.bird.BirdDatabase;
import is.meldetix.bird.BirdException;
import is.meldetix.bird.BirdSession;
import is.meldetix.bird.core.BirdInstallHelper;
import is.meldetix.bird.core.BirdUtil;
import is.meldetix.log.FileLog;
import is.meldetix.log.Log;
import is.meldetix.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;

import net.gopro.gdr.Router;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

public final class Install extends BirdComponentBase {

	private static final Properties info = new Properties();
	/**
	 * A single static list shared by every caller. getRouterByName, createRouter, changeName and
	 * deleteRouter synchronize on Install.class, and getRouters returns this live list itself.
	 */
	private static List routers = new ArrayList();
	
	public static ResourceBundle lang;
	/**
	 * Package-visible so GDRService can find the attachments folder; null until start finds a
	 * location.
	 */
	static File web_inf;
	private CleanAttachmentsThread clean_thread;
	
	static {
		info.put("name", "Bird:GDR");
		info.put("version", "1.1.0");
	}

	public Properties getInfo() {
		return info;
	}
	
	public final void install(BirdSession context) throws BirdException {
		lang = ResourceBundle.getBundle("is.meldetix.bird.gdr.bird_gdr", context.getLocale());
		BirdDatabase db = context.getDatabase();
		
		// The same hide flag is passed to each of the three imports.
		boolean hide = true;
		db.importXMLData( getClass().getResourceAsStream("data/bird_element.xml"), hide );
		db.importXMLData( getClass().getResourceAsStream("data/bird_template.xml"), hide );
		db.importXMLData( getClass().getResourceAsStream("data/bird_pagetype.xml"), hide );
		
		// Read the XML:
		InputStream is = null;
		Document doc;
		try {
			is = getClass().getResourceAsStream("install.xml");
			SAXReader reader = new SAXReader();
			// The stream is closed in finally on every path; a failure to close is also wrapped in
			// a BirdException.
			doc = reader.read(is);
		} catch (Exception ex) {
			throw new BirdException("Could not read the install.xml", ex);
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception ex) {
				throw new BirdException(ex);
			}
		}
		
		BirdInstallHelper helper = new BirdInstallHelper(doc, lang, this);
		helper.Install(context, db);
	}
	
	public final void start(BirdSession context) throws BirdException {
		try {
			lang = ResourceBundle.getBundle("is.meldetix.bird.gdr.bird_gdr", context.getLocale());
			File web_path = null;
			// Get parameters:
			Properties p = context.getParameters();
			// The parameter takes precedence, and the web root is its parent: "/srv/app/WEB-INF"
			// gives web root "/srv/app".
			String dir = p.getProperty("dir.web-inf");

			if (dir != null) {
				web_inf = new File(dir);
				web_path = web_inf.getParentFile();
			} else {
				ServletContext servletcontext = context.getServletContext();
				// If neither source gives a path, web_inf keeps its earlier static value; when
				// that is null, no folders, routers or cleanup thread are set up.
				if (servletcontext != null) {
					web_path = new File(servletcontext.getRealPath("/"));
					web_inf = new File(web_path, "WEB-INF");
				}
			}
			
			// Load XML routers in the WEB-INF/routers directory
			if (web_inf != null) {
				File logdir = new File(web_inf, "logs");
				File routerdir = new File(web_inf, "routers");
				File att_dir = new File(web_inf, "attachments");
				
				if (!logdir.exists())
					logdir.mkdir();
				if (!routerdir.exists())
					routerdir.mkdir();
				if (!att_dir.exists())
					att_dir.mkdir();
				
				File f[] = routerdir.listFiles();
				if (f != null) {
					for (int i = 0; i < f.length; i++) {
						// The router and its log take the file name without extension, e.g.
						// "orders.xml" becomes "orders".
						String name = Util.changeFileExt(f[i].getName(), "");

						Log log = new FileLog(logdir, name, true);
						log.setLevel(Log.INFO);
						
						Router router = new Router(f[i], log, false);
						router.setName(name);
						router.setWebRoot(web_path.getAbsolutePath());
						routers.add(router);
						router.start();
					}
				}
				
				clean_thread = new CleanAttachmentsThread(att_dir);
				clean_thread.start();
			}
		} catch (IOException e) {
			throw new BirdException(e);
		}
	}
	
	public final void stop(BirdSession context) throws BirdException {
		Iterator i = routers.iterator();
		while (i.hasNext()) {
			Router router = (Router) i.next();
			router.stop();
		}
		// Clearing after stopping makes later lookups by name return null.
		routers.clear();
		
		clean_thread.stopThread();
	}
	
	/**
	 * Returns the first router loaded; List.get throws when none exist.
	 */
	public final static Router getRouter() {
		return (Router) routers.get(0);
	}
	
	public final static List getRouters() {
		return routers;
	}
	
	public final synchronized static Router getRouterByName(String name) {
		for (Iterator i = routers.iterator(); i.hasNext();) {
			Router r = (Router) i.next();
			if (r.getName().equals(name))
				return r;
		}
		return null;
	}
	
	/**
	 * Maps a router name to its definition file, e.g. "orders" gives WEB-INF/routers/orders.xml.
	 */
	private final static File getFile(String name) {
		return new File(web_inf, "routers/" + name + ".xml");
	}
	
	public final synchronized static Router createRouter(String name) throws IOException {
		File logdir = new File(web_inf, "logs");
		Log log = new FileLog(logdir, name, true);
		log.setLevel(Log.INFO);
		File file = getFile(name);
		// The router is saved before it is listed and started, so its definition file exists on
		// disk from the start.
		Router router = new Router(file, log, false);
		router.setName(name);
		// Uses the same web root as start, the parent of WEB-INF.
		router.setWebRoot(web_inf.getAbsoluteFile().getParent());
		router.save();
		routers.add(router);
		router.start();
		return router;
	}
	
	/**
	 * oldname must name a loaded router, or r is null and setName throws. The router is pointed at
	 * the new file before the file on disk is renamed.
	 */
	public final synchronized static void changeName(String oldname, String newname) throws IOException {
		Router r = getRouterByName(oldname);
		File f1 = getFile(oldname);
		File f2 = getFile(newname);
		r.setName(newname);
		r.setFile(f2);
		f1.renameTo(f2);
	}
	
	/**
	 * An unknown name does nothing; otherwise the router is stopped and unlisted before its file
	 * is deleted.
	 */
	public final synchronized static void deleteRouter(String name) {
		Router r = getRouterByName(name);
		if (r != null) {
			r.stop();
			routers.remove(r);
			File file = new File(web_inf, "routers/" + name + ".xml");
			file.delete();
		}
	}
	
	/**
	 * Removes the same three data sets that install imported, plus three menus.
	 */
	public final void uninstall(BirdSession context) throws BirdException {
		BirdDatabase db = context.getDatabase();
		db.removeData( getClass().getResourceAsStream("data/bird_element.xml") );
		db.removeData( getClass().getResourceAsStream("data/bird_template.xml") );
		db.removeData( getClass().getResourceAsStream("data/bird_pagetype.xml") );

		BirdUtil.deleteMenu(db, "bird:routers");
		BirdUtil.deleteMenu(db, "bird:readers");
		BirdUtil.deleteMenu(db, "bird:writers");
	}
}
