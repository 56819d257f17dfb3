/*
 * Delivers each record to a SOAP web service through Apache Axis. open() creates an Axis Service
 * that keeps its session, close() drops it, and putRecord needs the Service created by open().
 * putRecord reads the endpoint, operation, credentials and format from the target's parameters on
 * every call and builds a new Call. By default it sends all fields as one XML string argument;
 * otherwise it sends each field as its own typed argument. Any failure is wrapped in a
 * DataException.
 */
package is.meldetix.datapump;

import java.io.StringWriter;
import java.net.URL;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 
 * Setur skrá í vefþjónustu.
 * 
 */
public class WebServiceDataTarget extends DataTargetImpl {
	private Service service;

	public WebServiceDataTarget() {
		// The long date style is used to turn Date values into text in the XML format.
		dateformat = DateFormat.getDateInstance(DateFormat.LONG);
	}

	public void open() throws DataException {
		super.open();
		service = new Service();
		// Keeping the session lets successive calls made through this Service share the same
		// server session.
		service.setMaintainSession(true);
	}

	public void close() throws DataException {
		service = null;
	}

	public void putRecord(Hashtable h) throws DataException {
		try {
			String service_url = param.getProperty("url");
			String method = param.getProperty("method");
			String username = param.getProperty("username");
			String password = param.getProperty("password");
			String cookie = param.getProperty("cookie");
			String type = param.getProperty("type"); // "xml" or nothing
			String action = param.getProperty("soapaction");
			String paramname = param.getProperty("parameter_name");
			String namespace = param.getProperty("namespace");
			// Any type other than "xml" falls through to the per-field branch.
			if (type == null)
				type = "xml";
			if (paramname == null)
				paramname = "xml";
			URL url = new URL(service_url);
			Call call = (Call) service.createCall();
			call.setProperty("sendMultiRefs", Boolean.FALSE);
			// A password is only passed when a username is configured.
			if (username != null) {
				call.setProperty(Call.USERNAME_PROPERTY, username);
				call.setProperty(Call.PASSWORD_PROPERTY, password);
			}
			if (cookie != null) {
				call.setProperty("Cookie", cookie);
			}
			call.setTargetEndpointAddress(url);
			if (action != null) {
				call.setSOAPActionURI(action);
			}
			QName qname = new QName(namespace, method);
			call.setOperationName(qname);
			Object[] p = new Object[1];
			// Each field becomes an item element; for example a field age holding Integer 42 gives
			// <item name="age" type="integer">42</item>, and a null value gives an empty item of
			// type string.
			if (type.equals("xml")) {
				Document doc = DocumentHelper.createDocument();
				Element root = doc.addElement("document");
				Enumeration e = fields.elements();
				while (e.hasMoreElements()) {
					Field field = (Field) e.nextElement();
					Object value = getValue(h, field);
					String t = "string";
					if (value instanceof Integer)
						t = "integer";
					else if (value instanceof Double)
						t = "double";
					else if (value instanceof Date) {
						t = "date";
						value = dateformat.format(((Date) value));
					}
					Element item = root.addElement("item");
					item.addAttribute("name", field.getName());
					item.addAttribute("type", t);
					String s = "";
					if (value != null)
						s = value.toString();
					item.addText(s);
				}
				StringWriter s = new StringWriter(8192);
				doc.write(s);
				String xml = s.toString();
				log.debug("xml=" + xml);
				// The whole document is sent as a single string argument named by parameter_name,
				// which defaults to "xml".
				qname = new QName(namespace, paramname);
				call.addParameter(qname, XMLType.XSD_STRING, ParameterMode.IN);
				p[0] = xml;
			} else {
				Enumeration e = fields.elements();
				// Arguments are positional in field order, each declared with an XSD type chosen
				// from the runtime value; null values are declared as strings.
				p = new Object[fields.size()];
				int i = 0;
				while (e.hasMoreElements()) {
					Field field = (Field) e.nextElement();
					Object value = getValue(h, field);
					String name = field.getName();
					p[i] = value;
					i++;
					QName t = XMLType.XSD_STRING;
					if (value instanceof Integer)
						t = XMLType.XSD_INT;
					else if (value instanceof Double) {
						t = XMLType.XSD_DOUBLE;
					} else if (value instanceof Date) {
						t = XMLType.XSD_DATE;
					}
					qname = new QName(namespace, name);
					call.addParameter(qname, t, ParameterMode.IN);
				}
				log.debug("parameters=" + Arrays.asList(p));
			}
			log.debug("Calling web service: " + method);
			// The service's return value is not used.
			call.invoke(p);
		} catch (Exception e) {
			throw new DataException(e);
		}
	}
}
