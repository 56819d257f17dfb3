/*
 * Handles two small status requests. A GET with do=logout invalidates the servlet session and
 * redirects to bird:header; any other GET does nothing. A POST builds a small XML document under a
 * data root and converts it with org.json's XML.toJSONObject. The JSON is then written as the
 * whole response in ISO-8859-1.
 */
package is.meldetix.bird.core;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebElementBase;

import java.io.BufferedOutputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class WebStatus extends WebElementBase {

    public WebStatus() {
    }

    @Override
	public void doGet(WebContext context) throws BirdException {
		String param = context.getRequest().getParameter("do");
		if ("logout".equals(param)) {
			HttpSession session = context.getRequest().getSession();
			session.invalidate();
			context.setRedirectPage("bird:header");
		}

	}

	@Override
	public void doPost(WebContext context) throws BirdException {
		String postaction = context.getRequest().getParameter("action");
		HttpServletResponse res = context.getResponseExclusive();

		Document doc = new DocumentFactory().createDocument();
		Element root = doc.addElement("data");

		// For action=status the document holds the remote user name, and any other action leaves
		// data empty. A missing action yields an error element.
		if (postaction != null) {
			try {
				if ("status".equals(postaction)) {
					root.addElement("user").setText(
							context.getRequest().getRemoteUser());
				}
			} catch (IllegalArgumentException ex) {
				root.addElement("error").setText(ex.getMessage());
			}
		} else {
			root.addElement("error").setText("Invalid request.");
		}

		try {
			// For example, <data><user>u</user></data> becomes {"data":{"user":"u"}}.
			JSONObject json = XML.toJSONObject(doc.asXML());
			// The declared charset matches the ISO-8859-1 bytes written below; getBytes turns
			// characters outside that set into '?'.
			res.setContentType("application/json; charset=ISO-8859-1");
			BufferedOutputStream out = new BufferedOutputStream(res
					.getOutputStream());
			out.write(json.toString().getBytes("ISO-8859-1"));
			out.close();
		} catch (IOException ex) {
			throw new BirdException(ex);
		} catch (JSONException ex) {
			throw new BirdException(ex);
		}
	}

}
