package is.meldetix.bird.gdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import is.meldetix.bird.EngineTestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

/** G1: the router jobs through the admin pages, as the admin. */
public class RouterJobsTest extends EngineTestBase
{
	private static String file(String path) throws Exception
	{
		File f = new File(webapp,path);
		return f.exists() ? new String(Files.readAllBytes(f.toPath()),"UTF-8") : "";
	}

	private void create(String name) throws Exception
	{
		assertEquals(302,post("/admin/gdr_newrouter.html","name=" + name).status);
	}

	/** A router with reader "in" (XMLReader on url) and writer "out" (FileWriter into dir). */
	private void createWithIO(String name,String url,String dir) throws Exception
	{
		create(name);
		post("/admin/gdr_reader.html","name=in&router=" + name + "&type=XMLReader");
		post("/admin/gdr_writer.html","name=out&router=" + name + "&type=FileWriter");
		post("/admin/gdr_param.html","rname=" + name + "&parent=in&type=reader&name=url&value=" + url);
		post("/admin/gdr_param.html","rname=" + name + "&parent=out&type=writer&name=dir&value=" + dir);
	}

	@Test
	public void createdRouterIsListed() throws Exception
	{
		Response r = post("/admin/gdr_newrouter.html","name=orders");
		assertTrue(r.header("location").endsWith("/admin/gdr_router.html?name=orders"));
		assertTrue(new File(webapp,"WEB-INF/routers/orders.xml").exists());
		assertTrue(get("/admin/gdr_routers.html",null).text().contains("gdr_router.html?name=orders"));
	}

	@Test
	public void routerParameterSetAndRemoved() throws Exception
	{
		create("p+r");
		Response r = post("/admin/gdr_editrouter.html","router=p+r&name=visible&customname=owner&value=sales");
		assertTrue(r.header("location").endsWith("/admin/gdr_router.html?name=p+r"));
		assertTrue(file("WEB-INF/routers/p r.xml").contains("<parameter name=\"owner\">sales</parameter>"));
		assertTrue(get("/admin/gdr_router.html","name=p+r").text().contains("sales"));
		r = get("/admin/gdr_editrouter.html","rname=p+r&id=owner&delete");
		assertTrue(r.header("location").endsWith("/admin/gdr_router.html?name=p+r"));
		assertFalse(file("WEB-INF/routers/p r.xml").contains("owner"));
	}

	@Test
	public void readersAndWritersAddedEditedRenamedRemoved() throws Exception
	{
		createWithIO("io","in.xml","out/io");
		post("/admin/gdr_writer.html","name=copy&router=io&type=FileWriter");
		String s = get("/admin/gdr_readers.html",null).text();
		assertTrue(s.contains("gdr_readeredit.html?rname=io&amp;name=in"));
		assertTrue(get("/admin/gdr_readeredit.html","rname=io&name=in").text().contains("in.xml"));
		Response r = post("/admin/gdr_name.html","old_name=copy&type=writer&router=io&name=archive");
		assertTrue(r.header("location").contains("gdr_writeredit.html"));
		assertEquals(302,get("/admin/gdr_param.html","rname=io&parent=in&type=reader&name=url&delete").status);
		assertEquals(302,get("/admin/gdr_writer.html","delete&rname=io&name=out").status);
		s = file("WEB-INF/routers/io.xml");
		assertTrue(s.contains("<writer name=\"archive\" type=\"FileWriter\""));
		assertFalse(s.contains("name=\"out\""));
		assertFalse(s.contains("in.xml"));
	}

	@Test
	public void readIntoBrowser() throws Exception
	{
		try(FileOutputStream out = new FileOutputStream(new File(webapp,"read.xml")))
		{
			out.write("<orders><order>pens</order></orders>".getBytes("UTF-8"));
		}
		createWithIO("rd","read.xml","out/rd");
		Response r = get("/admin/gdr_read.xml","rname=rd&name=in");
		assertEquals("text/xml",r.header("content-type"));
		assertTrue(r.text().contains("<order>pens</order>"));
	}

	@Test
	public void kickWritesFileAndLog() throws Exception
	{
		try(FileOutputStream out = new FileOutputStream(new File(webapp,"kick.xml")))
		{
			out.write("<kicked/>".getBytes("UTF-8"));
		}
		createWithIO("kk","kick.xml","out/kk");
		assertTrue(get("/admin/gdr_reader.html","action=kick&rname=kk&name=in").header("location").endsWith("/admin/gdr_readers.html"));
		File dir = new File(webapp,"out/kk");
		for(int i = 0; i < 50 && !(dir.isDirectory() && dir.list().length == 1); i++)
			Thread.sleep(100);
		assertTrue(new String(Files.readAllBytes(dir.listFiles()[0].toPath()),"UTF-8").contains("<kicked />"));
		assertTrue(get("/admin/gdr_logs.html","rname=kk").text().contains("kk."));
		assertTrue(get("/admin/gdr_log.html","rname=kk").text().contains("Writer out: wrote"));
	}

	@Test
	public void restartKeepsRouter() throws Exception
	{
		createWithIO("kept","kept.xml","out/kept");
		post("/admin/gdr_editrouter.html","router=kept&name=visible&value=true");
		restartEngine();
		String s = get("/admin/gdr_router.html","name=kept").text();
		assertTrue(s.contains("<td>visible</td><td>true</td>"));
		assertTrue(get("/admin/gdr_readeredit.html","rname=kept&name=in").text().contains("kept.xml"));
		assertEquals(2,get("/admin/gdr_routers.html",null).text().split("gdr_router.html\\?name=kept\"").length);
		assertTrue(get("/admin/gdr_writers.html",null).text().contains("gdr_writeredit.html?rname=kept&amp;name=out"));
	}

	@Test
	public void deleteRouter() throws Exception
	{
		create("gone");
		assertTrue(get("/admin/gdr_routers.html","delete&name=gone").header("location").endsWith("/admin/gdr_routers.html"));
		assertFalse(new File(webapp,"WEB-INF/routers/gone.xml").exists());
		assertFalse(get("/admin/gdr_routers.html",null).text().contains("name=gone"));
		assertTrue(file("WEB-INF/logs/gone." + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()) + ".txt").contains("Router gone stopped"));
	}

	@Test
	public void dataPumpTableAndTypesListed() throws Exception
	{
		update("insert into bird_datapump (id,name,type,body) values (?,?,?,?),(?,?,?,?),(?,?,?,?)",
			"1","nightly","DATAPUMP","<x/>","2","crm","DATASOURCE","<x/>","3","mail","DATATARGET","<x/>");
		assertTrue(get("/admin/gdr_routers.html",null).text().contains("<td>nightly</td>"));
		String s = get("/admin/gdr_readers.html",null).text();
		assertTrue(s.contains("<li>crm</li>"));
		assertTrue(s.contains("is.meldetix.datapump.SQLDataSource"));
		s = get("/admin/gdr_writers.html",null).text();
		assertTrue(s.contains("<li>mail</li>"));
		assertTrue(s.contains("is.meldetix.datapump.EmailDataTarget"));
	}
}
