package is.meldetix.bird.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import is.meldetix.bird.BirdComponentBase;
import is.meldetix.bird.BirdDatabase;
import is.meldetix.bird.BirdFile;
import is.meldetix.bird.BirdPage;
import is.meldetix.bird.BirdServlet;
import is.meldetix.bird.EngineTestBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

/** The core admin jobs (E1, C1-C6), sent to BirdServlet as the logged-in admin. */
public class CoreJobsTest extends EngineTestBase
{
	/** A component to install and uninstall by its class name. */
	public static final class Sample extends BirdComponentBase
	{
		private static final Properties info = new Properties();
		static
		{
			info.put("name","Sample");
			info.put("version","1");
		}

		@Override
		public Properties getInfo()
		{
			return info;
		}
	}

	private static int count(String sql,Object... values) throws Exception
	{
		return Integer.parseInt(value(sql,values));
	}

	@Test
	public void e1StartInstallsCoreOnce() throws Exception
	{
		// the system tables are there: a count fails on a missing table
		for(String table : new String[]{"bird_info","bird_file","bird_menu","bird_page","bird_list","bird_pagetype","bird_template","bird_element","bird_comp"})
			count("select count(*) from " + table);
		assertEquals(1,count("select count(*) from bird_comp where classname=?",Install.class.getName()));
		assertEquals(1,count("select count(*) from bird_page where name=?","admin/bird_server.html"));
		assertEquals(5,count("select count(*) from bird_menu where alias in (?,?,?,?,?)","bird:components","bird:server","bird:menu","bird:import","bird:export"));
		restartEngine();
		assertEquals(1,count("select count(*) from bird_comp where classname=?",Install.class.getName()));
		assertEquals(1,count("select count(*) from bird_page where name=?","admin/bird_server.html"));
		// a start adds a missing column also when an earlier column of the table is there
		update("alter table bird_page drop column extid");
		restartEngine();
		assertEquals(0,count("select count(extid) from bird_page"));
	}

	@Test
	public void c1FrameHeaderStartPageAndMenu() throws Exception
	{
		Response r = get("/admin",null);
		assertEquals(302,r.status);
		assertTrue(r.header("location").endsWith("/admin/bird_index.html"));
		String frame = get("/admin/bird_index.html",null).text();
		assertTrue(frame.contains("<frameset"));
		assertTrue(frame.contains("src=\"bird_main.html\""));
		String header = get("/admin/bird_header.html",null).text();
		assertTrue(header.contains("admin"));
		assertTrue(header.contains("bird_status.html?do=logout"));
		assertTrue(get("/admin/bird_main.html",null).text().contains("bird_componentlist.html"));
		assertTrue(get("/admin/bird_menu.html",null).text().contains("<a href=\"bird_server.html\" target=\"main\">Server</a>"));
		r = get("/admin/bird_menu.xml",null);
		assertTrue(r.header("content-type").startsWith("application/xml"));
		String xml = r.text();
		assertTrue(xml.contains("<tree id=\"0\">"));
		assertTrue(xml.contains("text=\"Components\" url=\"bird_componentlist.html\""));
	}

	@Test
	public void c2InstallAndUninstallComponent() throws Exception
	{
		String classname = Sample.class.getName();
		Response r = post("/admin/bird_component.html","classname=" + classname);
		assertEquals(302,r.status);
		assertTrue(r.header("location").endsWith("/admin/bird_componentlist.html?s=true"));
		String id = value("select id from bird_comp where classname=?",classname);
		assertNotNull(id);
		assertTrue(get("/admin/bird_componentlist.html",null).text().contains(classname));

		r = get("/admin/bird_component.html","delete&id=" + id);
		assertEquals(302,r.status);
		assertEquals(0,count("select count(*) from bird_comp where classname=?",classname));
		assertFalse(get("/admin/bird_componentlist.html",null).text().contains(classname));

		String html = post("/admin/bird_component.html","classname=no.such.Component").text();
		assertTrue(html.contains("<p class=\"error\">Error installing component: no.such.Component</p>"));

		// The core is installed again at once after its uninstall, the client by its class name: one copy of each record is left
		assertEquals(302,get("/admin/bird_component.html","delete&id=" + value("select id from bird_comp where classname=?",Install.class.getName())).status);
		String client = is.meldetix.bird.client.Install.class.getName();
		assertEquals(302,get("/admin/bird_component.html","delete&id=" + value("select id from bird_comp where classname=?",client)).status);
		assertEquals(302,post("/admin/bird_component.html","classname=" + client).status);
		assertEquals(4,count("select count(*) from bird_page where alias in (?,?,?,?)","bird:header","bird:webxml","bird:status","bird:editor_js"));
		assertEquals(1,count("select count(*) from bird_pagetype where name=?","bird:header"));
		assertEquals(3,count("select count(*) from bird_element where name in (?,?,?)","bird:xmlmenu","bird:webstatus","bird:editor_js"));
		assertEquals(1,count("select count(*) from bird_menu where alias=?","bird:pagetype"));
	}

	@Test
	public void c3AddEditDeleteMenu() throws Exception
	{
		Response r = post("/admin/bird_menuedit.html","name=Tools%5CHelp&url=help.html&role=administrator&icon=");
		assertEquals(302,r.status);
		String id = value("select id from bird_menu where name=?","Tools\\Help");
		assertNotNull(id);
		assertTrue(get("/admin/bird_menulist.html",null).text().contains("bird_menuedit.html?id=" + id));
		assertTrue(get("/admin/bird_menuedit.html","id=" + id).text().contains("value=\"help.html\""));

		r = send("POST","/admin/bird_menuedit.html","id=" + id,"application/x-www-form-urlencoded","name=Help&url=help2.html&role=&icon=".getBytes("UTF-8"),null,"admin",ADMIN_ROLES);
		assertEquals(302,r.status);
		assertEquals("help2.html",value("select url from bird_menu where id=?",id));

		r = get("/admin/bird_menuedit.html","delete&id=" + id);
		assertEquals(302,r.status);
		assertEquals(0,count("select count(*) from bird_menu where id=?",id));
	}

	@Test
	public void menuFormRefusesEmptyRequiredField() throws Exception
	{
		int before = count("select count(*) from bird_menu");
		String html = post("/admin/bird_menuedit.html","name=&url=x.html&role=&icon=").text();
		assertTrue(html.contains("<p class=\"error\">Please fill in or correct the field: name</p>"));
		assertEquals(before,count("select count(*) from bird_menu"));
	}

	private static final String SERVER_FORM = "abandoned_timeout=300&debug=1&doctype=html5&encoding=UTF-8&errorpage=&exhausted_action=block"
		+ "&files=500&gzip=1&log_level=1&mainpage=start.html&max_active=20&max_idle=5&max_wait=10&name=Site&namespaces="
		+ "&parameters=site%3Dtest&server_id=&templates=50&unauthorizedpage=&xsl_parser=saxon";

	@Test
	public void c4ServerSettingsSavedAndKeptOverRestart() throws Exception
	{
		assertTrue(get("/admin/bird_server.html",null).text().contains("name=\"mainpage\" size=\"40\" value=\"index.html\""));
		Response r = post("/admin/bird_server.html",SERVER_FORM);
		assertEquals(302,r.status);
		assertEquals("start.html",value("select nvalue from bird_info where name=?","bird:mainpage"));
		assertTrue(get("/",null).header("location").endsWith("/bird/start.html"));
		restartEngine();
		assertTrue(get("/",null).header("location").endsWith("/bird/start.html"));
		assertTrue(get("/admin/bird_main.html","output=xsl").text().contains("<xsl:param name=\"site\">test</xsl:param>"));
		post("/admin/bird_server.html",SERVER_FORM.replace("mainpage=start.html","mainpage=index.html").replace("parameters=site%3Dtest","parameters="));
	}

	private Response importZip(byte[] zip) throws Exception
	{
		return upload("/admin/bird_import.html",null,"file","site.zip",zip);
	}

	private static String entry(byte[] zip,String name) throws Exception
	{
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		for(ZipEntry e = in.getNextEntry();e != null;e = in.getNextEntry())
		{
			if(e.getName().equals(name))
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				for(int n = in.read(b);n > 0;n = in.read(b))
					out.write(b,0,n);
				return out.toString("UTF-8");
			}
		}
		return null;
	}

	/** A page and a file of the site, stored as the client module would. */
	private static void addSiteData() throws Exception
	{
		update("delete from bird_page where name=?","hello.html");
		update("delete from bird_file where name=?","site");
		BirdDatabase db = BirdServlet.getSession().getDatabase();
		BirdPage page = db.createPage();
		page.put("name","hello.html");
		page.put("title","Hello");
		page.put("pagetype","");
		page.put("body","<p>Hello site</p>");
		page.save();
		BirdFile file = db.createFile();
		file.put("name","site");
		file.put("filename","hello.txt");
		file.put("body",new ByteArrayInputStream("Hello file".getBytes("ISO-8859-1")));
		file.save();
	}

	@Test
	public void c5ExportAndImportIntoFreshDatabase() throws Exception
	{
		addSiteData();
		Response r = get("/admin/bird_export.zip",null);
		assertEquals("application/zip",r.header("content-type"));
		byte[] zip = r.body.toByteArray();
		assertTrue(entry(zip,"data/bird_page.xml").contains("<name type=\"varchar\">hello.html</name>"));
		assertFalse(entry(zip,"data/bird_page.xml").contains("admin/"));
		assertTrue(entry(zip,"data/bird_file.xml").contains("hello.txt"));

		stopEngine();
		startEngine(new Properties());
		assertEquals(404,get("/hello.html",null).status);
		r = importZip(zip);
		assertEquals(302,r.status);
		assertTrue(r.header("location").endsWith("/admin/bird_pages.html"));
		assertTrue(get("/hello.html",null).text().contains("<p>Hello site</p>"));
		assertEquals("Hello file",get("/files/site/hello.txt",null).text());
	}

	@Test
	public void importUpdatesOnlyOlderRows() throws Exception
	{
		addSiteData();
		String id = value("select id from bird_page where name=?","hello.html");
		byte[] zip = get("/admin/bird_export.zip",null).body.toByteArray();
		update("update bird_page set title=?, modified=DATEADD('DAY',?,modified) where id=?","Newer",1,id);
		importZip(zip);
		assertEquals("Newer",value("select title from bird_page where id=?",id));
		update("update bird_page set title=?, modified=DATEADD('DAY',?,modified) where id=?","Older",-2,id);
		importZip(zip);
		assertEquals("Hello",value("select title from bird_page where id=?",id));
		assertEquals(1,count("select count(*) from bird_page where name=?","hello.html"));
		// a row exported without a modified date is not taken as newer, and the rest of the zip is imported
		update("update bird_page set modified=null where id=?",id);
		zip = get("/admin/bird_export.zip",null).body.toByteArray();
		update("update bird_page set title=?, modified=CURRENT_TIMESTAMP where id=?","Kept",id);
		update("delete from bird_file where name=?","site");
		assertEquals(302,importZip(zip).status);
		assertEquals("Kept",value("select title from bird_page where id=?",id));
		assertEquals(1,count("select count(*) from bird_file where name=?","site"));
		// a row 400 ms newer, in the next second, is newer
		update("update bird_page set modified=? where id=?",Timestamp.valueOf("2026-01-01 10:00:01.1"),id);
		zip = get("/admin/bird_export.zip",null).body.toByteArray();
		update("update bird_page set title=?, modified=? where id=?","Old",Timestamp.valueOf("2026-01-01 10:00:00.7"),id);
		importZip(zip);
		assertEquals("Kept",value("select title from bird_page where id=?",id));
	}

	@Test
	public void c6StatusAndLogout() throws Exception
	{
		Response r = post("/admin/bird_status.html","action=status");
		assertTrue(r.header("content-type").startsWith("application/json"));
		assertEquals("{\"data\":{\"user\":\"admin\"}}",r.text());
		assertEquals("{\"data\":{\"error\":\"Invalid request.\"}}",post("/admin/bird_status.html","").text());
		session.put("x","y");
		r = get("/admin/bird_status.html","do=logout");
		assertEquals(302,r.status);
		assertTrue(r.header("location").endsWith("/admin/bird_header.html"));
		assertTrue(session.isEmpty());
	}

	@Test
	public void loginPagesShowTheContainerForm() throws Exception
	{
		String login = send("GET","/admin/bird_login.html",null,null,null,null,null).text();
		assertTrue(login.contains("<form method=\"post\" action=\"j_security_check\">"));
		assertFalse(login.contains("class=\"error\""));
		String error = send("POST","/admin/bird_login_error.html",null,"application/x-www-form-urlencoded","j_username=admin&j_password=x".getBytes("UTF-8"),null,null).text();
		assertTrue(error.contains("<p class=\"error\">The user name or password is not correct.</p>"));
		assertTrue(error.contains("name=\"j_password\""));
	}

	@Test
	public void menuTreeOfConcurrentRequestsNumbersEachItemOnce() throws Exception
	{
		ExecutorService users = Executors.newFixedThreadPool(8);
		List<Future<String>> trees = new ArrayList<Future<String>>();
		for(int i = 0;i < 200;i++)
			trees.add(users.submit(() -> new CoreJobsTest().get("/admin/bird_menu.xml",null).text()));
		users.shutdown();
		for(Future<String> tree : trees)
		{
			List<Integer> ids = new ArrayList<Integer>();
			for(Matcher m = Pattern.compile(" id=\"(\\d+)\"").matcher(tree.get());m.find();)
				ids.add(Integer.valueOf(m.group(1)));
			Collections.sort(ids);
			assertTrue(ids.size() > 10);
			for(int i = 0;i < ids.size();i++)
				assertEquals(i,ids.get(i).intValue());
		}
	}
}
