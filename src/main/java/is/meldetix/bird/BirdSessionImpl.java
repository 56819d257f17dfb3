/*
 * Implements BirdSession by delegating each call to the shared BirdEngine. The WebContextImpl it
 * holds is used only when building a database handle.
 */
package is.meldetix.bird;

import is.meldetix.log.Log;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.dom4j.Document;

/**
 * Final implementation of BirdSession
 */
final class BirdSessionImpl implements BirdSession {

    /**
     * Shared engine that every method reads from or delegates to.
     */
    BirdEngine engine;
    /**
     * Request context passed to each new BirdDatabase.
     */
    WebContextImpl context;

    BirdSessionImpl(BirdEngine engine, WebContextImpl context) {
        this.engine = engine;
        this.context = context;
    }

    /**
     * Creates a new BirdDatabase on every call; nothing is cached, so two calls give two distinct
     * handles.
     */
    public final BirdDatabase getDatabase() {
        return new BirdDatabase(engine, context);
    }

    public final ServletContext getServletContext() {
        return engine.servletcontext;
    }

    public final Log getLog() {
        return engine.log;
    }

    public final Locale getLocale() {
        return engine.getLocale();
    }

    /**
     * Returns the engine's own Properties field, not a copy, so a caller's edits are seen by every
     * session on that engine.
     */
    public final Properties getParameters() {
        return engine.parameters;
    }

    public final Hashtable getConfig() {
        return engine.getConfig();
    }

    /**
     * Passes straight through to the engine; any BirdException it throws reaches the caller
     * unchanged.
     */
    public final void putConfig(Hashtable h) throws BirdException {
        engine.putConfig(h);
    }

    public final void installComponent(String classname)
        throws BirdException{
        engine.installComponent(classname);
    }

    public final void uninstallComponent(String classname)
        throws BirdException{
        engine.uninstallComponent(classname);
    }

    public final void refreshComponents()
        throws BirdException{
        engine.refreshComponents();
    }

    public final Realm getRealm() {
        return engine.getRealm();
    }

    public final Document getWebXML() {
        return engine.getWebXML();
    }

}
