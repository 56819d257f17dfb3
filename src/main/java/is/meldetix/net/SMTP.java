/*
 * Sends mail over one SMTP connection. The constructor connects to port 25, reads the greeting and
 * sends HELO; the setters fill fields that send turns into the MAIL FROM, RCPT TO and DATA
 * exchange; close sends QUIT. Each command goes through sendString, which writes a CRLF-terminated
 * line and, when a reply is wanted, lets checkResponse read one reply line and throw SMTPException
 * on a failure code. send does not clear the fields, so a later send on the same connection reuses
 * them.
 */
package is.meldetix.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Properties;

/** 

Simple SMTP client that talks to a mail server on port 25.

**/

public final class SMTP {
	/**
	 * Name sent with HELO. It starts as "localhost" and is replaced by the resolved host name when
	 * the static block can look one up.
	 */
	private static String localhost = "localhost";

	static {
		try {
			InetAddress ipaddress = InetAddress.getLocalHost();
			String s = ipaddress.getHostName();
			if (s != null)
				localhost = s;
		}
		catch (UnknownHostException e) {
		}
	}

	/**
	 * Used as the envelope and From address exactly as given, so "Unknown" goes out if setFrom is
	 * never called.
	 */
	private String from = "Unknown";
	private String fromname;
	private Socket socket;
	private BufferedReader in;
	private OutputStream out;
	private String subject;
	private String body;
	private String content_type;
	private String charset;
	/**
	 * Extra header lines, which Properties enumerates in hash order rather than in the order they
	 * were set.
	 */
	private Properties headers = new Properties();
	private boolean debug = false;

	public SMTP() throws IOException {
		this(null);
	}

	public SMTP(String host) throws IOException {
		this(host, false);
	}

	public SMTP(String host, boolean debug) throws IOException {
		this.debug = debug;
		// A null host means the mail server is on the local machine.
		String mailhost = host == null ? localhost : host;
		socket = new Socket(mailhost, 25);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		out = socket.getOutputStream();
		// The server speaks first, so its greeting must be read before HELO is sent.
		checkResponse();
		sendString("HELO " + localhost);
	}

	public final void setHeader(String name, String value) {
		headers.put(name, value);
	}

	public final void setDebug(boolean debug) {
		this.debug = debug;
	}

	public final void setFrom(String from) {
		this.from = from;
	}

	public final void setFromName(String name) {
		this.fromname = name;
	}

	public final void setContentType(String type) {
		this.content_type = type;
	}

	public final void setCharset(String charset) {
		this.charset = charset;
	}

	public final void setSubject(String subject) {
		this.subject = subject;
	}

	public final void setBody(String body) {
		this.body = body;
	}

	private final void checkResponse() throws IOException {
		String t = in.readLine();
		if (debug)
			System.out.println(t);
		// The shortest reply accepted is a three-digit code, a separator and one character, such
		// as "250 x"; anything shorter is rejected.
		if (t.equals("") || t.length() < 5)
			throw new SMTPException("Invalid response");
		// Example: "550 No such user" gives code 550 and the message "No such user". Codes below
		// 400 pass.
		int result = Integer.parseInt(t.substring(0, 3));
		if (result >= 400)
			throw new SMTPException(result, t.substring(4));
	}

	private final void sendString(String s, String encoding, boolean response) throws IOException {
		byte[] b = null;
		if (encoding != null) {
			try {
				b = s.getBytes(encoding);
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// With no encoding, or one the platform does not support, the platform's default charset
		// is used.
		if (b == null)
			b = s.getBytes();
		out.write(b);
		out.write('\r');
		out.write('\n');
		out.flush();
		// Header and body lines are sent without waiting for a reply, because inside DATA the
		// server answers only after the closing "." line.
		if (response)
			checkResponse();
	}

	private final void sendString(String s) throws IOException {
		sendString(s, null, true);
	}

	public final void send(String to) throws IOException {
		sendString("MAIL FROM:" + from);
		sendString("RCPT TO:" + to);
		// DATA must be accepted (a code below 400) before any header line is written.
		sendString("DATA");
		if (subject != null)
			sendString("Subject: " + subject, charset, false);
		sendString("To: " + to, null, false);
		if (fromname != null)
			sendString("From: " + fromname + " <" + from + '>', charset, false);
		String ct = "text/plain";
		if (content_type != null)
			ct = content_type;
		if (charset != null)
			ct += "; charset=" + charset;
		// Falls back to text/plain; for example, charset "UTF-8" gives "text/plain;
		// charset=UTF-8".
		sendString("Content-Type: " + ct, null, false);
		Enumeration e = headers.keys();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			String value = headers.getProperty(name);
			// Headers set to an empty string are left out.
			if (!value.equals(""))
				sendString(name + ": " + value, charset, false);
		}
		// This blank line separates the headers from the body.
		sendString("", null, false);
		// A line that starts with '.' gets one more, so the server does not take it as the end
		if (body != null)
			sendString((body.startsWith(".") ? "." : "") + body.replace("\n.", "\n.."), charset, false);
		// The lone "." ends the message, and its reply tells whether the server took it.
		sendString(".");
	}

	public final void close() throws IOException {
		if (socket != null) {
			// QUIT is sent and its reply read before the socket is closed.
			sendString("QUIT");
			socket.close();
		}
	}
}
