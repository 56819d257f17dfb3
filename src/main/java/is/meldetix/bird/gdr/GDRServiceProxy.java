/*
 * Client side of the GDR SOAP service, built on Apache SOAP RPC. It holds an endpoint URL and a
 * queue of pending attachments. Each remote method builds a Call through createCall. putDocument
 * first turns the queued attachments into MIME body parts, then empties the queue. invoke sends
 * string arguments and returns the string result, or throws SOAPException when the response is a
 * fault. Attachments must be added before putDocument, and only that next call consumes them.
 */
package is.meldetix.bird.gdr;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.URLDataSource;
import javax.mail.internet.MimeBodyPart;

import org.apache.soap.Fault;
import org.apache.soap.SOAPException;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;
import org.apache.soap.transport.http.SOAPHTTPConnection;

public final class GDRServiceProxy {
	
	/**
	 * Null when the no-argument constructor is used, until setEndPoint is called.
	 */
	private URL url;
	private static final String targetObjectURI = "http://tempuri.org/is.meldetix.bird.gdr.GDRService";
	/**
	 * Each entry is a two-element Object array {content id, DataSource}, kept in the order of
	 * adding.
	 */
	private ArrayList attachments = new ArrayList();
	
	public GDRServiceProxy() {
	}
	
	public GDRServiceProxy(String url) throws MalformedURLException {
		this.url = new URL(url);
	}
	
	public final void setEndPoint(URL url) {
		this.url = url;
	}
	
	public final void setEndPoint(String url) throws MalformedURLException {
		this.url = new URL(url);
	}
	
	public final URL getEndPoint() {
		return this.url;
	}
	
	public final void addAttachment(String cid, DataSource ds) {
		Object a[] = new Object[2];
		a[0] = cid;
		a[1] = ds;
		attachments.add(a);
	}
	
	/**
	 * The file's own name serves as the content id, e.g. "report.pdf".
	 */
	public final void addAttachment(File file) {
		addAttachment(file.getName(), file);
	}
	
	public final void addAttachment(String cid, File file) {
		addAttachment(cid, new FileDataSource(file));
	}
	
	public final void addAttachment(String cid, URL url) {
		addAttachment(cid, new URLDataSource(url));
	}
	
	private static final Call createCall(String name) throws Exception {
	    SOAPHTTPConnection soapHTTPConnection = new SOAPHTTPConnection();
	    // Turns on TCP no-delay by looking up setTcpNoDelay(Boolean) through reflection and
	    // invoking it with TRUE.
	    Method m = SOAPHTTPConnection.class.getMethod("setTcpNoDelay", new Class[]{Boolean.class});
	    if (m != null) {
		    Object opts[] = new Object[1];
		    opts[0] = Boolean.TRUE;
		    m.invoke(soapHTTPConnection, opts);
	    }
	    
	    // SOAP Request
	    Call call = new Call();
	    call.setSOAPTransport(soapHTTPConnection);
	    call.setEncodingStyleURI( "http://schemas.xmlsoap.org/soap/encoding/" );
	    call.setTargetObjectURI( GDRServiceProxy.targetObjectURI );
	    call.setMethodName( name );
		return call;
	}
	
	private static final void addAttachments(Call call, ArrayList attachments) throws Exception {
		DataHandler dh;
		MimeBodyPart bp;
		
	    for (Iterator i = attachments.iterator(); i.hasNext();) {
		    Object a[] = (Object[]) i.next();
		    
		    String cid = (String) a[0];
		    DataSource ds = (DataSource) a[1];
		    
			// The DataSource name becomes the part's file name. The content id goes into the
			// Content-ID header, which GDRService reads back with getContentId.
			String filename = ds.getName();
			dh = new DataHandler(ds);
			
			bp = new MimeBodyPart();
			bp.setDataHandler(dh);
			bp.setHeader("Content-ID", cid);
			bp.setFileName(filename);
			
			call.addBodyPart(bp);
	    }
	}
	
	private final String invoke(Call call, String[] param) throws Exception {
	    // Invoke service
	    String result = null;
	    // With null no parameters are set, as getProcesses does. Otherwise the arguments are named
	    // by position: putDocument("r1", gdf) sends param0="r1" and param1=gdf.
	    if (param != null) {
		    Vector v = new Vector(param.length);
		    for(int i = 0; i < param.length; i++) {
		    	Parameter p = new Parameter("param" + i, String.class, param[i], "http://schemas.xmlsoap.org/soap/encoding/");
		    	v.addElement( p );
		    }
		    call.setParams(v);
	    }
	    
	    // Posts to the configured endpoint with an empty SOAPAction.
	    Response resp = call.invoke(this.url, "");

	    // Handle results
	    if ( resp.generatedFault() ) {
	      Fault fault = resp.getFault();
	      throw new SOAPException(fault.getFaultCode(), fault.getFaultString());
	    }
	    Parameter refValue = resp.getReturnValue();
	    // A response with no return value yields null; putDocument discards the result anyway.
	    if (refValue != null) {
	    	result = (String) refValue.getValue();
	    }
	    return result;
	}
	
	// Remote methods:
	public final String getProcesses() throws Exception {
		Call call = createCall("getProcesses");
	    return invoke(call, null);
	}
	
	public final void putDocument(String name, String gdf) throws Exception {
	    Call call = createCall("putDocument");
		addAttachments(call, attachments);
		// The queue is cleared before invoking, so the attachments are dropped even when the call
		// fails; a retry must add them again.
		attachments.clear();
		invoke(call, new String[]{name, gdf});
	}
	
}
