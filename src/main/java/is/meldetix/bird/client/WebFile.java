package is.meldetix.bird.client;

import is.meldetix.bird.BirdDatabase;
import is.meldetix.bird.BirdException;
import is.meldetix.bird.BirdFile;
import is.meldetix.bird.Field;
import is.meldetix.bird.Form;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.core.WebBirdForm;
import is.meldetix.io.ByteArrayInputStreamEx;
import is.meldetix.net.QueryString;
import is.meldetix.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import org.dom4j.Element;

public final class WebFile extends WebBirdForm {
    /**
     * File types in display order; each is shown by the language key that is its lowercase form,
     * e.g. "image".
     */
    private static final Vector types = new Vector();

    static {
        types.addElement("CODE");
        types.addElement("IMAGE");
        types.addElement("ATTACHMENT");
    }

    public WebFile() {
        setTable("bird_file");
        setRedirect("bird:files");

        add(new Field("name", true));
        add(new Field("description"));
        add(new Field("filename", true));
        add(new Field("type")); // CODE IMAGE ATTACHMENT
        add(new Field("alt")); // ALT for a (image)
        add(new Field("folder"));
        add(new Field("encoding")); // CODE
    }

    public static final void addFileTypes(WebContext context) {
        Element r = context.getRootElement().addElement("bird_filetypes");
        Enumeration e = types.elements();
        while (e.hasMoreElements()) {
            String value = (String)e.nextElement();
            String name = Install.lang.getString(value.toLowerCase());

            Element f = r.addElement("filetype");
            f.addElement("name").addText(name);
            f.addElement("value").addText(value);
        }
    }

    public void doDelete(WebContext context, Form data) throws BirdException
    {
    	// Unlike page deletion, no role is checked here. The folder is read before deleting so the
    	// redirect can go back to it.
    	BirdDatabase db = context.getSession().getDatabase();
    	BirdFile file = db.getFileByID(data.getID());
        
        String folder = file.getFolder();
        file.delete();
 
        context.setRedirectPage("bird:pages", "id=" + folder);
    }

    protected final void doXML(WebContext context, Form data) throws BirdException {
        try {
            super.doXML(context, data);
            Element root = context.getRootElement();
            Connection dc = (Connection)context.getAttribute("bird.connection");

            Element r = root.addElement("bird_folders");
            // Folders are listed for every form. File details are added only when the form has an
            // ID, so a new file gets none.
            WebEditPage.doFolders(context, dc, r, "", "");
            addFileTypes(context);

            if (data.getID().equals("")) {
                return;
            }

            PreparedStatement stmt = dc.prepareStatement(
                "select name,filename,width,height,alt from bird_file where id=?");
            stmt.setString(1, data.getID());
            ResultSet rd = stmt.executeQuery();
            try {
                if (rd.next()) {
                    Element f = root.addElement("bird_file");
                    f.addElement("name").addText(rd.getString(1));
                    String s = rd.getString(2);
                    // Null text columns become "" before addText; a null width or height reads as
                    // 0 through getInt.
                    if (s == null) {
                        s = "";
                    }
                    f.addElement("filename").addText(s);
                    f.addElement("width").addText(rd.getInt(3) + "");
                    f.addElement("height").addText(rd.getInt(4) + "");
                    s = rd.getString(5);
                    if (s == null) {
                        s = "";
                    }
                    f.addElement("alt").addText(s);
                }
            }
            finally {
                rd.close();
                stmt.close();
            }
        }
        catch (SQLException e) {
            throw new BirdException(e);
        }
    }

    public final boolean queryOpen(WebContext context, Form data) throws BirdException {
        try {
            super.queryOpen(context, data);

            if (data.isCreate()) {
                // New files default to IMAGE and take their folder from the "parent" query
                // parameter.
                data.put("type", "IMAGE");

                QueryString qs = new QueryString(context.getRequest().getQueryString());
                data.put("folder", qs.get("parent"));
            }

            // Body is cleared for every type. Only CODE files load their stored bytes as text for
            // editing.
            data.put("body", "");
            String type = data.getString("type");
            if (type.equals("CODE")) {
                Connection dc = (Connection)context.getAttribute("bird.connection");

                PreparedStatement stmt = dc.prepareStatement(
                    "select encoding,size,body from bird_file where id=?");
                stmt.setString(1, data.getID());
                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    String encoding = rs.getString(1);
                    if (encoding == null || encoding.equals("")) {
                        // Without a stored encoding the bytes are read as ISO-8859-1, the same
                        // default doSave uses when writing, so the text reads back as it was
                        // saved.
                        encoding = "ISO-8859-1";
                    }

                    int size = rs.getInt(2);
                    InputStream in = rs.getBinaryStream(3);
                    Reader r = new InputStreamReader(in, encoding);
                    // The stored size is only a starting capacity for the buffer; a wrong or zero
                    // size does not limit the text.
                    Writer w = new StringWriter(size);
                    Util.writeReader(r, w);
                    r.close();
                    data.put("body", w.toString());
                }
                rs.close();
                stmt.close();
            }
            return true;
        }
        catch (IOException e) {
            throw new BirdException(e);
        }
        catch (SQLException e) {
            throw new BirdException(e);
        }
    }

    public final boolean querySave(WebContext context, Form data) throws BirdException {
        // A CODE file must have a filename, since it has no upload to take one from. This is
        // checked before the base class checks.
        if (data.getString("type").equals("CODE")
                && data.getString("filename").equals("")) {
            data.setError("filename");
            return false;
        }
        return super.querySave(context, data);
    }

    public final void doSave(WebContext context, Form data) throws BirdException {
        try {
            String type = data.getString("type");
            if (type.equals("CODE")) {
                String encoding = data.getString("encoding");
                if (encoding.equals("")) {
                    // Same default as queryOpen; the edited text is stored as bytes in this
                    // encoding.
                    encoding = "ISO-8859-1";
                }
                data.put("body",
                         new ByteArrayInputStreamEx(data.getString("body").getBytes(encoding)));
            }
            else {
                InputStream in = data.getInputStream("file");
                if (in != null) {
                    String filename = data.getString(
                        "filename");
                    if (filename.equals("")) {
                        // With no filename entered, the name of the uploaded file is used.
                        filename = data.getFilename("file");
                    }
                    data.put("filename", filename);
                    data.put("body", in);
                }
                else {
                    // With no upload, no body goes into the file, so editing only the details
                    // sends no content.
                    data.remove("body");
                }
            }

            BirdDatabase db = context.getSession().getDatabase();
            BirdFile h;
            if (data.isCreate()) {
                h = db.createFile();
            }
            else {
                h = db.getFileByID(data.getID());
            }
            
            h.put(data.getHashtable());
            h.save();

            String folder = data.getString("folder");
            String redirect = "bird_pages.html?id=" + folder;
            context.setRedirectURL(redirect);
        }
        catch (IOException e) {
            throw new BirdException(e);
        }
    }
}
