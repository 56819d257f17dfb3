/*
 * Runs each web element class end to end through one started engine: a test registers the element
 * with its parameter lines, places it on a page, then fetches or posts to that page and checks the
 * rendered HTML, headers, mail or database rows. The table e5_item is shared: sqlQuery writes ids
 * starting with q and filters on them, while sqlForm lists only other ids, so the two never see
 * each other's rows. Each test uses its own e5 page, list and element names.
 */
package is.meldetix.bird;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/** The page elements of job E5, each registered in the element editor and placed on a page, sent to BirdServlet. */
public class ElementJobsTest extends EngineTestBase
{
	/**
	 * Runs once for the whole class, so the engine and the e5_item table are shared by every test.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		startEngine(new Properties());
		// The statement and connection are closed even when the create fails.
		try(Connection c = db(); Statement s = c.createStatement())
		{
			s.execute("create table e5_item (id varchar(40) primary key, name varchar(40), price integer, added date)");
		}
	}

	/** A page <name>.html in the root folder, through the page editor. */
	private void page(String title,String name,String... more) throws Exception
	{
		// The fixed pairs make the page approved and visible with the default page type; the
		// caller's pairs follow them, for example "lists","e5news" files the page in that list.
		List<String> p = new ArrayList<String>(Arrays.asList("title",title,"name",name + ".html","pagetype","bird:default",
			"status","APPROVED","visible","1"));
		p.addAll(Arrays.asList(more));
		Response r = form("bird_page.html",null,p.toArray(new String[0]));
		// A saved page answers with a redirect, 302; the response text serves as the message, so a
		// refused form shows why.
		assertEquals(r.text(),302,r.status);
	}

	/** Registers the element <name> in the element editor with the parameter lines, and a page <name>.html holding it. */
	private void elementPage(String name,String classname,String body,String... params) throws Exception
	{
		// Parameter lines are joined with CRLF, the line break a text area posts, so each
		// name=value becomes its own parameter.
		assertEquals(302,form("bird_element.html",null,"name",name,"classname",classname,"parameters",String.join("\r\n",params)).status);
		// The page names the element in its elements field, and the given body holds the XSL that
		// renders its output.
		page("Page " + name,name,"elements",name,"body",body);
	}

	private String visit(String path,String query) throws Exception
	{
		// A plain GET with no body; the path is the assertion message, so a failing page is named.
		Response r = send("GET",path,query,null,null,null,null);
		assertEquals(path,200,r.status);
		return r.text();
	}

	private static String date(int year,int month,int day)
	{
		// Month is 1-based here: date(2024,6,1) builds GregorianCalendar(2024,5,1), the first of
		// June, printed in the default locale's short style as the page editor's date fields take
		// it.
		return DateFormat.getDateInstance(DateFormat.SHORT).format(new GregorianCalendar(year,month - 1,day).getTime());
	}

	/**
	 * Prints each listed page as <i>title|date</i>, so one containsString checks both the order
	 * and the date text.
	 */
	private static final String LIST_BODY = "<xsl:for-each select=\"/data/bird_list/page\"><i><xsl:value-of select=\"title\"/>|<xsl:value-of select=\"date\"/></i></xsl:for-each>";

	@Test
	public void list() throws Exception
	{
		page("E5 old","e5old","lists","e5news","pagedate",date(2020,1,2));
		page("E5 new","e5new","lists","e5news","pagedate",date(2024,6,1));
		// Sorted by pagedate descending, so the 2024 page comes before the 2020 one; datetype
		// gives 2024-06-01 whatever short form the date was entered in.
		elementPage("e5list","is.meldetix.bird.WebList",LIST_BODY,"name=e5news","sort=pagedate","direction=desc","showdate=1","datetype=yyyy-MM-dd");
		assertThat(visit("/e5list.html",null),containsString("<i>E5 new|2024-06-01</i><i>E5 old|2020-01-02</i>"));
	}

	@Test
	public void listKeepsOrderDatesAndDateLimits() throws Exception
	{
		// The date limits are built around the moment of the run, one day of 86400000 ms either
		// side, so the expected results hold on any day.
		Date now = new Date();
		String yesterday = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(now.getTime() - 86400000L));
		String tomorrow = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(now.getTime() + 86400000L));
		String today = DateFormat.getDateInstance(DateFormat.SHORT).format(now);
		page("B rule","e5rb","lists","e5rule","pagedate",date(2021,3,4));
		page("A rule","e5ra","lists","e5rule","pagedate","");
		page("C ended","e5rc","lists","e5rule","enddate",yesterday);
		page("D later","e5rd","lists","e5rule","startdate",tomorrow);
		page("E other list","e5re","lists","e5rulex");
		page("F running","e5rf","lists","e5rule","startdate",yesterday,"enddate",tomorrow,"pagedate",date(2022,12,31));
		page("G last day","e5rg","lists","e5rule","enddate",today,"pagedate","");
		elementPage("e5rule","is.meldetix.bird.WebList",LIST_BODY,"name=e5rule","sort=title","showdate=1","datetype=CUSTOM","dateformat=dd.MM.yyyy");
		// Sorted by title: A and G have no pagedate and show no date, C has ended, D has not
		// started, E is in another list, and F lies inside its window; the custom format turns
		// 2021-03-04 into 04.03.2021.
		assertThat(visit("/e5rule.html",null),containsString("<body><i>A rule|</i><i>B rule|04.03.2021</i><i>F running|31.12.2022</i><i>G last day|</i></body>"));
		// A page is shown through its end date
		assertEquals(200,get("/e5rg.html",null).status);
		// The ended page e5rc is not served at all, not only left out of lists.
		assertEquals(404,get("/e5rc.html",null).status);
		// A sort that is not a column list is refused before it reaches the database
		elementPage("e5badsort","is.meldetix.bird.WebList",LIST_BODY,"name=e5rule","sort=title;drop table e5_item");
		assertThat(get("/e5badsort.html",null).text(),containsString("Invalid sort column list"));
	}

	@Test
	public void menu() throws Exception
	{
		// Creates a visible folder in the root; its id is read back by title so pages can be
		// placed in it.
		assertEquals(302,form("bird_folder.html",null,"type","FOLDER","folder","","title","E5 Menu","visible","1").status);
		String folder = value("select id from bird_page where title=?","E5 Menu");
		assertEquals(302,form("bird_element.html",null,"name","e5menu","classname","is.meldetix.bird.WebMenu","parameters","pages=1").status);
		// Prints only menu items marked open or selected, each as title:name.
		String body = "<xsl:for-each select=\"//bird_item[@open or @selected]\"><i><xsl:value-of select=\"@title\"/>:<xsl:value-of select=\"@name\"/></i></xsl:for-each>";
		page("E5 m1","e5m1","folder",folder,"elements","e5menu","body",body);
		page("E5 m2","e5m2","folder",folder,"elements","e5menu","body",body);
		// The open folder comes first, then the selected page e5m2, with no item between them.
		assertThat(visit("/e5m2.html",null),containsString("<i>E5 Menu:e5m1.html</i><i>E5 m2:e5m2.html</i>"));
	}

	@Test
	public void rss() throws Exception
	{
		page("E5 feed a","e5feeda","lists","e5feed","pagedate",date(2023,1,5),"description","First","author","Anna");
		page("E5 feed b","e5feedb","lists","e5feed","pagedate",date(2023,2,5));
		page("E5 feed c","e5feedc","lists","e5feed","pagedate","");
		// The RSS element needs no XSL body, so the body is empty.
		elementPage("e5rss","is.meldetix.bird.WebRSS","","list=e5feed");
		Response r = send("GET","/e5rss.html",null,null,null,null,null);
		// The element answers with XML, not the page's HTML.
		assertEquals("application/xml; charset=UTF-8",r.header("content-type"));
		String rss = r.text();
		// Items are listed newest first: b from February 2023 before a from January, with links
		// built on the server's base URL.
		assertThat(rss,containsString("<rdf:Seq><rdf:li rdf:resource=\"http://localhost:8080/meldetix/bird/e5feedb.html\"/>"
			+ "<rdf:li rdf:resource=\"http://localhost:8080/meldetix/bird/e5feeda.html\"/>"));
		// Optional fields appear only when set: a has a description and author, and its pagedate
		// is written as an ISO date-time at midnight.
		assertThat(rss,containsString("<rss:item rdf:about=\"http://localhost:8080/meldetix/bird/e5feeda.html\"><rss:title>E5 feed a</rss:title>"
			+ "<rss:link>http://localhost:8080/meldetix/bird/e5feeda.html</rss:link><rss:description>First</rss:description>"
			+ "<dc:creator>Anna</dc:creator><dc:date>2023-01-05T00:00:00</dc:date></rss:item>"));
		// c has no pagedate, description or author, so its item closes right after the link.
		assertThat(rss,containsString("<rss:title>E5 feed c</rss:title><rss:link>http://localhost:8080/meldetix/bird/e5feedc.html</rss:link></rss:item>"));
	}

	@Test
	public void search() throws Exception
	{
		// zebracorn occurs only in the zoo page's body, so the search must return e5zoo alone.
		page("E5 zoo","e5zoo","body","<p>The zebracorn lives here</p>","pagedate","");
		page("E5 farm","e5farm","body","<p>A cow lives here</p>");
		elementPage("e5search","is.meldetix.bird.WebSearch","<xsl:for-each select=\"/data/bird_search/page\"><i><xsl:value-of select=\"name\"/></i></xsl:for-each>");
		// The search term is posted as a form body, not sent in the query.
		Response r = send("POST","/e5search.html",null,"application/x-www-form-urlencoded","search=zebracorn".getBytes("UTF-8"),null,null);
		assertThat(r.text(),containsString("<body><i>e5zoo.html</i></body>"));
		// a '>' in the text and a comment closed by three dashes are read as the browser does
		page("E5 sums","e5sums","body","<p>Quagga: 5 > 3</p><!-- checked ---><p>done</p>");
		// The comment, though closed by three dashes and >, is dropped, and the > in the text
		// comes out escaped.
		assertThat(visit("/e5sums.html",null),containsString("<p>Quagga: 5 &gt; 3</p><p>done</p>"));
		r = send("POST","/e5search.html",null,"application/x-www-form-urlencoded","search=Quagga".getBytes("UTF-8"),null,null);
		// The page whose body held this markup is still found by its text.
		assertThat(r.text(),containsString("<body><i>e5sums.html</i></body>"));
	}

	@Test
	public void sendEmail() throws Exception
	{
		elementPage("e5mail","is.meldetix.bird.WebSendEmail","<p>Write to us</p>","mailserver=127.0.0.1","sendto=office@localhost",
			"from=web@localhost","subject=E5 note","url=e5mail.html");
		// m is the SMTP dialogue recorded while the lambda posts the form, as the MAIL FROM and
		// RCPT TO checks below show.
		String m = mail(1,() -> {
			// %0D%0A puts "." and ".end" at the start of lines, where a lone dot would end the
			// SMTP DATA section unless it is doubled.
			Response r = send("POST","/e5mail.html",null,"application/x-www-form-urlencoded","name=Jon&body=Hello+there%0D%0A.%0D%0A.end".getBytes("UTF-8"),null,null);
			assertEquals(302,r.status);
			// After sending, the visitor is redirected to the element's url parameter.
			assertTrue(r.header("location").endsWith("/bird/e5mail.html"));
			return null;
		});
		// The posted name becomes the display name of the From address, while the address stays
		// the configured from.
		assertTrue(m,m.contains("MAIL FROM:web@localhost\nRCPT TO:office@localhost\nDATA\nSubject: E5 note\nTo: office@localhost\nFrom: Jon <web@localhost>\n"));
		// lines that start with a dot are sent with one more
		assertTrue(m,m.contains("\nHello there\n..\n..end\n.\nQUIT\n"));
	}

	@Test
	public void sqlQuery() throws Exception
	{
		// Three rows: with min=5 only Cup at 5 and Bowl at 9 qualify, and Spoon at 2 is left out.
		update("insert into e5_item values (?,?,?,?),(?,?,?,?),(?,?,?,?)","q1","Cup",5,java.sql.Date.valueOf("2024-03-01"),"q2","Bowl",9,null,"q3","Spoon",2,null);
		// {#min} takes the request parameter min, so visiting with min=5 runs price>=5.
		elementPage("e5query","is.meldetix.bird.WebSQLQuery","<xsl:copy-of select=\"/data/items\"/>","pool=bird",
			"sql=select name,price,added from e5_item where price>={#min} and id like 'q%' order by price","root=items","row=item","format.added=dd.MM.yyyy");
		// format.added adds a text attribute in dd.MM.yyyy beside the ISO value; Bowl's null date
		// leaves out its added element.
		assertThat(visit("/e5query.html","min=5"),containsString("<items><item><name>Cup</name><price>5</price><added text=\"01.03.2024\">2024-03-01</added></item>"
			+ "<item><name>Bowl</name><price>9</price></item></items>"));
	}

	@Test
	public void sqlForm() throws Exception
	{
		// Lists only ids not starting with q, so rows from sqlQuery never appear here.
		assertEquals(302,form("bird_element.html",null,"name","e5formlist","classname","is.meldetix.bird.WebSQLQuery","parameters",
			"sql=select id,name,price from e5_item where id not like 'q%' order by name").status);
		// generate_key=id lets the form create the id of a new row; return names the page to
		// redirect to after a save.
		assertEquals(302,form("bird_element.html",null,"name","e5form","classname","is.meldetix.bird.WebSQLForm","parameters",
			"table=e5_item\r\nkey=id\r\nfields=name,price\r\nreturn=e5form.html\r\ngenerate_key=id").status);
		page("E5 form","e5form","elements","e5formlist;e5form","body",
			"<xsl:for-each select=\"/data/resultset/row\"><i><xsl:value-of select=\"name\"/>=<xsl:value-of select=\"price\"/></i></xsl:for-each><xsl:copy-of select=\"/data/form\"/>");
		// A post with no id inserts a new row.
		Response r = send("POST","/e5form.html",null,"application/x-www-form-urlencoded","name=Pen&price=3".getBytes("UTF-8"),null,null);
		assertEquals(r.text(),302,r.status);
		assertTrue(r.header("location").endsWith("/bird/e5form.html"));
		send("POST","/e5form.html",null,"application/x-www-form-urlencoded","name=Mug&price=2".getBytes("UTF-8"),null,null);
		String id = value("select id from e5_item where name=?","Pen");
		assertThat(visit("/e5form.html",null),containsString("<i>Mug=2</i><i>Pen=3</i>"));
		// The id plus the bare edit flag opens the row: the form element shows action edit, the id
		// and the current field values.
		assertThat(visit("/e5form.html","id=" + id + "&edit"),containsString("<form action=\"edit\" id=\"" + id + "\"><name>Pen</name><price>3</price></form>"));
		// an edit changes only its row, and a field it does not post is emptied
		assertEquals(302,send("POST","/e5form.html","id=" + id,"application/x-www-form-urlencoded","name=Ink".getBytes("UTF-8"),null,null).status);
		// price was not posted, so it is now null and shows empty in the list below.
		assertNull(value("select price from e5_item where id=?",id));
		assertThat(visit("/e5form.html",null),containsString("<i>Ink=</i><i>Mug=2</i>"));
		// A GET with the bare delete flag removes the row and redirects.
		assertEquals(302,send("GET","/e5form.html","id=" + id + "&delete",null,null,null,null).status);
		assertThat(visit("/e5form.html",null),not(containsString("Ink")));
		assertThat(visit("/e5form.html",null),containsString("<i>Mug=2</i>"));
		// without a key parameter, save and delete take the column id, as opening does
		assertEquals(302,form("bird_element.html",null,"name","e5formid","classname","is.meldetix.bird.WebSQLForm","parameters",
			"table=e5_item\r\nfields=name\r\nreturn=e5form.html").status);
		page("E5 form id","e5formid","elements","e5formid");
		String mug = value("select id from e5_item where name=?","Mug");
		// The row is chosen by the id query parameter alone, since this element has no key
		// parameter.
		assertEquals(302,send("POST","/e5formid.html","id=" + mug,"application/x-www-form-urlencoded","name=Jug".getBytes("UTF-8"),null,null).status);
		assertEquals("Jug",value("select name from e5_item where id=?",mug));
		assertEquals(302,send("GET","/e5formid.html","id=" + mug + "&delete",null,null,null,null).status);
		// The delete removed the row, so the lookup finds nothing.
		assertNull(value("select id from e5_item where id=?",mug));
	}

	@Test
	public void bsf() throws Exception
	{
		// The script runs against context, the page's data document, and adds a bsf element
		// holding 6*7 worked out and the page name.
		elementPage("e5bsf","is.meldetix.bird.WebBSF","<p><xsl:value-of select=\"/data/bsf\"/></p>",
			"body=context.getRootElement().addElement(\"bsf\").addText(\"6*7=\" + (6*7) + \" on \" + context.getPageName());");
		assertThat(visit("/e5bsf.html",null),containsString("<p>6*7=42 on e5bsf.html</p>"));
	}

	@Test
	public void classMethod() throws Exception
	{
		// The result of the named static method lands in /data/shortdatepattern, as the XSL
		// expects, and must equal a direct call.
		elementPage("e5class","is.meldetix.bird.WebClass","<p><xsl:value-of select=\"/data/shortdatepattern\"/></p>","name=is.meldetix.util.Util.getShortDatePattern()");
		assertThat(visit("/e5class.html",null),containsString("<p>" + is.meldetix.util.Util.getShortDatePattern() + "</p>"));
	}

	@Test
	public void dateInfo() throws Exception
	{
		// date_iso is the current date as yyyyMMdd.
		elementPage("e5date","is.meldetix.bird.WebDateInfo","<p><xsl:value-of select=\"/data/bird_date_info/date_iso\"/></p>");
		assertThat(visit("/e5date.html",null),containsString("<p>" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "</p>"));
	}

	@Test
	public void queryString() throws Exception
	{
		// The body prints a, the decoded b, b's encoded attribute with the space written as +, and
		// the number of empty flag elements.
		elementPage("e5qs","is.meldetix.bird.WebQueryString",
			"<p><xsl:value-of select=\"/data/bird_querystring/a\"/>|<xsl:value-of select=\"/data/bird_querystring/b\"/>|<xsl:value-of select=\"/data/bird_querystring/b/@encoded\"/>"
			+ "|<xsl:value-of select=\"count(/data/bird_querystring/flag[.=''])\"/></p>");
		// a name without a value is given as empty
		assertThat(visit("/e5qs.html","a=1&b=x%20y&flag"),containsString("<p>1|x y|x+y|1</p>"));
		// a name that is no XML name is left out
		assertThat(visit("/e5qs.html","a=1&x%3Cy=2&1n=3&b=x%20y&flag"),containsString("<p>1|x y|x+y|1</p>"));
	}

	@Test
	public void pageIndex() throws Exception
	{
		page("Quokka facts","e5quokka","pagedate",date(2024,2,3));
		page("Quince","e5quince","pagedate","");
		elementPage("e5index","is.meldetix.bird.WebPageIndex","<xsl:for-each select=\"/data/bird_index/char\"><b><xsl:value-of select=\".\"/></b></xsl:for-each>"
			+ "<xsl:for-each select=\"/data/bird_pages/page\"><i><xsl:value-of select=\"title\"/>:<xsl:value-of select=\"date\"/></i></xsl:for-each>");
		// c=q selects pages whose titles start with Q, and the index shows that letter.
		String html = visit("/e5index.html","c=q");
		assertThat(html,containsString("<b>Q</b>"));
		// Quince sorts before Quokka facts by title; Quince has no date, so its date is empty.
		assertThat(html,containsString("<i>Quince:</i><i>Quokka facts:2024-02-03</i>"));
	}

	@Test
	public void pageInfo() throws Exception
	{
		// An empty parameter list is enough for this element.
		assertEquals(302,form("bird_element.html",null,"name","e5info","classname","is.meldetix.bird.WebPageInfo","parameters","").status);
		page("E5 info","e5info","elements","e5info","author","Anna","description","About us","pagedate",date(2024,5,6),
			"body","<xsl:for-each select=\"/data/bird_page_info/*\"><i><xsl:value-of select=\"name()\"/>=<xsl:value-of select=\".\"/></i></xsl:for-each>");
		String html = visit("/e5info.html",null);
		// Page fields come in a fixed order, with pagedate written as yyyy-MM-dd.
		assertThat(html,containsString("<i>name=e5info.html</i><i>title=E5 info</i><i>author=Anna</i><i>pagedate=2024-05-06</i>"));
		assertThat(html,containsString("<i>modified_by=admin</i><i>pagetype=bird:default</i><i>description=About us</i>"));
		// The modified time is given to the millisecond
		assertTrue(html,html.matches("(?s).*<i>modified=\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}</i>.*"));
		// an author with markup characters is shown in the page's meta and by the element
		page("E5 info2","e5info2","elements","e5info","author","Tom & Jerry","body","<p><xsl:value-of select=\"/data/bird_page_info/author\"/></p>");
		html = visit("/e5info2.html",null);
		// The & is escaped exactly once, both in the page's meta tag and in the element's output.
		assertThat(html,containsString("<meta name=\"Author\" content=\"Tom &amp; Jerry\">"));
		assertThat(html,containsString("<p>Tom &amp; Jerry</p>"));
	}

	@Test
	public void user() throws Exception
	{
		elementPage("e5user","is.meldetix.bird.WebUser","<p><xsl:value-of select=\"/data/bird_user/name\"/>:<xsl:for-each select=\"/data/bird_user/roles/*\"><xsl:value-of select=\"name()\"/>,</xsl:for-each></p>");
		// get yields the admin with four roles, one element each, while visit yields an empty name
		// and no roles.
		assertThat(get("/e5user.html",null).text(),containsString("<p>admin:super_administrator,designer,administrator,editor,</p>"));
		assertThat(visit("/e5user.html",null),containsString("<p>:</p>"));
	}

	@Test
	public void server() throws Exception
	{
		elementPage("e5server","is.meldetix.bird.WebServer","<p><xsl:value-of select=\"/data/bird_server/baseurl\"/>|<xsl:value-of select=\"/data/bird_server/encoding\"/></p>");
		// The base URL is the same one the RSS links are built on, and the encoding is UTF-8.
		assertThat(visit("/e5server.html",null),containsString("<p>http://localhost:8080/meldetix/bird|UTF-8</p>"));
	}
}
