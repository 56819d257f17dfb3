/*
 * Runs a servlet-driven page and file server backed by a JDBC database, with one instance kept in
 * a static field for the whole application. init gathers servlet init parameters and a properties
 * file, reads the login settings from web.xml, then initEngine sets the locale, realm and a DBCP
 * connection pool, reconciles and starts the installed components, and applies the stored
 * configuration. doGet and doPost route each request: redirects for the root and admin paths,
 * database-stored files for paths containing "/files/", and otherwise an XSL page whose web
 * elements build a document that is transformed and written out. The page cache, the pool,
 * bird_config and the components map are shared by all requests. destroy stops the components and
 * closes the pool.
 */
package is.meldetix.bird;

import is.meldetix.bird.core.BirdUtil;
import is.meldetix.bird.core.Install;
import is.meldetix.io.ByteArrayOutputStreamEx;
import is.meldetix.log.Log;
import is.meldetix.log.NullLog;
import is.meldetix.log.SystemLog;
import is.meldetix.net.HttpUtil;
import is.meldetix.net.MultipartRequest;
import is.meldetix.net.ServletEntityResolver;
import is.meldetix.util.ArrayListEx;
import is.meldetix.util.HashMapEx;
import is.meldetix.util.UID;
import is.meldetix.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.apache.commons.dbcp.AbandonedConfig;
import org.apache.commons.dbcp.AbandonedObjectPool;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.commons.pool.KeyedObjectPoolFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.commons.pool.impl.StackKeyedObjectPoolFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXParseException;

/**
 * Implements BirdSession, so the engine passes itself to components, the realm and databases as
 * their session.
 */
public final class BirdEngine implements BirdSession
{
	private static final String SYS_PROTOCOL = "java.protocol.handler.pkgs";
	private static final String XML_TYPE = "application/xml";
	private static final String GENERIC_TYPE = "application/octet-stream";
	private static final String DATASTORE_FILENAME = "bird_config.properties";
	private static final String PAGE_NOT_FOUND = "Page not found";
	/**
	 * Set by initEngine and read through getInstance; it stays null until initEngine has begun.
	 */
	private static BirdEngine engine;
	/**
	 * DBCP pool registered with the PoolingDriver under ds_name; its initial limits from initPool
	 * are replaced by refreshConfig.
	 */
	private AbandonedObjectPool pool;
	/**
	 * The same object is handed to both the pool and the PoolableConnectionFactory, so the timeout
	 * that refreshConfig changes applies to both.
	 */
	private AbandonedConfig abandoned_config;
	/**
	 * Running components keyed by class name; filled by startComponents and installComponent, and
	 * read by refreshComponents and destroy.
	 */
	private HashMapEx components;
	private RequestDispatcher forward_servlet;
	/**
	 * Holds the servlet init parameters first; the properties file loaded later overwrites any key
	 * with the same name.
	 */
	Properties parameters = new Properties();
	ServletContext servletcontext;
	String ds_name;
	BirdCache cache;
	SystemLog log = new SystemLog();
	TransformerFactory transfactory;
	/**
	 * True when the container has ServletContext.getMajorVersion; doGet then wraps exceptions with
	 * their cause instead of only their message.
	 */
	boolean use_request;
	final BirdConfig bird_config = new BirdConfig();
	/**
	 * Both defaults are replaced only when web.xml is read from the servlet context and has a
	 * login-config element.
	 */
	String auth_method = "Basic";
	String realm_name = "";
	private Realm realm = new DefaultRealm();
	private Document web_xml;
	/**
	 * Request counters reported by getConfig; doGetPost increments page_hits and doFile increments
	 * file_hits.
	 */
	private long page_hits;
	private long file_hits;
	private Date started;
	private Locale locale;

	BirdEngine()
	{
		// INFO holds until initEngine applies a "log_level" property or putConfig applies the
		// stored level.
		log.setLevel(Log.INFO);
		started = new Date();
		cache = new BirdCache();
		components = new HashMapEx();
	}

	/**
	 * init must run before any request; it fills parameters, then hands them to initEngine, which
	 * sets the static instance.
	 */
	final void init(ServletConfig config) throws BirdException
	{
		// adding package name to system properties
		try
		{
			// Appends "is.meldetix.net" to any existing handler package list with '|' instead of
			// replacing it, so handlers registered by the container or other libraries keep
			// working. Without permission to write system properties the step is skipped.
			Properties p = System.getProperties();
			// Appends this package to any existing handler list with '|', so handlers registered
			// by others stay in place.
			String value = "is.meldetix.net";
			String s = p.getProperty(SYS_PROTOCOL);
			if(s != null)
			{
				value = s + '|' + value;
			}
			p.put(SYS_PROTOCOL,value);
		}
		catch(SecurityException e)
		{
			/* Ignore */
		}
		try
		{
			this.servletcontext = config.getServletContext();
			this.forward_servlet = this.servletcontext.getNamedDispatcher("ForwardServlet");
			this.use_request = getUseRequest(servletcontext);
			for(Enumeration en = config.getInitParameterNames();en.hasMoreElements();)
			{
				String n = (String)en.nextElement();
				String v = config.getInitParameter(n);
				this.parameters.put(n,v);
			}
			// Checking for custom configfile
			String filename = this.parameters.getProperty("config");
			InputStream in;
			// The "config" parameter is a file system path; without it the file is read as a web
			// application resource.
			if(filename != null)
			{
				in = new FileInputStream(filename);
			}
			else
			{
				in = servletcontext.getResourceAsStream("/WEB-INF/" + DATASTORE_FILENAME);
			}
			// Only the resource lookup can yield null; a missing file makes FileInputStream throw,
			// and that exception is wrapped below.
			if(in == null)
			{
				throw new BirdException("Configuration for datastore not found");
			}
			parameters.load(in);
			in.close();
			// Try to load web.xml directly from the file system
			String dir = parameters.getProperty("dir.web-inf");
			// When web.xml comes from "dir.web-inf", the context branch below is skipped, so the
			// login-config is not read and auth_method stays "Basic".
			if(dir != null)
			{
				File file = new File(dir,"web.xml");
				if(file.exists())
				{
					SAXReader reader = new SAXReader();
					web_xml = reader.read(file);
				}
			}
			// Try to load web.xml from the servlet context
			if(web_xml == null && servletcontext != null)
			{
				in = servletcontext.getResourceAsStream("/WEB-INF/web.xml");
				if(in != null)
				{
					SAXReader reader = new SAXReader();
					// The reader keeps its own entity resolver, wrapped by ServletEntityResolver,
					// for references inside web.xml.
					reader.setEntityResolver(new ServletEntityResolver(reader.getEntityResolver()));
					web_xml = reader.read(in);
					in.close();
					Element root = web_xml.getRootElement();
					Element login_config = root.element("login-config");
					if(login_config != null)
					{
						// elementText returns null for a missing child, hence the fallbacks to
						// "Basic" and an empty realm name.
						this.auth_method = login_config.elementText("auth-method");
						if(auth_method == null)
						{
							this.auth_method = "Basic";
						}
						this.realm_name = login_config.elementText("realm-name");
						if(realm_name == null)
						{
							this.realm_name = "";
						}
					}
				}
			}
			// Runs only after the init parameters and the properties file are both in parameters,
			// which is where initEngine reads its settings.
			initEngine(parameters);
		}
		catch(BirdException e)
		{
			// A BirdException passes through unchanged; any other exception is wrapped once, so
			// callers only see BirdException.
			throw e;
		}
		catch(Exception e)
		{
			throw new BirdException(e);
		}
	}

	/** Checks whether the container supports ServletContext.getMajorVersion */
	private final static boolean getUseRequest(ServletContext context)
	{
		try
		{
			// The return value is ignored; only whether the method exists is tested, and an older
			// servlet API throws NoSuchMethodError.
			context.getMajorVersion();
			return true;
		}
		catch(NoSuchMethodError e)
		{
			return false;
		}
	}

	public final Document getWebXML()
	{
		return this.web_xml;
	}

	private final static ServletException createServletException(Exception e)
	{
		// Uses the constructor that keeps the cause; doGet calls this only when use_request is
		// true.
		return new ServletException(e);
	}

	final void initEngine(Properties p) throws BirdException
	{
		try
		{
			// Set before anything else so that getInstance already returns this engine while the
			// realm and components are being set up.
			BirdEngine.engine = this;
			// Locale
			String loc = p.getProperty("locale");
			if(loc == null)
			{
				locale = Locale.getDefault();
			}
			else
			{
				// "is_IS" gives language "is" and country "IS"; "de" gives a language-only locale;
				// "en_US_POSIX" gives country "US_POSIX", because the split happens at the first
				// underscore.
				int pos = loc.indexOf('_');
				if(pos == -1)
				{
					locale = new Locale(loc);
				}
				else
				{
					String language = loc.substring(0,pos);
					String country = loc.substring(pos + 1);
					locale = new Locale(language,country);
				}
			}
			// End Locale
			this.ds_name = p.getProperty("ds.name");
			if(ds_name == null)
			{
				// The name is used both as the pool key in initPool and in the URL built by
				// connect.
				this.ds_name = "bird";
			}
			String log_level = p.getProperty("log_level");
			if(log_level != null)
			{
				// refreshConfig(true) leaves the level alone, so this property governs logging
				// from startup until putConfig applies the stored level.
				log.setLevel(NullLog.getLogLevel(log_level));
			}
			// Realm
			String realm_class = p.getProperty("realm.classname");
			if(realm_class != null)
			{
				// The named class needs a public no-argument constructor; a class that is not a
				// Realm fails the cast, and the exception is wrapped as a BirdException.
				this.realm = (Realm)Class.forName(realm_class).newInstance();
			}
			realm.setSession(this);
			// End Realm
			BirdDatabase db = new BirdDatabase(this,null);
			// The pool must be registered before db.connect and before refreshConfig, which
			// changes the pool's settings.
			initPool(db,p);
			Connection dc = db.connect();
			try
			{
				this.bird_config.load(dc);
				// The uninstall pass comes first: a stale row is deleted here, so install_comp
				// below finds it missing and installs the current version again. For example, a
				// stored "2.1" against a class reporting "2.2" is uninstalled, then reinstalled.
				uninstallOlderVersion(dc,Install.class.getName());
				uninstallOlderVersion(dc,"is.meldetix.bird.client.Install");
				uninstallOlderVersion(dc,"is.meldetix.bird.thread.Install");
				uninstallOlderVersion(dc,"is.meldetix.bird.datapump.Install");
				uninstallOlderVersion(dc,"is.meldetix.bird.pool.Install");
				uninstallOlderVersion(dc,"is.meldetix.bird.gdr.Install");
				uninstallOlderVersion(dc,"is.meldetix.bird.licence.Install");
				// The core component is installed with ignore_error false, so startup fails if its
				// class cannot be created; the optional modules are skipped when their classes are
				// missing.
				install_comp(dc,Install.class.getName(),false);
				install_comp(dc,"is.meldetix.bird.client.Install",true);
				install_comp(dc,"is.meldetix.bird.thread.Install",true);
				install_comp(dc,"is.meldetix.bird.datapump.Install",true);
				install_comp(dc,"is.meldetix.bird.pool.Install",true);
				install_comp(dc,"is.meldetix.bird.gdr.Install",true);
				install_comp(dc,"is.meldetix.bird.licence.Install",true);
				// Additional modules listed in "modules.install"
				String autoModules = p.getProperty("modules.install");
				if(autoModules != null)
				{
					Vector modules = Util.split(autoModules,",");
					if(modules.size() > 0)
					{
						for(Iterator it = modules.iterator();it.hasNext();)
						{
							String installClass = (String)it.next();
							log.info("Auto installing module: " + installClass);
							install_comp(dc,installClass.trim(),true);
						}
					}
				}
				// Runs after every install has created its rows and before the components are
				// started.
				db.FixDatabase(dc,log);
				this.startComponents(dc);
			}
			finally
			{
				dc.close();
			}
			// Passing true keeps the log level set from the "log_level" property.
			refreshConfig(true);
			log.info("Bird v" + Install.VERSION + " started");
		}
		catch(BirdException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new BirdException(e);
		}
	}

	private final void initPool(BirdDatabase db,Properties p) throws Exception
	{
		// Load Driver
		String driver_name = p.getProperty("ds.driver");
		// Instantiating the driver class ensures it is loaded; JDBC drivers register themselves
		// with DriverManager when loaded.
		Class c = Class.forName(driver_name);
		// Register driver
		c.newInstance();
		// Connection settings
		String connstring = p.getProperty("ds.connection");
		String user = p.getProperty("ds.user");
		String password = p.getProperty("ds.password");
		// The password is only sent when a user is given; an empty string stands in for a missing
		// password.
		if(password == null)
		{
			password = "";
		}
		Properties up = new Properties();
		if(user != null)
		{
			up.put("user",user);
			up.put("password",password);
		}
		String connProps = p.getProperty("ds.properties");
		// The format is "key,value;key,value": "ssl,true;timeout,30" adds ssl=true and timeout=30.
		// A pair without a comma throws, which stops the loop and logs an error, but the pairs
		// added before it are kept. Text after a second comma is dropped.
		if(connProps != null)
        {
			try
            {
            	String[] propPairs = connProps.split(";");
            	for (String s : propPairs)
                {
                    String[] va = s.split(",");
                    up.put(va[0], va[1]);
                }
            }
			catch(Exception ex)
            {
            	this.getLog().error("Error in \"ds.properties\" syntax");
            }
        }
		// Connections not returned within 300 seconds are taken back by the pool and logged.
		abandoned_config = new AbandonedConfig();
		abandoned_config.setLogAbandoned(true);
		abandoned_config.setRemoveAbandoned(true);
		abandoned_config.setRemoveAbandonedTimeout(300);					// timeout after which unreturned connections should be reclaimed - seconds
		pool = new AbandonedObjectPool(null,abandoned_config);				// factory (in poolConnectionFactory)
		// These limits only cover startup; refreshConfig replaces maxActive, maxIdle, maxWait and
		// the exhausted action with values from bird_config.
		pool.setMaxIdle(4);
		pool.setMaxActive(4);
		pool.setTestOnBorrow(false);
		pool.setTestOnReturn(false);
		pool.setTestWhileIdle(true);
		pool.setMaxWait(10L * 1000L);
		pool.setTimeBetweenEvictionRunsMillis(2L * 60L * 1000L);			// Run evictor every 2 minutes
		pool.setNumTestsPerEvictionRun(3);
		pool.setMinEvictableIdleTimeMillis(60L * 60L * 1000L);				// 1 hour
		pool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
		DriverManagerConnectionFactory cf = new DriverManagerConnectionFactory(connstring,up);
		// Pools prepared statements per connection, keeping up to 5 idle per key.
		KeyedObjectPoolFactory kf = new StackKeyedObjectPoolFactory(5);
		// The PoolableConnectionFactory sets itself as the pool's factory. Its arguments are no
		// validation query yet, read-only false and auto-commit true.
		PoolableConnectionFactory pcf = new PoolableConnectionFactory(cf,pool,kf,null,false,true,abandoned_config);
		// Loading the class registers the PoolingDriver with DriverManager, so getDriver can find
		// it by its URL prefix.
		Class.forName("org.apache.commons.dbcp.PoolingDriver");
		PoolingDriver pdriver = (PoolingDriver) DriverManager.getDriver("jdbc:apache:commons:dbcp:");
		pdriver.registerPool(ds_name,pool);
		// Create System tables
		db.createTables(log);
		// The validation query is set only after createTables has run; with testWhileIdle on, the
		// evictor uses it to check idle connections.
		pcf.setValidationQuery("select count(*) from bird_info");
	}
	
	// This method is called when the application shuts down
	// It stops components and deregisters JDBC drivers
	final void destroy() throws BirdException
	{
		try
		{
			// Components stop before the pool closes, so their stop methods can still get
			// connections.
			for(Enumeration e = components.elements();e.hasMoreElements();)
			{
				BirdComponent bc = (BirdComponent)e.nextElement();
				Properties p = bc.getInfo();
				bc.stop(this);
				log.debug("Stopping " + p.getProperty("name"));
			}
			PoolingDriver driver = (PoolingDriver) DriverManager.getDriver("jdbc:apache:commons:dbcp:");
			driver.closePool(ds_name);
			pool.close();
			// On tomcat, deregister JDBC drivers
			if(isTomcat(getServletContext()))
			{
				// DriverManager.getDrivers returns only drivers visible to this class loader, so
				// only those are deregistered, one failure being logged and the loop going on.
				Enumeration<Driver> drivers = DriverManager.getDrivers();
				while(drivers.hasMoreElements())
				{
					Driver drv = drivers.nextElement();
					try
					{
						DriverManager.deregisterDriver(drv);
						log.info(String.format("Deregistering JDBC driver: %s", drv.getClass().getCanonicalName()));
					}
					catch (SQLException ex)
					{
						log.info(String.format("Error deregistering JDBC driver %s", drv.getClass().getCanonicalName()));
					}
				}
			}
			log.info("Bird stopped");
		}
		catch(BirdException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new BirdException(e);
		}
	}

	public final static BirdEngine getInstance()
	{
		return engine;
	}

	final Connection connect() throws SQLException
	{
		// Borrows from the pool registered under ds_name; callers close the connection to give it
		// back, as the callers here do in finally blocks.
		return DriverManager.getConnection("jdbc:apache:commons:dbcp:" + ds_name);
	}

	public final Realm getRealm()
	{
		return realm;
	}

	final String getMetaGenerator()
	{
		return "Bird v" + Install.VERSION;
	}

	/**
	 * Acts only when bird_comp has no row for classname. It creates the component, calls install,
	 * then records a new id with the name, class name and version from getInfo. It does not start
	 * the component. The result is null when the component is already installed, or when its class
	 * cannot be created and ignore_error is true.
	 */
	private final BirdComponent install_comp(Connection dc,String classname,boolean ignore_error) throws Exception
	{
		if(!isComponentInstalled(dc,classname))
		{
			BirdComponent c;
			try
			{
				Class cc = Class.forName(classname);
				c = (BirdComponent)cc.newInstance();
			}
			catch(Exception e)
			{
				if(ignore_error)
				{
					return null;
				}
				// Rethrows the original exception so that a core component that cannot be loaded
				// aborts startup.
				throw e;
			}
			c.install(this);
			Properties p = c.getInfo();
			Hashtable h = new Hashtable();
			h.put("id",UID.getUID());
			h.put("name",p.getProperty("name"));
			h.put("classname",c.getClass().getName());
			h.put("version",p.getProperty("version"));
			BirdUtil.insert(dc,"bird_comp",h);
			log.info("Installing: " + p.getProperty("name"));
			return c;
		}
		return null;
	}

	/**
	 * Installs at runtime: a newly installed component is started and added to components. An
	 * already installed one is left as it is, without error.
	 */
	public final void installComponent(String classname) throws BirdException
	{
		try
		{
			Connection dc = connect();
			try
			{
				BirdComponent c = install_comp(dc,classname,false);
				if(c != null)
				{
					c.start(this);
					components.put(classname,c);
				}
			}
			finally
			{
				dc.close();
			}
		}
		catch(Exception e)
		{
			throw new BirdException(e);
		}
	}

	// Uninstalls the component if its installed version differs from the class version
	// or if the class cannot be loaded
	private final void uninstallOlderVersion(Connection dc,String classname) throws Exception
	{
		BirdComponent c = null;
		String version;
		boolean uninstall = true;
		try
		{
			c = (BirdComponent)Class.forName(classname).newInstance();
			PreparedStatement stmt = dc.prepareStatement("select version from bird_comp where classname=?");
			stmt.setString(1,classname);
			ResultSet rs = stmt.executeQuery();
			try
			{
				if(!rs.next())
				{
					// The early return still runs the finally block, which closes the result set
					// and statement.
					return;
				}
				version = rs.getString(1);
			}
			finally
			{
				rs.close();
				stmt.close();
			}
			uninstall = !(version.equals(c.getInfo().getProperty("version")));
		}
		catch(Exception e)
		{
			// ExceptionInInitializerError,ClassNotFoundException,InstantiationException,IllegalAccessException
		}
		if(uninstall)
		{
			if(c != null)
			{
				c.uninstall(this);
				log.info("UnInstalling: " + classname);
			}
			PreparedStatement stmt = dc.prepareStatement("delete from bird_comp where classname=?");
			stmt.setString(1,classname);
			stmt.executeUpdate();
			stmt.close();
		}
	}

	public final Locale getLocale()
	{
		return locale;
	}

	public final void uninstallComponent(String classname) throws BirdException
	{
		try
		{
			Connection dc = connect();
			try
			{
				// Uses the running instance when there is one; otherwise a fresh instance is
				// created and still gets stop before uninstall.
				BirdComponent c = (BirdComponent)components.get(classname);
				if(c == null)
				{
					c = (BirdComponent)Class.forName(classname).newInstance();
				}
				c.stop(this);
				components.remove(classname);
				c.uninstall(this);
				PreparedStatement stmt = dc.prepareStatement("delete from bird_comp where classname=?");
				stmt.setString(1,classname);
				stmt.executeUpdate();
				stmt.close();
				log.info("UnInstalling: " + classname);
				// The page cache is cleared so that pages which used the removed component are
				// built again.
				cache.invalidate();
			}
			finally
			{
				dc.close();
			}
		}
		catch(Exception e)
		{
			throw new BirdException(e);
		}
	}

	// Refresh running components
	public final void refreshComponents() throws BirdException
	{
		// A BirdException from one refresh ends the loop, and the remaining components are not
		// refreshed.
		for(Enumeration e = components.elements();e.hasMoreElements();)
		{
			BirdComponent bc = (BirdComponent)e.nextElement();
			bc.refresh(this);
			log.debug("Refreshing " + bc.getInfo().getProperty("name"));
		}
	}

	private final void startComponents(Connection dc) throws BirdException
	{
		try
		{
			PreparedStatement stmt = dc.prepareStatement("select name,classname from bird_comp");
			ResultSet rd = stmt.executeQuery();
			try
			{
				// One row per installed component; a component that fails to load or start is
				// logged, and the rest still start.
				while(rd.next())
				{
					String name = rd.getString(1);
					String classname = rd.getString(2);
					try
					{
						BirdComponent bc = (BirdComponent)Class.forName(classname).newInstance();
						// The component goes into the map before start, so one whose start throws
						// remains registered and is later stopped by destroy.
						components.put(classname,bc);
						bc.start(this);
						log.debug("Starting " + name);
					}
					catch(Exception e)
					{
						log.error("Unable to start: " + name,e);
					}
				}
			}
			finally
			{
				rd.close();
				stmt.close();
			}
		}
		catch(SQLException e)
		{
			throw new BirdException(e);
		}
	}

	public final Log getLog()
	{
		return this.log;
	}

	public final BirdDatabase getDatabase()
	{
		// A new BirdDatabase is created on each call.
		return new BirdDatabase(this,null);
	}

	public final Hashtable getConfig()
	{
		// Adds runtime entries to the configuration table: the version, both hit counters, the
		// start time and the class of the XSL transformer factory.
		Hashtable h = bird_config.getConfig();
		h.put("version",Install.VERSION);
		h.put("page_hits",new Long(page_hits));
		h.put("file_hits",new Long(file_hits));
		h.put("start_date",started);
		h.put("xsl_class",transfactory.getClass().getName());
		return h;
	}

	public final void putConfig(Hashtable h) throws BirdException
	{
		try
		{
			Connection c = connect();
			try
			{
				// The values are stored and saved first, and then refreshConfig(false) applies
				// them, including the log level, which startup leaves alone.
				bird_config.putConfig(h);
				bird_config.save(c);
				refreshConfig(false);
			}
			finally
			{
				c.close();
			}
		}
		catch(BirdException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new BirdException(e);
		}
	}

	private final void refreshConfig(boolean start) throws Exception
	{
		log.setName(bird_config.getName());
		// XSL Parser
		String classname = bird_config.getXSLParserClassname();
		// An empty class name, or one that fails to load or create, falls back to the JAXP default
		// from TransformerFactory.newInstance.
		if(!classname.equals(""))
		{
			try
			{
				Class xsl_class = Class.forName(classname);  // ClassNotFoundException
				Object o = xsl_class.newInstance();  // Instantiation Exception
				transfactory = (TransformerFactory)o;
			}
			catch(Exception e)
			{
				classname = "";
				log.error(e);
			}
		}
		if(classname.equals(""))
		{
			transfactory = TransformerFactory.newInstance();
		}
		// end XSL Parser
		cache.xsl_cache.setSize(bird_config.getTemplates());
		cache.file_cache.setSize(bird_config.getFiles());
		pool.setMaxActive(bird_config.getMaxActive());
		pool.setMaxIdle(bird_config.getMaxIdle());
		pool.setWhenExhaustedAction(bird_config.getExhaustedAction());
		// The stored wait is in seconds: 10 becomes 10000 ms.
		pool.setMaxWait(bird_config.getMaxWait() * 1000);
		abandoned_config.setRemoveAbandonedTimeout(bird_config.getAbandonedTimeout());
		if(!start)
		{
			log.setLevel(bird_config.getLogLevel());
		}
		// Multipart Encoding
		String encoding = bird_config.getEncoding();
		boolean cp1252 = bird_config.getCP1252();
		// When CP1252 conversion is off and the encoding is ISO-8859-1, multipart data is decoded
		// as CP1252. That charset gives printable characters to bytes 0x80 to 0x9F, which
		// ISO-8859-1 leaves as control codes.
		if(!cp1252 && encoding.equals("ISO-8859-1") && Util.isSupportedCharset("CP1252"))
		{
			encoding = "CP1252";
		}
		MultipartRequest.setEncoding(encoding);
		MultipartRequest.setCP1252Convert(cp1252);
		// end Multipart Encoding
		// Invalidate global cache used by client tags
		cache.invalidate();
	}

	public final ServletContext getServletContext()
	{
		return servletcontext;
	}

	public final Properties getParameters()
	{
		return parameters;
	}

	private final boolean canGZIP(HttpServletRequest req,String mime,int size)
	{
		if(!bird_config.useGZIP())
		{
			return false;
		}
		boolean useGZIP = false;
		// GZIP
		if(size > 1024 && size < (500 * 1024 * 1024) && mime != null && (mime.startsWith("text/")))
		{
			String encoding = req.getHeader("Accept-Encoding");
			useGZIP = encoding != null && encoding.indexOf("gzip") != -1;
			String range = req.getHeader("Range");
			if(range != null)
			{
				useGZIP = false;
			}
		}
		return useGZIP;
	}

	/**
	 * Handles "bytes=a-b", "bytes=a-" meaning from a to the end, and "bytes=-n" meaning the last n
	 * bytes. With size 1000, "-100" gives 900-999 and "500-" gives 500-999. Malformed numbers or
	 * no dash return null, and the whole body is sent. An end past the size is cut to the last byte.
	 * Multiple ranges and a start beyond size are not checked.
	 */
	private final int[] parseRange(String range,int size)
	{
		try
		{
			// The "bytes=" marker may appear anywhere in the header; everything after it is
			// parsed.
			int p = range.indexOf("bytes=");
			if(p > -1)
			{
				String s = range.substring(p + 6).trim();
				p = s.indexOf('-');
				if(p > -1)
				{
					int[] i = new int[2];
					i[0] = 0;
					i[1] = size - 1;
					String start = s.substring(0,p).trim();
					String end = s.substring(p + 1).trim();
					if(start.equals(""))
					{
						// suffix range: last n bytes
						i[0] = Math.max(0,size - Integer.parseInt(end));
					}
					else if(end.equals(""))
					{
						i[0] = Integer.parseInt(start);
					}
					else
					{
						i[0] = Integer.parseInt(start);
						i[1] = Math.min(size - 1,Integer.parseInt(end));
					}
					return i;
				}
			}
		}
		catch(NumberFormatException e)
		{
		}
		return null;
	}

	private final void writeResponse(HttpServletRequest req,HttpServletResponse res,String mime,InputStream in,int size) throws IOException
	{
		String range = req.getHeader("Range");
		if(range == null)
		{
			// Range support is advertised only on requests without a Range header.
			res.setHeader("Accept-Ranges","bytes");
		}
		if(mime != null)
		{
			res.setContentType(mime);
		}
		if(canGZIP(req,mime,size))
		{
			res.setHeader("Content-Encoding","gzip");
			// The whole compressed body is buffered first so that Content-Length can be set; the
			// buffer starts at half the input size.
			ByteArrayOutputStreamEx byteout = new ByteArrayOutputStreamEx(size / 2);
			OutputStream gzipout = new GZIPOutputStream(byteout);
			Util.writeStream(in,gzipout);
			gzipout.close();
			res.setContentLength(byteout.size());
			OutputStream rout = res.getOutputStream();
			rout.write(byteout.getBuffer(),0,byteout.size());
			rout.close();
		}
		else
		{
			if(range != null)
			{
				int[] r = parseRange(range,size);
				if(r != null)
				{
					// With size 1000 and "bytes=500-", 500 bytes are skipped and 500 sent with
					// status 206 and "Content-Range: bytes 500-999/1000".
					in.skip(r[0]);
					int range_size = r[1] - r[0] + 1;
					res.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
					res.setContentLength(range_size);
					res.setHeader("Content-Range","bytes " + r[0] + '-' + r[1] + '/' + size);
					OutputStream rout = res.getOutputStream();
					Util.writeStream(in,rout,range_size);
					rout.close();
					return;
				}
			}
			// A missing or unparsable range gives a normal full response with the full length.
			res.setContentLength(size);
			OutputStream rout = res.getOutputStream();
			Util.writeStream(in,rout);
			rout.close();
		}
	}

	/**
	 * Like the stream version, but the body is already in memory and Range headers are not
	 * honoured.
	 */
	private final void writeResponse(HttpServletRequest req,HttpServletResponse res,String mime,ByteArrayOutputStreamEx out) throws IOException
	{
		if(mime != null)
		{
			res.setContentType(mime);
		}
		if(canGZIP(req,mime,out.size()))
		{
			res.setHeader("Content-Encoding","gzip");
			ByteArrayOutputStreamEx byteout = new ByteArrayOutputStreamEx(out.size() / 2);
			OutputStream gzipout = new GZIPOutputStream(byteout);
			gzipout.write(out.getBuffer(),0,out.size());
			gzipout.close();
			res.setContentLength(byteout.size());
			OutputStream rout = res.getOutputStream();
			rout.write(byteout.getBuffer(),0,byteout.size());
			rout.close();
		}
		else
		{
			res.setContentLength(out.size());
			OutputStream rout = res.getOutputStream();
			rout.write(out.getBuffer(),0,out.size());
			rout.close();
		}
	}

	/** Check for components
	 *
	 * @param c Connection to database
	 * @param classname Name of component
	 * @return true if component is installed
	 * @throws is.meldetix.bird.BirdException if statement and/or resultset cannot be created and executed
	 */
	private final boolean isComponentInstalled(Connection c,String classname) throws BirdException
	{
		try
		{
			PreparedStatement stmt = c.prepareStatement("select classname from bird_comp where classname=?");
			stmt.setString(1,classname);
			ResultSet rs = stmt.executeQuery();
			try
			{
				return rs.next();
			}
			finally
			{
				rs.close();
				stmt.close();
			}
		}
		catch(SQLException e)
		{
			throw new BirdException(e);
		}
	}
	// DOGET / DOPOST

	private final static String getURL(HttpServletRequest req,String page)
	{
		// Builds the servlet URL followed by "/" and the page, for example
		// ".../servlet/home.html".
		StringBuffer s = new StringBuffer(HttpUtil.getServletURL(req));
		s.append('/');
		s.append(page);
		return s.toString();
	}

	final String getURL(WebContextImpl wc,String page)
	{
		// An alias known to the cache is replaced by the real page name; any other page name is
		// used unchanged.
		String name = this.cache.getPageNameByAlias(wc,page);
		if(name != null)
		{
			page = name;
		}
		return getURL(wc.getRequest(),page);
	}

	/**
	 * Strips one leading slash and the "admin/$pages/" prefix (13 characters), then lowercases.
	 * "/admin/$pages/Home.html" gives "home.html", "/Admin/x" gives "admin/x", and null or ""
	 * gives "".
	 */
	final static String getPageName(String path)
	{
		String name = "";
		if(path != null && !path.equals(""))
		{
			if(path.charAt(0) == '/')
			{
				path = path.substring(1);
			}
			if(path.startsWith("admin/$pages/"))
			{
				name = path.substring(13);
			}
			else
			{
				name = path;
			}
		}
		return name.toLowerCase();
	}

	private final static String getFileName(String pathinfo)
	{
		// Returns the text after the last slash: "/a/files/docs/r.pdf" gives "r.pdf".
		int i = pathinfo.lastIndexOf('/');
		return pathinfo.substring(i + 1);
	}

	/**
	 * Returns the folder between "/files/" (or a "$preview/" found after it) and the last slash.
	 * "/test/files/x/y/z" gives "x/y"; "/t/files/$preview/a/b.png" gives "a"; "/t/files/b.png"
	 * gives "", because the last slash lies before the start.
	 */
	private final static String getFilePathName(String pathinfo)
	{
		// 0123456789012345678
		// /test/files/x/y/z
		int i = pathinfo.indexOf("/files/");
		if(i == -1)
		{
			return "";
		}
		i += 7;
		int j = pathinfo.indexOf("$preview/",i);
		if(j != -1)
		{
			i = j + 9;
		}
		j = pathinfo.lastIndexOf('/');
		if(j < i)
		{
			j = i;
		}
		return pathinfo.substring(i,j);
	}

	/**
	 * Returns line x counting from 1: for "a\nb\nc", x=2 gives "b". An x past the line count, or
	 * zero or less, gives the last line, because the counter never matches.
	 */
	private final static String getLine(String s,int x)
	{
		if(s == null)
		{
			return "";
		}
		int i = 0;
		int l = 0;
		int j = s.indexOf('\n');
		while(j >= 0)
		{
			if(++l == x)
			{
				return s.substring(i,j);
			}
			i = j + 1;
			j = s.indexOf('\n',i);
		}
		return s.substring(i);
	}

	/**
	 * Only headers that are already set are rewritten; missing ones are not added.
	 */
	private final static void clearCacheHeaders(HttpServletResponse res)
	{
		// Overwrite cache headers that are already set so the file may be cached
		if(res.containsHeader("Cache-Control"))
		{
			res.setHeader("Cache-Control","public");
		}
		if(res.containsHeader("Pragma"))
		{
			res.setHeader("Pragma","");
		}
		if(res.containsHeader("Expires"))
		{
			res.setHeader("Expires","");
		}
	}

	private final void doFile(HttpServletRequest req,HttpServletResponse res) throws IOException,SQLException,ServletException
	{
		file_hits++;
		long begin = System.currentTimeMillis();
		String pathinfo = HttpUtil.getPathInfo(req);
		String name = getFilePathName(pathinfo);
		String filename = getFileName(pathinfo);
		// Preview requests read the preview size and body and match on the preview file name
		// instead of the normal columns.
		boolean preview = pathinfo.indexOf("/files/$preview/") > -1;
		Connection conn = connect();
		try
		{
			StringBuffer s = new StringBuffer(128);
			s.append("select modified,encoding,role,");
			if(preview)
			{
				s.append("psize,pbody from bird_file where name=? and pfilename=?");
			}
			else
			{
				s.append("size,body from bird_file where name=? and filename=?");
			}
			PreparedStatement stmt = conn.prepareStatement(s.toString());
			try
			{
				stmt.setMaxRows(1);
				stmt.setString(1,name);
				stmt.setString(2,filename);
				ResultSet rs = stmt.executeQuery();
				try
				{
					if(!rs.next())
					{
						log.warn("File " + pathinfo + " not found");
						res.sendError(HttpServletResponse.SC_NOT_FOUND,"File not found");
						return;
					}
					Date modified = rs.getTimestamp(1);
					String encoding = rs.getString(2);
					if(encoding == null || encoding.equals(""))
					{
						encoding = "ISO-8859-1";
					}
					// The role column is semicolon separated, and the user must hold every listed
					// role, not just one.
					String[] roles = Util.splitArray(rs.getString(3),";");
					if(roles.length > 0)
					{
						WebContextImpl wcontext = new WebContextImpl(this,req,res,true);
						if(!wcontext.isUserInAllRoles(roles))
						{
							log.debug("UnAuthorized: " + filename + " user=" + wcontext.getRemoteUser());
							wcontext.setStatusUnAuthorizedEx();
							return;
						}

					}
					int size = rs.getInt(4);
					// The modification time goes into the cache so that getLastModified can answer
					// later requests without a query. The role check above runs first, so a 304 is
					// never sent to a user without access.
					if(modified != null)
					{
						FileInfo f = new FileInfo();
						f.name = pathinfo;
						f.modified = modified.getTime();
						cache.putFileInfo(f);
						long ifmodified = req.getDateHeader("If-Modified-Since");
						// A stored time not later than If-Modified-Since gives 304 with no body;
						// -1 means the header was absent.
						if(ifmodified != -1 && f.modified <= ifmodified)
						{
							res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
							return;
						}
						res.setDateHeader("Last-Modified",modified.getTime());
					}
					String mime = servletcontext.getMimeType(filename);
					if(mime == null)
					{
						mime = GENERIC_TYPE;
					}
					InputStream in = rs.getBinaryStream(5);
					clearCacheHeaders(res);
					try
					{
						String content_type = mime;
						// Only text types get a charset, taken from the row or defaulting to
						// ISO-8859-1.
						if(mime.startsWith("text/"))
						{
							content_type += "; charset=" + encoding;
						}
						writeResponse(req,res,content_type,in,size);
					}
					catch(IOException e)
					{
						// Ignore write errors
					}
					finally
					{
						in.close();
					}
				}
				finally
				{
					rs.close();
				}
			}
			finally
			{
				stmt.close();
			}
		}
		finally
		{
			conn.close();
		}
		if(log.getLevel() == Log.DEBUG)
		{
			long end = System.currentTimeMillis();
			log.debug("Time:file:" + filename + "=" + (end - begin));
		}
	}

	private final void doErrorPage(WebContextImpl wcontext,PageXSL pxsl,PageXSL orgpage,Exception e) throws Exception
	{
		int linenum;
		StringBuffer msg = new StringBuffer(1024);
		// Unwraps nested TransformerExceptions down to the innermost Exception, so that a SAX
		// parse error inside a transform is reported with its line.
		while(e instanceof TransformerException)
		{
			TransformerException te = (TransformerException)e;
			Throwable t = te.getException();
			if(t != null && (t instanceof Exception))
			{
				e = (Exception)t;
				continue;
			}
			break;
		}
		if(e instanceof SAXParseException)
		{
			SAXParseException se = (SAXParseException)e;
			linenum = se.getLineNumber();
			msg.append("Error parsing XSL in line " + linenum + ": " + e.getMessage() + '\n');
			if(orgpage != null)
			{
				msg.append('\n');
				// Shows the faulty source line from the page being rendered, not from the error
				// page.
				msg.append(getLine(orgpage.xsl,linenum) + '\n');
			}
		}
		else
		{
			msg.append(e.getMessage());
		}
		wcontext.setAttribute("message",msg.toString());
		wcontext.setAttribute("exception",e);
		// The error page is always run as a GET, with the message and exception available as
		// attributes.
		doPage(pxsl,wcontext,false);
	}

	/**
	 * Returns true when the page should be rendered and false when a redirect or a cleared
	 * continue flag ends the request. On POST each element gets doPost; when one sets
	 * element_taken, the list is run again as GET, skipping that element. For elements A, B and C
	 * where B takes the post: A.doPost, B.doPost, A.doGet, C.doGet; C never gets doPost.
	 */
	private final boolean doMethod(ArrayListEx list,WebContextImpl wcontext,WebElementData taken,boolean is_post) throws Exception
	{
		for(Iterator it = list.iterator();it.hasNext();)
		{
			WebElementData wed = (WebElementData)it.next();
			wcontext.assign(wed);
			try
			{
				if(is_post)
				{
					wed.we.doPost(wcontext);
				}
				else if(wed != taken)
				{
					wed.doGet(wcontext,log);
				}
			}
			catch(BirdException ex)
			{
				// Errors are swallowed only when ignore-error is on and the user is not an admin;
				// then the loop goes on.
				if(!(bird_config.getIgnoreError() && !wcontext.is_admin))
				{
					throw ex;
				}
				ex.printStackTrace();
			}
			if(wcontext.redirect != null)
			{
				log.debug("Redirecting to: " + wcontext.redirect);
				wcontext.res.sendRedirect(wcontext.redirect);
				return false;
			}
			if(!wcontext.cont_flag)
			{
				return false;
			}
			if(is_post && wcontext.element_taken)
			{
				return doMethod(list,wcontext,wed,false);
			}
		}
		return true;
	}

	private final void doPage(PageXSL pxsl,WebContextImpl wcontext,boolean is_post) throws Exception
	{
		boolean is_debug = log.getLevel() == Log.DEBUG;
		long begin = System.currentTimeMillis();
		// A cached output skips the element work and the transform entirely, unless the XML is asked for.
		ByteArrayOutputStreamEx out = pxsl.getLastOutput();
		// A cached output skips both the elements and the transform unless raw XML is requested.
		if(out == null || wcontext.is_debug_xml)
		{
			ArrayListEx list = pxsl.getWebElements();
			try
			{
				for(Iterator it = list.iterator();it.hasNext();)
				{
					WebElementData wed = (WebElementData)it.next();
					wcontext.assign(wed);
					wed.we.init(wcontext);
				}
				if(!doMethod(list,wcontext,null,is_post))
				{
					return;
				}
			}
			finally
			{
				// Elements are destroyed in reverse order of init, even after an exception or an
				// early return from doMethod.
				for(int i = list.size() - 1;i >= 0;i--)
				{
					WebElementData wed = (WebElementData)list.get(i);
					wcontext.assign(wed);
					wed.we.destroy(wcontext);
				}
			}
			if(is_debug)
			{
				long end = System.currentTimeMillis();
				log.debug("Time:XML=" + (end - begin));
			}
			// Debug
			if(wcontext.is_debug_xml)
			{
				out = new ByteArrayOutputStreamEx(4096);
				String encoding = bird_config.getEncoding();
				// The debug output is the element document before the transform, pretty-printed
				// with the configured encoding.
				OutputFormat format = new OutputFormat("",true,encoding);
				XMLWriter xw = new XMLWriter(out,format);
				xw.write(wcontext.doc);
				writeResponse(wcontext.req,wcontext.res,XML_TYPE + "; charset=" + encoding,out);
				return;
			}
			// End Debug
			begin = System.currentTimeMillis();
			out = pxsl.transform(this,wcontext.doc);
		}
		// Caching
		long modified = pxsl.getLastModified();
		if(modified != -1)
		{
			wcontext.res.setDateHeader("Last-Modified",modified);
		}
		// write it
		begin = System.currentTimeMillis();
		writeResponse(wcontext.req,wcontext.res,"text/html; charset=" + bird_config.getEncoding(),out);
		if(is_debug)
		{
			long end = System.currentTimeMillis();
			log.debug("Time:Writing=" + (end - begin));
		}
	}
	// Actual methods

	final void doGet(HttpServletRequest req,HttpServletResponse res) throws ServletException
	{
		// Routing is matched on the lowercased path, but doFile reads the path again in its
		// original case for the lookup.
		String pathinfo = HttpUtil.getPathInfo(req).toLowerCase();
		try
		{
			if(pathinfo.equals("/"))
			{
				res.sendRedirect(getURL(req,bird_config.getMainPage()));
				return;
			}
			else if(pathinfo.equals("/admin") || pathinfo.equals("/admin/"))
			{
				res.sendRedirect(getURL(req,"admin/bird_index.html"));
				return;
			}
			else if(pathinfo.indexOf("/files/") > -1)
			{
				// Any path containing "/files/" is served from the file table, not as a page.
				doFile(req,res);
				return;
			}
			else
			{
				doGetPost(req,res);
			}
		}
		catch(ServletException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			if(use_request)
			{
				// Only containers with the newer API get the exception with its cause; otherwise
				// only the message is kept.
				throw createServletException(e);
			}
			throw new ServletException(e.getMessage());
		}
	}

	final void doPost(HttpServletRequest req,HttpServletResponse res) throws ServletException
	{
		// POST skips the GET routing, so even paths with "/files/" are handled as pages.
		doGetPost(req,res);
	}

	// see HttpServlet.getLastModified
	final long getLastModified(HttpServletRequest req)
	{
		// Gives the time for conditional GETs from cached data only: a file is known once doFile
		// has served it, and a page once it is cached. "/" and unknown paths give -1.
		String pathinfo = HttpUtil.getPathInfo(req).toLowerCase();
		if(!pathinfo.equals("/"))
		{
			if(pathinfo.indexOf("/files/") > -1)
			{
				FileInfo f = cache.getFileInfo(HttpUtil.getPathInfo(req));
				if(f != null)
				{
					return f.modified;
				}
			}
			else
			{
				String pagename = getPageName(pathinfo);
				PageXSL p = cache.getPageByName(pagename);
				if(p != null)
				{
					return p.getLastModified();
				}
			}
		}
		return -1;
	}

	final void doGetPost(HttpServletRequest req,HttpServletResponse res) throws ServletException
	{
		page_hits++; // Statistics
		long begin = System.currentTimeMillis();
		PageXSL p = null;
		boolean is_debug = log.getLevel() == Log.DEBUG;
		WebContextImpl wcontext = new WebContextImpl(this,req,res,false);
		try
		{
			wcontext.createConnection();
			if(is_debug)
			{
				log.debug("PageName=" + wcontext.pagename);
			}
			// The configured unauthorized page is still rendered, but with the unauthorized status
			// set instead of a role check.
			boolean unauthorized = wcontext.pagename.equals(bird_config.getUnAuthorizedPage());
			p = this.cache.getPageByName(wcontext.pagename);
			// Debug XSL bypasses the cache. The raw XSL is returned without parsing or caching,
			// except for the unauthorized page, which is parsed and rendered as usual.
			if(p == null || wcontext.is_debug_xsl)
			{
				p = PageXSL.createPage(this,wcontext,wcontext.pagename);
				if(p == null)
				{
					log.warn("Page " + wcontext.pathinfo + " not found");
					res.sendError(HttpServletResponse.SC_NOT_FOUND,PAGE_NOT_FOUND);
					return;
				}
				if(wcontext.is_debug_xsl && !unauthorized)
				{
					String encoding = bird_config.getEncoding();
					String s = p.getXSL();
					ByteArrayOutputStreamEx out = new ByteArrayOutputStreamEx(s.getBytes(encoding));
					writeResponse(req,res,XML_TYPE + "; charset=" + encoding,out);
					return;
				}
				else
				{
					long s = System.currentTimeMillis();
					p.parse(this);
					if(is_debug)
					{
						long e = System.currentTimeMillis();
						log.debug("Time:XSL=" + (e - s));
					}
					// A newly parsed page is cached, so later requests skip createPage and parse.
					this.cache.putPage(p);
					if(is_debug)
					{
						log.debug("Caching XSL: " + wcontext.pagename);
					}
				}
			}
			// Pages that are not visible return 404 for everyone except on admin pages.
			if(!wcontext.is_admin_page && !p.isVisible())
			{
				log.debug("Page " + wcontext.pathinfo + " is not visible");
				res.sendError(HttpServletResponse.SC_NOT_FOUND,PAGE_NOT_FOUND);
				return;
			}
			// Security
			if(unauthorized)
			{
				wcontext.setStatusUnAuthorizedEx();
			}
			else if(!p.isInRole(wcontext))
			{
				log.debug("UnAuthorized: " + wcontext.pagename + " user=" + wcontext.getRemoteUser());
				wcontext.setStatusUnAuthorizedEx();
				return;
			}
			// End Security
			doPage(p,wcontext,wcontext.is_post);
		}
		catch(Exception e)
		{
			try
			{
				// Throwing here lands in the inner catch, so admin failures are rendered by the
				// built-in PageXSL_Error rather than the configured error page.
				if(wcontext.pagename.startsWith("admin/"))
				{
					// Admin pages use the built-in error page
					throw e;
				}
				// The context is cleared before the error page is built so that output from the
				// failed page does not carry over.
				wcontext.clear();
				PageXSL temp = PageXSL.createPage(this,wcontext,bird_config.getErrorPage());
				if(temp == null)
				{
					throw e;
				}
				PageXSL orgp = p;
				p = temp;
				// XSL
				long s1 = System.currentTimeMillis();
				p.parse(this);
				long e1 = System.currentTimeMillis();
				log.debug("Time:XSL=" + (e1 - s1));
				// End XSL
				doErrorPage(wcontext,p,orgp,e);
				// Logged after rendering; IOExceptions, often from disconnected clients, are not
				// logged.
				if(!(e instanceof IOException)) // Ignore IO-exceptions (Don't write to log)
				{
					log.error(e);
				}
			}
			catch(Exception e2)
			{
				try
				{
					PageXSL errp = new PageXSL_Error(this);
					wcontext.clear();
					doErrorPage(wcontext,errp,p,e2);
					// Logs the original error e, not e2, which the built-in error page shows.
					if(!(e instanceof IOException))  // Ignore IO-exceptions (Don't write to log)
					{
						log.error(e);
					}
				}
				catch(Exception e3)
				{
					// When even the built-in error page fails, both errors are logged and a
					// ServletException is thrown; an IOException at this point is dropped
					// silently.
					if(!(e3 instanceof IOException)) // Ignore IO-exceptions (Don't write to log)
					{
						log.error("Bird:Original error:" + e2.getMessage(),e2);
						log.error("Bird:Internal error:Error generating error page:" + e3.getMessage(),e3);
						throw new ServletException(e3);
					}
				}
			}
		}
		finally
		{
			// The context is destroyed whatever happened, including the early returns above.
			wcontext.destroy();
		}
		if(is_debug)
		{
			long end = System.currentTimeMillis();
			log.debug("Time:doGetPost=" + (end - begin));
		}
	}

	/**
	 * Check server type and return true if the type is "tomcat"
	 * 
	 * @param context servlet context
	 * @return true if server type is "tomcat"
	 */
	private final boolean isTomcat(ServletContext context)
	{
		String serverInfo = context.getServerInfo();
		if (serverInfo != null)
		{
			return serverInfo.toLowerCase().contains("tomcat");
		}
		return false;
	}
}
