package is.meldetix.bird.gdr;

import is.meldetix.bird.BirdException;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebElementBase;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gopro.gdr.Reader;
import net.gopro.gdr.Router;

/**
 * Read and execute a data feed. Parameters are passed in as p1..p9, name and rname (router name).
 */
public final class WebRead extends WebElementBase {
	/**
	 * Read a datafeed.
	 *
	 * @param context Current Web context.
	 * @exception BirdException Is thrown automatically.
	 */
	public final void doGet(WebContext context) throws BirdException {
		try {
			HttpServletRequest req = context.getRequest();
			String name = req.getParameter("name");
			String rname = req.getParameter("rname");
			String pxsl = req.getParameter("xslt");
			// Only the exact value "yes" turns XSLT on; any other value, or none, leaves it off.
			boolean bxslt = ((pxsl != null) && (pxsl.equals("yes")));
			String contenttype = req.getParameter("contenttype");
			if (contenttype == null)
				contenttype = "text/xml";
			Router router = Install.getRouterByName(rname);
			Reader r = router.getReaders().getReaderByName(name);
			// Paired with termThread in the finally block below, so it is released even when
			// reading fails.
			r.initThread();
			// Only p1 through p9 are copied. A parameter absent from the request keeps whatever
			// value the reader already holds.
			for(int i=1; i<10; ++i) {
				String s = req.getParameter("p" + i);
				if(s != null)
					r.getParameters().put("p" + i, s);
			}
			HttpServletResponse res = context.getResponseExclusive();
			res.setContentType(contenttype);
			OutputStream out = res.getOutputStream();
			try {
				r.readAndExecuteIntoStream(out, bxslt);
				out.close();
			} finally {
				r.termThread();
			}
		} catch (IOException e) {
			throw new BirdException(e);
		}
	}
}
