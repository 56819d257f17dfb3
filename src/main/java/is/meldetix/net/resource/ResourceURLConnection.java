package is.meldetix.net.resource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public final class ResourceURLConnection extends URLConnection {
    private Class clazz;

    public ResourceURLConnection(URL url) {
        super(url);
    }

    public final String getContentType() {
        return guessContentTypeFromName(url.getPath());
    }

    public final InputStream getInputStream() throws IOException {
        connect();
        String path = url.getPath();
        if (path.startsWith("/"))
            path = path.substring(1);
        // This is null when no such resource exists.
        return clazz.getResourceAsStream(path);
    }

    public final void connect() throws IOException {
        if (!connected) {
            String classname = url.getHost();
            try {
                clazz = Class.forName(classname);
                // Set only after the class loads, so a failed connect can be tried again.
                connected = true;
            }
            catch (ClassNotFoundException e) {
                throw new IOException("Class not found: " + classname);
            }
        }
    }
}
