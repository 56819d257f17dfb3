/*
 * Static access point to the licence stored in the framework database. init must be called first,
 * which Install.start does; both lookups throw RuntimeException while no database is bound.
 * getServerId reads the server_id entry from the session configuration. getLicence loads the
 * stored file named FILENAME and parses it as a Licence, returning null when no such file exists.
 */
package is.meldetix.bird.licence;

import is.meldetix.bird.BirdDatabase;
import is.meldetix.bird.BirdException;
import is.meldetix.bird.BirdFile;

import java.util.Hashtable;

import org.dom4j.DocumentException;

public class LicenceService
{

    /**
     * WebLicence.saveLicence stores the upload under this same name as a literal, so the two must
     * match.
     */
    public static final String FILENAME = "__GoProLicenceData";
    private static BirdDatabase db = null;

    public LicenceService()
    {
    }

    public static final void init(BirdDatabase database)
    {
        db = database;
    }

    public static final String getServerId()
            throws BirdException
    {
        if(db == null)
            throw new RuntimeException("The BirdDatabase has not been initialized.");
        Hashtable config = db.getSession().getConfig();
        return (String)config.get("server_id");
    }

    public static final Licence getLicence()
            throws BirdException
    {
        if(db == null)
            throw new RuntimeException("The BirdDatabase has not been initialized.");
        Licence lic = null;
        BirdFile file = db.getFileByName(FILENAME);
        if(file != null)
            try
            {
                // Parse errors become BirdException; a server id mismatch passes through as
                // RuntimeException.
                lic = new Licence(file.getBody());
            }
            catch(DocumentException ex)
            {
                throw new BirdException(ex);
            }
        return lic;
    }
}
