package is.meldetix.bird.gdr;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebElementBase;
import is.meldetix.log.FileLog;
import is.meldetix.net.URLEncoder;

import java.io.File;

import net.gopro.gdr.Router;

import org.dom4j.Element;

/**
 * List of GDR router log files.
 */
public final class WebLogs extends WebElementBase {
	/**
	 * Add the list of log files.
	 *
	 * @param context Current Web context instance.
	 * @exception BirdException Is thrown automatically.
	 */
	public final void doGet(WebContext context) throws BirdException {
		Element root = context.getRootElement();
		String rname = context.getRequest().getParameter("rname");
		Router router = Install.getRouterByName(rname);
		FileLog log = (FileLog)router.getLog();
		File[] f = log.getFiles();
		Element top = root.addElement("logs");
		top.addElement("name").addText(rname);
		// URL-encoded copies sit beside the plain names so that they can be placed in query
		// strings.
		top.addElement("name_encoded").addText(URLEncoder.encode(rname));
		// There is one 'log' element per file, in the order getFiles returns them.
		for(int i = 0; i < f.length; ++i) {
			Element l = top.addElement("log");
			String name = f[i].getName();
			l.addElement("name").addText(name);
			l.addElement("name_encoded").addText(URLEncoder.encode(name));
		}
	}
}
