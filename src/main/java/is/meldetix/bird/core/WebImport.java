/*
 * Handles an upload. The request is parsed as multipart into the temp directory, and a part named
 * file, if present, is read into the session database's importData and then deleted. The redirect
 * to bird:pages is set whether or not a file arrived.
 */
package is.meldetix.bird.core;

import is.meldetix.bird.BirdDatabase;
import is.meldetix.bird.BirdException;
import is.meldetix.bird.WebContext;
import is.meldetix.bird.WebElementBase;
import is.meldetix.net.MultipartRequest;
import is.meldetix.net.ServletMultipartRequest;
import is.meldetix.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class WebImport extends WebElementBase {
    public void doPost(WebContext context) throws BirdException {
	try {
	    File tmp = Util.getTempDirectory();
	    // 512*1024*1024 is 536,870,912 bytes, passed to the parser together with the temp
	    // directory path.
	    MultipartRequest mp = new ServletMultipartRequest(context.getRequest(), tmp.getAbsolutePath(), 512*1024*1024);
	    File file = mp.getFile("file");
	    if (file != null) {
		BirdDatabase db = context.getSession().getDatabase();
		FileInputStream fin = new FileInputStream(file);
		db.importData(fin);
		fin.close();
		file.delete();
	    }
	    context.setRedirectPage("bird:pages");
	}
	catch (IOException e) {
	    throw new BirdException(e);
	}
    }
}
