/*
 * Declares what a component session offers: a database handle, the servlet context, log, locale,
 * parameters, read and write access to the configuration table, component install, uninstall and
 * refresh, the realm, and a dom4j Document.
 */
package is.meldetix.bird;

import is.meldetix.log.Log;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.dom4j.Document;

/**
 * @hidden
 */
public interface BirdSession {

    public BirdDatabase getDatabase();

    public ServletContext getServletContext();

    public Log getLog();

    public Locale getLocale();

    public Properties getParameters();

    public Hashtable getConfig();

    /**
     * Writes and component changes can fail with BirdException, which callers must handle.
     */
    public void putConfig(Hashtable h) throws BirdException;

    public void installComponent(String classname) throws BirdException;

    public void uninstallComponent(String classname) throws BirdException;

    public void refreshComponents() throws BirdException;

    public Realm getRealm();

    public Document getWebXML();

}
