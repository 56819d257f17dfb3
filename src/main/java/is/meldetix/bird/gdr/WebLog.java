package is.meldetix.bird.gdr;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebElementBase;
import is.meldetix.log.FileLog;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import net.gopro.gdr.Router;

import org.dom4j.Element;

/**
 * Viewing the contents of a GDR router log file. The router is selected by the parameter 'rname'.
 */
public final class WebLog extends WebElementBase {
	/**
	 * Check whether a name belongs to one of the log files of a log.
	 *
	 * @param log Log owning the files.
	 * @param name Name of the file.
	 * @return True when the name is one of the log's files.
	 */
	private static boolean isLogFile(FileLog log, String name) {
		// A null file list counts as no files, so every named request is rejected.
		File[] f = log.getFiles();
		if (f == null)
			return false;
		for (int i = 0; i < f.length; ++i) {
			if (f[i].getName().equals(name))
				return true;
		}
		return false;
	}
	/**
	 * Fill in the document data. The name of the file can be passed in in the parameter 'name'. The name of the
	 * router is passed in 'rname'.
	 *
	 * @param context Web context to fill in.
	 * @exception BirdException Is thrown automatically.
	 */
	public final void doGet(WebContext context) throws BirdException {
		try {
			Element root = context.getRootElement();
			HttpServletRequest req = context.getRequest();
			String rname = req.getParameter("rname");
			String name = req.getParameter("name");
			// A missing 'name' is handled like an empty one: the current log is shown.
			if (name == null)
				name = "";
			Router router = Install.getRouterByName(rname);
			FileLog log = (FileLog)router.getLog();
			String s = "";
			if (name.equals("")) {
				s = log.getCurrentLog();
			} else {
				// A requested name reaches getLog only when it equals the name of one of the log's
				// own files. Any other name fails with an IOException, which is rethrown as
				// BirdException.
				if (!isLogFile(log, name))
					throw new IOException("Unknown log file: " + name);
				s = log.getLog(name);
			}
			root.addElement("log").addText(s);
		} catch(IOException e) {
			throw new BirdException(e);
		}
	}
}
