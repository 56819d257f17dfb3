/*
 * Exposes page creation, file creation, page update and page retrieval as Axis SOAP operations on
 * GDF XML documents. Each operation first checks the webservice config flag, then parses the XML
 * with external entities disabled. Attachments from the SOAP message and from attachment elements
 * in the XML are merged into one map. Each entry in that map is an array of content id, name,
 * filename, url and data source. createFiles stores the entries as Bird files and records their
 * stored names, which getHTML then uses to rewrite cid: links in page bodies before the pages are
 * saved.
 */
package is.meldetix.bird;

import is.meldetix.gdf.Document;
import is.meldetix.gdf.GDF;
import is.meldetix.util.PropertiesEx;
import is.meldetix.util.UID;
import is.meldetix.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.xml.soap.AttachmentPart;

import org.apache.axis.MessageContext;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public final class BirdService {

	private final static String MSG_PAGE_NOT_FOUND = "Page not found";

	/**
	 * gpw:type carries ';'-separated properties; its location and pagetype become page fields, and
	 * BirdPage.save later turns the location into folders. The subject always overwrites title.
	 */
	private final static void correctDoc(Document doc) {
		String s = doc.getString("gpw:type");
		if (s != null) {
			PropertiesEx p = new PropertiesEx();
			p.load(s, ";");
			doc.put("location", p.get("location"));
			doc.put("pagetype", p.get("pagetype"));
		}
		String subject = doc.getString("subject");
		doc.put("title", subject);
	}

	private final static void correctLinks(Element root, String attr, HashMap files) {
		if (files == null) return;
		Iterator i = root.selectNodes("//*[@" + attr + ']').iterator();
		while (i.hasNext()) {
			Element e = (Element)i.next();
			String href = e.attributeValue(attr);
			// Only cid: references with a known entry are rewritten. For example, src="cid:img1"
			// whose entry has name abc and filename logo.png becomes files/abc/logo.png; unknown
			// ids are left unchanged.
			if (href.startsWith("cid:")) {
				String cid = href.substring(4);
				Object obj[] = (Object[])files.get(cid);
				if (obj != null) {
					String name = (String)obj[1];
					String filename = (String)obj[2];
					href = "files/" + name + '/' + filename;
					e.addAttribute(attr, href);
				}
			}
		}
	}

	private final static String getHTML(Element root, String name, HashMap files) {
		// Returns the markup inside the named item's html element, without that element itself, or
		// null if there is none. Links are rewritten first, so createFiles must already have
		// filled the entries.
		Element e = (Element)root.selectSingleNode("item[@name='" + name + "']/html");
		if (e != null) {
			StringBuffer s = new StringBuffer(4096);
			correctLinks(root, "href", files);
			correctLinks(root, "src", files);
			Iterator i = e.nodeIterator();
			while (i.hasNext()) {
				Node f = (Node)i.next();
				s.append(f.asXML());
			}
			return s.toString();
		} else {
			return null;
		}
	}

	/**
	 * Creates one entry per SOAP attachment, keyed by its content id, with the part as data source
	 * and the other slots empty until the XML supplies them.
	 */
	private final static void addAttachments(HashMap files, MessageContext ctx) throws Exception {
		Iterator i = ctx.getMessage().getAttachments();
		while (i.hasNext()) {
			AttachmentPart ap = (AttachmentPart)i.next();
			String cid = ap.getContentId();
			Object entry[] = new Object[5];
			entry[0] = cid; // cid
			entry[1] = null; // name
			entry[2] = null; // filename
			entry[3] = null; // url
			entry[4] = ap; // ap
			files.put(cid, entry);
		}
	}

	private final static void addAttachments(HashMap files, Element root) throws Exception {
		Iterator docIt = root.elementIterator("document");
		while (docIt.hasNext()) {
			Element doc = (Element)docIt.next();
			Iterator attIt = doc.elementIterator("attachment");
			while (attIt.hasNext()) {
				Element att = (Element)attIt.next();
				String cid = att.attributeValue("cid");
				String name = att.attributeValue("name");
				String filename = att.attributeValue("filename");
				String url = att.attributeValue("url");
				Object entry[] = null;
				if (cid != null) {
					// An attachment element whose cid matches a SOAP part fills in that part's
					// entry, so this pass must run after the SOAP pass.
					entry = (Object[])files.get(cid);
				}
				if (entry == null) {
					entry = new Object[5];
					entry[4] = null;
					// An attachment without a content id is kept under its own entry
					files.put(cid != null ? cid : (Object)entry, entry);
				}
				if (cid != null) entry[0] = cid;
				// An entry without a name gets a fresh UID; filename and url overwrite only when
				// given.
				if (name == null) name = UID.getUID();
				entry[1] = name;
				if (filename != null) entry[2] = filename;
				if (url != null) entry[3] = url;
			}
		}
	}

	private final static void createFiles(HashMap files, BirdDatabase db) throws Exception {
		// Create files
		Iterator i = files.values().iterator();
		while (i.hasNext()) {
			Object entry[] = (Object[])i.next();
			InputStream in = null;
			String cid = (String)entry[0]; // cid
			String name = (String)entry[1]; // name
			String filename = (String)entry[2]; // filename
			String url = (String)entry[3]; // url
			Object obj = entry[4]; // ap
			// A data source takes precedence over a url; an entry with neither creates no file.
			if (obj != null) {
				if (obj instanceof InputStream) {
					in = (InputStream)obj;
				} else {
					AttachmentPart ap = (AttachmentPart)obj;
					DataHandler dh = ap.getDataHandler();
					DataSource ds = dh.getDataSource();
					in = ds.getInputStream();
				}
			} else if (url != null) {
				URL u = new URL(url);
				if (filename == null) {
					filename = Util.getFilename(u);
				}
				// Only a file that the SOAP services stored in WEB-INF/attachments is read
				File base = new File(db.engine.servletcontext.getRealPath("/"), "WEB-INF/attachments").getCanonicalFile();
				File file = new File(u.getPath()).getCanonicalFile();
				if (!u.getProtocol().equals("file") || !file.getPath().startsWith(base.getPath() + File.separator))
					throw new IOException("Invalid attachment url: " + url);
				in = new FileInputStream(file);
			}
			if (in != null) {
				BirdFile f = db.createFile();
				if (name != null) f.setName(name);
				// Without a filename, the content id is used.
				if (filename == null) filename = cid;
				f.setFilename(filename);
				f.setBody(in);
				f.save();
				in.close();
				// The stored name and filename replace the entry's values, so links rewritten
				// afterwards point to the saved file.
				entry[1] = f.getName();
				entry[2] = f.getFilename();
				System.out.println("BirdService:Creating file:name=" + name + ":filename=" + filename);
			}
		}
	}

	private final static void checkEnabled() throws BirdException {
		BirdSession session = BirdFactory.createSession();
		Boolean b = (Boolean)session.getConfig().get("webservice");
		// Every public operation calls this first; a false webservice flag rejects the call.
		if (!b) {
			throw new BirdException("WebService is disabled");
		}
	}

	/// Creates a File.
	public final void createFile(String gdf) throws Exception {
		checkEnabled();
		try {
			MessageContext ctx = MessageContext.getCurrentContext();
			BirdSession session = BirdFactory.createSession();
			BirdDatabase db = session.getDatabase();
			Reader r = new StringReader(gdf);
			SAXReader reader = new SAXReader();
			// Do not resolve external entities in incoming documents
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			InputSource source = new InputSource(r);
			org.dom4j.Document document = reader.read(source);
			Element root = document.getRootElement();
			HashMap att = new HashMap();
			addAttachments(att, ctx);
			addAttachments(att, root);
			// Only files are created; the documents in the XML are otherwise ignored.
			createFiles(att, db);
		} catch (Exception e) {
			// Failures are logged and rethrown so the SOAP caller receives them.
			e.printStackTrace();
			throw e;
		}
	}

	/// Creates a Page.
	public final void createPage(String gdf) throws Exception {
		System.out.println("BirdService.createPage");
		checkEnabled();
		try {
			MessageContext ctx = MessageContext.getCurrentContext();
			BirdSession session = BirdFactory.createSession();
			BirdDatabase db = session.getDatabase();
			Reader r = new StringReader(gdf);
			SAXReader reader = new SAXReader();
			// Do not resolve external entities in incoming documents
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			InputSource source = new InputSource(r);
			org.dom4j.Document document = reader.read(source);
			Element root = document.getRootElement();
			HashMap att = new HashMap();
			addAttachments(att, ctx);
			addAttachments(att, root);
			// Files are created before any page so that body links can be rewritten to their
			// stored names.
			createFiles(att, db);
			Iterator i = root.elementIterator("document");
			while (i.hasNext()) {
				Element doc = (Element)i.next();
				Document d = new Document();
				d.put(doc);
				String type = d.getString("gpw:format");
				// Documents in pdf format are skipped.
				if (type == null || !type.equals("pdf")) {
					correctDoc(d);
					BirdPage page = db.createPage();
					Hashtable h = d.getHashtable();
					// type and status from the incoming document are discarded, so save supplies
					// its defaults for a new page.
					h.remove("type");
					h.remove("status");
					page.put(h);
					String body = getHTML(doc, "body", att);
					if (body != null) {
						page.setBody(body);
					}
					page.save();
					System.out.println("BirdService:Creating page:" + page.getTitle());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/// Updates a Page.
	public final void updatePage(String id, String gdf) throws Exception {
		checkEnabled();
		try {
			MessageContext ctx = MessageContext.getCurrentContext();
			BirdSession session = BirdFactory.createSession();
			BirdDatabase db = session.getDatabase();
			Reader r = new StringReader(gdf);
			SAXReader reader = new SAXReader();
			// Do not resolve external entities in incoming documents
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			InputSource source = new InputSource(r);
			org.dom4j.Document document = reader.read(source);
			Element root = document.getRootElement();
			// Only the first document element is used; unlike createPage, correctDoc is not
			// applied and type and status are kept.
			Element doc = root.element("document");
			HashMap att = new HashMap();
			addAttachments(att, ctx);
			addAttachments(att, root);
			createFiles(att, db);
			// Files are already stored at this point, even if the page then turns out to be
			// missing.
			BirdPage page = db.getPageByExternalID(id);
			if (page == null) {
				throw new BirdException(MSG_PAGE_NOT_FOUND);
			}
			Document d = new Document();
			d.put(doc);
			page.put(d.getHashtable());
			String body = getHTML(doc, "body", att);
			if (body != null) {
				page.setBody(body);
			}
			page.save();
			System.out.println("Updating page: " + id);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/// Gets a Page.
	public final String getPage(String id) throws Exception {
		checkEnabled();
		try {
			BirdSession session = BirdFactory.createSession();
			BirdDatabase db = session.getDatabase();
			BirdPage page = db.getPageByExternalID(id, true);
			if (page == null) {
				throw new BirdException(MSG_PAGE_NOT_FOUND);
			}
			GDF gdf = new GDF();
			Document doc = new Document();
			gdf.add(doc);
			// Every field of the page is copied into a single GDF document and returned as XML
			// text.
			doc.put(page.getHashtable());
			System.out.println("GetPage:" + page.getHashtable());
			return gdf.toString();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
}
