/*
 * Drives the licence admin page over HTTP. It checks the page with nothing stored, then four
 * uploads the handler turns down with their language-file messages, then a licence that is stored
 * although its module key does not validate. Name order runs l1a and l1b, which both expect "No
 * licence is stored.", ahead of l1c, which stores one.
 */
package is.meldetix.bird.licence;

import static org.junit.Assert.assertTrue;

import is.meldetix.bird.EngineTestBase;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** L1: the licence page and each answer to an upload; the check stays as it is. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LicenceJobsTest extends EngineTestBase
{
	private static final String PAGE = "/admin/bird_licence.html";

	private String uploadLicence(String filename,String text) throws Exception
	{
		// Sends the text as UTF-8 bytes in the licencefile field that l1a finds on the page, and
		// returns the response body.
		return upload(PAGE,null,"licencefile",filename,text.getBytes("UTF-8")).text();
	}

	private static String licence(String serverId,String key)
	{
		// The server id goes in unescaped: "" matches the empty id the page shows in l1a, and
		// "another-server" does not.
		return "<gdf:Licence xmlns:gdf=\"urn:example:licence\"><gdf:ServerID>" + serverId + "</gdf:ServerID>"
			+ "<gdf:CustomerID>7</gdf:CustomerID><gdf:CustomerName>Acme</gdf:CustomerName>"
			+ "<gdf:Modules><gdf:Name>Pages</gdf:Name><gdf:LicenceKey>" + key + "</gdf:LicenceKey></gdf:Modules></gdf:Licence>";
	}

	@Test
	public void l1aPageShowsServerAndNoLicence() throws Exception
	{
		String html = get(PAGE,null).text();
		assertTrue(html.contains("Server id: <br>Version: 1.0"));
		assertTrue(html.contains("No licence is stored."));
		assertTrue(html.contains("name=\"licencefile\""));
	}

	@Test
	public void l1bUploadsThatAreRefused() throws Exception
	{
		// The refusals run from the earliest check to the latest: no file name, a name not ending
		// in .gl, text that is not XML, and a licence for another server.
		assertTrue(uploadLicence("","").contains(Install.lang.getString("lic.nofile")));
		assertTrue(uploadLicence("licence.txt","text").contains(Install.lang.getString("lic.invalid")));
		assertTrue(uploadLicence("licence.gl","not xml").contains(Install.lang.getString("lic.corrupt")));
		assertTrue(uploadLicence("licence.gl",licence("another-server","0000")).contains(Install.lang.getString("lic.badlic")));
		// None of the refused uploads may leave a licence behind.
		assertTrue(get(PAGE,null).text().contains("No licence is stored."));
	}

	@Test
	public void l1cLicenceWithWrongKeyIsStoredWithModuleNotValid() throws Exception
	{
		assertTrue(uploadLicence("licence.gl",licence("","0000")).contains(Install.lang.getString("lic.success")));
		String html = get(PAGE,null).text();
		assertTrue(html.contains("Customer: Acme"));
		assertTrue(html.contains("<td>Pages</td>"));
		// The key given does not validate for Pages, so the module's last cell reads No.
		assertTrue(html.contains("<td>No</td></tr>"));
	}
}
