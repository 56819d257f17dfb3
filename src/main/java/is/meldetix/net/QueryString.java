package is.meldetix.net;

import is.meldetix.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The parameters of a URL query string or of a form-urlencoded request body, in their order.
 * A query is decoded by URLDecoder, the rule that URLEncoder and toString follow; a posted body
 * with the form encoding set through MultipartRequest.setEncoding, as the browser sent it.
 */
public final class QueryString {
	/**
	 * Maps each key to a List of its values in arrival order. The keys keep the order in which
	 * they were first seen.
	 */
	private final LinkedHashMap params = new LinkedHashMap();

	public QueryString() {
	}

	/** Parses a raw query such as req.getQueryString(); null gives an empty one. */
	public QueryString(String query) {
		parse(query, null);
	}

	/** Reads and parses a whole form-urlencoded request body. */
	public QueryString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Util.writeStream(in, out);
		// Read as ISO-8859-1 so each byte stays one char. The real charset is then applied to the
		// %-escapes when they are decoded.
		parse(out.toString("ISO-8859-1"), MultipartRequest.getCharset());
	}

	private final void parse(String query, String charset) {
		if (query == null) {
			return;
		}
		int start = 0;
		// "a=1&b" gives a="1" and b="". Empty pairs, as in "&&" or a trailing '&', add nothing.
		while (start <= query.length()) {
			int end = query.indexOf('&', start);
			if (end == -1) {
				end = query.length();
			}
			String pair = query.substring(start, end);
			if (pair.length() > 0) {
				int eq = pair.indexOf('=');
				if (eq == -1) {
					add(decode(pair, charset), "");
				}
				else {
					add(decode(pair.substring(0, eq), charset), decode(pair.substring(eq + 1), charset));
				}
			}
			start = end + 1;
		}
	}

	private final static String decode(String s, String charset) {
		try {
			return charset == null ? URLDecoder.decode(s) : java.net.URLDecoder.decode(s, charset);
		}
		catch (RuntimeException e) {
			// A broken escape is kept as it was sent
			return s;
		}
		catch (UnsupportedEncodingException e) {
			// An unknown charset falls back to decoding without one.
			return URLDecoder.decode(s);
		}
	}

	private final void add(String key, String value) {
		List values = (List) params.get(key);
		if (values == null) {
			values = new ArrayList();
			params.put(key, values);
		}
		values.add(value);
	}

	/** The first value of the key, or "" when the key is missing. */
	public final String get(String key) {
		List values = (List) params.get(key);
		// A missing key and an empty value both give "". Use contains to tell them apart.
		return values == null ? "" : (String) values.get(0);
	}

	/** True when the key was given, also as a bare flag such as "&delete". */
	public final boolean contains(String key) {
		return params.containsKey(key);
	}

	/** Replaces the values of the key. */
	public final void put(String key, String value) {
		// Removing first moves the key to the end of the order.
		params.remove(key);
		add(key, value);
	}

	public final Enumeration keys() {
		return new IteratorEnumeration(params.keySet().iterator());
	}

	public final Enumeration getParameterNames() {
		return keys();
	}

	public final String[] getParameterValues(String key) {
		List values = (List) params.get(key);
		// A missing key gives null, not an empty array.
		return values == null ? null : (String[]) values.toArray(new String[values.size()]);
	}

	public final String toString() {
		StringBuffer s = new StringBuffer();
		for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			for (Iterator v = ((List) e.getValue()).iterator(); v.hasNext();) {
				if (s.length() > 0) {
					s.append('&');
				}
				// Uses this package's URLEncoder, so a character outside Latin-1 that has no
				// Cp-1252 byte is written as "%3F".
				s.append(URLEncoder.encode((String) e.getKey())).append('=').append(URLEncoder.encode((String) v.next()));
			}
		}
		return s.toString();
	}
}
