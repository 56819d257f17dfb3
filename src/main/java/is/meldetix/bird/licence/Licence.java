/*
 * Parses a licence XML document and holds its customer, product and per-module data. Both
 * constructors read the stream with a reader that disables external entities and external DTD
 * loading. initializeFromLicenceFile then checks the document's ServerID against this server's id,
 * copies the header fields and builds one LicenceModule per Modules element, asking each to
 * validate its own key. The stream is closed in every case. A server id mismatch surfaces as
 * RuntimeException and parse errors as DocumentException; getXml renders a summary for the web
 * page.
 */
package is.meldetix.bird.licence;

import is.meldetix.bird.BirdException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public final class Licence
{
    /**
     * Marker for a module with no user limit; LicenceModule starts its user count at the same
     * value.
     */
    public static final int NO_USER_LIMIT = -66;

    private Document rootDoc;
    private String customerName;
    private String customerId;
    private String licenceVersion;
    private String serviceProvider;
    private String serverId;
    private String productFamily;
    private String productName;
    private String platform;
    /**
     * Set only at the end of initializeFromLicenceFile, so it means the document was read without
     * error; it says nothing about whether module keys matched.
     */
    private boolean isValid = false;
    /**
     * LicenceModule has no equals override, so each parsed module is kept as a separate entry.
     */
    private Set<LicenceModule> modules = new HashSet<LicenceModule>();

    public Licence(InputStream in)
            throws DocumentException, RuntimeException
    {
        try
        {
            try
            {
                // Needs LicenceService.init first; a BirdException is rethrown as
                // RuntimeException, the same type a server id mismatch uses.
                serverId = LicenceService.getServerId();
            }
            catch(BirdException ex)
            {
                throw new RuntimeException("Cannot get valid server ID!");
            }
            SAXReader reader = createReader();
            rootDoc = reader.read(in);
            if(rootDoc != null)
                initializeFromLicenceFile();
        }
        finally
        {
            // Closing runs even when parsing fails; an IOException on close becomes a
            // RuntimeException, which replaces any exception already in flight.
            if(in != null)
            {
                try
                {
                    in.close();
                }
                catch(IOException ex)
                {
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    /**
     * Same parsing as above, but compares the document against the given server id instead of
     * asking LicenceService.
     */
    public Licence(InputStream in, String serverId)
            throws DocumentException, RuntimeException
    {
        try
        {
            this.serverId = serverId;
            SAXReader reader = createReader();
            rootDoc = reader.read(in);
            if(rootDoc != null)
                initializeFromLicenceFile();
        }
        finally
        {
            if(in != null)
            {
                try
                {
                    in.close();
                }
                catch(IOException ex)
                {
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    // Reader that does not resolve external entities or external DTDs
    private static SAXReader createReader()
            throws DocumentException
    {
        SAXReader reader = new SAXReader();
        try
        {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch(SAXException ex)
        {
            // A parser that rejects one of these features is reported as DocumentException, so
            // callers handle a single checked type.
            throw new DocumentException(ex);
        }
        return reader;
    }

    public Document getLicenceDoc()
    {
        return rootDoc;
    }

    public final String getCustomerName()
    {
        return customerName;
    }

    public final String getCustomerId()
    {
        return customerId;
    }

    public final boolean isValid()
    {
        return isValid;
    }

    public final String getLicenceVersion()
    {
        return licenceVersion;
    }

    public final String getServiceProvider()
    {
        return serviceProvider;
    }

    public final String getServerId()
    {
        return serverId;
    }

    public final String getProductFamily()
    {
        return productFamily;
    }

    public final String getProductName()
    {
        return productName;
    }

    public final String getPlatform()
    {
        return platform;
    }

    public Set<LicenceModule> getModules()
    {
        return modules;
    }

    /**
     * Matches case-insensitively and returns the first hit in set iteration order, or null when no
     * module matches.
     */
    public final LicenceModule getLicenceByModuleName(String moduleName)
    {
        for(LicenceModule lm : modules)
            if(lm.getName().equalsIgnoreCase(moduleName))
                return lm;

        return null;
    }

    /**
     * Only non-null header fields are written, and the modules element is left out when there are
     * none; server id, customer id, licence version and platform are never written.
     */
    public Element getXml()
    {
        Element el = DocumentHelper.createElement("licence");
        if(customerName != null)
            el.addElement("customername").setText(customerName);
        if(productFamily != null)
            el.addElement("productfamily").setText(productFamily);
        if(productName != null)
            el.addElement("productname").setText(productName);
        if(serviceProvider != null)
            el.addElement("provider").setText(serviceProvider);
        if(modules.size() > 0)
        {
            Element elMod = el.addElement("modules");
            for(LicenceModule m : modules)
                elMod.add(m.getXml());

        }
        return el;
    }

    private final void initializeFromLicenceFile()
    {
        if(rootDoc != null)
        {
            Node root = rootDoc.getRootElement();
            String licenceServerId = getNodeValue(root, "ServerID");
            // The comparison is exact and case-sensitive; a mismatch stops before any other field
            // is copied, leaving isValid false.
            if(licenceServerId == null || !licenceServerId.equals(serverId))
                throw new RuntimeException("The serverId for the licence does not match this server!");
            customerId = getNodeValue(root, "CustomerID");
            customerName = getNodeValue(root, "CustomerName");
            licenceVersion = getNodeValue(root, "LicenceVersion");
            serviceProvider = getNodeValue(root, "ServiceProvider");
            productFamily = getNodeValue(root, "Products");
            productName = getNodeValue(root, "Title");
            platform = getNodeValue(root, "GoProPlatform");
            // Each Modules child of the root is treated as one module.
            List<Node> modulesNodes = rootDoc.getRootElement().selectNodes("gdf:Modules");
            if(modulesNodes != null && modulesNodes.size() > 0)
            {
                for(Node nm : modulesNodes)
                {
                    LicenceModule m = new LicenceModule();
                    m.setLicenceKey(getNodeValue(nm, "LicenceKey"));
                    m.setName(getNodeValue(nm, "Name"));
                    m.setValidFrom(getNodeValue(nm, "ValidFrom"));
                    m.setValidTo(getNodeValue(nm, "ValidTo"));
                    m.setVersion(getNodeValue(nm, "Version"));
                    String userCount = getNodeValue(nm, "NumberOfUsers");
                    // A missing NumberOfUsers keeps the module's no-limit default; a value such as
                    // "25" sets 25, while a non-numeric one throws NumberFormatException.
                    if(!"".equals(userCount))
                        m.setNumberOfUsers(Integer.parseInt(userCount));
                    // Must come after all setters, because the expected key is derived from the
                    // name, user count, dates and version.
                    m.validateLicence(serverId, customerId);
                    modules.add(m);
                }

            }
            isValid = true;
        }
    }

    /**
     * Prefixes the path with the gdf namespace prefix and returns the matched node's text, or the
     * empty string when the node is null or nothing matches.
     */
    private final String getNodeValue(Node node, String path)
    {
        String v = "";
        if(node != null)
        {
            path = "gdf:" + path;
            Node n = node.selectSingleNode(path);
            if(n != null)
                v = n.getText();
        }
        return v;
    }
}
