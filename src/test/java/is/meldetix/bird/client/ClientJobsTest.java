package is.meldetix.bird.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import is.meldetix.bird.EngineTestBase;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The client admin jobs (K1-K7), sent to BirdServlet as the logged-in admin. */
public class ClientJobsTest extends EngineTestBase
{
	private static byte[] png(int width,int height) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB),"png",out);
		return out.toByteArray();
	}

	private String page(String path,String query) throws Exception
	{
		Response r = get(path,query);
		assertEquals(path,200,r.status);
		return r.text();
	}

	/** The values of one column, by an SQL query with one parameter. */
	private static List<String> column(String sql,String value) throws Exception
	{
		List<String> l = new ArrayList<String>();
		try(Connection c = db(); ResultSet rs = statement(c,sql,value).executeQuery())
		{
			while(rs.next())
				l.add(rs.getString(1));
		}
		return l;
	}

	private static String id(String table,String column,String value) throws Exception
	{
		return value("select id from " + table + " where " + column + "=?",value);
	}

	private static void assertRedirect(Response r)
	{
		assertEquals(302,r.status);
	}

	private String newFolder(String title) throws Exception
	{
		assertRedirect(form("bird_folder.html",null,"type","FOLDER","folder","","title",title,"visible","1"));
		return id("bird_page","title",title);
	}

	private void newPage(String folder,String title,String name,String... more) throws Exception
	{
		List<String> p = new ArrayList<String>(java.util.Arrays.asList("title",title,"name",name,"folder",folder,"status","APPROVED","visible","1"));
		p.addAll(java.util.Arrays.asList(more));
		assertRedirect(form("bird_page.html",null,p.toArray(new String[0])));
	}

	@Test
	public void k1PagesFoldersAndLinks() throws Exception
	{
		String folder = newFolder("K1 folder");
		assertEquals("FOLDER",column("select type from bird_page where id=?",folder).get(0));
		assertTrue(page("/admin/bird_page.html","folder=" + folder).contains("K1 folder"));
		newPage(folder,"K1 page","k1.html","pagetype","bird:default","body","<p>Hello <xsl:value-of select=\"1+1\"/></p>");
		String id = id("bird_page","name","k1.html");
		assertTrue(page("/admin/bird_pages.html","id=" + folder).contains("bird_page.html?id=" + id));
		// The editor shows the body with [xsl:...] tags and reads them back
		assertTrue(page("/admin/bird_page.html","id=" + id).contains("[xsl:value-of select=\"1+1\"/]"));
		assertRedirect(form("bird_page.html","id=" + id,"title","K1 page edited","name","k1.html","folder",folder,"pagetype","bird:default",
			"status","APPROVED","visible","1","body","<p>Hello [xsl:value-of select=\"2+2\"/]</p>"));
		Response visitor = send("GET","/k1.html",null,null,null,null,null);
		assertEquals(200,visitor.status);
		assertTrue(visitor.text().contains("<title>K1 page edited</title>"));
		assertTrue(visitor.text().contains("<p>Hello 4</p>"));
		assertTrue(page("/admin/bird_link.html","parent=" + folder).contains("value=\"http://\""));
		assertRedirect(form("bird_link.html",null,"type","LINK","folder",folder,"title","K1 link","name","http://localhost/"));
		String link = id("bird_page","title","K1 link");
		assertEquals("LINK",column("select type from bird_page where id=?",link).get(0));
		assertRedirect(get("/admin/bird_page.html","id=" + id + "&delete"));
		assertRedirect(get("/admin/bird_link.html","id=" + link + "&delete"));
		assertRedirect(get("/admin/bird_folder.html","id=" + folder + "&delete"));
		assertTrue(column("select id from bird_page where folder=?",folder).isEmpty());
		assertNull(id("bird_page","id",folder));
		assertEquals(404,send("GET","/k1.html",null,null,null,null,null).status);
	}

	@Test
	public void pageFormRefusesMissingTitleAndTakenName() throws Exception
	{
		Response r = form("bird_page.html",null,"title","","name","k1rule.html","body","x");
		assertEquals(200,r.status);
		assertTrue(r.text().contains("Please fill in or correct the field: Title"));
		assertNull(id("bird_page","name","k1rule.html"));
		newPage("","K1 rule","k1rule.html");
		r = form("bird_page.html",null,"title","Other","name","k1rule.html","body","x");
		assertTrue(r.text().contains("Please fill in or correct the field: Name"));
		assertEquals(1,column("select id from bird_page where name=?","k1rule.html").size());
		// A page saved without a name is given one
		newPage("","K1 unnamed","");
		assertTrue(column("select name from bird_page where title=?","K1 unnamed").get(0).matches("page\\d+\\.html"));
	}

	@Test
	public void folderDeleteIsRefusedWhileNotEmpty() throws Exception
	{
		String folder = newFolder("K1 full folder");
		newPage(folder,"K1 inside","k1inside.html");
		Response r = get("/admin/bird_folder.html","id=" + folder + "&delete");
		assertEquals(200,r.status);
		assertTrue(r.text().contains("The folder cannot be deleted while it holds pages or files."));
		assertEquals(folder,id("bird_page","title","K1 full folder"));
	}

	@Test
	public void moveSwapsNeighboursAndGoesToTheEnds() throws Exception
	{
		String folder = newFolder("K1 move");
		newPage(folder,"M1","m1.html");
		newPage(folder,"M2","m2.html");
		newPage(folder,"M3","m3.html");
		String sql = "select title from bird_page where folder=? order by sort";
		assertEquals("[M1, M2, M3]",column(sql,folder).toString());
		assertRedirect(get("/admin/bird_move.html","id=" + id("bird_page","name","m2.html") + "&dir=up"));
		assertEquals("[M2, M1, M3]",column(sql,folder).toString());
		assertRedirect(get("/admin/bird_move.html","id=" + id("bird_page","name","m2.html") + "&dir=down"));
		assertEquals("[M1, M2, M3]",column(sql,folder).toString());
		assertRedirect(get("/admin/bird_move.html","id=" + id("bird_page","name","m3.html") + "&dir=top"));
		assertRedirect(get("/admin/bird_move.html","id=" + id("bird_page","name","m1.html") + "&dir=bottom"));
		assertEquals("[M3, M2, M1]",column(sql,folder).toString());
	}

	@Test
	public void k2PageTypes() throws Exception
	{
		assertTrue(page("/admin/bird_pagetypes.html",null).contains(">bird:default<"));
		assertRedirect(form("bird_pagetype.html",null,"name","k2base","head","","body","<body><xsl:call-template name=\"bird_body\"/></body>"));
		assertTrue(page("/admin/bird_clone_pagetype.html",null).contains("<option>k2base</option>"));
		assertRedirect(form("bird_clone_pagetype.html",null,"pagetype","k2base","name","k2type"));
		assertRedirect(form("bird_clone_pagetype.html",null,"pagetype","bird:default","name","k2private"));
		String type = id("bird_pagetype","name","k2type");
		assertTrue(page("/admin/bird_pagetype.html","id=" + type).contains("name=\"bird_body\""));
		assertRedirect(form("bird_pagetype.html","id=" + type,"name","k2type","head","",
			"body","<body><h2>K2 type</h2><xsl:call-template name=\"bird_body\"/></body>"));
		// A type made by the form is public, and so is its clone; a clone of bird:default is private
		String editor = page("/admin/bird_page.html",null);
		assertTrue(editor.contains("<option>k2type</option>"));
		assertFalse(editor.contains("k2private"));
		newPage("","K2 page","k2.html","pagetype","k2type","body","<p>k2</p>");
		assertTrue(page("/k2.html",null).contains("<body><h2>K2 type</h2><p>k2</p></body>"));
	}

	@Test
	public void k3Templates() throws Exception
	{
		assertTrue(page("/admin/bird_templates.html",null).contains(">bird:list_flat<"));
		Response r = form("bird_template.html",null,"name","k3box","type","DEFAULT","body","<div>open");
		assertEquals(200,r.status);
		assertTrue(r.text().contains("<pre class=\"error\">"));
		assertRedirect(form("bird_template.html",null,"name","k3box","type","DEFAULT","body","<div>K3</div>"));
		String template = id("bird_template","name","k3box");
		assertRedirect(form("bird_template.html","id=" + template,"name","k3box","type","DEFAULT","body","<div>K3 edited</div>"));
		assertRedirect(form("bird_clone_pagetype.html",null,"pagetype","bird:default","name","k3type"));
		assertRedirect(form("bird_pagetype.html","id=" + id("bird_pagetype","name","k3type"),"name","k3type","templates","k3box",
			"body","<body><xsl:call-template name=\"k3box\"/><xsl:call-template name=\"bird_body\"/></body>"));
		newPage("","K3 page","k3.html","pagetype","k3type","body","<p>k3</p>");
		assertTrue(page("/k3.html",null).contains("<body><div>K3 edited</div><p>k3</p></body>"));
	}

	@Test
	public void k4Elements() throws Exception
	{
		assertTrue(page("/admin/bird_elements.html",null).contains("is.meldetix.bird.client.WebPages"));
		assertTrue(page("/admin/bird_element.html",null).contains("<option value=\"is.meldetix.bird.WebDateInfo\">DateInfo</option>"));
		Response r = form("bird_element.html",null,"name","k4date","classname","is.meldetix.bird.NoSuchElement","parameters","");
		assertTrue(r.text().contains("Please fill in or correct the field: Class"));
		assertRedirect(form("bird_element.html",null,"name","k4date","classname","is.meldetix.bird.WebDateInfo","parameters","bird.order=1\r\nbird.cache=0"));
		assertEquals("bird.order=1\r\nbird.cache=0",column("select parameters from bird_element where name=?","k4date").get(0));
		assertTrue(page("/admin/bird_page.html",null).contains("<option>k4date</option>"));
		newPage("","K4 page","k4.html","elements","k4date","body","<p><xsl:value-of select=\"/data/bird_date_info/year\"/></p>");
		String year = new java.text.SimpleDateFormat("yyyy").format(new java.util.Date());
		assertTrue(page("/k4.html",null).contains("<p>" + year + "</p>"));
	}

	@Test
	public void k5Lists() throws Exception
	{
		assertRedirect(form("bird_list.html",null,"name","k5list","type","FLAT","template","","sort","title","direction","desc",
			"showdate","1","datetype","yyyy-MM-dd","dateformat",""));
		assertTrue(page("/admin/bird_lists.html",null).contains(">k5list<"));
		newPage("","K5 item a","k5a.html","lists","k5list","pagedate","");
		newPage("","K5 item b","k5b.html","lists","k5list","pagedate",java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(new java.util.Date()));
		newPage("","K5 news","k5.html","pagetype","bird:default","showlist","k5list","body","<h1>News</h1>");
		// A page without a date is listed without one
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		assertTrue(page("/k5.html",null).contains("<h1>News</h1><ul class=\"bird_list\"><li><a href=\"k5b.html\">K5 item b</a> <span class=\"date\">"
			+ today + "</span></li><li><a href=\"k5a.html\">K5 item a</a></li></ul>"));
	}

	@Test
	public void k6FilesAndImages() throws Exception
	{
		assertRedirect(upload("/admin/bird_file.html",null,"file","k6.txt","hello k6".getBytes("UTF-8"),"name","k6/text","filename","k6.txt","type","ATTACHMENT","folder","","description","text","encoding","UTF-8"));
		byte[] png = png(64,32);
		assertRedirect(upload("/admin/bird_file.html",null,"file","k6.png",png,"name","k6/image","filename","k6.png","type","IMAGE","folder","","description","image"));
		String files = page("/admin/bird_files.html",null);
		assertTrue(files.contains("<a href=\"../files/k6/text/k6.txt\">k6.txt</a>"));
		assertTrue(files.contains("src=\"../files/$preview/k6/image/k6.jpg\""));
		assertEquals("hello k6",page("/files/k6/text/k6.txt",null));
		assertEquals(png.length,get("/files/k6/image/k6.png",null).body.size());
		Response preview = get("/files/$preview/k6/image/k6.jpg",null);
		assertEquals("image/jpeg",preview.header("content-type"));
		BufferedImage p = ImageIO.read(new java.io.ByteArrayInputStream(preview.body.toByteArray()));
		assertEquals(40,p.getWidth());
		assertEquals(20,p.getHeight());
		String id = id("bird_file","name","k6/image");
		assertTrue(page("/admin/bird_file.html","id=" + id).contains("(64 x 32)"));
		assertRedirect(upload("/admin/bird_file.html","id=" + id,"file","",new byte[0],"name","k6/image","filename","k6.png","type","IMAGE","folder","","description","new text"));
		assertEquals("new text",column("select description from bird_file where id=?",id).get(0));
		assertEquals(png.length,get("/files/k6/image/k6.png",null).body.size());
		assertRedirect(get("/admin/bird_file.html","id=" + id + "&delete"));
		assertNull(id("bird_file","name","k6/image"));
		// A code file saved with the encoding left blank is stored, served and opened again in ISO-8859-1
		assertRedirect(form("bird_file.html",null,"name","k6/code","filename","k6.js","type","CODE","folder","","encoding","","body","var k6 = \"\u00e9\";"));
		assertEquals("var k6 = \"\u00e9\";",new String(get("/files/k6/code/k6.js",null).body.toByteArray(),"ISO-8859-1"));
		assertTrue(page("/admin/bird_file.html","id=" + id("bird_file","name","k6/code")).contains(">var k6 = \"\u00e9\";</textarea>"));
	}

	@Test
	public void k7EditorLists() throws Exception
	{
		newPage("","K7 page","k7.html");
		assertRedirect(upload("/admin/bird_file.html",null,"file","k7.png",png(16,16),"name","k7/image","filename","k7.png","type","IMAGE"));
		Response r = get("/admin/tiny_list.js","js=links");
		assertTrue(r.header("content-type").startsWith("text/javascript"));
		assertTrue(r.text().startsWith("var tinyMCELinkList = new Array("));
		assertTrue(r.text().contains("[\"K7 page\", \"k7.html\"]"));
		r = get("/admin/tiny_list.js","js=links&format=json");
		assertTrue(r.header("content-type").startsWith("application/json"));
		assertTrue(new org.json.JSONArray(r.text()).toString().contains("{\"title\":\"K7 page\",\"value\":\"k7.html\"}"));
		r = get("/admin/tiny_list.js","js=images");
		assertTrue(r.text().contains("[\"k7.png\",\"files/k7/image/k7.png\"]"));
		r = get("/admin/tiny_list.js","js=images&format=json");
		assertTrue(new org.json.JSONArray(r.text()).toString().contains("{\"title\":\"k7.png\",\"value\":\"files/k7/image/k7.png\"}"));
	}
}
