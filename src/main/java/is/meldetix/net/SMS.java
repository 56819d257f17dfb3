package is.meldetix.net;

import is.meldetix.log.SystemLog;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;

/**
 * Sends a text message through an HTTP gateway: the number and the text are posted as the form
 * fields "number" and "text" to the URL in the system property is.meldetix.net.SMS.url.
 */
public final class SMS {
	public static final String URL_PROPERTY = "is.meldetix.net.SMS.url";

	private SMS() {
	}

	public static final void send(String number, String text) throws IOException {
		// The property is read on every call, so it can change at runtime.
		String gateway = System.getProperty(URL_PROPERTY);
		if (gateway == null || gateway.equals("")) {
			// A missing gateway only logs a warning. The method returns normally and nothing is
			// sent.
			new SystemLog().warn("No SMS gateway in " + URL_PROPERTY + ", nothing sent to " + number);
			return;
		}
		URL url = new URL(gateway);
		Properties p = new Properties();
		p.put("number", number);
		p.put("text", text);
		// url.getPort() is -1 when the URL names no port.
		HTTPClient client = url.getPort() == -1 ? new HTTPClient(url.getHost()) : new HTTPClient(url.getHost(), url.getPort());
		// getFile keeps both the path and the query.
		client.doPost(url.getFile(), p);
	}
}
