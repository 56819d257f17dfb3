/*
 * Web form for viewing and uploading the licence. doGet writes the server id and core version,
 * plus the licence summary when a stored licence parses and is valid; a failure to load the
 * licence becomes an error element instead of failing the page. querySave rejects the submission
 * unless a file with the .gl extension was uploaded and parses as a Licence for this server,
 * giving a localized message for each failure. doSave stores the uploaded stream as the private
 * licence file, creating that file if absent.
 */
package is.meldetix.bird.licence;

import is.meldetix.bird.BirdDatabase;
import is.meldetix.bird.BirdException;
import is.meldetix.bird.BirdFile;
import is.meldetix.bird.Field;
import is.meldetix.bird.Form;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebForm;
import is.meldetix.util.Util;

import java.io.IOException;
import java.io.InputStream;

import org.dom4j.Element;

public class WebLicence
    extends WebForm
{
    private static final String UPFIELD = "licencefile";

    public WebLicence()
    {
        // Registered under the same field name that doSave and querySave read the upload from.
        add(new Field("licencefile", 6));
    }

    public void doGet(WebContext context)
            throws BirdException
    {
        Element elData = context.getRootElement().addElement("info");
        String serverId = LicenceService.getServerId();
        // The core version is written only together with a server id.
        if(serverId != null)
        {
            elData.addElement("server_id").setText(serverId);
            elData.addElement("version_id").setText(is.meldetix.bird.core.Install.VERSION);
        }
        Licence lic = null;
        try
        {
            lic = LicenceService.getLicence();
        }
        catch(Exception ex)
        {
            // The message is shown to the user and lic stays null, so no licence summary is added.
            context.getRootElement().addElement("error").setText(ex.getMessage());
        }
        if(lic != null && lic.isValid())
            context.getRootElement().add(lic.getXml());
    }

    @Override
    public void doSave(WebContext context, Form data)
            throws BirdException
    {
        try
        {
            InputStream in = data.getInputStream("licencefile");
            if(in != null)
            {
                boolean saved = saveLicence(context, in);
                in.close();
                // saveLicence either returns true or throws, so success is flagged whenever a file
                // was uploaded and stored.
                if(saved)
                {
                    data.put("success", "true");
                    data.setMessage(Install.lang.getString("lic.success"));
                }
            }

        }
        catch(IOException ex)
        {
            throw new BirdException(ex);
        }
    }

    private boolean saveLicence(WebContext ctx, InputStream in)
            throws BirdException
    {
        try
        {
            BirdDatabase db = ctx.getSession().getDatabase();
            // Uses the name LicenceService.getLicence looks up; reusing the existing file means a
            // new upload replaces the previous licence.
            BirdFile file = db.getFileByName("__GoProLicenceData");
            if(file == null)
                file = db.createFile();
            file.setPrivate(true);
            file.setBody(in);
            file.setFilename("__GoProLicenceData.xml");
            file.setName("__GoProLicenceData");
            file.save();
            in.close();
            return true;
        }
        catch(IOException ex)
        {
            throw new BirdException(ex);
        }
    }

    public boolean querySave(WebContext context, Form data)
            throws BirdException
    {
        try
        {
            InputStream in = data.getInputStream("licencefile");
            if(in == null)
            {
                data.setError(Install.lang.getString("lic.nofile"));
                return false;
            }
            String filename = data.getFilename("licencefile");
            // The extension is compared including the dot, with a case-sensitive equals.
            if(!Util.getFileExt(filename).equals(".gl"))
            {
                data.setError(Install.lang.getString("lic.invalid"));
                return false;
            }
            try
            {
                // Parsed only to check the licence; the result is discarded.
                new Licence(in);
            }
            catch(RuntimeException ex)
            {
                data.setError(Install.lang.getString("lic.badlic"));
                return false;
            }
            catch(Exception ex)
            {
                data.setError(Install.lang.getString("lic.corrupt"));
                return false;
            }
            return true;
        }
        catch(IOException ex)
        {
            data.setError(ex.getMessage());
        }
        return false;
    }
}
