/*
 * Seeds the Bird database with the thin client's admin pages, page types, elements, templates,
 * files and menus, and removes them again. install() first calls start() so the static lang bundle
 * is ready for the menu labels at its end. It then creates one record after another through the
 * BirdDatabase factory methods, fills each with put() and stores it with save(). Pages refer to
 * their page type, elements and templates only by name strings, which are the names of records
 * created further down in the same method. installZipfile() unpacks a bundled zip into private
 * file records, and uninstall() deletes records through BirdUtil helpers keyed by the same
 * strings.
 */
package is.meldetix.bird.client;

import is.meldetix.bird.BirdComponentBase;
import is.meldetix.bird.BirdDatabase;
import is.meldetix.bird.BirdElement;
import is.meldetix.bird.BirdException;
import is.meldetix.bird.BirdFile;
import is.meldetix.bird.BirdPage;
import is.meldetix.bird.BirdPageType;
import is.meldetix.bird.BirdSession;
import is.meldetix.bird.BirdTemplate;
import is.meldetix.bird.core.BirdUtil;
import is.meldetix.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletContext;

/**
 * Bird client installer.
 */
public final class Install extends BirdComponentBase
{
    /**
     * Resource bundle for the client's localized texts, loaded by start() for the session's
     * locale. Every instance shares it because it is static, and the most recent start() call
     * decides its locale. install() reads the menu labels from it, so it has to be set before
     * those lines run.
     */
    static ResourceBundle lang;

    /**
     * The default properties.
     */
    private static final Properties info = new Properties();

    // Initialize the default properties:
    static
    {
        // Runs once when the class is loaded; the version is taken from the core Install's VERSION
        // constant, so both report the same value.
        info.put("name", "Bird:ThinClient");
        info.put("version", is.meldetix.bird.core.Install.VERSION);
    }

    /** {@inheritDoc} */
    public Properties getInfo()
    {
        // Returns the shared static object itself rather than a new one, so a caller that changes
        // it changes what every later call returns.
        return info;
    }

    /** {@inheritDoc} */
    public final void start(BirdSession context) throws BirdException
    {
        // ResourceBundle.getBundle looks for the bird_client bundle in the session's locale and
        // falls back to less specific locales and then the base bundle. If none is found it throws
        // the unchecked MissingResourceException, which is not wrapped in BirdException.
        lang = ResourceBundle.getBundle("is.meldetix.bird.client.bird_client", context.getLocale());
    }

    /**
     * Inserts the default Bird pages,
     * templates, elements and files
     * into the database when installing Bird.
     *
     * @param context The Bird session.
     *
     * @throws BirdException if an error occurs.
     */
    public final void install(BirdSession context) throws BirdException
    {
        // Loads lang here because the menu entries at the end of this method take their labels
        // from it.
        start(context);

        BirdDatabase db = context.getDatabase();

        try
        {
            // Create index page:

            BirdPage page;

            // index.html is the only record looked up before it is created. If a page with that
            // name already exists it is kept as it is, so running install() again leaves its
            // content alone. Every other record below is created without such a check.
            page = db.getPageByName("index.html");
            if (page == null)
            {
                page = db.createPage();
                page.put("name", "index.html");
                page.put("title", "Bird");
                page.put("body", Util.getResourceString(this, "files/index.html"));
                page.save();
            }

            // The page editor: its alias and page type are both bird:edit_page. Its template name
            // bird_edit_page, with an underscore, must equal the name of the template saved
            // further down.
            page = db.createPage();
            page.put("isprivate", "1");
            page.put("alias", "bird:edit_page");
            page.put("pagetype", "bird:edit_page");
            page.put("name", "admin/bird_page.html");
            page.put("title", "Edit page");
            page.put("templates", "bird_edit_page");
            // The elements and templates values are given either as one String or as a
            // Vector<String> of names, and this method uses both forms. The page types use a
            // single semicolon-separated string instead.
            Vector<String> names = new Vector<String>();
            names.addElement("bird:page");
            names.addElement("bird:user");
            page.put("elements", names);
            page.put("body", Util.getResourceString(this, "files/edit_page.html"));
            page.save();

            // The admin pages below share one pattern: isprivate is "1", and the alias is the
            // bird:-prefixed key that uninstall() passes to deletePage. The name is a path under
            // admin/ whose last part matches the link given to the menu entries at the end, e.g.
            // admin/bird_pages.html and bird_pages.html.
            page = db.createPage();
            page.put("isprivate", "1");
            page.put("alias", "bird:pages");
            page.put("pagetype", "bird:client");
            page.put("name", "admin/bird_pages.html");
            page.put("title", "Pages");

            names = new Vector<String>();
            names.addElement("bird:pages");
            names.addElement("bird:user");
            names.addElement("bird:pagetypes");
            page.put("elements", names);

            // Templates can be a Vector too; here it holds only bird:util, the template saved
            // below from util.xsl.
            names = new Vector<String>();
            names.addElement("bird:util");
            page.put("templates", names);

            page.put("body", Util.getResourceString(this, "files/pages.html"));
            page.save();

            page = db.createPage();
            page.put("isprivate", "1");
            page.put("alias", "bird:pagetypes");
            page.put("pagetype", "bird:client");
            page.put("name", "admin/bird_pagetypes.html");
            page.put("title", "Page types");
            page.put("elements", "bird:pagetypes");
            page.put("body", Util.getResourceString(this, "files/pagetypes.html"));
            page.save();

            page = db.createPage();
            page.put("isprivate", "1");
            page.put("alias", "bird:pagetype");
            page.put("pagetype", "bird:client");
            page.put("name", "admin/bird_pagetype.html");
            page.put("title", "Page type");

            names = new Vector<String>();
            names.addElement("bird:pagetype");
            names.addElement("bird:lists");
            page.put("elements", names);

            page.put("body", Util.getResourceString(this, "files/pagetype.html"));
            page.save();

            // bird:files is backed by WebFiles with the parameter all=true; the images and
            // attachments pages reuse WebFiles through elements with other parameters.
            page = db.createPage();
            page.put("isprivate", "1");
            page.put("alias", "bird:files");
            page.put("pagetype", "bird:client");
            page.put("name", "admin/bird_files.html");
            page.put("title", "Files");

            page.put("elements", "bird:files");
            page.put("templates", "bird:util");

            page.put("body", Util.getResourceString(this, "files/files.html"));
            page.save();

            page = db.createPage();
            page.put("isprivate", "1");
            page.put("alias", "bird:templates");
            page.put("pagetype", "bird:client");
            page.put("name", "admin/bird_templates.html");
            page.put("title", "Templates");
            page.put("elements", "bird:templates");
            page.put("body", Util.getResourceString(this, "files/templates.html"));
            page.save();

            page = db.createPage();
            page.put("isprivate", "1");
            page.put("alias", "bird:elements");
            page.put("pagetype", "bird:client");
            page.put("name", "admin/bird_elements.html");
            page.put("title", "Elements");
            page.put("elements", "bird:elements");
            page.put("body", Util.getResourceString(this, "files/elements.html"));
            page.save();

            page = db.createPage();
            page.put("isprivate", "1");
            page.put("alias", "bird:element");
            page.put("pagetype", "bird:client");
            page.put("name", "admin/bird_element.html");
            page.put("title", "Element");
            page.put("elements", "bird:element");
            page.put("body", Util.getResourceString(this, "files/element.html"));
            page.save();

            page = db.createPage();
            page.put("isprivate", "1");
            page.put("alias", "bird:template");
            page.put("pagetype", "bird:client");
            page.put("name", "admin/bird_template.html");
            page.put("title", "Template");
            page.put("elements", "bird:template");
            page.put("body", Util.getResourceString(this, "files/template.html"));
            page.save();

            // The file editor page combines two elements: the file itself and the folder list from
            // bird:folders.
            page = db.createPage();
            page.put("isprivate", "1");
            page.put("alias", "bird:file");
            page.put("pagetype", "bird:client");
            page.put("name", "admin/bird_file.html");
            page.put("title", "File");

            names = new Vector<String>();
            names.addElement("bird:file");
            names.addElement("bird:folders");
            page.put("elements", names);

            page.put("body", Util.getResourceString(this, "files/file.html"));
            page.save();

            page = db.createPage();
            page.put("isprivate", "1");
            page.put("alias", "bird:lists");
            page.put("pagetype", "bird:client");
            page.put("name", "admin/bird_lists.html");
            page.put("title", "Lists");
            page.put("elements", "bird:lists");
            page.put("body", Util.getResourceString(this, "files/lists.html"));
            page.save();

            page = db.createPage();
            page.put("isprivate", "1");
            page.put("alias", "bird:list");
            page.put("pagetype", "bird:client");
            page.put("name", "admin/bird_list.html");
            page.put("title", "List");
            names = new Vector<String>();
            names.addElement("bird:list");
            names.addElement("bird:templates");
            page.put("elements", names);
            page.put("body", Util.getResourceString(this, "files/list.html"));
            page.save();


            // Images and attachments use the bird:default page type, built from body.html and
            // head.html, instead of bird:client like most of the other admin pages.
            page = db.createPage();
            page.put("isprivate", "1");
            page.put("alias", "bird:images");
            page.put("pagetype", "bird:default");
            page.put("name", "admin/bird_images.html");
            page.put("title", "Images");
            page.put("elements", "bird:images");
            page.put("templates", "bird:util");
            page.put("body", Util.getResourceString(this, "files/images.html"));
            page.save();

            page = db.createPage();
            page.put("isprivate", "1");
            page.put("alias", "bird:attachments");
            page.put("pagetype", "bird:default");
            page.put("name", "admin/bird_attachments.html");
            page.put("title", "Attachments");
            page.put("elements", "bird:attachments");
            page.put("templates", "bird:util");
            page.put("body", Util.getResourceString(this, "files/attachments.html"));
            page.save();

            page = db.createPage();
            page.put("isprivate", "1");
            page.put("alias", "bird:folder");
            page.put("pagetype", "bird:client");
            page.put("name", "admin/bird_folder.html");
            page.put("title", "Folder");
            page.put("elements", "bird:folder");
            page.put("body", Util.getResourceString(this, "files/folder.html"));
            page.save();

            page = db.createPage();
            page.put("isprivate", "1");
            page.put("alias", "bird:link");
            page.put("pagetype", "bird:client");
            page.put("name", "admin/bird_link.html");
            page.put("title", "Link");
            page.put("elements", "bird:link");
            page.put("body", Util.getResourceString(this, "files/link.html"));
            page.save();

            // The date format page stores an empty string for both page type and elements rather
            // than leaving them unset.
            page = db.createPage();
            page.put("isprivate", "1");
            page.put("alias", "bird:dateformat");
            page.put("pagetype", "");
            page.put("name", "admin/bird_dateformat.html");
            page.put("title", "Date format");
            page.put("elements", "");
            page.put("body", Util.getResourceString(this, "files/dateformat.html"));
            page.save();

            // The move page has an empty body; the only thing attached to it is the bird:move
            // element.
            page = db.createPage();
            page.put("isprivate", "1");
            page.put("alias", "bird:move");
            page.put("pagetype", "");
            page.put("name", "admin/bird_move.html");
            page.put("title", "Bird move");
            page.put("elements", "bird:move");
            page.put("body", "");
            page.save();

            page = db.createPage();
            page.put("isprivate", "1");
            page.put("alias", "bird:clone_pagetype");
            page.put("pagetype", "bird:client");
            page.put("name", "admin/bird_clone_pagetype.html");
            page.put("title", "Clone PageType");
            page.put("elements", "bird:clone_pagetype");
            page.put("body", Util.getResourceString(this, "files/clone_pagetype.html"));
            page.save();

            // The name ends in .js and the body is empty; the page carries only the bird:editor_js
            // and bird:allpages elements, backed by WebJsEditor and WebAllPages.
            page = db.createPage();
            page.put("isprivate", "1");
            page.put("alias", "bird:editor_js");
            page.put("pagetype", "");
            page.put("name", "admin/tiny_list.js");
            page.put("title", "TinyMCE JS lists");
            names = new Vector<String>();
            names.addElement("bird:editor_js");
            names.addElement("bird:allpages");
            page.put("elements", names);

            page.put("body", "");
            page.save();




            // Create PageType used to edit pages:

            BirdPageType pageType = db.createPageType();
            // The three page types are the values used in the pagetype field of the pages above:
            // bird:edit_page, bird:client and bird:default. Their elements are one
            // semicolon-separated string, here bird:server and bird:client_lang.
            pageType.put("isprivate", "1");
            pageType.put("name", "bird:edit_page");
            pageType.put("elements", "bird:server;bird:client_lang");
            pageType.put("body", Util.getResourceString(this, "files/edit_pagetype.html"));
            pageType.put("head", Util.getResourceString(this, "files/edit_head.html"));
            pageType.save();

            // Create PageType used for client:

            pageType = db.createPageType();
            pageType.put("isprivate", "1");
            pageType.put("name", "bird:client");
            pageType.put("elements", "bird:server;bird:client_lang");
            pageType.put("head", Util.getResourceString(this, "files/client_head.html"));
            pageType.put("body", Util.getResourceString(this, "files/client_body.html"));
            pageType.save();

            // Create PageType used for default pages:

            pageType = db.createPageType();
            // bird:default sets no elements, only a head and a body.
            pageType.put("isprivate", "1");
            pageType.put("name", "bird:default");
            pageType.put("body", Util.getResourceString(this, "files/body.html"));
            pageType.put("head", Util.getResourceString(this, "files/head.html"));
            pageType.save();

            // Create elements:

            BirdElement element;

            // Each element maps a name used by the pages to a handler class stored by its fully
            // qualified name. Taking that name from .class.getName() means a class that no longer
            // exists fails to compile here instead of storing a stale name.
            element = db.createElement();
            element.put("isprivate", "1");
            element.put("name", "bird:pages");
            element.put("classname", WebPages.class.getName());
            element.save();

            element = db.createElement();
            element.put("isprivate", "1");
            element.put("name", "bird:page");
            element.put("classname", WebEditPage.class.getName());
            element.save();

            element = db.createElement();
            element.put("isprivate", "1");
            element.put("name", "bird:pagetypes");
            element.put("classname", WebPageTypes.class.getName());
            element.save();

            element = db.createElement();
            element.put("isprivate", "1");
            element.put("name", "bird:pagetype");
            element.put("classname", WebPageType.class.getName());
            element.save();

            // WebFiles is registered three times: under bird:files with all=true, bird:images with
            // type=IMAGE and bird:attachments with type=ATTACHMENT. IMAGE is also the type value
            // that installZipfile() stores for image files.
            element = db.createElement();
            element.put("isprivate", "1");
            element.put("name", "bird:files");
            element.put("classname", WebFiles.class.getName());
            element.put("parameters", "all=true");
            element.save();

            element = db.createElement();
            element.put("isprivate", "1");
            element.put("name", "bird:templates");
            element.put("classname", WebTemplates.class.getName());
            element.save();

            element = db.createElement();
            element.put("isprivate", "1");
            element.put("name", "bird:elements");
            element.put("classname", WebElements.class.getName());
            element.save();

            element = db.createElement();
            element.put("isprivate", "1");
            element.put("name", "bird:element");
            element.put("classname", WebElement.class.getName());
            element.save();

            element = db.createElement();
            element.put("isprivate", "1");
            element.put("name", "bird:template");
            element.put("classname", WebTemplate.class.getName());
            element.save();

            element = db.createElement();
            element.put("isprivate", "1");
            element.put("name", "bird:file");
            element.put("classname", WebFile.class.getName());
            element.save();

            element = db.createElement();
            element.put("isprivate", "1");
            element.put("name", "bird:list");
            element.put("classname", WebList.class.getName());
            element.save();

            element = db.createElement();
            element.put("isprivate", "1");
            element.put("name", "bird:lists");
            element.put("classname", WebLists.class.getName());
            element.save();

            element = db.createElement();
            element.put("isprivate", "1");
            element.put("name", "bird:allpages");
            element.put("classname", WebAllPages.class.getName());
            element.save();

            element = db.createElement();
            element.put("isprivate", "1");
            element.put("name", "bird:client_lang");
            element.put("classname", WebLang.class.getName());
            element.save();

            element = db.createElement();
            element.put("isprivate", "1");
            element.put("name", "bird:images");
            element.put("classname", WebFiles.class.getName());
            element.put("parameters", "type=IMAGE");
            element.save();

            element = db.createElement();
            element.put("isprivate", "1");
            element.put("name", "bird:attachments");
            element.put("classname", WebFiles.class.getName());
            element.put("parameters", "type=ATTACHMENT");
            element.save();

            element = db.createElement();
            element.put("isprivate", "1");
            element.put("name", "bird:folder");
            element.put("classname", WebFolder.class.getName());
            element.save();

            element = db.createElement();
            element.put("isprivate", "1");
            element.put("name", "bird:folders");
            element.put("classname", WebFolders.class.getName());
            element.save();

            element = db.createElement();
            element.put("isprivate", "1");
            element.put("name", "bird:link");
            element.put("classname", WebLink.class.getName());
            element.save();

            element = db.createElement();
            element.put("isprivate", "1");
            element.put("name", "bird:move");
            element.put("classname", WebMove.class.getName());
            element.save();

            element = db.createElement();
            element.put("isprivate", "1");
            element.put("name", "bird:clone_pagetype");
            element.put("classname", WebClonePageType.class.getName());
            element.save();

            element = db.createElement();
            element.put("isprivate", "1");
            element.put("name", "bird:new_element");
            element.put("classname", WebNewElement.class.getName());
            element.save();

            element = db.createElement();
            element.put("isprivate", "1");
            element.put("name", "bird:editor_js");
            element.put("classname", WebJsEditor.class.getName());
            element.save();

            // Create templates:

            BirdTemplate template;

            // The first two templates set type CUSTOM and bird_edit_page sets no type. bird:util
            // is the name the admin pages list under templates.
            template = db.createTemplate();
            template.put("type", "CUSTOM");
            template.put("isprivate", "1");
            template.put("name", "bird:list_flat");
            template.put("body", Util.getResourceString(this, "files/list_flat_template.html"));
            template.save();

            template = db.createTemplate();
            template.put("type", "CUSTOM");
            template.put("isprivate", "1");
            template.put("name", "bird:util");
            template.put("body", Util.getResourceString(this, "files/util.xsl"));
            template.save();

            template = db.createTemplate();
            template.put("isprivate", "1");
            template.put("name", "bird_edit_page");
            template.put("body", Util.getResourceString(this, "files/edit_page_template.html"));
            template.save();

            // Insert files:

            BirdUtil.insertFile(this, db, "list.js");
            // Single files are added by BirdUtil.insertFile with this component as its first
            // argument, while the zip is unpacked by installZipfile() below.
            BirdUtil.insertFile(this, db, "menubody.html");

            // Insert zipped files:

            installZipfile(this, db, "tiny_mce.zip", "tiny_mce");

            // Create the Bird menus:

            BirdUtil.insertMenu(db, "", lang.getString("menu.pages"), "bird:pages", "bird_pages.html", "pages.gif");
            // The first argument is empty for the pages, files and lists entries and "designer"
            // for the three after them. The labels come from lang, and the third argument is the
            // key uninstall() passes to deleteMenu.
            BirdUtil.insertMenu(db, "", lang.getString("menu.files"), "bird:files", "bird_files.html", "files.gif");
            BirdUtil.insertMenu(db, "", lang.getString("menu.lists"), "bird:lists", "bird_lists.html", "lists.gif");

            // This menu points to the alias "bird:pagetype" while its link is bird_pagetypes.html;
            // uninstall() deletes the menu by that alias.
            BirdUtil.insertMenu(db, "designer", lang.getString("menu.pagetypes"), "bird:pagetype",
                "bird_pagetypes.html", "layout_content.gif");
            BirdUtil.insertMenu(db, "designer", lang.getString("menu.templates"), "bird:templates",
                "bird_templates.html", "");
            BirdUtil.insertMenu(db, "designer", lang.getString("menu.elements"), "bird:elements", "bird_elements.html",
                "");
        }
        catch (IOException e)
        {
            // Rethrown as BirdException so callers handle one checked type; records saved before
            // the failure are not removed by this method.
            throw new BirdException(e);
        }
    }

    /**
     * Copies a zip resource to a temporary file, then stores each non-directory entry as a private
     * Bird file. An IOException is reported to install() as a BirdException.
     */
    private final void installZipfile(final Object source,
                                      final BirdDatabase db,
                                      final String zipFileName,
                                      final String folderprefix)
        throws BirdException
    {
        // IOExceptions from copying the resource and from reading the zip both end in the catch at
        // the bottom.
        try
        {
            // Write temporary file:

            InputStream input = source.getClass().getResourceAsStream("files/" + zipFileName);

            // ZipFile opens a file on disk, so the resource stream is first copied to a temporary
            // file named after the zip.
            File tempFile = Util.createTempFile(zipFileName);
            OutputStream out = new FileOutputStream(tempFile);

            // A fixed buffer: available() is only an estimate and is 0 for many resource streams.
            // The loop keeps reading until read() returns -1.
            byte[] buf = new byte[16384];
            int len;

            // read(byte[]) blocks until at least one byte is read or returns -1 at end of stream.
            // With a 16384-byte buffer it never returns 0, so the > 0 test ends the loop only at
            // the end.
            while ((len = input.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }

            // The output is closed before ZipFile opens the temporary file, so every written byte
            // is on disk when the zip directory is read.
            out.close();
            input.close();

            ZipFile zipFile = new ZipFile(tempFile);

            // The raw Enumeration is why each element is cast to ZipEntry below.
            Enumeration entries = zipFile.entries();

            while (entries.hasMoreElements())
            {
                ZipEntry zipEntry = (ZipEntry) entries.nextElement();
                String zipEntryName = zipEntry.getName();

                // Directory entries are skipped; folders exist only as the path stored in each
                // file's name.
                if (!zipEntry.isDirectory())
                {
                    InputStream in = zipFile.getInputStream(zipEntry);

                    String filename = getFilename(zipEntryName);
                    // Splits the entry into folder and file name. For example,
                    // "plugins/table/editor_plugin.js" gives filename "editor_plugin.js" and
                    // birdpath "plugins/table/", which the prefix turns into
                    // "bird/tiny_mce/plugins/table/".
                    String birdpath = zipEntryName.substring(0, zipEntryName.length() - filename.length());

                    birdpath = "bird/" + folderprefix + "/" + birdpath;

                    // birdpath always ends with "/" at this point, because the entry's folder part
                    // is either empty or ends in a slash, so one trailing slash is always
                    // stripped. A top-level "readme.txt" gives "bird/tiny_mce/" and then
                    // "bird/tiny_mce".
                    if (birdpath.endsWith("/"))
                    {
                        birdpath = birdpath.substring(0, birdpath.length() - 1);
                    }

                    BirdFile file = db.createFile();

                    // The name field holds the folder path and filename holds the last part of the
                    // entry.
                    file.put("isprivate", "1");
                    file.put("name", birdpath);
                    file.put("filename", filename);

                    String mime = null;

                    // The MIME type comes from the servlet context. With no context, or a file
                    // type the context doesn't know, mime stays null and neither type nor encoding
                    // is set. The name is lowercased so an extension such as .GIF matches a
                    // lowercase mapping.
                    ServletContext context = db.getSession().getServletContext();

                    if (context != null)
                    {
                        mime = context.getMimeType(filename.toLowerCase());
                    }

                    if (mime != null)
                    {
                        // Any image/ type becomes IMAGE; every other known type, such as
                        // text/html, becomes CODE stored as ISO-8859-1.
                        if (mime.startsWith("image/"))
                        {
                            file.put("type", "IMAGE");
                        }
                        else
                        {
                            file.put("type", "CODE");
                            file.put("encoding", "ISO-8859-1");
                        }
                    }

                    // The body is given the entry's stream, which is closed only after save(), so
                    // save() has to read it while it is still open.
                    file.put("body", in);
                    file.save();

                    in.close();
                }
            }
        }
        catch (IOException e)
        {
            throw new BirdException(e);
        }
    }

    /**
     * Returns the part after the last '/', e.g. "plugins/table/editor_plugin.js" gives
     * "editor_plugin.js"; a name without a slash comes back whole. Only '/' is checked, since that
     * is the separator used in zip entry names.
     */
    private final static String getFilename(final String filename)
    {
        String name = filename;
        int slash = name.lastIndexOf('/');

        if (slash != -1)
        {
            name = name.substring(slash + 1);
        }

        return name;
    }

    /**
     * Deletes the default Bird pages,
     * templates, elements and files
     * from the database when uninstalling Bird.
     *
     * @param context The Bird session.
     *
     * @throws BirdException if an error occurs.
     */
    public final void uninstall(BirdSession context) throws BirdException
    {
        // Removal goes by the same kinds of strings install() uses. deletePage gets page aliases
        // such as bird:pages rather than paths like admin/bird_pages.html, and deletePageType,
        // deleteElement and deleteTemplate get record names. deleteFile gets paths beginning with
        // bird/.
        BirdDatabase db = context.getDatabase();

        BirdUtil.deletePage(db, "bird:edit_page");
        BirdUtil.deletePage(db, "bird:pages");
        BirdUtil.deletePage(db, "bird:pagetypes");
        BirdUtil.deletePage(db, "bird:pagetype");
        BirdUtil.deletePage(db, "bird:files");
        BirdUtil.deletePage(db, "bird:templates");
        BirdUtil.deletePage(db, "bird:elements");
        BirdUtil.deletePage(db, "bird:element");
        BirdUtil.deletePage(db, "bird:template");
        BirdUtil.deletePage(db, "bird:file");
        BirdUtil.deletePage(db, "bird:dialog_color");
        BirdUtil.deletePage(db, "bird:dialog_table");
        BirdUtil.deletePage(db, "bird:lists");
        BirdUtil.deletePage(db, "bird:list");
        BirdUtil.deletePage(db, "bird:dlg_link");
        BirdUtil.deletePage(db, "bird:image");
        BirdUtil.deletePage(db, "bird:attachment");
        BirdUtil.deletePage(db, "bird:images");
        BirdUtil.deletePage(db, "bird:folder");
        BirdUtil.deletePage(db, "bird:attachments");
        BirdUtil.deletePage(db, "bird:link");
        BirdUtil.deletePage(db, "bird:select_pagetype");
        BirdUtil.deletePage(db, "bird:dateformat");
        BirdUtil.deletePage(db, "bird:move");
        BirdUtil.deletePage(db, "bird:clone_pagetype");
        BirdUtil.deletePage(db, "bird:new_element");
        BirdUtil.deletePage(db, "bird:element");
        BirdUtil.deletePage(db, "bird:editor_js");

        BirdUtil.deletePageType(db, "bird:edit_page");
        BirdUtil.deletePageType(db, "bird:dialog_color");
        BirdUtil.deletePageType(db, "bird:dialog_table");
        BirdUtil.deletePageType(db, "bird:dialog_link");
        BirdUtil.deletePageType(db, "bird:dialog_image");
        BirdUtil.deletePageType(db, "bird:dialog_attachment");
        BirdUtil.deletePageType(db, "bird:client");
        BirdUtil.deletePageType(db, "bird:default");
        BirdUtil.deletePageType(db, "bird:select_pagetype");

        BirdUtil.deleteElement(db, "bird:pages");
        BirdUtil.deleteElement(db, "bird:categories");
        BirdUtil.deleteElement(db, "bird:folders");
        BirdUtil.deleteElement(db, "bird:page");
        BirdUtil.deleteElement(db, "bird:pagetypes");
        BirdUtil.deleteElement(db, "bird:pagetype");
        BirdUtil.deleteElement(db, "bird:files");
        BirdUtil.deleteElement(db, "bird:templates");
        BirdUtil.deleteElement(db, "bird:elements");
        BirdUtil.deleteElement(db, "bird:element");
        BirdUtil.deleteElement(db, "bird:template");
        BirdUtil.deleteElement(db, "bird:file");
        BirdUtil.deleteElement(db, "bird:lists");
        BirdUtil.deleteElement(db, "bird:list");
        BirdUtil.deleteElement(db, "bird:allpages");
        BirdUtil.deleteElement(db, "bird:client_lang");
        BirdUtil.deleteElement(db, "bird:images");
        BirdUtil.deleteElement(db, "bird:folder");
        BirdUtil.deleteElement(db, "bird:edit_page");
        BirdUtil.deleteElement(db, "bird:attachments");
        BirdUtil.deleteElement(db, "bird:link");
        BirdUtil.deleteElement(db, "bird:clone_pagetype");
        BirdUtil.deleteElement(db, "bird:move");
        BirdUtil.deleteElement(db, "bird:new_element");
        BirdUtil.deleteElement(db, "bird:editor_js");

        // bird_edit_page, with an underscore, is the template install() saves for the page editor.
        BirdUtil.deleteTemplate(db, "bird:edit_page");
        BirdUtil.deleteTemplate(db, "bird_edit_page");
        BirdUtil.deleteTemplate(db, "bird:list_flat");
        BirdUtil.deleteTemplate(db, "bird:list_date");
        BirdUtil.deleteTemplate(db, "bird:replace");
        BirdUtil.deleteTemplate(db, "bird:util");

        BirdUtil.deleteFile(db, "bird/dhtmled");
        BirdUtil.deleteFile(db, "bird/edit");
        BirdUtil.deleteFile(db, "bird/tabs");
        BirdUtil.deleteFile(db, "bird/tabs");
        BirdUtil.deleteFile(db, "bird/list");
        BirdUtil.deleteFile(db, "bird/toolbars");
        BirdUtil.deleteFile(db, "bird/tbmenus");
        BirdUtil.deleteFile(db, "bird/menubody");

        BirdUtil.deleteImages(this, db);

        // Each key here must stay equal to the third argument of the matching insertMenu call in
        // install(), or that menu entry is left behind.
        BirdUtil.deleteMenu(db, "bird:pages");
        BirdUtil.deleteMenu(db, "bird:pagetype");
        BirdUtil.deleteMenu(db, "bird:files");
        BirdUtil.deleteMenu(db, "bird:templates");
        BirdUtil.deleteMenu(db, "bird:elements");
        BirdUtil.deleteMenu(db, "bird:lists");
    }
}
