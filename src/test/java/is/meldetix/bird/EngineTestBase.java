/*
 * Hosts BirdServlet in-process for tests: each start copies the web app to a new temporary folder,
 * points its config at a new H2 database there, and hands init a ServletConfig and ServletContext
 * built as dynamic proxies. Requests and responses are proxies too: send builds one request from
 * plain strings and a header map, calls service, and collects the status, lowercased headers and
 * body in a Response. Session attributes live in the session map of the test instance, so they
 * last across the requests of one test. The engine, the web app folder and the database URL are
 * static and shared by all tests of a class, and helpers read and write the database beside the
 * engine. A small SMTP responder on loopback port 25 captures the mail an action sends.
 */
package is.meldetix.bird;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;

/**
 * Runs BirdServlet over a copy of src/main/webapp in a temporary folder with a fresh H2 database,
 * and sends it requests made of plain maps, as the container would.
 */
public abstract class EngineTestBase
{
	protected static File webapp;
	protected static BirdServlet servlet;
	protected static String dbUrl;
	/**
	 * Backs every HttpSession the requests of this instance hand out, so a login or other
	 * attribute set by one request is seen by the next.
	 */
	protected final Map session = new HashMap();

	/** Starts the engine on the shipped config; a class that needs more declares its own start. */
	@BeforeClass
	public static void start() throws Exception
	{
		startEngine(new Properties());
	}

	@AfterClass
	public static void stop() throws Exception
	{
		stopEngine();
	}

	/** Copies the web app, points its config at a new database, adds the extra keys and starts the servlet. */
	protected static void startEngine(Properties extra) throws Exception
	{
		// The copy must come first, since init reads the config file the copy rewrote.
		copyWebapp(extra);
		servlet = new BirdServlet();
		servlet.init(config());
	}

	/** Copies src/main/webapp to a temporary folder and points its config at a new database, with the extra keys. */
	protected static void copyWebapp(Properties extra) throws Exception
	{
		webapp = Files.createTempDirectory("bird").toFile();
		Path src = Paths.get("src/main/webapp");
		try(Stream<Path> files = Files.walk(src))
		{
			// Files.walk yields each folder before its contents, so the folder exists before its
			// files are copied into it.
			for(Path p : (Iterable<Path>)files::iterator)
			{
				Path to = webapp.toPath().resolve(src.relativize(p).toString());
				if(Files.isDirectory(p))
					Files.createDirectories(to);
				else
					Files.copy(p,to,StandardCopyOption.REPLACE_EXISTING);
			}
		}
		File config = new File(webapp,"WEB-INF/bird_config.properties");
		Properties p = new Properties();
		try(InputStream in = new FileInputStream(config))
		{
			p.load(in);
		}
		// A new path under the new web app folder, so each start gets an empty database;
		// NON_KEYWORDS=DAY lets H2 accept DAY as a plain identifier.
		dbUrl = "jdbc:h2:" + new File(webapp,"db/bird").getAbsolutePath() + ";NON_KEYWORDS=DAY";
		p.setProperty("ds.connection",dbUrl);
		// Added after the database URL, so a key in extra wins over the shipped value and the URL.
		p.putAll(extra);
		try(FileOutputStream out = new FileOutputStream(config))
		{
			p.store(out,null);
		}
	}

	/** Stops the servlet and starts it again on the same web app and database. */
	protected static void restartEngine() throws Exception
	{
		// The web app is not copied again, so the config and the database URL stay as they were
		// and saved data is kept.
		stopEngine();
		servlet = new BirdServlet();
		servlet.init(config());
	}

	protected static void stopEngine()
	{
		// The servlet may be null before the first start or after a stop.
		if(servlet != null)
			servlet.destroy();
		servlet = null;
	}

	protected static Connection db() throws Exception
	{
		return DriverManager.getConnection(dbUrl,"sa","");
	}

	/** The statement on that connection, with the values set as its parameters. */
	protected static PreparedStatement statement(Connection c,String sql,Object... values) throws Exception
	{
		PreparedStatement s = c.prepareStatement(sql);
		// JDBC parameters count from 1, so the first value goes to the first question mark.
		for(int i = 0;i < values.length;i++)
			s.setObject(i + 1,values[i]);
		return s;
	}

	/** The first column of the first row the query gives with these parameters; null without a row. */
	protected static String value(String sql,Object... values) throws Exception
	{
		try(Connection c = db(); ResultSet rs = statement(c,sql,values).executeQuery())
		{
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** Runs the statement on the engine's database with these parameters. */
	protected static void update(String sql,Object... values) throws Exception
	{
		try(Connection c = db())
		{
			statement(c,sql,values).executeUpdate();
		}
	}

	private static Object proxy(Class type,InvocationHandler h)
	{
		return Proxy.newProxyInstance(EngineTestBase.class.getClassLoader(),new Class[]{type},h);
	}

	/**
	 * The answer for any proxied method not handled: false, 0, -1 for long and null for objects
	 * and void.
	 */
	private static Object none(Method m)
	{
		Class r = m.getReturnType();
		if(r == boolean.class)
			return Boolean.FALSE;
		if(r == int.class)
			return Integer.valueOf(0);
		if(r == long.class)
			return Long.valueOf(-1);
		return null;
	}

	static ServletContext context()
	{
		return (ServletContext)proxy(ServletContext.class,(o,m,a) -> {
			switch(m.getName())
			{
				case "getResourceAsStream":
					File f = new File(webapp,(String)a[0]);
					// Paths resolve against the copied web app; a missing file or a folder gives
					// null.
					return f.isFile() ? new FileInputStream(f) : null;
				case "getRealPath":
					return new File(webapp,(String)a[0]).getAbsolutePath();
				case "getMimeType":
					return URLConnection.guessContentTypeFromName((String)a[0]);
				case "getMajorVersion":
					return Integer.valueOf(3);
				case "getServerInfo":
					// Not Tomcat: its BirdEngine.destroy deregisters the JDBC drivers that a later start needs
					return "Bird test container";
				case "getContextPath":
					return "/meldetix";
				case "log":
					System.out.println(a[0]);
					return null;
				default:
					return none(m);
			}
		});
	}

	static ServletConfig config()
	{
		final ServletContext ctx = context();
		return (ServletConfig)proxy(ServletConfig.class,(o,m,a) -> {
			switch(m.getName())
			{
				case "getServletContext":
					return ctx;
				// No init parameters are offered, so the servlet takes its settings from the
				// config file.
				case "getServletName":
					return "BirdServlet";
				case "getInitParameterNames":
					return Collections.enumeration(Collections.emptyList());
				default:
					return none(m);
			}
		});
	}

	/** One response: status, headers and the body. */
	public static final class Response
	{
		/**
		 * Starts at 200 because the servlet may write a body without setting a status.
		 */
		public int status = 200;
		public final Map headers = new HashMap();
		public final ByteArrayOutputStream body = new ByteArrayOutputStream();
		private PrintWriter writer;

		public String text() throws IOException
		{
			// The writer buffers text until it is flushed, so the body could be short without
			// this.
			if(writer != null)
				writer.flush();
			return body.toString("UTF-8");
		}

		public String header(String name)
		{
			// Headers are stored in lower case, so the lookup ignores the case of the name.
			return (String)headers.get(name.toLowerCase());
		}
	}

	/** A request of the given user (null for a visitor, who has no roles); the user holds every role given. */
	protected HttpServletRequest request(String method,String path,String query,String contentType,byte[] body,Map headers,final String user,final String... roles)
	{
		final Map h = new HashMap();
		// Keys are lowercased so getHeader finds a header however the test or the servlet spells
		// its name.
		if(headers != null)
			for(Object k : headers.keySet())
				h.put(((String)k).toLowerCase(),headers.get(k));
		final ByteArrayInputStream in = new ByteArrayInputStream(body == null ? new byte[0] : body);
		final Map attributes = new HashMap();
		// Calls go to the session map of this test instance, and invalidate clears it.
		final HttpSession httpSession = (HttpSession)proxy(HttpSession.class,(o,m,a) -> {
			switch(m.getName())
			{
				case "getAttribute":
					return session.get(a[0]);
				case "setAttribute":
					session.put(a[0],a[1]);
					return null;
				case "removeAttribute":
					session.remove(a[0]);
					return null;
				case "invalidate":
					session.clear();
					return null;
				case "getId":
					return "test";
				default:
					return none(m);
			}
		});
		return (HttpServletRequest)proxy(HttpServletRequest.class,(o,m,a) -> {
			switch(m.getName())
			{
				case "getMethod":
					return method;
				case "getPathInfo":
					return path;
				case "getServletPath":
					return "/bird";
				case "getContextPath":
					return "/meldetix";
				case "getRequestURI":
					return "/meldetix/bird" + path;
				case "getRequestURL":
					return new StringBuffer("http://localhost:8080/meldetix/bird" + path);
				case "getQueryString":
					return query;
				case "getScheme":
					return "http";
				case "getServerName":
				case "getRemoteHost":
					return "localhost";
				case "getRemoteAddr":
					return "127.0.0.1";
				case "getServerPort":
					return Integer.valueOf(8080);
				case "getProtocol":
					return "HTTP/1.1";
				case "getContentType":
					return contentType;
				case "getContentLength":
					return Integer.valueOf(body == null ? -1 : body.length);
				case "getCharacterEncoding":
					return "UTF-8";
				case "getInputStream":
					return new ServletInputStream()
					{
						public int read()
						{
							return in.read();
						}
					};
				case "getHeader":
					return h.get(((String)a[0]).toLowerCase());
				case "getHeaders":
					Object v = h.get(((String)a[0]).toLowerCase());
					// At most one value per name, since the map holds one value per header.
					return Collections.enumeration(v == null ? Collections.emptyList() : Collections.singletonList(v));
				case "getHeaderNames":
					return Collections.enumeration(h.keySet());
				case "getDateHeader":
					Object d = h.get(((String)a[0]).toLowerCase());
					// Expects milliseconds as a decimal number, not an HTTP date; a value that is
					// not a number throws NumberFormatException.
					return Long.valueOf(d == null ? -1 : Long.parseLong((String)d));
				case "getParameter":
					// The parameters are parsed again on each call from the query and, for a
					// urlencoded body, the body.
					String[] values = parameters(query,contentType,body).get(a[0]);
					return values == null ? null : values[0];
				case "getParameterValues":
					return parameters(query,contentType,body).get(a[0]);
				case "getParameterMap":
					return parameters(query,contentType,body);
				case "getParameterNames":
					return Collections.enumeration(parameters(query,contentType,body).keySet());
				case "getRemoteUser":
					return user;
				case "getUserPrincipal":
					return user == null ? null : (java.security.Principal)() -> user;
				case "isUserInRole":
					// True only for a user given with that role, so a visitor holds none.
					return Boolean.valueOf(user != null && java.util.Arrays.asList(roles).contains(a[0]));
				case "getSession":
					return httpSession;
				case "getAttribute":
					return attributes.get(a[0]);
				case "setAttribute":
					attributes.put(a[0],a[1]);
					return null;
				case "getLocale":
					return java.util.Locale.getDefault();
				default:
					return none(m);
			}
		});
	}

	private static Map<String,String[]> parameters(String query,String contentType,byte[] body) throws IOException
	{
		// The query and a urlencoded body join into one string of pairs; a multipart body is not
		// parsed here and is left for the servlet to read from the input stream.
		Map<String,String[]> p = new Hashtable<String,String[]>();
		String all = query == null ? "" : query;
		if(body != null && contentType != null && contentType.startsWith("application/x-www-form-urlencoded"))
			all += "&" + new String(body,"ISO-8859-1");
		for(String pair : all.split("&"))
		{
			// Skips the empty piece a missing query leaves, as in "&a=1", and any doubled &.
			if(pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			String k = java.net.URLDecoder.decode(eq == -1 ? pair : pair.substring(0,eq),"UTF-8");
			// A pair without = gets an empty value.
			String v = eq == -1 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1),"UTF-8");
			String[] old = p.get(k);
			// A repeated name grows its array, for example webrole=member&webrole=staff gives
			// ["member","staff"].
			String[] n = old == null ? new String[1] : java.util.Arrays.copyOf(old,old.length + 1);
			n[n.length - 1] = v;
			p.put(k,n);
		}
		return p;
	}

	protected static HttpServletResponse response(final Response r)
	{
		return (HttpServletResponse)proxy(HttpServletResponse.class,(o,m,a) -> {
			switch(m.getName())
			{
				case "setStatus":
				case "sendError":
					// sendError only records the code and writes no body.
					r.status = ((Integer)a[0]).intValue();
					return null;
				case "sendRedirect":
					r.status = 302;
					r.headers.put("location",a[0]);
					return null;
				case "setHeader":
				case "addHeader":
				case "setDateHeader":
				case "addDateHeader":
				case "setIntHeader":
				case "addIntHeader":
					// Each setter replaces the earlier value, so an added header keeps only the
					// last one, and a date header is kept as its milliseconds.
					r.headers.put(((String)a[0]).toLowerCase(),String.valueOf(a[1]));
					return null;
				case "setContentType":
					r.headers.put("content-type",a[0]);
					return null;
				case "setContentLength":
					r.headers.put("content-length",String.valueOf(a[0]));
					return null;
				case "getOutputStream":
					return new ServletOutputStream()
					{
						public void write(int b)
						{
							r.body.write(b);
						}
					};
				case "getWriter":
					// Created once, so every call returns the same writer and Response.text can
					// flush it.
					if(r.writer == null)
						r.writer = new PrintWriter(new OutputStreamWriter(r.body,"UTF-8"));
					return r.writer;
				case "getCharacterEncoding":
					return "UTF-8";
				case "encodeURL":
				case "encodeRedirectURL":
					return a[0];
				case "containsHeader":
					return Boolean.valueOf(r.headers.containsKey(((String)a[0]).toLowerCase()));
				default:
					return none(m);
			}
		});
	}

	/** Sends a request to the servlet as the given user and returns what came back. */
	protected Response send(String method,String path,String query,String contentType,byte[] body,Map headers,String user,String... roles) throws Exception
	{
		// A new Response for each request, so nothing carries over but the session.
		Response r = new Response();
		HttpServletRequest req = request(method,path,query,contentType,body,headers,user,roles);
		servlet.service(req,response(r));
		return r;
	}

	protected Response get(String path,String query) throws Exception
	{
		return send("GET",path,query,null,null,null,"admin",ADMIN_ROLES);
	}

	protected Response post(String path,String form) throws Exception
	{
		// The form must already be urlencoded; it is sent as the admin with every admin role.
		return send("POST",path,null,"application/x-www-form-urlencoded",form.getBytes("UTF-8"),null,"admin",ADMIN_ROLES);
	}

	/** Posts name, value, name, value ... urlencoded to an admin page with the given query, as the admin. */
	protected Response form(String page,String query,String... pairs) throws Exception
	{
		StringBuilder s = new StringBuilder();
		for(int i = 0;i < pairs.length;i += 2)
			s.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1],"UTF-8"));
		return send("POST","/admin/" + page,query,"application/x-www-form-urlencoded",s.toString().getBytes("UTF-8"),null,"admin",ADMIN_ROLES);
	}

	/** Posts the fields (name, value, ...) and one file as a multipart form, as the admin. */
	protected Response upload(String path,String query,String field,String filename,byte[] data,String... pairs) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for(int i = 0;i < pairs.length;i += 2)
			out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + pairs[i] + "\"\r\n\r\n" + pairs[i + 1] + "\r\n").getBytes("UTF-8"));
		out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + filename
			+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("ISO-8859-1"));
		out.write(data);
		// The closing boundary ends the form after the raw file bytes.
		out.write("\r\n--XyZ--\r\n".getBytes("ISO-8859-1"));
		return send("POST",path,query,"multipart/form-data; boundary=XyZ",out.toByteArray(),null,"admin",ADMIN_ROLES);
	}

	/** Answers one SMTP session on the socket as a mail server would, and gives back all that the client sent. */
	protected static String smtpSession(Socket socket) throws IOException
	{
		try(Socket s = socket)
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(),"UTF-8"));
			OutputStream out = s.getOutputStream();
			StringBuilder mail = new StringBuilder();
			// The greeting the client waits for before it sends its first command.
			out.write("220 test\r\n".getBytes("UTF-8"));
			boolean data = false;
			for(String line;(line = in.readLine()) != null;)
			{
				mail.append(line).append('\n');
				// Outside the data, DATA gets 354, QUIT gets 221 and any other line gets 250;
				// inside the data only the lone dot gets a reply, so message lines are only
				// recorded. For example EHLO, MAIL FROM, DATA, the text, a dot, then QUIT.
				String reply = data ? (line.equals(".") ? "250 queued" : null) : line.startsWith("DATA") ? "354 go" : line.startsWith("QUIT") ? "221 bye" : "250 ok";
				if(reply == null)
					continue;
				out.write((reply + "\r\n").getBytes("UTF-8"));
				// The data phase starts after 354 and ends with the next reply, the one for the
				// lone dot.
				data = reply.startsWith("354");
				if(reply.startsWith("221"))
					break;
			}
			return mail.toString();
		}
	}

	/**
	 * Runs the action with a mail server on 127.0.0.1:25 (the test is skipped when the port is taken), and gives
	 * back all that the clients sent once that many SMTP sessions are over, or after 10 seconds.
	 */
	protected static String mail(int sessions,Callable<?> action) throws Exception
	{
		ServerSocket server;
		try
		{
			// Bound to loopback only, with a backlog of five pending connections.
			server = new ServerSocket(25,5,InetAddress.getByName("127.0.0.1"));
		}
		catch(IOException e)
		{
			// Marks the test as skipped rather than failed; the return is not reached.
			Assume.assumeNoException("port 25 is taken",e);
			return null;
		}
		// A StringBuffer, because each session thread appends to it.
		StringBuffer mail = new StringBuffer();
		CountDownLatch over = new CountDownLatch(sessions);
		new Thread(() -> {
			try
			{
				while(true)
				{
					Socket s = server.accept();
					new Thread(() -> {
						try
						{
							mail.append(smtpSession(s));
						}
						catch(IOException e)
						{
						}
						// Counted even when the session fails, so the wait does not last for a
						// session that broke.
						over.countDown();
					}).start();
				}
			}
			catch(IOException e)
			{
			}
		}).start();
		try
		{
			action.call();
			// Waits at most 10 seconds; on timeout it goes on and returns whatever mail has
			// arrived.
			over.await(10,TimeUnit.SECONDS);
		}
		finally
		{
			// Closing the server socket makes accept throw, which ends the accept thread.
			server.close();
		}
		return mail.toString();
	}

	/**
	 * The roles get, post, form and upload send with the admin user.
	 */
	protected static final String[] ADMIN_ROLES = {"super_administrator","administrator","designer","editor"};
}
