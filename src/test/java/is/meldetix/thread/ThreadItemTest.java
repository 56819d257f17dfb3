package is.meldetix.thread;

import static org.junit.Assert.assertEquals;

import is.meldetix.net.SMS;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

/** A scheduled item that fails sends its error by SMS through the gateway set for this machine. */
public class ThreadItemTest
{
	@Test
	public void errorIsSentBySms() throws Exception
	{
		final ByteArrayOutputStream posted = new ByteArrayOutputStream();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
		server.createContext("/sms",x -> {
			InputStream in = x.getRequestBody();
			for(int c = in.read();c != -1;c = in.read())
				posted.write(c);
			x.sendResponseHeaders(200,-1);
			x.close();
		});
		server.start();
		System.setProperty(SMS.URL_PROPERTY,"http://127.0.0.1:" + server.getAddress().getPort() + "/sms");
		try
		{
			ThreadData d = new ThreadData();
			d.name = "nightly";
			d.email = new Vector();
			d.sms = "5551234";
			d.run = "ONCE";
			d.prop = new Properties();
			ThreadItem item = new ThreadItem(new ThreadDataStore()
			{
				public Vector getThreads()
				{
					return new Vector();
				}

				public void appendLog(String name,String log)
				{
				}

				public void setLastRun(String name,Date date)
				{
				}
			});
			item.update(d);
			item.error("disk full");
		}
		finally
		{
			System.clearProperty(SMS.URL_PROPERTY);
			server.stop(0);
		}
		String body = posted.toString("ISO-8859-1");
		assertEquals(true,body.contains("number=5551234"));
		assertEquals(true,body.contains("text=Error+in%3A+nightly%3A+disk+full"));
	}
}
