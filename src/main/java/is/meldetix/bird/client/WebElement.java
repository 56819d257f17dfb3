/*
 * Form handler for the element definitions in bird_element, each of which names a Java class. A
 * save succeeds only when that class can be loaded and instantiated. Saves and deletes clear the
 * database cache after the base operation. doXML adds the built-in element names, each mapped to a
 * class and its description, for the edit form to choose from.
 */
package is.meldetix.bird.client;

import is.meldetix.bird.BirdDatabase;
import is.meldetix.bird.BirdException;
import is.meldetix.bird.Field;
import is.meldetix.bird.Form;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.core.WebBirdForm;
import is.meldetix.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public final class WebElement extends WebBirdForm {

    /**
     * Built-in element names. doXML prefixes each with is.meldetix.bird.Web, so "Menu" gives
     * is.meldetix.bird.WebMenu.
     */
    private static final List<String> elements = new ArrayList<String>();

    static {
        elements.add("DateInfo");
        elements.add("Error");
        elements.add("List");
        elements.add("Menu");
        elements.add("NotesSession");
        elements.add("NotesView");
        elements.add("PageIndex");
        elements.add("PageInfo");
        elements.add("QueryString");
        elements.add("RSS");
        elements.add("Search");
        elements.add("Server");
        elements.add("SQLForm");
        elements.add("SQLQuery");
        elements.add("User");
    }

    public WebElement() {
        setTable("bird_element");
        setRedirect("bird:elements");

        add(new Field("name", true));
        add(new Field("classname", true));
        add(new Field("parameters"));
    }

    public final boolean querySave(WebContext context, Form data) throws BirdException {
        if (!super.querySave(context, data)) {
            return false;
        }

        // The class must load and have an accessible no-argument constructor. Any failure,
        // including an unknown name, marks classname as an error instead of throwing.
        String classname = data.getString("classname");
        try {
            Class.forName(classname).newInstance();
        }
        catch (Exception e) {
            data.setError("classname");
            return false;
        }

        return true;
    }

    public final void doDelete(WebContext context, Form data) throws BirdException {
        super.doDelete(context, data);
        BirdDatabase db = context.getSession().getDatabase();
        db.clearCache();
    }

    public final void doSave(WebContext context, Form data) throws BirdException {
        // Removes ielement from the form values before the base class saves them.
        data.remove("ielement");
        super.doSave(context, data);
        BirdDatabase db = context.getSession().getDatabase();
        db.clearCache();
    }

    protected void doXML(WebContext context, Form data) throws BirdException {
        super.doXML(context, data);
        Element root = context.getRootElement();

        Element es = root.addElement("elements");
        Iterator i = elements.iterator();
        while (i.hasNext()) {
            String name = (String)i.next();
            String value = "is.meldetix.bird.Web" + name;
            Element e = es.addElement("element");
            e.addElement("name").addText(name);
            e.addElement("value").addText(value);
            // Each class is instantiated only to read its description. A class that fails to load
            // or is not an is.meldetix.bird.WebElement silently gets no description elements.
            try {
                is.meldetix.bird.WebElement el = (is.meldetix.bird.WebElement)Class.forName(value)
                                                                                .newInstance();
                String desc = el.getDescription();
                e.addElement("description").addText(desc);
                // The same description is also added in escaped form for use inside markup
                // attributes.
                e.addElement("description_encoded").addText(Util.escapeMarkupAttribute(desc));
            }
            catch (Exception e1) {}
        }
    }
}
