/*
 * Builds an in-memory user table from an XML realm file and checks logins against it. setSession
 * has to run first. It reads the file named by the session's realm.filename parameter and stores
 * one GenericPrincipal per user element under its username. It also passes every role name, from
 * users' roles lists and from role elements, to the inherited roles field. authenticate then only
 * reads that table.
 */
package is.meldetix.bird;

import is.meldetix.util.HashMapEx;
import is.meldetix.util.Util;

import java.io.File;
import java.security.Principal;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class TomcatRealm extends DefaultRealm {
	
	/**
	 * Filled only by setSession; it stays empty when the servlet context is null or reading the
	 * file fails.
	 */
	protected HashMapEx users = new HashMapEx();
	
	public String getInfo() {
		return "TomcatRealm/1.0";
	}
	
	public final void setSession(BirdSession session) {
		super.setSession(session);
		try {
			ServletContext context = session.getServletContext();
			if (context != null) {
				Properties p = session.getParameters();
				File file = new File(p.getProperty("realm.filename"));		
				SAXReader reader = new SAXReader();
				// Do not resolve external entities or DTDs
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Document doc = reader.read(file);
				Element root = doc.getRootElement();
				HashMapEx all_roles = new HashMapEx();
				Iterator it = root.elements("user").iterator();
				while (it.hasNext()) {
					Element e = (Element)it.next();
					String username = e.attributeValue("username");
					String password = e.attributeValue("password");
					// A roles value like "admin,editor" becomes the list of names split at the
					// commas.
					List roles = Util.splitList(e.attributeValue("roles"), ",");
					all_roles.putAll(roles);
					GenericPrincipal gp = new GenericPrincipal(username, password, roles);
					users.put(username, gp);
				}
				it = root.elements("role").iterator();
				while (it.hasNext()) {
					Element e = (Element)it.next();
					all_roles.put(e.attributeValue("rolename"), null);
				}
				roles = all_roles.toStrings();
			}
		} catch (Exception e) {
			// Any failure, such as a missing realm.filename making new File(null) throw, is
			// printed and swallowed, so users keeps only the entries added before it.
			e.printStackTrace();
		}
	}
	
	public final Principal authenticate(String username, 
	String credentials) {
		// Succeeds only on an exact, case-sensitive password match; an unknown username or a null
		// or different credential returns null.
		GenericPrincipal p = (GenericPrincipal)users.get(username);
		if (p != null) {
			if (p.getPassword().equals(credentials))
				return p;
		}
		return null;
	}

}
