/*
 * Streams the session database's export straight into the HTTP response as a zip download, taking
 * the response exclusively. An IOException from the stream or the export is rethrown wrapped in
 * BirdException.
 */
package is.meldetix.bird.core;

import is.meldetix.bird.BirdDatabase;
import is.meldetix.bird.BirdException;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebElementBase;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

public final class WebExport extends WebElementBase {
    public void doGet(WebContext context) throws BirdException {
	try {
	    HttpServletResponse res = context.getResponseExclusive();
	    // The content type is set before the body stream is opened, so it goes out with the
	    // response headers.
	    res.setContentType("application/zip");
	    BirdDatabase db = context.getSession().getDatabase();
	    OutputStream out = res.getOutputStream();
	    db.exportData(out);
	    out.close();
	}
	catch (IOException e) {
	    throw new BirdException(e);
	}
    }

}
