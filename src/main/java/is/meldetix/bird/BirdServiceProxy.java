package is.meldetix.bird;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.URLDataSource;

import org.apache.axis.attachments.AttachmentPart;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;

/// A client for the Bird Web Service.
public final class BirdServiceProxy {

	private final Service service = new Service();
	/**
	 * Maps content id to data source; adding a second attachment under the same id replaces the
	 * first.
	 */
	private Map attachments = new HashMap();
	private URL url;

	/// Constructor.
	public BirdServiceProxy() {
	}

	/// Constructor with parameter 'url'.
	public BirdServiceProxy(String url) throws MalformedURLException {
		this.url = new URL(url);
	}

	/// Sets the end point of the service.
	public final void setEndPoint(URL url) {
		this.url = url;
	}

	/// Sets the end point of the service.
	public final void setEndPoint(String url) throws MalformedURLException {
		this.url = new URL(url);
	}

	/// Gets the end point of the service.
	public final URL getEndPoint() {
		return url;
	}

	/// Adds an attachment.
	public final void addAttachment(String cid, DataSource ds) {
		attachments.put(cid, ds);
	}

	/// Adds an attachment.
	public final void addAttachment(String cid, File file) {
		addAttachment(cid, new FileDataSource(file));
	}

	/// Gets the map of attachments.
	public final Map getAttachments() {
		// Returns the live map, so changes made through it are sent with the next call.
		return attachments;
	}

	/// Adds an attachment.
	public final void addAttachment(String cid, URL url) {
		addAttachment(cid, new URLDataSource(url));
	}

	private final String invoke(String name, Object param[]) throws Exception {
		Call call = (Call)service.createCall();
		call.setTargetEndpointAddress(url);
		call.setOperationName(name);
		if (attachments.size() > 0) {
			Iterator i = attachments.keySet().iterator();
			while (i.hasNext()) {
				String cid = (String)i.next();
				DataSource ds = (DataSource)attachments.get(cid);
				DataHandler dh = new DataHandler(ds);
				AttachmentPart p = new AttachmentPart(dh);
				// A null id is allowed by the HashMap; the part is then sent without a content id.
				if (cid != null) {
					p.setContentId(cid);
				}
				call.addAttachmentPart(p);
			}
			// Cleared before the call is sent, so attachments go with one call only and are gone
			// even if that call throws.
			attachments.clear();
		}
		// A reply that is not a String throws ClassCastException.
		return (String)call.invoke(param);
	}

	/// Creates a page.
	public final void createPage(String gdf) throws Exception {
		invoke("createPage", new Object[] { gdf });
	}

	/// Gets a page.
	public final String getPage(String id) throws Exception {
		return invoke("getPage", new Object[] { id });
	}

	/// Updates a page.
	public final void updatePage(String id, String gdf) throws Exception {
		invoke("updatePage", new Object[] { id, gdf });
	}

	/// Creates a file.
	public final void createFile(String gdf) throws Exception {
		invoke("createFile", new Object[] { gdf });
	}
}
