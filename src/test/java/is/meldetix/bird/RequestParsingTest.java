package is.meldetix.bird;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import is.meldetix.io.ReaderInputStream;
import is.meldetix.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;

import org.junit.Test;

/** How the engine reads a request: posted forms (Form) and uploads (MultipartRequest). */
public class RequestParsingTest extends EngineTestBase
{
	@Test
	public void urlencodedPostGoesIntoTheForm() throws Exception
	{
		byte[] body = "title=caf%C3%A9+bar&tag=a&tag=b&delete&open=1&open=1".getBytes("ISO-8859-1");
		Form f = new Form("f",request("POST","/x",null,"application/x-www-form-urlencoded",body,null,null));
		assertEquals("caf\u00e9 bar",f.getString("title"));
		assertEquals(2,f.getVector("tag").size());
		assertEquals("",f.getString("delete"));
		assertTrue(f.getBoolean("open"));
	}

	@Test
	public void multipartPostGivesFieldsAndFiles() throws Exception
	{
		String b = "--XyZ\r\n"
			+ "Content-Disposition: form-data; name=\"name\"\r\n\r\nlogo\r\n"
			+ "--XyZ\r\n"
			+ "Content-Disposition: form-data; name=\"file\"; filename=\"C:\\\\tmp\\\\a.txt\"\r\nContent-Type: text/plain\r\n\r\nhello\r\nworld\r\n"
			+ "--XyZ\r\n"
			+ "Content-Disposition: form-data; name=\"other\"; filename=\"\"\r\nContent-Type: application/octet-stream\r\n\r\n\r\n"
			+ "--XyZ--\r\n";
		Form f = new Form("f",request("POST","/x",null,"multipart/form-data; boundary=XyZ",b.getBytes("ISO-8859-1"),null,null));
		assertEquals("logo",f.getString("name"));
		assertEquals("a.txt",f.getFilename("file"));
		InputStream in = f.getInputStream("file");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Util.writeStream(in,out);
		in.close();
		assertEquals("hello\r\nworld",out.toString("ISO-8859-1"));
		assertNull(f.getInputStream("other"));
		f.recycle();
	}

	@Test
	public void readerStreamSkipsWhatItSays() throws Exception
	{
		ReaderInputStream in = new ReaderInputStream(new StringReader("0123456789"),"ISO-8859-1",4);
		assertEquals('0',in.read());
		// 3 bytes left in the buffer, 2 taken from the next one
		assertEquals(5,in.skip(5));
		assertEquals('6',in.read());
		// only 3 bytes are left
		assertEquals(3,in.skip(10));
		assertEquals(-1,in.read());
	}
}
