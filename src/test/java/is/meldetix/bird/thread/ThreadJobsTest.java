/*
 * Runs scheduled items end to end through the admin pages. Each router's XMLReader feeds a
 * FileWriter into out/<router>; items are posted as the admin; runs are judged by counting the
 * files written and by reading each item's log. Local JDK HttpServer instances hold a reader's
 * request open and receive the SMS text. State lives on in the engine's database and in
 * ThreadManager across tests, so some tests delete their rows or refresh the manager when they
 * end.
 */
package is.meldetix.bird.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import is.meldetix.bird.BirdEngine;
import is.meldetix.bird.EngineTestBase;
import is.meldetix.net.SMS;
import is.meldetix.thread.ThreadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

/** T1: scheduled items through the schedule manager's admin pages, as the admin; and the log trimming. */
public class ThreadJobsTest extends EngineTestBase
{
	/** A router with reader "in" reading url and writer "out" writing into out/name. */
	private void router(String name,String url) throws Exception
	{
		post("/admin/gdr_newrouter.html","name=" + name);
		post("/admin/gdr_reader.html","name=in&router=" + name + "&type=XMLReader");
		post("/admin/gdr_writer.html","name=out&router=" + name + "&type=FileWriter");
		// The url is URL-encoded because an http address holds ':' and '/' characters.
		post("/admin/gdr_param.html","rname=" + name + "&parent=in&type=reader&name=url&value=" + URLEncoder.encode(url,"UTF-8"));
		// Each router writes into its own folder, which written() counts.
		post("/admin/gdr_param.html","rname=" + name + "&parent=out&type=writer&name=dir&value=out/" + name);
	}

	/** Posts the item form with every field the page sends; pairs given override the defaults. */
	private Response item(String query,String... pairs) throws Exception
	{
		// LinkedHashMap keeps the form's field order. Every listed field starts empty, so each
		// post carries all of them.
		Map<String,String> f = new LinkedHashMap<String,String>();
		for(String k : "name type reader datapump classname run start day hours minutes seconds startdate enddate loglevel email mailserver sms parameters".split(" "))
			f.put(k,"");
		f.put("type","READER");
		f.put("run","INTERVAL");
		f.put("day","0");
		f.put("loglevel","1");
		// enabled and logconsole are not in the split list and are added here. Passing "" for
		// enabled saves the item as disabled.
		f.put("enabled","1");
		f.put("logconsole","1");
		// pairs alternate name and value, and later pairs replace the defaults in place. An odd
		// count throws ArrayIndexOutOfBoundsException.
		for(int i = 0; i < pairs.length; i += 2)
			f.put(pairs[i],pairs[i + 1]);
		StringBuilder s = new StringBuilder();
		for(Map.Entry<String,String> e : f.entrySet())
			s.append('&').append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(),"UTF-8"));
		// Goes out as the admin with the admin roles. query carries "id=…" when an existing item
		// is edited.
		return send("POST","/admin/bird_thread.html",query,"application/x-www-form-urlencoded",s.substring(1).getBytes("UTF-8"),null,"admin",ADMIN_ROLES);
	}

	private static String id(String name) throws Exception
	{
		// Gives null when no row has that name, which the delete checks rely on.
		return value("select id from bird_thread where name=?",name);
	}

	private static int written(String router)
	{
		String[] files = new File(webapp,"out/" + router).list();
		// list() gives null while the folder does not exist yet, which counts as no files.
		return files == null ? 0 : files.length;
	}

	private static boolean waitFor(long ms,Callable<Boolean> c) throws Exception
	{
		// Polls every 100 ms. It gives up only when a false result comes after the deadline, so
		// waits can run past ms by up to one poll.
		long end = System.currentTimeMillis() + ms;
		while(!c.call().booleanValue())
		{
			if(System.currentTimeMillis() > end)
				return false;
			Thread.sleep(100);
		}
		return true;
	}

	private static void xml(String file) throws Exception
	{
		try(FileOutputStream out = new FileOutputStream(new File(webapp,file)))
		{
			out.write("<job/>".getBytes("UTF-8"));
		}
	}

	@Test
	public void readerItemsRunOnTheirSchedules() throws Exception
	{
		xml("job.xml");
		router("once","job.xml");
		router("minute","job.xml");
		router("interval","job.xml");
		router("month","job.xml");
		// A saved form answers with a 302 redirect. A refused one comes back as 200 (see
		// missingClassLogsMailsAndTexts).
		assertEquals(302,item(null,"name","once","reader","once:in","run","ONCE").status);
		assertEquals(302,item(null,"name","every minute","reader","minute:in","run","MINUTE","minutes","1").status);
		assertEquals(302,item(null,"name","every 2s","reader","interval:in","seconds","2").status);
		// 720 hours is 30 days, so "month" runs once at once and not again during the test.
		assertEquals(302,item(null,"name","every 720h","reader","month:in","hours","720").status);
		String list = get("/admin/bird_threads.html",null).text();
		assertTrue(list.contains(">once</a>") && list.contains(">every minute</a>") && list.contains(">every 2s</a>"));
		// ONCE and MINUTE run at once; INTERVAL again after its 2 seconds; ONCE and MINUTE not again yet
		assertTrue(waitFor(6000,() -> written("interval") >= 2));
		assertEquals(1,written("once"));
		assertEquals(1,written("minute"));
		// "month" also has just its first run, since its next run is 30 days away.
		assertEquals(1,written("month"));
		// The log page takes the row id. ThreadManager writes a Start and a Stop line around each
		// run.
		String log = get("/admin/bird_log.html","id=" + id("every 2s")).text();
		assertTrue(log.contains("INFO ThreadManager:Start:every 2s"));
		assertTrue(log.contains("INFO ThreadManager:Stop:every 2s"));
		assertTrue(get("/admin/bird_log.html","clear&id=" + id("every 2s")).header("location").endsWith("/admin/bird_threads.html"));
		assertEquals(302,get("/admin/bird_thread.html","delete&id=" + id("every 2s")).status);
	}

	@Test
	public void runNowStopEditDelete() throws Exception
	{
		// The latch blocks the slow server's handler until the finally releases it. That keeps the
		// "slow" reader mid-run while run, stop and the list are checked.
		final CountDownLatch release = new CountDownLatch(1);
		// Port 0 lets the system pick a free port, which is read back when the router url is
		// built.
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
		slow.createContext("/slow.xml",x -> {
			try
			{
				// An interrupt only ends the wait, and the response is sent anyway.
				release.await();
			}
			catch(InterruptedException e)
			{
			}
			byte[] b = "<slow/>".getBytes("UTF-8");
			x.sendResponseHeaders(200,b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		slow.start();
		try
		{
			xml("now.xml");
			router("now","now.xml");
			router("slow","http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.xml");
			// disabled items run only when asked
			item(null,"name","manual","reader","now:in","enabled","");
			item(null,"name","slow","reader","slow:in","enabled","");
			// Half a second gives any scheduled run time to show up, so the zero count proves
			// disabled items do not start by themselves.
			Thread.sleep(500);
			assertEquals(0,written("now"));
			// run answers with a redirect while the item runs apart from the request, so the file
			// is waited for.
			assertTrue(get("/admin/bird_thread.html","action=run&id=" + id("manual")).header("location").endsWith("/admin/bird_threads.html"));
			assertTrue(waitFor(3000,() -> written("now") == 1));

			get("/admin/bird_thread.html","action=run&id=" + id("slow"));
			// The two columns after the name read No for enabled and Yes for running while the
			// handler stays blocked.
			assertTrue(get("/admin/bird_threads.html",null).text().contains(">slow</a></td><td>No</td><td>Yes</td>"));
			get("/admin/bird_thread.html","action=stop&id=" + id("slow"));
			// The item stops apart from the request, so its context is polled for up to 2 s.
			assertTrue(waitFor(2000,() -> !ThreadManager.getContextByName("slow").isRunning()));
			assertTrue(get("/admin/bird_threads.html",null).text().contains(">slow</a></td><td>No</td><td>No</td>"));
			assertTrue(get("/admin/bird_log.html","id=" + id("slow")).text().contains("ThreadManager:Stop:slow"));

			String id = id("manual");
			assertTrue(get("/admin/bird_thread.html","id=" + id).text().contains("<option value=\"now:in\" selected>"));
			// The id in the query makes this an edit of the same row, so the same id then shows
			// the DAY run at 03:30.
			assertEquals(302,item("id=" + id,"name","manual","reader","now:in","run","DAY","start","03:30","enabled","").status);
			String form = get("/admin/bird_thread.html","id=" + id).text();
			assertTrue(form.contains("<option value=\"DAY\" selected>") && form.contains("value=\"03:30\""));
			assertTrue(get("/admin/bird_thread.html","delete&id=" + id).header("location").endsWith("/admin/bird_threads.html"));
			// Delete removes both the row and the manager's context.
			assertNull(id("manual"));
			assertNull(ThreadManager.getContextByName("manual"));
			assertFalse(get("/admin/bird_threads.html",null).text().contains(">manual</a>"));
		}
		finally
		{
			// Releasing the latch lets the blocked handler answer. The wait of up to 2 s for the
			// slow file is not asserted and only gives the reader time to finish before the server
			// stops.
			release.countDown();
			waitFor(2000,() -> written("slow") == 1);
			slow.stop(0);
		}
	}

	@Test
	public void missingClassLogsMailsAndTexts() throws Exception
	{
		// a custom item is refused when its class is not there
		Response r = item(null,"name","refused","type","CUSTOM","classname","is.meldetix.NoSuchJob");
		// A refused form is shown again with status 200, and no row is saved.
		assertEquals(200,r.status);
		assertTrue(r.text().contains("Missing or wrong value: classname"));
		assertNull(id("refused"));

		// The handler copies the raw request body here before counting the latch down, so the text
		// is complete once the await returns.
		final ByteArrayOutputStream sms = new ByteArrayOutputStream();
		final CountDownLatch texted = new CountDownLatch(1);
		HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
		gateway.createContext("/sms",x -> {
			InputStream in = x.getRequestBody();
			for(int c = in.read(); c != -1; c = in.read())
				sms.write(c);
			// -1 sends the 200 with no response body.
			x.sendResponseHeaders(200,-1);
			x.close();
			texted.countDown();
		});
		gateway.start();
		// The SMS sender takes its gateway URL from this system property. It is set before the
		// item is saved and cleared in finally, so later tests do not send to this server.
		System.setProperty(SMS.URL_PROPERTY,"http://127.0.0.1:" + gateway.getAddress().getPort() + "/sms");
		String mail;
		try
		{
			// a type the manager does not know runs the class named in the item
			mail = mail(1,() -> item(null,"name","broken","type","JOB","classname","is.meldetix.NoSuchJob","run","ONCE",
				"email","ops@mail.example","mailserver","127.0.0.1","sms","5551234"));
			// The text is sent outside the request, so the test waits up to 3 s for the gateway
			// handler.
			assertTrue(texted.await(3,java.util.concurrent.TimeUnit.SECONDS));
			Thread.sleep(200);
		}
		finally
		{
			System.clearProperty(SMS.URL_PROPERTY);
			gateway.stop(0);
		}
		assertTrue(mail.contains("Subject: Error in: broken: is.meldetix.NoSuchJob"));
		assertTrue(mail.contains("To: ops@mail.example"));
		// ISO-8859-1 maps each byte to one char, so the form-encoded body is read byte for byte.
		String text = sms.toString("ISO-8859-1");
		assertTrue(text.contains("number=5551234"));
		// The subject text arrives form-encoded: spaces as '+' and ':' as %3A.
		assertTrue(text.contains("text=Error+in%3A+broken%3A+is.meldetix.NoSuchJob"));
		String log = get("/admin/bird_log.html","id=" + id("broken")).text();
		assertTrue(log.contains("ERROR is.meldetix.NoSuchJob"));
		assertTrue(log.contains("java.lang.ClassNotFoundException"));
	}

	@Test
	public void logKeepsItsLastLines() throws Exception
	{
		// The item only supplies the row named chatty. The log is appended straight through the
		// data store, with no run.
		item(null,"name","chatty","reader","none:in","enabled","");
		ThreadDataStoreImpl ds = new ThreadDataStoreImpl(BirdEngine.getInstance().getDatabase());
		StringBuilder s = new StringBuilder();
		// Each line is a 4-digit number, 995 x's and a newline, 1,000 characters; 40 lines make
		// 40,000.
		for(int i = 0; i < 40; i++)
			s.append(String.format("%04d",i)).append(new String(new char[995]).replace('\0','x')).append('\n');
		ds.appendLog("chatty",s.toString());
		String log = get("/admin/bird_log.html","id=" + id("chatty")).text();
		// 40 lines of 1000 characters: the oldest 8 are dropped whole
		assertFalse(log.contains("0007xxx"));
		assertTrue(log.contains("<pre>0008xxx"));
		assertTrue(log.contains("0039xxx"));
		// 40,000 y's plus "end" make one 40,003-character line with no newline to cut at.
		ds.appendLog("chatty",new String(new char[40000]).replace('\0','y') + "end");
		// Read straight from the column to measure the stored length, not the page.
		String l = value("select log from bird_thread where name=?","chatty");
		// one line longer than the limit keeps its last 32768 characters
		assertEquals(32768,l.length());
		assertTrue(l.startsWith("yyy") && l.endsWith("yend"));
	}

	@Test
	public void failingJobIsLoggedAsError() throws Exception
	{
		// the reader's router is not there, so the job fails with a runtime exception
		item(null,"name","orphan","reader","none:in","run","ONCE");
		// String.valueOf turns a null log into "null", so contains can run before anything is
		// logged. The Stop line marks that the failed run is over.
		assertTrue(waitFor(5000,() -> String.valueOf(value("select log from bird_thread where name=?","orphan")).contains("ThreadManager:Stop:orphan")));
		String log = get("/admin/bird_log.html","id=" + id("orphan")).text();
		assertTrue(log.contains("ERROR"));
		// The missing router makes the run throw a NullPointerException, which goes into the log
		// as an ERROR.
		assertTrue(log.contains("java.lang.NullPointerException"));
		assertFalse(ThreadManager.getContextByName("orphan").isRunning());
	}

	@Test
	public void rowWithoutTypeOrFlagsAndRunOfAnUnknownId() throws Exception
	{
		// a row put in by SQL without type, enabled and logconsole keeps no item from the manager
		update("insert into bird_thread (id,name,run) values (?,?,?)","bare","bare","INTERVAL");
		try
		{
			// Saving an item makes the manager load its rows again. Both the bare row and the new
			// item then have contexts.
			item(null,"name","after bare","reader","none:in","enabled","");
			assertTrue(ThreadManager.getContextByName("after bare") != null && ThreadManager.getContextByName("bare") != null);
			// run and stop of an id without a row go back to the list
			for(String action : new String[]{"run","stop"})
				assertTrue(get("/admin/bird_thread.html","action=" + action + "&id=none").header("location").endsWith("/admin/bird_threads.html"));
		}
		finally
		{
			// The row is deleted and the manager refreshed in finally, so later tests never load
			// "bare".
			update("delete from bird_thread where id=?","bare");
			ThreadManager.refresh();
		}
	}
}
