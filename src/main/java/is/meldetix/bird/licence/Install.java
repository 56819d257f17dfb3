/*
 * Installs, starts and removes the licence component in the host framework. install loads the
 * localized bundle, parses install.xml from this class's package, passes it to the install helper
 * and adds an administrator menu entry. uninstall removes that menu entry and runs the helper's
 * uninstall against the same XML. start reloads the bundle and binds LicenceService to the session
 * database, which LicenceService needs before any lookup. The static bundle is shared with the web
 * elements in this package, which read it directly.
 */
package is.meldetix.bird.licence;

import is.meldetix.bird.BirdComponentBase;
import is.meldetix.bird.BirdDatabase;
import is.meldetix.bird.BirdException;
import is.meldetix.bird.BirdSession;
import is.meldetix.bird.core.BirdInstallHelper;
import is.meldetix.bird.core.BirdUtil;

import java.io.InputStream;
import java.util.Properties;
import java.util.ResourceBundle;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

public class Install
    extends BirdComponentBase
{

    private static final Properties info = new Properties();
    /**
     * Shared with WebLang and WebLicence; it stays null until install or start has run.
     */
    static ResourceBundle lang;
    /**
     * Replaced on each loadInstallXML call and then handed to a new install helper.
     */
    private static Document idoc;

    static
    {
        info.put("name", "Bird:Licence Manager");
        info.put("version", "1.0.0");
    }

    public Install()
    {
    }

    public Properties getInfo()
    {
        return info;
    }

    public void install(BirdSession context)
            throws BirdException
    {
        lang = ResourceBundle.getBundle("is.meldetix.bird.licence.bird_licence", context.getLocale());
        BirdDatabase db = context.getDatabase();
        loadInstallXML();
        BirdInstallHelper helper = new BirdInstallHelper(idoc, lang, this);
        helper.Install(context, db);
        BirdUtil.insertMenu(db, "administrator", lang.getString("menu.licence"), "bird:licence", "bird_licence.html", "licence.gif");
    }

    public void start(BirdSession context)
            throws BirdException
    {
        super.start(context);
        lang = ResourceBundle.getBundle("is.meldetix.bird.licence.bird_licence", context.getLocale());
        // Must run before LicenceService.getServerId or getLicence, which throw while no database
        // is bound.
        LicenceService.init(context.getDatabase());
    }

    public void stop(BirdSession context)
            throws BirdException
    {
        super.stop(context);
    }

    public void uninstall(BirdSession context)
            throws BirdException
    {
        BirdDatabase db = context.getDatabase();
        BirdUtil.deleteMenu(db, "bird:licence");
        loadInstallXML();
        // lang here is whatever an earlier install or start set, because uninstall does not load
        // the bundle itself.
        BirdInstallHelper helper = new BirdInstallHelper(idoc, lang, this);
        helper.Uninstall(context, context.getDatabase(), false);
    }

    private void loadInstallXML()
            throws BirdException
    {
        InputStream stream = null;
        try
        {
            // Resolved relative to this class's package; any exception from opening or parsing is
            // wrapped as a BirdException.
            stream = getClass().getResourceAsStream("install.xml");
            SAXReader reader = new SAXReader();
            idoc = reader.read(stream);
        }
        catch(Exception ex)
        {
            throw new BirdException("Could not read the install.xml", ex);
        }
        finally
        {
            // A failure while closing is wrapped as well.
            try
            {
                if(stream != null)
                    stream.close();
            }
            catch(Exception ex)
            {
                throw new BirdException(ex);
            }
        }
    }
}
