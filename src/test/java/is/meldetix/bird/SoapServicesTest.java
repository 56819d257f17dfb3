package is.meldetix.bird;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import is.meldetix.bird.gdr.GDRServiceProxy;
import is.meldetix.gdf.Document;
import is.meldetix.gdf.GDF;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.axis.AxisFault;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** E6 and G2: the SOAP services as web.xml and server-config.wsdd deploy them in Tomcat, called through their proxies. */
public class SoapServicesTest extends EngineTestBase
{
	private static Tomcat tomcat;
	private static String url;
	private static byte[] png;

	@BeforeClass
	public static void start() throws Exception
	{
		copyWebapp(new Properties());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4,3,BufferedImage.TYPE_INT_RGB),"png",out);
		png = out.toByteArray();
		File routers = new File(webapp,"WEB-INF/routers");
		routers.mkdirs();
		write(new File(routers,"soap-orders.xml"),"<router><parameter name=\"visible\">true</parameter><writer name=\"out\" type=\"FileWriter\">"
			+ "<parameter name=\"dir\">out/soap</parameter><parameter name=\"external_parameters\">&lt;customer/&gt;</parameter></writer></router>");
		write(new File(routers,"soap-hidden.xml"),"<router/>");
		File base = Files.createTempDirectory("tomcat").toFile();
		new File(base,"conf").mkdirs();
		Files.copy(Paths.get("src/main/tomcatconf/tomcat-users.xml"),new File(base,"conf/tomcat-users.xml").toPath());
		tomcat = new Tomcat();
		tomcat.setBaseDir(base.getAbsolutePath());
		tomcat.setPort(0);
		tomcat.addWebapp("/meldetix",webapp.getAbsolutePath());
		tomcat.start();
		url = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/meldetix/";
	}

	@AfterClass
	public static void stop() throws Exception
	{
		tomcat.stop();
		tomcat.destroy();
	}

	private static void write(File f,String text) throws Exception
	{
		Files.write(f.toPath(),text.getBytes("UTF-8"));
	}

	private static byte[] read(String path) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try(InputStream in = new URL(url + path).openStream())
		{
			for(int b; (b = in.read()) != -1;)
				out.write(b);
		}
		return out.toByteArray();
	}

	private static void webservice(boolean on) throws Exception
	{
		Hashtable h = new Hashtable();
		h.put("webservice",Boolean.valueOf(on));
		BirdFactory.createSession().putConfig(h);
	}

	/** A BirdService proxy with the image attached as cid "img". */
	private static BirdServiceProxy birdProxy() throws Exception
	{
		File f = File.createTempFile("pic",".png");
		Files.write(f.toPath(),png);
		BirdServiceProxy p = new BirdServiceProxy(url + "axis/BirdService");
		p.addAttachment("img",f);
		return p;
	}

	private static String gdf(String items,String file)
	{
		return "<gdf version=\"1.0\"><document>" + items + "<item name=\"body\"><html><p>Hi <img src=\"cid:img\"/></p></html></item>"
			+ "<attachment cid=\"img\" name=\"" + file + "\" filename=\"pic.png\"/></document></gdf>";
	}

	private static void createPage(String extid,String name) throws Exception
	{
		birdProxy().createPage(gdf("<item name=\"extid\"><text>" + extid + "</text></item><item name=\"name\"><text>" + name
			+ "</text></item><item name=\"subject\"><text>News " + extid + "</text></item>",extid));
	}

	@Test
	public void createPageWithImage() throws Exception
	{
		webservice(true);
		createPage("e1","news1.html");
		String page = new String(read("bird/news1.html"),"UTF-8");
		assertTrue(page.contains("<title>News e1</title>"));
		assertTrue(page.contains("<img src=\"files/e1/pic.png\">"));
		assertArrayEquals(png,read("bird/files/e1/pic.png"));
	}

	@Test
	public void updatePageLinksNewImage() throws Exception
	{
		webservice(true);
		createPage("e2","news2.html");
		birdProxy().updatePage("e2",gdf("<item name=\"title\"><text>Changed</text></item>","e2b"));
		String page = new String(read("bird/news2.html"),"UTF-8");
		assertTrue(page.contains("<title>Changed</title>"));
		assertTrue(page.contains("<img src=\"files/e2b/pic.png\">"));
		assertArrayEquals(png,read("bird/files/e2b/pic.png"));
	}

	@Test
	public void getPageGivesGdf() throws Exception
	{
		webservice(true);
		createPage("e3","news3.html");
		String gdf = new BirdServiceProxy(url + "axis/BirdService").getPage("e3");
		assertTrue(gdf.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gdf version=\"1.0\"><document>"));
		assertTrue(gdf.contains("<item name=\"title\"><text>News e3</text></item>"));
		assertTrue(gdf.contains("<item name=\"body\"><html><p>Hi <img src=\"files/e3/pic.png\"/></p></html></item>"));
		// a body that is not well-formed XML, as the page editor keeps it, comes as text
		update("update bird_page set body=? where extid=?","<p>Fish&nbsp;chips</p>","e3");
		gdf = new BirdServiceProxy(url + "axis/BirdService").getPage("e3");
		assertTrue(gdf,gdf.contains("<item name=\"body\"><html>&lt;p&gt;Fish&amp;nbsp;chips&lt;/p&gt;</html></item>"));
	}

	@Test
	public void refusedWhenOff() throws Exception
	{
		webservice(false);
		try
		{
			createPage("e4","news4.html");
			fail();
		}
		catch(AxisFault e)
		{
			assertTrue(e.getFaultString().contains("WebService is disabled"));
		}
		assertNull(value("select id from bird_page where extid=?","e4"));
	}

	@Test
	public void getProcessesListsVisibleRouters() throws Exception
	{
		String s = new GDRServiceProxy(url + "axis/GDRService").getProcesses();
		assertTrue(s.contains("<process><name>soap-orders</name><external_parameters><customer /></external_parameters></process>"));
		assertFalse(s.contains("soap-hidden"));
	}

	@Test
	public void putDocumentSendsEachAttachmentOnce() throws Exception
	{
		GDRServiceProxy p = new GDRServiceProxy(url + "axis/GDRService");
		File small = File.createTempFile("att",".txt");
		write(small,"first");
		p.addAttachment("a",small);
		p.putDocument("soap-orders","<order><no>1</no></order>");
		File large = File.createTempFile("att",".bin");
		Files.write(large.toPath(),new byte[100000]);
		p.addAttachment("b",large);
		p.putDocument("soap-orders","<order><no>2</no></order>");
		System.gc();
		System.runFinalization();
		File[] docs = new File(webapp,"out/soap").listFiles();
		assertEquals(2,docs.length);
		for(File doc : docs)
		{
			String s = new String(Files.readAllBytes(doc.toPath()),"UTF-8");
			Matcher m = Pattern.compile("<attachment cid=\"(\\w)\" filename=\"[^\"]*\" url=\"file:///([^\"]*)\"").matcher(s);
			assertTrue(m.find());
			boolean first = m.group(1).equals("a");
			File att = new File(m.group(2));
			assertFalse(m.find());
			assertEquals(new File(webapp,"WEB-INF/attachments").getCanonicalFile(),att.getParentFile().getCanonicalFile());
			assertEquals(first ? small.length() : large.length(),att.length());
			assertEquals(first,s.contains("<no>1</no>"));
		}
	}

	@Test
	public void createFileReadsOnlyStoredAttachments() throws Exception
	{
		webservice(true);
		File dir = new File(webapp,"WEB-INF/attachments");
		dir.mkdirs();
		File one = new File(dir,"one.txt");
		File two = new File(dir,"two.txt");
		write(one,"first");
		write(two,"second");
		BirdServiceProxy p = new BirdServiceProxy(url + "axis/BirdService");
		// two attachments without a content id, each given by the url of its stored file
		p.createFile("<gdf version=\"1.0\"><document><attachment name=\"e6\" filename=\"one.txt\" url=\"file:///" + one.getAbsolutePath()
			+ "\"/><attachment name=\"e6\" filename=\"two.txt\" url=\"file:///" + two.getAbsolutePath() + "\"/></document></gdf>");
		assertEquals("first",new String(read("bird/files/e6/one.txt"),"UTF-8"));
		assertEquals("second",new String(read("bird/files/e6/two.txt"),"UTF-8"));
		File other = File.createTempFile("att",".txt");
		write(other,"other");
		try
		{
			p.createFile("<gdf version=\"1.0\"><document><attachment name=\"e6other\" filename=\"other.txt\" url=\"file:///" + other.getAbsolutePath() + "\"/></document></gdf>");
			fail();
		}
		catch(AxisFault e)
		{
			assertTrue(e.getFaultString().contains("Invalid attachment url"));
		}
		assertNull(value("select id from bird_file where name=?","e6other"));
	}

	@Test
	public void gdfReadsBackWhatItWrites() throws Exception
	{
		GDF out = new GDF();
		Document d = out.addDocument();
		Timestamp ts = Timestamp.valueOf("2024-01-31 09:30:15");
		Time t = Time.valueOf("17:45:00");
		d.put("price",Double.valueOf(2.5));
		d.put("when",ts);
		d.put("at",t);
		GDF in = new GDF();
		in.parse(out.toString());
		Document r = in.getFirstDocument();
		assertEquals(Double.valueOf(2.5),r.get("price"));
		assertEquals(ts.getTime(),((java.util.Date)r.get("when")).getTime());
		assertEquals(t.getTime(),((java.util.Date)r.get("at")).getTime());
	}
}
