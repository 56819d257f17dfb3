/*
 * Supplies the resource Handler for the "resource" protocol and null for any other protocol, which
 * leaves those to the JVM's built-in handlers.
 */
package is.meldetix.net.resource;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public final class ResourceURLFactory implements URLStreamHandlerFactory {
    public URLStreamHandler createURLStreamHandler(String protocol) {
        return protocol.equals("resource") ? new Handler() : null;
    }
}
