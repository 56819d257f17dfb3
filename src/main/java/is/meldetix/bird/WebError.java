/*
 * Adds a bird_error element built from the message and exception attributes: a date with a short
 * text attribute and ISO text, the message if present, and a stacktrace. The stacktrace element is
 * always added, empty without an exception, with carriage returns removed.
 */
package is.meldetix.bird;

import is.meldetix.util.Util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import org.dom4j.Element;

/**
 * Returns error information to the client.
 * 
 */
public class WebError extends WebElementBase {

	public void doGet(WebContext context) throws BirdException {
		Element error = context.getRootElement().addElement("bird_error");
		String message = (String)context.getAttribute("message");
		Exception e = (Exception)context.getAttribute("exception");
		Element e_date = error.addElement("date");
		Date date = new Date();
		e_date.addAttribute("text", Util.dateToShort(date));
		e_date.addText(Util.dateToISO(date));
		if (message != null)
			error.addElement("message").addText(message);
		StringWriter out = new StringWriter();
		if (e != null)
			e.printStackTrace(new PrintWriter(out));
		String stacktrace = Util.replace(out.toString(), "\r", "");
		error.addElement("stacktrace").addText(stacktrace);
	}

}
