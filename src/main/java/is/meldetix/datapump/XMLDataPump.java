/*
 * Builds and runs data transfers from an XML configuration fetched through a ResourceLocator.
 * load() reads the pump resource and creates one Transformation per transformation element. Each
 * source and target is loaded by name as its own resource and is given its class, parameters,
 * fields and keys. Listener and criteria classes are created by reflection and cached by class
 * name, so transformations naming the same class share one instance. run() then executes the
 * transformations in load order, letting each listener veto its own run.
 */
package is.meldetix.datapump;

import is.meldetix.io.ResourceLocator;
import is.meldetix.log.Log;
import is.meldetix.log.SystemLog;
import is.meldetix.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * 
 * Sér um vinnslu í gögnum beggja vegna við miðbúnað, þ.e. milli
 * {@link DataSource} hlutar og {@link DataTarget} hluta. Lesið er inn XML
 * skrá þar sem búið er að skilgreina tvær tegundir hluta:
 * 
 * <ol>
 * <li>{@link DataSource} og {@link DataTarget} færsluhlutar sem taka á móti
 * eða skila gögn
 * <li> {@link Transformation} hlutur sem fær gögn úr {@link DataSource}-hlut
 * og dælir í einn eða fleiri {@link DataTarget} hluta
 * </ol>
 * 
 */

public final class XMLDataPump {
	/**
	 * Tilvísunartafla á frá féttyptunum í tölur. Lbr. <code>Field.java</code>,
	 * hér er bara nafnið á féttyptunum ekki nauðsynlega þeir sem Java
	 * notar/styður
	 */
	private static final Hashtable mtype = new Hashtable();
	/** Tilvísunartafla á söfnunaraðferðir */
	private static final Hashtable methods = new Hashtable();
	/**
	 * Handed to every Transformation, source and target created by load, so setLog must be called
	 * before load to take effect there.
	 */
	private Log log = new SystemLog();
	/**
	 * Keyed by class name and shared across calls to load and getDataTarget.
	 */
	private final Hashtable classes = new Hashtable();
	/**
	 * load appends to this vector, so calling load twice accumulates transformations.
	 */
	private final Vector trans = new Vector();

	static {
		mtype.put("string", new Integer(Field.STRING));
		mtype.put("integer", new Integer(Field.INTEGER));
		mtype.put("double", new Integer(Field.DOUBLE));
		mtype.put("date", new Integer(Field.DATE));
		mtype.put("time", new Integer(Field.TIME));
		mtype.put("vector", new Integer(Field.VECTOR));
		mtype.put("readers", new Integer(Field.READERS));
		mtype.put("authors", new Integer(Field.AUTHORS));
		mtype.put("inputstream", new Integer(Field.INPUTSTREAM));
		mtype.put("item", new Integer(Field.ITEM));
		mtype.put("timestamp", new Integer(Field.TIMESTAMP));
		methods.put("create", new Integer(DataTarget.CREATE));
		methods.put("update", new Integer(DataTarget.UPDATE));
		methods.put("synch", new Integer(DataTarget.SYNCH));
		methods.put("clear_create", new Integer(DataTarget.CLEAR_CREATE));
		methods.put("clear", new Integer(DataTarget.CLEAR));
		methods.put("update_only", new Integer(DataTarget.UPDATE_ONLY));
		methods.put("create_only", new Integer(DataTarget.CREATE_ONLY));
	}

	/**
	 * Keys are target field names and values are source names, which is the direction
	 * getDataTarget looks them up in; Properties rejects nulls, so each mapping needs both
	 * children.
	 */
	private static final Properties getMappings(Element e) throws Exception {
		Properties p = new Properties();
		Iterator iter = e.elementIterator("mapping");
		while (iter.hasNext()) {
			Element e2 = (Element) iter.next();
			String n = e2.elementText("source");
			String v = e2.elementText("target");
			p.put(v, n);
		}
		return p;
	}

	/**
	 * Both the name and value children are required, since Properties cannot hold null.
	 */
	private static final Properties getParameters(Element e) throws Exception {
		Properties p = new Properties();
		Iterator iter = e.elementIterator("parameter");
		while (iter.hasNext()) {
			Element e2 = (Element) iter.next();
			String n = e2.elementText("name");
			String v = e2.elementText("value");
			p.put(n, v);
		}
		return p;
	}

	/**
	 * Regular field elements come first and constantfield elements are appended after them. A
	 * missing type defaults to string, and an unknown type in a field element raises a
	 * DataException. Constant values are converted only for integer; every other type keeps the
	 * element text.
	 */
	private static final Vector getFields(Element e) throws Exception {
		Vector h = new Vector();
		Iterator iter = e.elementIterator("field");
		while (iter.hasNext()) {
			Element e2 = (Element) iter.next();
			String n = e2.elementText("name"), a = e2.elementText("alias"), t = e2
					.elementText("type");
			if (t == null)
				t = "string";
			Integer type_int = (Integer) mtype.get(t);
			if (type_int == null)
				throw new DataException("Type " + t + " not recognized");
			int type = type_int.intValue();
			Properties p = new Properties();
			Iterator i2 = e2.elementIterator("property");
			while (i2.hasNext()) {
				Element r = (Element) i2.next();
				String n2 = r.attributeValue("name");
				String v = r.attributeValue("value");
				p.put(n2, v);
			}
			h.addElement(new Field(n, a, type, p));
		}
		Iterator constIter = e.elementIterator("constantfield");
		while (constIter.hasNext()) {
			Element e2 = (Element) constIter.next();
			String n = e2.elementText("name");
			String t = e2.elementText("type");
			Object v = e2.elementText("value");
			if (t == null)
				t = "string";
			int type = ((Integer) mtype.get(t)).intValue();
			if (type == Field.INTEGER)
				v = new Integer((String) v);
			h.addElement(new ConstantField(n, v));
		}
		return h;
	}

	/** Stillt inn úttaksskrá til logs. */
	public final void setLog(Log log) {
		this.log = log;
	}

	/**
	 * Reads the whole resource and decodes it as ISO-8859-1, mapping each byte to one character.
	 */
	private static final String getXSL_URL(String xsl_url) throws IOException {
		URL url = new URL(xsl_url);
		ByteArrayOutputStream out = new ByteArrayOutputStream(2048);
		InputStream in = url.openStream();
		Util.writeStream(in, out);
		return out.toString("ISO-8859-1");
	}

	/** Les inn XML skrá og stillir upp öllum hlutum í minninu */
	public final void load(String name, ResourceLocator r) throws DataException {
		try {
			SAXReader reader = new SAXReader();
			// Each resource kind is looked up with its name plus a kind tag; the pump uses
			// DATAPUMP.
			String in = (String) r.get(new String[] { name, "DATAPUMP" });
			Document doc = reader.read(new StringReader(in));
			Element root = doc.getRootElement();
			Iterator iter = root.elementIterator("transformation");
			while (iter.hasNext()) {
				Element e = (Element) iter.next();
				String s = e.elementText("name");
				// A transformation without a name takes the resource name.
				if (s == null)
					s = name;
				Transformation t = new Transformation();
				t.setLog(log);
				t.setName(s);
				String max = e.elementText("max");
				// These numbers are parsed with Integer.parseInt, so a non-numeric value aborts
				// the whole load through the catch below.
				if (max != null)
					t.setMax(Integer.parseInt(max));
				String status = e.elementText("status");
				if (status != null)
					t.setStatusInterval(Integer.parseInt(status));
				String start = e.elementText("start");
				if (start != null)
					t.setStart(Integer.parseInt(start));
				String delay = e.elementText("delay");
				if (delay != null) {
					t.setDelay(Integer.parseInt(delay));
				}
				String l = e.elementText("listener"); // Optional
				if (l != null) {
					// Looked up by the configured name but stored under the instance's class name;
					// for an ordinary class name these are the same string.
					DataPumpListener dpl = (DataPumpListener) classes.get(l);
					if (dpl == null) {
						dpl = (DataPumpListener) Class.forName(l).newInstance();
						classes.put(dpl.getClass().getName(), dpl);
					}
					t.setListener(dpl);
				}
				l = e.elementText("error_listener"); // Optional
				if (l != null) {
					DataPumpErrorListener err = (DataPumpErrorListener) classes
							.get(l);
					if (err == null) {
						err = (DataPumpErrorListener) Class.forName(l)
								.newInstance();
						classes.put(err.getClass().getName(), err);
					}
					t.setErrorListener(err);
				}
				// The datasource element is required; its backtag texts are registered on the
				// source before it is attached.
				Element ds_element = e.element("datasource");
				String ds_name = ds_element.elementText("name");
				DataSource ds = getDataSource(r, ds_name);
				Iterator backtagIter = ds_element.elementIterator("backtag");
				while (backtagIter.hasNext()) {
					Element e2 = (Element) backtagIter.next();
					ds.addBackTag(e2.getText());
				}
				t.setSource(ds);
				Iterator targetIter = e.elementIterator("datatarget");
				while (targetIter.hasNext()) {
					Element e2 = (Element) targetIter.next();
					String dt_name = e2.elementText("name");
					String xsl_url = e2.elementText("xsl_url");
					String xsl = null;
					if (xsl_url != null) {
						xsl = getXSL_URL(xsl_url);
					}
					Namespace ns = new Namespace("xsl",
							"http://www.w3.org/1999/XSL/Transform");

					// An inline xsl:stylesheet child, when present, replaces any stylesheet
					// fetched from xsl_url.
					Element xsl_element = e2.element(new QName("stylesheet", ns));
					if (xsl_element != null) {
						ByteArrayOutputStream out = new ByteArrayOutputStream(
								1024);
						String xsl_header = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n";
						// The header declares ISO-8859-1 and the writer uses the same encoding,
						// so the bytes are decoded as ISO-8859-1 too.
						out.write(xsl_header.getBytes());
						OutputFormat format = new OutputFormat("", true,
								"ISO-8859-1");
						format.setNewlines(false);
						XMLWriter x = new XMLWriter(out, format);
						x.write(xsl_element);
						xsl = out.toString("ISO-8859-1");
					}

					Properties p = getMappings(e2);
					// Mappings from this datatarget element rename field aliases on the target
					// that getDataTarget builds.
					t.addTarget(getDataTarget(r, dt_name, p), xsl);
				}
				trans.addElement(t);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new DataException(e);
		}
	}

	/**
	 * Keyrir öll Transformation-in sem stjórnað er af þessum
	 * {@link XMLDataPump} hlut. Þetta sem þessi hlutur gerir aðallega er
	 * eingöngu að stilla upp Transformation-hlutunum.
	 * 
	 * @see Transformation
	 */
	public final void run() throws DataException {
		Enumeration e = trans.elements();
		while (e.hasMoreElements()) {
			Transformation t = (Transformation) e.nextElement();
			boolean do_run = true;
			if (t.getListener() != null)
				do_run = t.getListener().queryRun(t);
			// A DataException from one transformation propagates and the remaining ones do not
			// run.
			if (do_run)
				t.run();
		}
	}

	private final DataTarget getDataTarget(ResourceLocator r, String name,
			Properties map) throws Exception {
		SAXReader reader = new SAXReader();
		String in = (String) r.get(new String[] { name, "DATATARGET" });
		if (in == null)
			throw new DataException("DataTarget \"" + name + "\" not found");
		Document doc = reader.read(new StringReader(in));
		Element root = doc.getRootElement();
		// The classname element names the DataTarget implementation, which needs a public
		// no-argument constructor.
		DataTarget dt = (DataTarget) Class.forName(
				root.elementText("classname")).newInstance();
		dt.setLog(log);
		String dt_name = root.elementText("name");
		if (dt_name == null)
			dt_name = name;
		dt.setName(dt_name);
		String method = root.elementText("method");
		// Targets default to CREATE when no method is given.
		if (method == null)
			dt.setMethod(DataTarget.CREATE);
		else {
			Integer mint = (Integer) methods.get(method);
			dt.setMethod(mint.intValue());
		}
		Properties p = getParameters(root);
		Enumeration e = p.keys();
		while (e.hasMoreElements()) {
			String n = (String) e.nextElement();
			String v = p.getProperty(n);
			dt.setParameter(n, v);
		}
		String synch = root.elementText("synch");
		if (synch != null)
			dt.setSynch(synch);
		// Criteria instances come from the same class-name cache as listeners.
		String crit = root.elementText("criteria");
		if (crit != null) {
			Criteria dpl = (Criteria) classes.get(crit);
			if (dpl == null) {
				dpl = (Criteria) Class.forName(crit).newInstance();
				classes.put(dpl.getClass().getName(), dpl);
			}
			dt.setCriteria(dpl);
		}
		Vector fields = getFields(root);
		e = fields.elements();
		while (e.hasMoreElements()) {
			Field f = (Field) e.nextElement();
			// A mapping for this field name overrides the alias from the target's own definition;
			// unmapped fields keep it.
			String new_alias = map.getProperty(f.getName());
			if (new_alias != null)
				f.setAlias(new_alias);
			dt.addField(f);
		}
		Iterator iter = root.elementIterator("key");
		while (iter.hasNext()) {
			Element e2 = (Element) iter.next();
			dt.addKey(e2.getText());
		}
		return dt;
	}

	/**
	 * Loads a source the same way as a target, but without method, synch, criteria, keys or alias
	 * mapping.
	 */
	private final DataSource getDataSource(ResourceLocator r, String name)
			throws Exception {
		SAXReader reader = new SAXReader();
		String in = (String) r.get(new String[] { name, "DATASOURCE" });
		if (in == null)
			throw new DataException("DataSource \"" + name + "\" not found");
		Document doc = reader.read(new StringReader(in));
		Element root = doc.getRootElement();
		DataSource ds = (DataSource) Class
				.forName(root.elementText("classname")).newInstance();
		ds.setLog(log);
		String ds_name = root.elementText("name");
		if (ds_name == null)
			ds_name = name;
		ds.setName(ds_name);
		Properties p = getParameters(root);
		Enumeration e = p.keys();
		while (e.hasMoreElements()) {
			String n = (String) e.nextElement();
			String v = p.getProperty(n);
			ds.setParameter(n, v);
		}
		Vector f = getFields(root);
		e = f.elements();
		while (e.hasMoreElements()) {
			ds.addField((Field) e.nextElement());
		}
		return ds;
	}
}
