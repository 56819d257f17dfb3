/*
 * Calls a public no-argument static method named by the name parameter and writes its result into
 * the output XML. Without a name nothing happens, and every failure, from class lookup to the call
 * itself, is rethrown as BirdException.
 */
package is.meldetix.bird;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

import org.dom4j.Element;

/**
 * Executes a static method of a class and returns the result.
 * 
 */
public final class WebClass extends WebElementBase {

    public final void doGet(WebContext context) throws BirdException {
        try {
            String name = context.getParameter("name");
            if (name != null) {
                // The last dot splits class from method: "java.lang.System.currentTimeMillis()"
                // gives class java.lang.System and method currentTimeMillis. A name without a dot
                // makes substring(0, -1) throw.
                int dot = name.lastIndexOf('.');
                String classname = name.substring(0, dot);
                String method = name.substring(dot + 1);
                if (method.endsWith("()"))
                    method = method.substring(0, method.length() - 2);
                System.out.println("class=" + classname);
                System.out.println("method=" + method);
                Class cls = Class.forName(classname);
                Method m = cls.getMethod(method, null);
                // A null target works only for static methods; an instance method throws here.
                Object obj = m.invoke(null, null);
                if (obj != null) {
                    Element root = context.getRootElement();
                    // Getter names lose "get" and are lowercased for the element name, so
                    // getUserName yields <username>.
                    if (method.startsWith("get"))
                        method = method.substring(3).toLowerCase();
                    Element e = root.addElement(method);
                    // A Vector result becomes one <element> child per entry, and anything else
                    // becomes the element's text; a null result adds nothing.
                    if (obj instanceof Vector) {
                        Enumeration elements = ((Vector) obj).elements();
                        while (elements.hasMoreElements()) {
                            Object element = elements.nextElement();
                            e.addElement("element").addText(element.toString());
                        }
                    } else
                        e.addText(obj.toString());
                }
            }
        } catch (Exception e) {
            throw new BirdException(e);
        }
    }

}
