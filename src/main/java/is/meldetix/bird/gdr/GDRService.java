/*
 * Exposes two SOAP operations through Axis, both working on the shared router list kept by
 * Install. getProcesses builds an XML listing of each router marked visible, together with the
 * external parameter elements declared by its writers. putDocument looks up the named router and
 * parses the caller's XML. It then appends one element per MIME attachment of the current Axis
 * message and hands the document to that router.
 */
package is.meldetix.bird.gdr;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;

import javax.activation.DataHandler;

import net.gopro.gdr.Router;
import net.gopro.gdr.Writer;

import org.apache.axis.MessageContext;
import org.apache.axis.attachments.AttachmentPart;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public final class GDRService {
	
	/**
	 * A router without a "visible" parameter counts as hidden, so getProcesses leaves it out.
	 */
	private static final boolean isVisible(Router r) {
		return r.getParameters().getBoolean("visible", false);
	}
	
	/**
	 * Appends one attachment element per attachment part to root. The directory is created only
	 * when at least one part is present, and the url is built from the data handler's name, not
	 * from dir.
	 */
	private static final void addAttachments(File dir, MessageContext ctx, Element root) throws Exception {
		Iterator i = ctx.getMessage().getAttachments();
		if (i.hasNext()) {
			if (!dir.exists())
				dir.mkdir();
			while (i.hasNext()) {
				AttachmentPart ap = (AttachmentPart) i.next();
				String cid = ap.getContentId();
				DataHandler dh = ap.getDataHandler();
				String filename = dh.getName();
				// Kept for the router: Axis would delete a large attachment's file once the part is collected
				ap.detachAttachmentFile();
				String content_type = ap.getContentType();
				
				File file = new File(filename);
				
				Element att = new Element("attachment");
				att.setAttribute("cid", cid);
				att.setAttribute("filename", filename);
				att.setAttribute("url", "file:///" + file.getAbsolutePath());
				att.setAttribute("content_type", content_type);
				root.addContent(att);
				
				System.out.println("GDRService: cid=" + cid + "; filename=" + filename + "; content_type=" + content_type);
			}
		}
	}
	
	/**
	 * Result has the shape processes/process/(name, external_parameters); a visible router with no
	 * writer parameters still gets an empty external_parameters element.
	 */
	public final String getProcesses() throws Exception {
		Element root = new Element("processes");
		Document document = new Document(root);
		Iterator i = Install.getRouters().iterator();
		while (i.hasNext()) {
			Router r = (Router) i.next();
			
			if (isVisible(r)) {
				Element p = new Element("process");
				root.addContent(p);
				Element name = new Element("name");
				name.addContent(r.getName());
				p.addContent(name);
				
				Element e = new Element("external_parameters");
				p.addContent(e);
				Iterator it = r.getWriters().getWriterList().iterator();
				while (it.hasNext()) {
					Writer w = (Writer) it.next();
					String ext = w.getParameters().getString("external_parameters", null);
					if (ext != null) {
						SAXBuilder builder = new SAXBuilder();
						// Wrapping lets a fragment with several sibling elements parse as one
						// document; for example "<a/><b/>" becomes "<root><a/><b/></root>", and
						// both a and b are copied.
						Document tmpdoc = builder.build(new StringReader("<root>" + ext + "</root>"));
						Iterator it2 = tmpdoc.getRootElement().getChildren().iterator();
						while (it2.hasNext()) {
							Element e2 = (Element) it2.next();
							// The children are cloned because a JDOM element may have only one
							// parent, and tmpdoc still owns the originals.
							e.addContent((Element) e2.clone());
						}
					}
				}
			}
		}
		
        StringWriter w = new StringWriter();
        XMLOutputter out = new XMLOutputter();
        // A failure here is only printed, and the method returns whatever text was written so far.
        try {
            out.output(document, w);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return w.toString();
	}
	
	/**
	 * The router is looked up before parsing, so an unknown name fails before any attachment is
	 * detached. Attachments are added before router.put so the router receives their descriptions.
	 * Every exception is printed and rethrown, so the SOAP caller sees the fault.
	 */
	public final void putDocument(String name, String gdf) throws Exception {
		try {
			Router router = Install.getRouterByName(name);
			if (router == null)
		      	throw new Exception("Router " + name + " not found");
			MessageContext ctx = MessageContext.getCurrentContext();
			SAXBuilder builder = new SAXBuilder();
			// The document comes from the remote caller; do not resolve external entities
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document document = builder.build(new StringReader(gdf));
			Element root = document.getRootElement();
			// web_inf is set by Install.start; this attachments folder is the same one the cleanup
			// thread empties.
			File dir = Install.web_inf;
			dir = new File(dir, "attachments");
			addAttachments(dir, ctx, root);
			router.put(document);
			System.out.println("GDRService.putDocument");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
}
