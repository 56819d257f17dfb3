/*
 * Form handler that creates, edits and deletes pages in the bird_page table. On load, queryOpen
 * turns the stored body into its editable alternate XSL form and fills defaults for new pages. On
 * save, querySave localizes and deduplicates the page name and converts the body back, and doSave
 * then copies the form values onto the page record. doXML adds the lookup lists the edit form
 * needs: folders, elements, templates, languages, statuses, page types and lists. queryOpen,
 * querySave and doDelete each check the page role through BirdUtil.checkPageRole.
 */
package is.meldetix.bird.client;

import is.meldetix.bird.BirdDatabase;
import is.meldetix.bird.BirdException;
import is.meldetix.bird.BirdPage;
import is.meldetix.bird.BirdPageType;
import is.meldetix.bird.Field;
import is.meldetix.bird.Form;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.core.BirdUtil;
import is.meldetix.bird.core.WebBirdForm;
import is.meldetix.net.QueryString;
import is.meldetix.util.Util;
import is.meldetix.xml.HtmlConverter;
import is.meldetix.xml.ParseException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.dom4j.Element;

public final class WebEditPage extends WebBirdForm {
    /**
     * Status values in the order they are offered. doXML pairs each one with a display text looked
     * up under status.<lowercase value>, for example status.approved.
     */
    private static final Vector status = new Vector();
    private DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);

    static {
        status.addElement("APPROVED");
        status.addElement("EDIT");
        status.addElement("EXPIRED");
    }

    /**
     * Registers the form fields for the bird_page columns. The redirect set here is also the
     * target that doDelete uses.
     */
    public WebEditPage() {
        setTable("bird_page");
        setRedirect("bird:pages");

        add(new Field("name"));
        add(new Field("title", true));
        add(new Field("alias"));
        add(new Field("pagetype"));
        add(new Field("elements", Field.VECTOR));
        add(new Field("showlist"));
        add(new Field("lists", Field.VECTOR));
        add(new Field("templates", Field.VECTOR));
        add(new Field("folder"));
        add(new Field("pagedate", Field.DATE));
        add(new Field("listcount", Field.INTEGER));
        add(new Field("body"));
        add(new Field("status")); // APPROVED, EDIT or EXPIRED
        add(new Field("description"));
        add(new Field("startdate", Field.DATE));
        add(new Field("enddate", Field.DATE));
        add(new Field("visible", Field.BOOLEAN));
        add(new Field("role"));
        add(new Field("alttitle"));
        add(new Field("listimage"));
        add(new Field("lang")); //language
    }

    /**
     * Appends one folder element under r for each FOLDER row the user may see, recursing
     * depth-first. The list stays flat, and each name holds the backslash-joined path, for example
     * "Docs\Manuals". A folder whose roles the user lacks hides its whole subtree. An empty pid
     * selects the root level.
     */
    static final void doFolders(WebContext context, Connection dc, 
            Element r, String parent, String pid) throws BirdException {
        try {
            PreparedStatement stmt = dc.prepareStatement(
                "select role,id,title from bird_page where type='FOLDER' and folder=? order by title");
            stmt.setString(1, pid);
            ResultSet rd = stmt.executeQuery();
            try {
                while (rd.next()) {
                    String[] role = Util.splitArray(rd.getString(1), ";");
                    if (context.isUserInAllRoles(role)) {
                        String id = rd.getString(2);
                        String title = rd.getString(3);
                        if (!parent.equals("")) {
                            title = parent + "\\" + title;
                        }

                        Element item = r.addElement("folder");
                        item.addElement("id").addText(id);
                        item.addElement("name").addText(title);

                        doFolders(context, dc, r, title, id);
                    }
                }
            }
            finally {
                // Runs even when reading fails. SQL errors leave this method as BirdException.
                rd.close();
                stmt.close();
            }
        }
        catch (SQLException e) {
            throw new BirdException(e);
        }
    }

    /**
     * Deletes the page and redirects to its parent folder.
     */
    public void doDelete(WebContext context, Form data) throws BirdException
    {
        // Returns without deleting or redirecting when the user fails the role check for this
        // page.
        if (!BirdUtil.checkPageRole(context, data.getID())) {
            return;
        }
        
        BirdDatabase db = context.getSession().getDatabase();
        BirdPage page = db.getPageByID(data.getID());
        // Read before the delete so the redirect can still go back to the folder the page was in.
        String folder = page.getFolder();
        page.delete();
        
        context.setRedirectPage(this.redirect, "id=" + folder);
    }

    protected final void doXML(WebContext context, Form data) throws BirdException {
        try {
            super.doXML(context, data);
            Element root = context.getRootElement();
            
            String dateformat = Util.getShortDatePattern();
            root.addElement("bird_dateformat").addText(dateformat);

            Connection dc = (Connection)context.getAttribute("bird.connection");

            Element r = context.getRootElement().addElement("bird_folders");
            doFolders(context, dc, r, "", "");

            WebPageType.addElementsXML(context);
            WebPageType.addTemplatesXML(context);

            // Add localized language names
            Element l = root.addElement("bird_language");
            // One entry per language code. Each name comes from getDisplayLanguage, so it is shown
            // in the default display locale.
            Vector<Locale> languageList = getLanguageList();
            for (Locale loc: languageList) {
            	Element li = l.addElement("item");
            	li.addElement("name").setText(loc.getDisplayLanguage());
            	li.addElement("value").setText(loc.getLanguage());
            }
            
            // Add localized statuses
            Element s = root.addElement("bird_status");
            Enumeration n = status.elements();
            while (n.hasMoreElements()) {
                String name = (String)n.nextElement();
                Element i = s.addElement("item");
                i.addElement("name").addText(Install.lang.getString("status."
                                                                    + name.toLowerCase()));
                i.addElement("value").addText(name);
            }

            Element e = root.addElement("bird_pagetypes");
            PreparedStatement stmt = dc.prepareStatement(
                "select name,role from bird_pagetype where (isprivate is null or isprivate='0') order by name");
            ResultSet rd = stmt.executeQuery();
            try {
                while (rd.next()) {
                    String name = rd.getString(1);
                    String role = rd.getString(2);
                    // A page type with no role is open to everyone. Otherwise the user must hold
                    // that single role, unlike folders, whose role column lists several roles that
                    // must all be held.
                    if (role == null || role.equals("") || context.isUserInRole(role)) {
                        e.addElement("name").addText(name);
                    }
                }
            }
            finally {
                rd.close();
                stmt.close();
            }

            e = root.addElement("bird_lists");
            // Lists are offered to every user, with no role filter.
            stmt = dc.prepareStatement("select name from bird_list order by name");
            rd = stmt.executeQuery();
            try {
                while (rd.next()) {
                    e.addElement("name").addText(rd.getString(1));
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

    /**
     * Flags the body field and reports the parse message, adding the offending line after a CRLF
     * when the parser supplies one.
     */
    private static final void setBodyError(ParseException e, Form data) {
        data.setError("body");
        String msg = e.getMessage();
        if (e.getLine() != null) {
            msg += "\r\n" + e.getLine();
        }
        data.setMessage(msg);
    }


    public final boolean queryOpen(WebContext context, Form data) throws BirdException {
        try {
            super.queryOpen(context, data);
            // A denied page returns false after the base class has already loaded the data.
            if (!BirdUtil.checkPageRole(context, data.getID())) {
                return false;
            }

            // The body is shown for editing in its alternate XSL form.
            String body = data.getString("body");
            // A parse failure here does not stop loading. The form opens with the body error set
            // and the body as it was loaded.
            try {
                HtmlConverter h = new HtmlConverter();
                h.setWriteAlternateXSL(true);
                StringReader in = new StringReader(body);
                StringWriter out = new StringWriter(body.length());
                h.parse(in, out);
                data.put("body", out.toString());
            }
            catch (ParseException e) {
                setBodyError(e, data);
            }

            // Defaults for a new page: the current date, APPROVED, visible, the session's language
            // and the folder from the query string.
            if (data.isCreate()) {
                data.put("pagedate", new Date());
                data.put("status", "APPROVED");
                data.put("visible", "1");
                data.put("lang", context.getSession().getLocale().getLanguage());
                QueryString qs = new QueryString(context.getRequest().getQueryString());
                data.put("folder", qs.get("folder"));
                // When the query string gives a page type ID, a page built from that type through
                // db.createPage supplies the default lists and end date. Its folder replaces the
                // one from the query string unless it is empty.
                String ptype = qs.get("pagetype");
                if (!ptype.equals("")) {
                    BirdDatabase db = context.getSession().getDatabase();
                    BirdPageType pagetype = db.getPageTypeByID(ptype);
                    if (pagetype != null) {
                        data.put("pagetype", pagetype.getName());
                        BirdPage page = db.createPage(pagetype.getName());
                        data.put("lists", page.get("lists"));
                        data.put("enddate", page.get("enddate"));
                        String folder = (String)page.get("folder");
                        if (!folder.equals("")) {
                            data.put("folder", folder);
                        }
                    }
                }
            }

            return true;
        }
        catch (BirdException e) {
            throw e;
        }
        catch (Exception e) {
            throw new BirdException(e);
        }
    }

    public final boolean querySave(WebContext context, Form data) throws BirdException {
        try {
            boolean ok = super.querySave(context, data);
            if (!ok) {
                return false;
            }
            // The role check runs only after the base validation has passed.
            if (!BirdUtil.checkPageRole(context, data.getID())) {
                return false;
            }

            String name = data.getString("name");
            // The name is adjusted to the form's language, relative to the session language,
            // before the uniqueness check, so the check sees the name that is actually stored.
            name = getLocalizedPageKey(name, data.getString("lang"), context.getSession().getLocale().getLanguage());
            data.put("name", name);
            if (!name.equals("")) {
                BirdDatabase db = context.getSession().getDatabase();
                BirdPage page = db.getPageByName(name);
                // A page already using this name is an error unless it is the page being edited
                // (same ID). A create always fails on a match.
                if (page != null) {
                    if (data.isCreate() || !data.getID().equals(page.getID())) {
                        data.setError("name");
                        return false;
                    }
                }
            }

            // Converts the edited body back: it reads the alternate XSL form, drops empty
            // paragraphs and turns on HtmlConverter's Microsoft Word option.
            String body = data.getString("body");
            HtmlConverter h = new HtmlConverter();
            h.setReadAlternateXSL(true);
            h.setDropEmptyParas(true);
            h.setMicrosoftWord(true);
            StringReader in = new StringReader(body);
            StringWriter out = new StringWriter(body.length());
            h.parse(in, out);
            body = out.toString();
            data.put("body", body);
            
            // Drops these values from the form data, so the whole-hashtable copy in doSave does
            // not carry them onto the page.
            data.remove("body_debug");

            data.remove("folder_id");

            return true;
        }
        catch (ParseException e) {
            // A parse error makes the save return false with the body error set, instead of
            // throwing.
            setBodyError(e, data);
            System.out.println("querySave: " + e.getMessage());
            return false;
        }
        catch (IOException e) {
            throw new BirdException(e);
        }
    }

    public final void doSave(WebContext context, Form data) throws BirdException {

        String redirect = data.getString("redirect");
        // Removed so it is not copied onto the page along with the other form values below.
        data.remove("redirect");

        BirdDatabase db = context.getSession().getDatabase();
        BirdPage page;
        // A new page starts empty and an existing one is loaded by ID. Either way, every remaining
        // form value is then copied over it.
        if (data.isCreate()) {
            page = db.createPage();
        }
        else {
            page = db.getPageByID(data.getID());
        }
        page.put(data.getHashtable());
        page.save();

        if (redirect.equals("") || !isLocalURL(redirect)) {
            String folder = data.getString("folder");
            redirect = "bird_pages.html?id=" + folder;
        }
        context.setRedirectURL(redirect);
    }

    /**
     * Checks that a redirect target is a relative address within this site.
     * @param url the redirect target.
     * @return true if the address has no scheme and no host.
     */
    private static boolean isLocalURL(String url) {
        // Backslashes count as slashes, so "\\host" is treated as "//host" and rejected.
        String u = url.replace('\\', '/');
        if (u.startsWith("//")) {
            return false;
        }
        for (int i = 0; i < u.length(); i++) {
            char ch = u.charAt(i);
            if (ch <= ' ') {
                return false;
            }
            if (ch == ':') {
                return false;
            }
            if (ch == '/' || ch == '?' || ch == '#') {
                break;
            }
        }
        // A second pass over the whole string rejects control characters anywhere. Spaces after
        // the first separator are still allowed.
        for (int i = 0; i < u.length(); i++) {
            if (u.charAt(i) < ' ') {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Returning a vector with available languages. 
     * @return one locale for each available language code.
     */
    private Vector<Locale> getLanguageList() { 
        // Keeps the first locale for each language code, in the order of
        // DateFormat.getAvailableLocales. For example, of en_US and en_GB only whichever comes
        // first is kept.
        Vector<Locale> v = new Vector<Locale>();
        Locale[] list = DateFormat.getAvailableLocales();
        List<Locale> localeList = new ArrayList<Locale>();
        List<String> codeList = new ArrayList<String>();
        for (Locale locale: list) {
            if (!codeList.contains(locale.getLanguage())) {
                localeList.add(locale);
                codeList.add(locale.getLanguage());
            }
        }

        for (Locale locale : localeList) {
        	v.add(locale);
        }
        return v;
    }
    
    
    /**
     * Modifies the pagekey according to the locale in the form.
     * @param pagekey
     * @param locale 
     * @param defaultLocale The default language.
     * @return modified pagekey.
     */
    private String getLocalizedPageKey(String pagekey, String locale, String defaultLocale) {
    	// A null or empty key, or a missing locale, gives back the key unchanged.
    	if (pagekey == null || "".equals(pagekey)) {
    		return pagekey;
    	}
    	
    	String[] tokens = pagekey.split("\\.");
    	// If no locale communicated, return the same key.
    	if (locale == null || "".equals(locale)) {
    		return pagekey;
    	}
    	
 	// If the pagekey contains the locale before last token, then the key 
 	// is already localized. 
 	if (tokens.length > 1) {
    	 	// Already localized: with locale "de", "news.de.html" ends with ".de.html" and is
    	 	// returned unchanged.
    	 	String match = "." + locale + "." + tokens[tokens.length - 1];
    	 	if (pagekey.endsWith(match)) {
        		return pagekey;
    	 	}
    	}
    	
    	// If the requested locale is the same as the default one
    	// and the previous token is two-letter language code 
    	// the language is cleared from the pagekey ...
    	if (locale.equals(defaultLocale)) {
    		// In the default language, a two-letter token just before the last token is taken as a
    		// language code and removed.
    		if (tokens.length > 2) {
        		String checkToken = tokens[tokens.length - 2];
        		// The previous token is the same as the language. 
        		if (locale.equals(checkToken)) {
        			// Replace previous token (last language..) with "."
        			return pagekey.replace("." + locale + ".", ".");
        		}
        		// The token is two-character long. 
        		// We assume it is the language item. 
        		else if (checkToken.length() == 2) {
        			// Rebuilds the key without the second-to-last token, writing a dot after each
        			// kept token except the last. For example, "news.de.html" with locale and
        			// default "en" becomes "news" + "." + "html" = "news.html".
        			String newKey = new String();
        			for (int i = 0; i < tokens.length; i++) {
        				if (i != (tokens.length - 2)) {
        					newKey = newKey + tokens[i];
        					if (i < (tokens.length - 1)) {
        						newKey +=".";
        					}
        				}
        			}
	        		return newKey;
        		}
        	}
    		
    		// A key with no such token, such as "news.html" in the default language, is returned
    		// unchanged.
    		return pagekey;
    	}
    	
    	// ... otherwise the language code is added to the key. 
    	if (pagekey.contains(".htm")) {
    		// For any other language the locale goes before the extension: "news.html" with "de"
    		// gives "news.de.html".
    		return pagekey.replace(".htm", "." + locale + ".htm");
    	}
    	else if (pagekey.contains(".html")) {
    		return pagekey.replace(".html", "." + locale + ".html");
    	}
    	
    	// A key without ".htm" stays unchanged even when a locale is given.
    	return pagekey;
    }
}
