/*
 * Drives BirdServlet end to end through the request helpers of EngineTestBase: admin posts create
 * elements, templates, folders, pages and uploaded files, and GETs without a user then check what
 * a visitor sees. Class setup restarts the engine with an SQL realm on a fresh database and seeds
 * one user with one role into the two tables that realm queries. Folders carry visitor roles, so
 * the pages and files in them answer 401 until the container user, or the Basic credentials the
 * realm checks, hold every role. The server form is posted only after the pages it names exist,
 * and the realm test restarts the engine twice and brings the SQL setup back in a finally block.
 */
package is.meldetix.bird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import is.meldetix.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The engine's jobs E2-E4: pages, stored files, login and roles, sent to BirdServlet as a visitor, a user or the admin. */
public class EngineJobsTest extends EngineTestBase
{
	/**
	 * Server settings posted to the admin server page; the ones the tests rely on name
	 * e2error.html as the error page and e4unauth.html as the page shown with a 401, so both pages
	 * must be saved before this form is sent.
	 */
	private static final String SERVER_FORM = "abandoned_timeout=300&debug=1&doctype=html5&encoding=UTF-8&errorpage=e2error.html&exhausted_action=block"
		+ "&files=500&gzip=1&log_level=1&mainpage=index.html&max_active=20&max_idle=5&max_wait=10&name=Site&namespaces="
		+ "&parameters=&server_id=&templates=50&unauthorizedpage=e4unauth.html&xsl_parser=saxon";

	/**
	 * It has the same name as the base class's static start, so JUnit 4 runs this one in its place
	 * and the engine does not start twice.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		// The three queries are the SQL realm's password lookup, the role lookup for one user and
		// the list of all roles, each keyed by a config name.
		startWith("SQLRealm","realm.sql_password","select password from e4_users where username=?",
			"realm.sql_user_roles","select rolename from e4_roles where username=?","realm.sql_all_roles","select distinct rolename from e4_roles");
		// Each startWith gives a new temporary folder and database, so these tables never exist
		// yet, including when e4RealmsLogInAndRefuse calls start again.
		try(Connection c = db(); Statement s = c.createStatement())
		{
			s.execute("create table e4_users(username varchar(20),password varchar(20))");
			s.execute("create table e4_roles(username varchar(20),rolename varchar(20))");
		}
		// One user with the password annpw and the single role member; the tests log in with these
		// values.
		update("insert into e4_users values(?,?)","ann","annpw");
		update("insert into e4_roles values(?,?)","ann","member");
	}

	/** Starts the engine anew on a new database with the realm of that class name and the further config keys. */
	private static void startWith(String realm,String... keys) throws Exception
	{
		// The running servlet is destroyed first, and startEngine then copies the web app again
		// with a new database URL, so nothing saved before survives.
		stopEngine();
		Properties p = new Properties();
		p.setProperty("realm.classname","is.meldetix.bird." + realm);
		// Keys come in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
		// the last name.
		for(int i = 0;i < keys.length;i += 2)
			p.setProperty(keys[i],keys[i + 1]);
		startEngine(p);
	}

	/**
	 * Saves a visible, approved page of the default type through the admin page form; the extra
	 * pairs follow the defaults, so a repeated name such as body adds a value instead of replacing
	 * one.
	 */
	private void page(String name,String folder,String... more) throws Exception
	{
		String[] p = {"title",name,"name",name,"folder",folder,"status","APPROVED","visible","1","pagetype","bird:default"};
		// Grows the defaults to hold the extra pairs, then copies them in after the defaults.
		String[] all = java.util.Arrays.copyOf(p,p.length + more.length);
		System.arraycopy(more,0,all,p.length,more.length);
		// A save answers with a redirect, so 302 means the page was stored; the page name is the
		// assertion message.
		assertEquals(name,302,form("bird_page.html",null,all).status);
	}

	/** A folder whose pages and files take the given visitor roles; returns its id. */
	private String folder(String title,String... webroles) throws Exception
	{
		// The title and roles go into the body unencoded, so they must not contain & or =; each
		// role becomes one more webrole value.
		StringBuilder s = new StringBuilder("type=FOLDER&folder=&visible=1&title=" + title);
		for(String r : webroles)
			s.append("&webrole=").append(r);
		assertEquals(302,post("/admin/bird_folder.html",s.toString()).status);
		// Folders are rows of bird_page, so the id is found by title; the title must be unique in
		// the current database.
		try(Connection c = db(); PreparedStatement stmt = c.prepareStatement("select id from bird_page where title=?"))
		{
			stmt.setString(1,title);
			ResultSet rs = stmt.executeQuery();
			// With no matching row, next returns false and getString throws, so the test fails
			// here.
			rs.next();
			return rs.getString(1);
		}
	}

	private void file(String name,String filename,String folder,byte[] data) throws Exception
	{
		// Uploads the bytes as a multipart form with type ATTACHMENT; the name becomes the first
		// part of the URL, as in /files/e3/small/small.txt.
		assertEquals(302,upload("/admin/bird_file.html",null,"file",filename,data,"name",name,"filename",filename,"type","ATTACHMENT","folder",folder).status);
	}

	/** A GET as a visitor with the given headers (name, value, ...). */
	private Response visit(String path,String query,String... headers) throws Exception
	{
		// A raw map, since request takes any Map and lowercases its keys.
		Map h = new HashMap();
		for(int i = 0;i < headers.length;i += 2)
			h.put(headers[i],headers[i + 1]);
		// No user and no roles, so the servlet sees an anonymous visitor who can authenticate only
		// through these headers.
		return send("GET",path,query,null,null,h,null);
	}

	private static String basic(String user,String password)
	{
		// Builds the HTTP Basic header value, for example "ann:annpw" encoded in Base64 after the
		// word Basic.
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
	}

	@Test
	public void e2PagesRenderThroughTypeAndTemplates() throws Exception
	{
		// A bare slash redirects to the main page under the context and servlet paths.
		assertTrue(visit("/",null).header("location").endsWith("/meldetix/bird/index.html"));
		assertEquals(302,form("bird_element.html",null,"name","e2date","classname","is.meldetix.bird.WebDateInfo","parameters","").status);
		assertEquals(302,form("bird_template.html",null,"name","e2box","type","DEFAULT","body","<b>box</b>").status);
		// The page lists the date element and the box template; its XSL calls the template and
		// reads the year from the element's XML.
		page("e2.html","","elements","e2date","templates","e2box","body","<p><xsl:call-template name=\"e2box\"/><xsl:value-of select=\"/data/bird_date_info/year\"/></p>");
		// Asked for in upper case but found, so page names match regardless of case.
		Response r = visit("/E2.html",null);
		assertEquals(200,r.status);
		// The current year as the date element should give it, for example 2024 in the body
		// <p><b>box</b>2024</p>.
		String year = new java.text.SimpleDateFormat("yyyy").format(new java.util.Date());
		assertTrue(r.text().contains("<title>e2.html</title>"));
		assertTrue(r.text().contains("<p><b>box</b>" + year + "</p>"));
		assertEquals(404,visit("/e2none.html",null).status);
		// output=xml returns the data document that the elements built, not the HTML.
		r = visit("/e2.html","output=xml");
		assertTrue(r.header("content-type").startsWith("application/xml"));
		assertTrue(r.text().contains("<year>" + year + "</year>"));
		// A page without elements is kept as HTML after its first view; its XML is still shown
		assertEquals(200,visit("/index.html",null).status);
		// index.html has no elements, so its data document is empty.
		assertTrue(visit("/index.html","output=xml").text().contains("<data/>"));
	}

	@Test
	public void e2FailuresRenderTheErrorPage() throws Exception
	{
		// WebError feeds /data/bird_error/message, which the error page prints.
		assertEquals(302,form("bird_element.html",null,"name","e2error","classname","is.meldetix.bird.WebError","parameters","").status);
		// The class in the parameters does not exist, so the element fails when the page is built.
		assertEquals(302,form("bird_element.html",null,"name","e2fail","classname","is.meldetix.bird.WebClass","parameters","name=is.meldetix.NoSuchClass.method").status);
		// The expression "((" cannot be parsed, so any page that uses this template fails while
		// its stylesheet compiles.
		assertEquals(302,form("bird_template.html",null,"name","e2broken","type","DEFAULT","body","<xsl:value-of select=\"((\"/>").status);
		page("e2error.html","","elements","e2error","body","<p class=\"error\">Failed: <xsl:value-of select=\"/data/bird_error/message\"/></p>");
		page("e2fail.html","","elements","e2fail","body","<p>never</p>");
		page("e2broken.html","","templates","e2broken","body","<p>never</p>");
		// The same broken template under admin, to show that admin pages report errors in their
		// own format.
		page("admin/e2broken.html","","templates","e2broken","body","<p>never</p>");
		// Sent only now that e2error.html exists to serve as the error page.
		assertEquals(302,post("/admin/bird_server.html",SERVER_FORM).status);
		// the element's own error message is shown
		assertTrue(visit("/e2fail.html",null).text().contains("<p class=\"error\">Failed: is.meldetix.NoSuchClass</p>"));
		// A template that fails to compile also ends on the error page, with the compiler's
		// message.
		assertTrue(visit("/e2broken.html",null).text().contains("<p class=\"error\">Failed: Errors were reported during stylesheet compilation</p>"));
		// Admin pages do not use the configured error page; they print a plain Error heading with
		// the message.
		String admin = get("/admin/e2broken.html",null).text();
		assertTrue(admin.contains("<h1>Error</h1><pre>Errors were reported during stylesheet compilation</pre>"));
	}

	@Test
	public void e2e4PageRolesAskForLogin() throws Exception
	{
		// The staff folder needs both member and staff, while the member folder needs member
		// alone.
		page("e2member.html",folder("E2Members","member"),"body","<p>members</p>");
		page("e2staff.html",folder("E2Staff","member","staff"),"body","<p>staff</p>");
		Response r = visit("/e2member.html",null);
		// A visitor gets 401 with a Basic challenge, so a browser asks for a login.
		assertEquals(401,r.status);
		assertEquals("Basic realm=\"Bird\"",r.header("WWW-Authenticate"));
		// The admin holds only the admin roles, none of them member, so it is refused too.
		assertEquals(401,get("/e2member.html",null).status);
		// A user the container already authenticated passes when isUserInRole answers true for
		// member.
		assertEquals(200,send("GET","/e2member.html",null,null,null,null,"carl","member").status);
		// Every role of the page is needed
		assertEquals(401,send("GET","/e2staff.html",null,null,null,null,"carl","member").status);
		assertEquals(200,send("GET","/e2staff.html",null,null,null,null,"carl","member","staff").status);
		// Basic credentials are checked against the SQL realm, whose user holds member.
		assertTrue(visit("/e2member.html",null,"Authorization",basic("ann","annpw")).text().contains("<p>members</p>"));
		assertEquals(401,visit("/e2member.html",null,"Authorization",basic("ann","wrong")).status);
		// The realm user lacks staff, so the right password alone is not enough.
		assertEquals(401,visit("/e2staff.html",null,"Authorization",basic("ann","annpw")).status);
		// With the unauthorized page set, a refused request renders that page and still answers
		// 401.
		page("e4unauth.html","","body","<p>Please log in</p>");
		assertEquals(302,post("/admin/bird_server.html",SERVER_FORM).status);
		r = visit("/e4unauth.html",null);
		assertEquals(401,r.status);
		assertTrue(r.text().contains("<p>Please log in</p>"));
	}

	@Test
	public void e3StoredFiles() throws Exception
	{
		// Twenty bytes, so the ranges below can be checked character by character.
		file("e3/small","small.txt","","0123456789abcdefghij".getBytes());
		StringBuilder big = new StringBuilder();
		// Each line is 28 characters, so 37 lines are added and the file is 1036 bytes, enough to
		// be sent gzipped where the 20-byte one is not.
		while(big.length() <= 1024)
			big.append("a line of the big text file\n");
		file("e3/big","big.txt","",big.toString().getBytes());
		Response r = visit("/files/e3/small/small.txt",null);
		assertEquals("text/plain; charset=ISO-8859-1",r.header("content-type"));
		assertEquals("0123456789abcdefghij",r.text());
		// Sends back the file's own last-modified value, so it is not newer and the answer is 304
		// with no body.
		assertEquals(304,visit("/files/e3/small/small.txt",null,"If-Modified-Since",r.header("last-modified")).status);
		r = visit("/files/e3/small/small.txt",null,"Range","bytes=0-9");
		assertEquals(206,r.status);
		assertEquals("bytes 0-9/20",r.header("content-range"));
		assertEquals("0123456789",r.text());
		assertEquals("abcdefghij",visit("/files/e3/small/small.txt",null,"Range","bytes=10-").text());
		// A suffix range of 5 gives the last five bytes, 15 to 19.
		assertEquals("fghij",visit("/files/e3/small/small.txt",null,"Range","bytes=-5").text());
		// The body is gzip data and is unpacked below to compare it with the original text.
		r = visit("/files/e3/big/big.txt",null,"Accept-Encoding","gzip");
		assertEquals("gzip",r.header("content-encoding"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Util.writeStream(new GZIPInputStream(new ByteArrayInputStream(r.body.toByteArray())),out);
		assertEquals(big.toString(),out.toString("ISO-8859-1"));
		// The small file is sent plain even when gzip is accepted.
		assertEquals(null,visit("/files/e3/small/small.txt",null,"Accept-Encoding","gzip").header("content-encoding"));
		// A file in a folder with a role is protected like a page: 401 for a visitor, content
		// after a realm login.
		file("e3/secret","secret.txt",folder("E3Members","member"),"secret".getBytes());
		assertEquals(401,visit("/files/e3/secret/secret.txt",null).status);
		assertEquals("secret",visit("/files/e3/secret/secret.txt",null,"Authorization",basic("ann","annpw")).text());
	}

	@Test
	public void rangesAreCutToTheFileAndBadOnesIgnored() throws Exception
	{
		file("e3/range","range.txt","","0123456789abcdefghij".getBytes());
		// The end 100 is past the 20-byte file, so the range is cut to 15-19 and five bytes are
		// sent.
		Response r = visit("/files/e3/range/range.txt",null,"Range","bytes=15-100");
		assertEquals(206,r.status);
		assertEquals("bytes 15-19/20",r.header("content-range"));
		assertEquals("5",r.header("content-length"));
		assertEquals("fghij",r.text());
		// A start that is not a number, a unit other than bytes and a value with no dash; each is
		// ignored, and the whole file comes back with 200.
		for(String bad : new String[]{"bytes=x-3","items=0-3","bytes=3"})
		{
			r = visit("/files/e3/range/range.txt",null,"Range",bad);
			assertEquals(bad,200,r.status);
			assertEquals("0123456789abcdefghij",r.text());
		}
	}

	@Test
	public void ifModifiedSinceKeepsTheCaseOfTheFilePath() throws Exception
	{
		file("e3/Mixed","Case.txt","","mixed".getBytes());
		// The response proxy stores date headers as milliseconds, so the header parses as a long.
		long modified = Long.parseLong(visit("/files/e3/Mixed/Case.txt",null).header("last-modified"));
		// A browser sends the date to the second
		assertEquals(304,visit("/files/e3/Mixed/Case.txt",null,"If-Modified-Since",String.valueOf(modified / 1000 * 1000)).status);
	}

	/** One page of role member, then login through the realm: the right password, a wrong one, an unknown user. */
	private void assertRealmLogin(String user,String password,boolean known) throws Exception
	{
		// Forgets any login kept in the session by the previous call, so each check authenticates
		// anew.
		session.clear();
		// The folder title is looked up by folder, which works here because every call follows a
		// restart onto a new database.
		page("e4.html",folder("E4Members","member"),"body","<p>e4</p>");
		assertEquals(known ? 200 : 401,visit("/e4.html",null,"Authorization",basic(user,password)).status);
		assertEquals(401,visit("/e4.html",null,"Authorization",basic(user,password + "x")).status);
		assertEquals(401,visit("/e4.html",null,"Authorization",basic("nobody",password)).status);
	}

	@Test
	public void e4RealmsLogInAndRefuse() throws Exception
	{
		try
		{
			// Written as a Tomcat users file with one user holding member and editor.
			File users = Files.createTempFile("users",".xml").toFile();
			users.deleteOnExit();
			Files.write(users.toPath(),("<tomcat-users><role rolename=\"member\"/><user username=\"tom\" password=\"tompw\" roles=\"member,editor\"/>"
				+ "</tomcat-users>").getBytes());
			// The Tomcat realm reads its users and roles from the file named by realm.filename.
			startWith("TomcatRealm","realm.filename",users.getAbsolutePath());
			assertRealmLogin("tom","tompw",true);
			// The folder form offers the realm's roles
			assertTrue(get("/admin/bird_folder.html",null).text().contains("<option>member</option>"));
			// Its file user is unknown to this realm, so the right password is refused as well.
			startWith("DefaultRealm");
			assertRealmLogin("tom","tompw",false);
		}
		finally
		{
			// Brings back the SQL realm, its tables and its user on a new database for the tests
			// that follow, even when an assertion above failed.
			start();
		}
		// Shows that the restored setup logs in again.
		assertRealmLogin("ann","annpw",true);
	}

	@Test
	public void newPageSavedTwiceStaysOneRow() throws Exception
	{
		// Uses the engine's database object directly, without a request.
		BirdDatabase db = BirdServlet.getSession().getDatabase();
		BirdPage page = db.createPage();
		page.setName("e2twice.html");
		page.setTitle("First");
		// The first save stores a new row; the second must update that row, not insert another.
		page.save();
		page.setTitle("Second");
		page.save();
		assertEquals("1",value("select count(*) from bird_page where name=?","e2twice.html"));
		assertEquals("Second",value("select title from bird_page where name=?","e2twice.html"));
	}
}
