package is.meldetix.bird.datapump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import is.meldetix.bird.EngineTestBase;
import is.meldetix.datapump.XMLDataPump;
import is.meldetix.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import lotus.domino.NotesFactory;
import lotus.domino.View;
import lotus.domino.ViewColumn;

import org.junit.BeforeClass;
import org.junit.Test;

/** D1: data pumps defined in bird_datapump, run as DATAPUMP items of the schedule manager; and the rules they rest on. */
public class DataPumpJobsTest extends EngineTestBase
{
	private static final String SHOP = "jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1";

	@BeforeClass
	public static void start() throws Exception
	{
		startEngine(new Properties());
		shop("create table customer (id integer primary key, name varchar(40), amount double, joined date)");
		shop("insert into customer values (?,?,?,?),(?,?,?,?),(?,?,?,?)",1,"Anna",10.5,java.sql.Date.valueOf("2020-01-02"),2,"Bob",null,null,
			3,"Carol; Ltd",7.25,java.sql.Date.valueOf("2021-03-04"));
	}

	/** Runs the statement with these parameters on the shop database. */
	private static void shop(String sql,Object... values) throws Exception
	{
		try(Connection c = java.sql.DriverManager.getConnection(SHOP,"sa",""))
		{
			statement(c,sql,values).execute();
		}
	}

	/** The rows of a query in the shop database, columns joined by '|', rows by '\n'. */
	private static String rows(String sql) throws Exception
	{
		StringBuilder b = new StringBuilder();
		try(Connection c = java.sql.DriverManager.getConnection(SHOP,"sa",""); ResultSet rs = c.createStatement().executeQuery(sql))
		{
			while(rs.next())
				for(int i = 1;i <= rs.getMetaData().getColumnCount();i++)
					b.append(rs.getString(i)).append(i < rs.getMetaData().getColumnCount() ? "|" : "\n");
		}
		return b.toString();
	}

	/** A source or target definition: the class of is.meldetix.datapump, its parameters as name, value pairs, then more XML. */
	private static String io(String classname,String more,String... params)
	{
		StringBuilder s = new StringBuilder("<x><classname>is.meldetix.datapump." + classname + "</classname>");
		for(int i = 0;i < params.length;i += 2)
			s.append("<parameter><name>").append(params[i]).append("</name><value>").append(params[i + 1]).append("</value></parameter>");
		return s.append(more).append("</x>").toString();
	}

	/** Field elements from name:type pairs. */
	private static String fields(String... f)
	{
		StringBuilder s = new StringBuilder();
		for(String n : f)
			s.append("<field><name>").append(n.split(":")[0]).append("</name><type>").append(n.contains(":") ? n.split(":")[1] : "string").append("</type></field>");
		return s.toString();
	}

	/** A DATAPUMP definition: one transformation from the source to each target; "target|xml" adds xml to that datatarget element. */
	private static String pump(String more,String source,String... targets)
	{
		StringBuilder s = new StringBuilder("<datapump><transformation>" + more + "<datasource><name>" + source + "</name></datasource>");
		for(String t : targets)
			s.append("<datatarget><name>").append(t.split("\\|")[0]).append("</name>").append(t.contains("|") ? t.split("\\|",2)[1] : "").append("</datatarget>");
		return s.append("</transformation></datapump>").toString();
	}

	/** Stores a definition row of bird_datapump, in place of one of that name and type. */
	private static void define(String name,String type,String body) throws Exception
	{
		try(Connection c = db())
		{
			PreparedStatement d = c.prepareStatement("delete from bird_datapump where name=? and type=?");
			d.setString(1,name);
			d.setString(2,type);
			d.executeUpdate();
			statement(c,"insert into bird_datapump (id,name,type,body,modified,modified_by) values (?,?,?,?,current_timestamp,?)",
				UUID.randomUUID().toString(),name,type,body,"admin").executeUpdate();
		}
	}

	/** A column of the scheduled item's row in bird_thread; null without such an item. */
	private static String item(String name,String column) throws Exception
	{
		return value("select " + column + " from bird_thread where name=?",name);
	}

	/**
	 * Runs the pump as the DATAPUMP item of that name, made through the item form when new: with schedule ONCE it runs
	 * when saved, otherwise by "run now". Returns the item's log page once this run stopped.
	 */
	private String run(String pump,boolean once) throws Exception
	{
		String id = item(pump,"id");
		if(id == null)
		{
			String form = "name=" + URLEncoder.encode(pump,"UTF-8") + "&type=DATAPUMP&datapump=" + URLEncoder.encode(pump,"UTF-8")
				+ "&classname=&reader=&run=" + (once ? "ONCE&enabled=1" : "INTERVAL&enabled=")
				+ "&start=&day=0&hours=&minutes=&seconds=&startdate=&enddate=&loglevel=1&logconsole=1&email=&mailserver=&sms=&parameters=";
			assertEquals(302,post("/admin/bird_thread.html",form).status);
			id = item(pump,"id");
		}
		else
			get("/admin/bird_log.html","clear&id=" + id);
		if(!once)
			assertEquals(302,get("/admin/bird_thread.html","action=run&id=" + id).status);
		long end = System.currentTimeMillis() + 20000;
		while(!String.valueOf(item(pump,"log")).contains("ThreadManager:Stop:" + pump) && System.currentTimeMillis() < end)
			Thread.sleep(100);
		String page = get("/admin/bird_log.html","id=" + id).text();
		assertTrue(page,page.contains("ThreadManager:Stop:" + pump));
		return page;
	}

	private static String file(String name) throws Exception
	{
		return new String(Files.readAllBytes(new File(webapp,name).toPath()),"UTF-8");
	}

	private static String write(String name,String text) throws Exception
	{
		File f = new File(webapp,name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(),text.getBytes("UTF-8"));
		return f.getAbsolutePath();
	}

	private static String sql(String classname,String table,String more)
	{
		return io(classname,more,"driver","org.h2.Driver","connection",SHOP,"user","sa","table",table);
	}

	@Test
	public void sqlToSqlInsertAndSynchImportedAndScheduled() throws Exception
	{
		shop("create table copy (id integer, name varchar(40), amount double)");
		shop("create table synched (id integer, name varchar(40), amount double, synch integer)");
		shop("insert into synched values (?,?,?,?),(?,?,?,?)",2,"Old",1,1,9,"Gone",2,1);
		String[][] rows = {
			{"shop","DATAPUMP",pump("","shop.customers","shop.copy","shop.synched")},
			{"shop.customers","DATASOURCE",sql("SQLDataSource","customer",fields("id:integer","name","amount:double"))},
			{"shop.copy","DATATARGET",sql("SQLDataTarget","copy",fields("id:integer","name","amount:double"))},
			{"shop.synched","DATATARGET",sql("SQLDataTarget","synched","<method>synch</method>" + fields("id:integer","name","amount:double") + "<key>id</key>")}};
		StringBuilder data = new StringBuilder("<data>");
		for(int i = 0;i < rows.length;i++)
			data.append("<bird_datapump><id type=\"varchar\">imported").append(i).append("</id><name type=\"varchar\">").append(rows[i][0])
				.append("</name><type type=\"varchar\">").append(rows[i][1]).append("</type><body type=\"clob\"><![CDATA[").append(rows[i][2])
				.append("]]></body><modified type=\"timestamp\">2024-01-01T00:00:00.000</modified></bird_datapump>");
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try(ZipOutputStream z = new ZipOutputStream(zip))
		{
			z.putNextEntry(new ZipEntry("data/bird_datapump.xml"));
			z.write(data.append("</data>").toString().getBytes("UTF-8"));
		}
		assertEquals(302,upload("/admin/bird_import.html",null,"file","pumps.zip",zip.toByteArray()).status);

		String log = run("shop",true);
		assertTrue(log,log.contains("INFO shop.customers:Processed total 3 (Skipped 0)"));
		// a NULL number stays NULL
		assertEquals("1|Anna|10.5\n2|Bob|null\n3|Carol; Ltd|7.25\n",rows("select * from copy order by id"));
		// synch: 2 updated, 1 and 3 inserted, 9 no longer in the source deleted
		assertEquals("1|Anna|10.5|1\n2|Bob|null|1\n3|Carol; Ltd|7.25|1\n",rows("select * from synched order by id"));
	}

	@Test
	public void csvFileToSqlTable() throws Exception
	{
		shop("create table person (id integer, name varchar(40), amount double, born date)");
		String in = write("in/people.csv","1;\"Bob \"\"B\"\" Smith\";4,25;01.02.2020\n2;\"Ann; Jr\";7;\n");
		define("people","DATAPUMP",pump("","people.csv","people.table","people.file"));
		define("people.csv","DATASOURCE",io("TextDataSource",fields("id:integer","name","amount:double","born:date"),
			"filename",in.replace("people","*"),"type","csv","dateformat","dd.MM.yyyy"));
		define("people.table","DATATARGET",sql("SQLDataTarget","person",fields("id:integer","name","amount:double","born:date")));
		define("people.file","DATATARGET",io("TextDataTarget",fields("id","name"),"filename",new File(webapp,"people.txt").getAbsolutePath()));
		run("people",false);
		assertEquals("1|Bob \"B\" Smith|4.25|2020-02-01\n2|Ann; Jr|7.0|null\n",rows("select * from person order by id"));
		// written back quoted only where the delimiter is in the value
		assertEquals("1;Bob \"B\" Smith\n2;\"Ann; Jr\"\n",file("people.txt"));
	}

	@Test
	public void sqlTableToTextFile() throws Exception
	{
		define("export","DATAPUMP",pump("","export.customers","export.file"));
		define("export.customers","DATASOURCE",sql("SQLDataSource","customer",fields("id:integer","name","amount:double") + "<parameter><name>sql</name><value>order by id</value></parameter>"));
		define("export.file","DATATARGET",io("TextDataTarget",fields("id","name","amount"),"filename",new File(webapp,"customers.txt").getAbsolutePath(),"header","true"));
		run("export",false);
		assertEquals("id;name;amount\n1;Anna;10.5\n2;Bob;\n3;\"Carol; Ltd\";7.25\n",file("customers.txt"));
	}

	@Test
	public void xmlFileToTextFileThroughXsl() throws Exception
	{
		// the last order has no qty; the stylesheet holds non-ASCII text
		String xml = write("orders.xml","<orders><order><no>7</no><item>tea</item><qty>2</qty></order><order><no>8</no><item>jam</item><qty>1</qty></order>"
			+ "<order><no>9</no><item>rye</item></order></orders>");
		define("orders","DATAPUMP",pump("","orders.xml","orders.file|<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">"
			+ "<xsl:template match=\"/document\"><document><line><xsl:value-of select=\"concat(qty,' \u00d7 ',item)\"/></line></document></xsl:template></xsl:stylesheet>"));
		define("orders.xml","DATASOURCE",io("XMLDataSource",fields("no:integer","item","qty:integer"),"url",new File(xml).toURI().toString(),"path","/orders/order"));
		define("orders.file","DATATARGET",io("TextDataTarget",fields("no","line"),"filename",new File(webapp,"orders.txt").getAbsolutePath()));
		run("orders",false);
		assertEquals("7;2 \u00d7 tea\n8;1 \u00d7 jam\n9; \u00d7 rye\n",file("orders.txt"));
	}

	@Test
	public void rowsToEmail() throws Exception
	{
		shop("create table mailing (sendto varchar(40), subject varchar(40), body varchar(200))");
		shop("insert into mailing values (?,?,?),(?,?,?)","anna@localhost","Your order","It has shipped.","bob@localhost","Your bill","Please pay.");
		define("mail","DATAPUMP",pump("","mail.rows","mail.smtp"));
		define("mail.rows","DATASOURCE",sql("SQLDataSource","mailing",fields("sendto","subject","body")
			+ "<constantfield><name>from</name><value>shop@localhost</value></constantfield>"));
		define("mail.smtp","DATATARGET",io("EmailDataTarget","","host","127.0.0.1"));
		// a session on opening, then a new one for each mail
		String m = mail(3,() -> run("mail",false));
		assertTrue(m,m.contains("MAIL FROM:shop@localhost\nRCPT TO:anna@localhost\nDATA\nSubject: Your order\nTo: anna@localhost\n"));
		assertTrue(m,m.contains("\nIt has shipped.\n.\n"));
		assertTrue(m,m.contains("RCPT TO:bob@localhost\nDATA\nSubject: Your bill\n"));
	}

	private static String body(InputStream in,String charset) throws java.io.IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Util.writeStream(in,out);
		return out.toString(charset);
	}

	@Test
	public void rowsToWebService() throws Exception
	{
		StringBuffer calls = new StringBuffer();
		HttpServer soap = HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
		soap.createContext("/shop",x -> {
			calls.append(x.getRequestHeaders().getFirst("SOAPAction")).append(body(x.getRequestBody(),"UTF-8")).append('\n');
			byte[] b = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ "<ns1:putCustomerResponse xmlns:ns1=\"urn:shop\"><return>ok</return></ns1:putCustomerResponse></soapenv:Body></soapenv:Envelope>").getBytes("UTF-8");
			x.getResponseHeaders().set("Content-Type","text/xml; charset=utf-8");
			x.sendResponseHeaders(200,b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		soap.start();
		try
		{
			define("ws","DATAPUMP",pump("<max>2</max>","ws.customers","ws.service"));
			define("ws.customers","DATASOURCE",sql("SQLDataSource","customer",fields("id:integer","name") + "<parameter><name>sql</name><value>order by id</value></parameter>"));
			define("ws.service","DATATARGET",io("WebServiceDataTarget",fields("id","name"),"url","http://127.0.0.1:" + soap.getAddress().getPort() + "/shop",
				"method","putCustomer","namespace","urn:shop","soapaction","urn:shop#putCustomer"));
			String log = run("ws",false);
			assertTrue(log,log.contains("Processed total 2"));
		}
		finally
		{
			soap.stop(0);
		}
		String c = calls.toString();
		assertTrue(c,c.contains("&lt;item name=&quot;id&quot; type=&quot;integer&quot;&gt;1&lt;/item&gt;&lt;item name=&quot;name&quot; type=&quot;string&quot;&gt;Anna&lt;/item&gt;"));
		assertTrue(c,c.contains("Bob"));
		assertTrue(c,c.startsWith("\"urn:shop#putCustomer\""));
	}

	@Test
	public void exchangeSourceToExchangeTarget() throws Exception
	{
		StringBuffer calls = new StringBuffer();
		HttpServer exchange = HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
		exchange.createContext("/",x -> {
			calls.append(x.getRequestMethod()).append(' ').append(body(x.getRequestBody(),"ISO-8859-1")).append('\n');
			// the source reads 11 lines of the answer (or to its end) on a connection kept alive
			byte[] b = "<?xml version=\"1.0\"?>\n<a:multistatus xmlns:a=\"DAV:\">\n<a:response>\n<a:href>x</a:href>\n</a:response>\n</a:multistatus>\n\n\n\n".getBytes("UTF-8");
			x.sendResponseHeaders(x.getRequestMethod().equals("SEARCH") ? 207 : 200,b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		exchange.start();
		try
		{
			String port = String.valueOf(exchange.getAddress().getPort());
			define("exchange","DATAPUMP",pump("<max>1</max>","exchange.search","exchange.post"));
			define("exchange.search","DATASOURCE",io("GoProExchangeDataSource","","url","http://127.0.0.1:" + port + "/","socket","127.0.0.1","port",port));
			define("exchange.post","DATATARGET",io("GoProExchangeDataTarget","<constantfield><name>MainName</name><value>Sample Corp. \u00de\u00f3r</value></constantfield>",
				"url","http://127.0.0.1:" + port + "/post","form","Company"));
			String log = run("exchange",false);
			assertTrue(log,log.contains("Processed total 1"));
		}
		finally
		{
			exchange.stop(0);
		}
		String c = calls.toString();
		assertTrue(c,c.startsWith("SEARCH <?xml version='1.0' ?><searchrequest xmlns='DAV:'>"));
		assertTrue(c,c.contains("POST <?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"));
		assertTrue(c,c.contains("<document description=\"Company N1\">"));
		assertTrue(c,c.contains("<item name=\"MainName\" type=\"TEXT\">Sample Corp. \u00de\u00f3r</item>"));
	}

	@Test
	public void notesTargetThenNotesSourceAndView() throws Exception
	{
		// the design of the view: its key column and a name column
		View view = NotesFactory.createSession(null,null,null).getDatabase("","crm.nsf").getView("people");
		view.getColumns().add(new ViewColumn("id"));
		view.getColumns().add(new ViewColumn("name"));
		NotesFactory.createSession(null,null,null).getDatabase("","new.nsf").getView("people").getColumns().add(new ViewColumn("id"));
		define("notes","DATAPUMP",pump("","notes.customers","notes.update","notes.new"));
		// Notes numbers are doubles
		define("notes.customers","DATASOURCE",sql("SQLDataSource","customer",fields("id:double","name","amount:double")));
		define("notes.update","DATATARGET",io("NotesDataTarget","<method>update</method>" + fields("id:double","name","amount:double") + "<key>id</key>",
			"database","crm.nsf","view","people","form","Person"));
		define("notes.new","DATATARGET",io("NotesDataTarget","<method>create_only</method>" + fields("id:double","name") + "<key>id</key>",
			"database","new.nsf","view","people","form","Person"));
		run("notes",false);
		String log = run("notes",false);
		assertTrue(log,log.contains("Processed total 3"));
		assertEquals(3,view.getAllEntries().getCount());
		assertEquals(3,NotesFactory.createSession(null,null,null).getDatabase("","new.nsf").getView("people").getAllEntries().getCount());

		define("fromnotes","DATAPUMP",pump("","fromnotes.view","fromnotes.file"));
		define("fromnotes.view","DATASOURCE",io("NotesDataSource",fields("id:integer","name","Form"),"database","crm.nsf","view","people"));
		define("fromnotes.file","DATATARGET",io("TextDataTarget",fields("id","name","Form"),"filename",new File(webapp,"people.txt").getAbsolutePath()));
		run("fromnotes",false);
		assertEquals("1;Anna;Person\n2;Bob;Person\n3;\"Carol; Ltd\";Person\n",file("people.txt"));

		// E5: the view on a page
		assertEquals(302,post("/admin/bird_element.html","name=crmsession&classname=is.meldetix.bird.WebNotesSession&parameters=").status);
		assertEquals(302,post("/admin/bird_element.html","name=crmview&classname=is.meldetix.bird.WebNotesView&parameters="
			+ URLEncoder.encode("database=crm.nsf\r\nview=people","UTF-8")).status);
		assertEquals(302,post("/admin/bird_page.html","title=People&name=people.html&pagetype=bird:default&status=APPROVED&visible=1&elements=crmsession%3Bcrmview&body="
			+ URLEncoder.encode("<xsl:for-each select=\"/data/viewentries/viewentry\"><i><xsl:value-of select=\"entrydata[@name='name']/text\"/></i></xsl:for-each>","UTF-8")).status);
		Response r = send("GET","/people.html",null,null,null,null,null);
		assertTrue(r.text(),r.text().contains("<i>Anna</i><i>Bob</i><i>Carol; Ltd</i>"));
	}

	@Test
	public void missingTableIsLogged() throws Exception
	{
		define("broken","DATAPUMP",pump("","broken.customers","broken.table"));
		define("broken.customers","DATASOURCE",sql("SQLDataSource","customer",fields("id:integer")));
		define("broken.table","DATATARGET",sql("SQLDataTarget","no_such_table",fields("id:integer")));
		String log = run("broken",false);
		assertTrue(log,log.contains("ERROR"));
		assertTrue(log,log.contains("NO_SUCH_TABLE"));
	}

	/** Runs a pump of definitions kept in a table, as the scheduler's DataPump does from bird_datapump. */
	private static void pumpDirect(Hashtable defs,String name) throws Exception
	{
		XMLDataPump p = new XMLDataPump();
		p.load(name,keys -> defs.get(keys[0] + "/" + keys[1]));
		p.run();
	}

	@Test
	public void mappingAndTypes() throws Exception
	{
		shop("create table typed (fullname varchar(40), qty integer, price double, born date)");
		String in = write("typed/in.csv","Anna;7;3,5;01.02.2020\n");
		Hashtable defs = new Hashtable();
		defs.put("t/DATAPUMP",pump("","in","out|<mapping><source>nafn</source><target>fullname</target></mapping>"));
		defs.put("in/DATASOURCE",io("TextDataSource","<field><name>n</name><alias>nafn</alias></field>" + fields("qty","price","born"),"filename",in,"type","csv"));
		defs.put("out/DATATARGET",sql("SQLDataTarget","typed",fields("fullname","qty:integer","price:double","born:date")
			+ "<parameter><name>dateformat</name><value>dd.MM.yyyy</value></parameter>"));
		pumpDirect(defs,"t");
		assertEquals("Anna|7|3.5|2020-02-01\n",rows("select * from typed"));
	}

	@Test
	public void textSourceBareFileNameEmptyIntegersAndBlankLines() throws Exception
	{
		// a bare file name is taken from the working folder
		File bare = new File("pump-bare.csv").getAbsoluteFile();
		Files.write(bare.toPath(),"1;Anna;4\n\n;\"Bob\";\n3;Cy;\n".getBytes("UTF-8"));
		try
		{
			define("bare","DATAPUMP",pump("","bare.csv","bare.file"));
			define("bare.csv","DATASOURCE",io("TextDataSource",fields("id:integer","name","qty:integer"),"filename",bare.getName(),"type","csv"));
			define("bare.file","DATATARGET",io("TextDataTarget",fields("id","name","qty"),"filename",new File(webapp,"bare.txt").getAbsolutePath()));
			String log = run("bare",false);
			assertTrue(log,log.contains("Processed total 3"));
		}
		finally
		{
			bare.delete();
		}
		assertEquals("1;Anna;4\n;Bob;\n3;Cy;\n",file("bare.txt"));
	}

	@Test
	public void notesSynchInTestModeWritesNothing() throws Exception
	{
		lotus.domino.Database db = NotesFactory.createSession(null,null,null).getDatabase("","trial.nsf");
		db.getView("people").getColumns().add(new ViewColumn("id"));
		// one document left by an earlier synch run, one whose synch is 0
		Object[][] docs = {{1,"Old",1},{9,"Gone",0}};
		for(Object[] d : docs)
		{
			lotus.domino.Document doc = db.createDocument();
			doc.replaceItemValue("id",d[0]);
			doc.replaceItemValue("name",d[1]);
			doc.replaceItemValue("SYNCH",d[2]);
			doc.save(true);
		}
		define("trial","DATAPUMP",pump("","trial.customers","trial.synch"));
		define("trial.customers","DATASOURCE",sql("SQLDataSource","customer",fields("id:double","name")));
		define("trial.synch","DATATARGET",io("NotesDataTarget","<method>synch</method>" + fields("id:double","name") + "<key>id</key>",
			"database","trial.nsf","view","people","form","Person","test","true"));
		String log = run("trial",false);
		assertTrue(log,log.contains("Processed total 3"));
		lotus.domino.Document doc = db.getView("people").getFirstDocument();
		assertEquals("Old",doc.getItemValue("name").firstElement());
		assertEquals(1,doc.getItemValueInteger("SYNCH"));
		assertEquals(2,db.getView("people").getAllEntries().getCount());
	}
}
