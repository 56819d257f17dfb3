/*
 * URL handler for the "resource" scheme that opens each URL as a ResourceURLConnection.
 */
package is.meldetix.net.resource;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class Handler extends URLStreamHandler {
    protected final URLConnection openConnection(URL url) throws IOException {
        return new ResourceURLConnection(url);
    }
}
