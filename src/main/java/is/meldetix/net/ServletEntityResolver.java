/*
 * Resolves XML entities such as DTDs from bundled resources. The file name after the last '/' of
 * the system ID is looked up as "resources/<name>" relative to the javax.servlet package; for
 * example, "a/b/x.dtd" looks up "resources/x.dtd". The optional delegate resolver is asked only
 * when that lookup finds nothing.
 */
package is.meldetix.net;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.Servlet;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class ServletEntityResolver implements EntityResolver {
    private EntityResolver resolver;

    public ServletEntityResolver() {
    }

    public ServletEntityResolver(EntityResolver resolver) {
        this.resolver = resolver;
    }

    public final InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
        int pos = systemId.lastIndexOf('/');
        if (pos > -1) {
            String filename = systemId.substring(pos + 1);
            InputStream in = Servlet.class.getResourceAsStream("resources/" + filename);
            if (in != null)
                return new InputSource(in);
        }
        if (resolver != null)
            return resolver.resolveEntity(publicId, systemId);
        // Returning null tells the SAX parser to open the system ID itself.
        return null;
    }
}
