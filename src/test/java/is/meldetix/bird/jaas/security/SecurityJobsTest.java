package is.meldetix.bird.jaas.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import is.meldetix.bird.EngineTestBase;
import is.meldetix.bird.security.BirdAuthentication;
import is.meldetix.tomcat.ActiveDirectoryRealm;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.security.Principal;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.xml.ws.Endpoint;

import org.apache.catalina.core.StandardEngine;
import org.apache.catalina.realm.CombinedRealm;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.JAASCallbackHandler;
import org.apache.catalina.realm.JAASRealm;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

/**
 * S1-S5: the login modules through Tomcat's JAASRealm and a LoginContext (the entries of WEB-INF/jaas.config
 * with options for this test), the authentication service through its client, and ActiveDirectoryRealm, against
 * the engine's H2 database and an LDAP server in this JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SecurityJobsTest extends EngineTestBase
{
	/**
	 * Root DN of the in-memory directory; all entries, the search base of BirdLdap and the group
	 * DNs hang under it.
	 */
	private static final String BASE = "dc=meldetix,dc=is";
	private static final String CAROL = "cn=Carol,ou=users," + BASE;
	/**
	 * Options of each login configuration entry by name, plus a "class" key with the login
	 * module's class name that getAppConfigurationEntry reads.
	 */
	private static final Map<String,Map> entries = new HashMap<String,Map>();
	private static InMemoryDirectoryServer ldap;
	private static Endpoint endpoint;
	private static String serviceUrl;
	/**
	 * One engine shared by every realm made here; it is named in start() before any realm is used.
	 */
	private static final StandardEngine container = new StandardEngine();

	@BeforeClass
	public static void start() throws Exception
	{
		// Order matters: the engine and its H2 database come first, then the tables and rows, then
		// the directory and service, since the BirdLdap and BirdService entries need their ports.
		Properties p = new Properties();
		p.setProperty("realm.classname","is.meldetix.bird.TomcatRealm");
		p.setProperty("realm.filename",new File("src/main/tomcatconf/tomcat-users.xml").getAbsolutePath());
		startEngine(p);
		try(Connection c = db(); Statement s = c.createStatement())
		{
			s.execute("RUNSCRIPT FROM 'src/main/webapp/WEB-INF/sql/ss_tables.sql'");
		}
		// bob: MD5 of "pw"; eve is not verified; dan has only a deleted role
		update("INSERT INTO ss_users VALUES (?,?,?,?,?,?,?,?),(?,?,?,?,?,?,?,?),(?,?,?,?,?,?,?,?)",1,"bob","Bob",md5("pw"),"bob@example.org","is",0,1,
			2,"eve","Eve",md5("pw"),null,null,0,0,3,"dan","Dan",md5("pw"),null,null,0,1);
		// Role rows are id, name and a flag; administrator has the flag 1, the deleted role that
		// the existing comment gives dan.
		update("INSERT INTO ss_userroles VALUES (?,?,?),(?,?,?),(?,?,?)",1,"editor",0,2,"designer",0,3,"administrator",1);
		// Pairs of user id and role id: bob gets editor, designer and the deleted administrator
		// role, eve gets editor, dan only the deleted role.
		update("INSERT INTO ss_userrolemap VALUES (?,?),(?,?),(?,?),(?,?),(?,?)",1,1,1,2,1,3,2,1,3,3);
		startDirectory();
		// Port 0 lets the system pick a free port; the socket is closed before publishing so the
		// endpoint can bind that port.
		try(ServerSocket socket = new ServerSocket(0))
		{
			serviceUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/meldetix/services/Authentication";
		}
		endpoint = Endpoint.publish(serviceUrl,new BirdAuthentication());
		entry("BirdJdbc",JdbcLoginModule.class,"driver","org.h2.Driver","conn",dbUrl,"username","sa","password","");
		// The search binds as cn=admin, which startDirectory() adds as an extra bind credential;
		// %s in both filters takes a value filled in by the module.
		entry("BirdLdap",ActiveDirectoryLoginModule.class,"directory","ldap://127.0.0.1:" + ldap.getListenPort(),"base-dn",BASE,
			"search-bind-dn","cn=admin","search-bind-password","secret","search-filter","(sAMAccountName=%s)",
			"group-search-filter","(member=%s)","add-citizenrole","true");
		entry("BirdCertificate",CertificateSubjectLoginModule.class);
		entry("BirdService",JdbcLoginModule.class,"birdLoginService",serviceUrl);
		// Replaces the JVM-wide JAAS configuration: every name gives one REQUIRED entry of the
		// class under "class", and the whole option map, "class" included, goes to the module.
		Configuration.setConfiguration(new Configuration()
		{
			public AppConfigurationEntry[] getAppConfigurationEntry(String name)
			{
				Map e = entries.get(name);
				return new AppConfigurationEntry[]{new AppConfigurationEntry((String)e.get("class"),
					AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,e)};
			}
		});
		container.setName("meldetix");
	}

	/** A directory with Carol in the group "editor", as Active Directory keeps them; it also takes Carol's
	 * user@domain bind name (userPrincipalName), and a name with an empty password as an unauthenticated
	 * bind that succeeds, as Active Directory does. */
	private static void startDirectory() throws Exception
	{
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		// A null schema turns off schema checking, so Active Directory classes and attributes such
		// as user, sAMAccountName and memberOf can be added without defining them.
		config.setSchema(null);
		config.addAdditionalBindCredentials("cn=admin","secret");
		// Loopback only, on a port the system picks; getListenPort() reads it back.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",java.net.InetAddress.getLoopbackAddress(),0,null));
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor()
		{
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest r) throws LDAPException
			{
				SimpleBindRequest b = r.getRequest();
				// An empty password is turned into an anonymous bind, which succeeds, so refusing
				// an empty password is left to the module and realm being checked.
				if(b.getPassword().getValueLength() == 0)
					r.setRequest(new SimpleBindRequest());
				else if(b.getBindDN().indexOf('@') > 0)
				{
					// ldap is assigned before startListening(), so it is set by the time any bind
					// reaches this interceptor.
					SearchResultEntry e = ldap.searchForEntry(BASE,SearchScope.SUB,Filter.createEqualityFilter("userPrincipalName",b.getBindDN()));
					// A user@domain name with no matching entry binds as cn=none, which is not in
					// the directory, so the bind fails.
					r.setRequest(new SimpleBindRequest(e == null ? "cn=none" : e.getDN(),b.getPassword().getValue()));
				}
			}
		});
		ldap = new InMemoryDirectoryServer(config);
		ldap.add("dn: " + BASE,"objectClass: domain","dc: meldetix");
		ldap.add("dn: ou=users," + BASE,"objectClass: organizationalUnit","ou: users");
		// memberOf on Carol and member on the group agree, so lookups from either side find the
		// same group; userPassword is what her simple bind is checked against.
		ldap.add("dn: " + CAROL,"objectClass: user","cn: Carol","distinguishedName: " + CAROL,"sAMAccountName: carol",
			"userPrincipalName: carol@meldetix.is","mail: carol@meldetix.is","userPassword: cpw","memberOf: cn=editor," + BASE);
		ldap.add("dn: cn=editor," + BASE,"objectClass: group","cn: editor","member: " + CAROL);
		// The designer group has someone other than Carol as its member, so she must not get that
		// role.
		ldap.add("dn: cn=designer," + BASE,"objectClass: group","cn: designer","member: cn=Other," + BASE);
		ldap.startListening();
	}

	@AfterClass
	public static void stop()
	{
		endpoint.stop();
		ldap.shutDown(true);
		stopEngine();
	}

	/**
	 * Options are name, value pairs; an odd count throws ArrayIndexOutOfBoundsException, and an
	 * option named "class" is overwritten by the module name.
	 */
	private static void entry(String name,Class module,String... options)
	{
		Map e = new HashMap();
		for(int i = 0; i < options.length; i += 2)
			e.put(options[i],options[i + 1]);
		e.put("class",module.getName());
		entries.put(name,e);
	}

	private static String md5(String s) throws Exception
	{
		// Lowercase hex with %032x, so a digest with leading zero bytes still gives 32 characters;
		// signum 1 keeps the number positive.
		return String.format("%032x",new java.math.BigInteger(1,java.security.MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
	}

	/** Tomcat's JAASRealm for one entry, set up as META-INF/context.xml sets it. */
	private static JAASRealm realm(String appName) throws Exception
	{
		JAASRealm realm = new JAASRealm();
		realm.setContainer(container);
		realm.setAppName(appName);
		realm.setUserClassNames("is.meldetix.bird.jaas.security.BirdUserPrincipal");
		realm.setRoleClassNames("is.meldetix.bird.jaas.security.BirdRolePrincipal");
		realm.start();
		return realm;
	}

	private static Subject login(String appName,String user,String password) throws LoginException
	{
		// This realm is not started; it is there only because JAASCallbackHandler takes a realm.
		JAASRealm realm = new JAASRealm();
		realm.setContainer(container);
		LoginContext lc = new LoginContext(appName,new JAASCallbackHandler(realm,user,password));
		lc.login();
		return lc.getSubject();
	}

	/** The first column of every row the query gives with these parameters, joined by spaces. */
	private static String query(String sql,Object... values) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		try(Connection c = db(); ResultSet rs = statement(c,sql,values).executeQuery())
		{
			while(rs.next())
				sb.append(rs.getString(1)).append(' ');
		}
		// trim() drops the trailing space; no rows gives an empty string.
		return sb.toString().trim();
	}

	@Test
	public void s1aJdbcLoginThroughJaasRealmUpgradesTheHashAndKeepsHistory() throws Exception
	{
		JAASRealm realm = realm("BirdJdbc");
		GenericPrincipal p = (GenericPrincipal)realm.authenticate("bob","pw");
		assertEquals("bob",p.getName());
		// The administrator role mapped to bob is left out because it is deleted.
		assertEquals(Arrays.asList("designer","editor"),Arrays.asList(p.getRoles()));
		assertTrue(realm.hasRole(null,p,"editor"));
		BirdUserPrincipal user = (BirdUserPrincipal)p.getUserPrincipal();
		assertEquals("1 Bob bob@example.org is",user.getUserId() + " " + user.getFullName() + " " + user.getEmail() + " " + user.getLocale());
		String hash = value("SELECT password FROM ss_users WHERE user_id=?",1);
		// The first successful login replaces the 32-character MD5 hash with a 128-character one.
		assertEquals(128,hash.length());
		assertNull(realm.authenticate("bob","wrong"));
		assertEquals("bob",realm.authenticate("bob","pw").getName());
		// A later login keeps the upgraded hash, so the upgrade happens only once.
		assertEquals(hash,value("SELECT password FROM ss_users WHERE user_id=?",1));
		// One history row per attempt, in insertion order, the failed one included.
		assertEquals("LOGIN FAILED_LOGIN LOGIN",query("SELECT action FROM ss_history WHERE user_id=? ORDER BY _ROWID_",1));
	}

	@Test
	public void s1bJdbcRefusesUnknownUnverifiedAndRoleless() throws Exception
	{
		// nobody is unknown, eve unverified, dan has only a deleted role; each must fail the same
		// way.
		for(String user : new String[]{"nobody","eve","dan"})
		{
			try
			{
				login("BirdJdbc",user,"pw");
				fail(user);
			}
			catch(LoginException e)
			{
				assertTrue(e.getMessage().startsWith("Authentication failed"));
			}
		}
		// eve's hash is still MD5: a refused login does not upgrade it.
		assertEquals(md5("pw"),value("SELECT password FROM ss_users WHERE user_id=?",2));
	}

	@Test
	public void s2DirectoryLoginGivesTheRolesOfTheUsersGroups() throws Exception
	{
		Subject s = login("BirdLdap","carol","cpw");
		BirdUserPrincipal user = s.getPrincipals(BirdUserPrincipal.class).iterator().next();
		assertEquals("carol Carol carol@meldetix.is true",user.getName() + " " + user.getFullName() + " " + user.getEmail() + " " + user.isDirectoryAuthentication());
		// add-citizenrole appends "citizen" after the roles from the groups.
		assertEquals(Arrays.asList("editor","citizen"),user.getRoles());
		assertTrue(s.getPrincipals().contains(new BirdRolePrincipal("editor")));
		GenericPrincipal p = (GenericPrincipal)realm("BirdLdap").authenticate("carol","cpw");
		assertTrue(p.hasRole("editor") && !p.hasRole("designer"));
		// The empty password must be refused even though the directory accepts it as an anonymous
		// bind.
		for(String password : new String[]{"wrong",""})
			assertNull(realm("BirdLdap").authenticate("carol",password));
		assertNull(realm("BirdLdap").authenticate("nobody","cpw"));
	}

	@Test
	public void s3CertificateSubjectGivesTheUser() throws Exception
	{
		X509Certificate cert;
		try(InputStream in = getClass().getResourceAsStream("citizen.pem"))
		{
			cert = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		GenericPrincipal p = (GenericPrincipal)realm("BirdCertificate").authenticate(new X509Certificate[]{cert});
		// The realm principal carries the certificate's subject DN; the Bird user principal
		// carries its serial number.
		assertEquals("CN=Jon Jonsson, SERIALNUMBER=1234567890, C=IS",p.getName());
		assertEquals(Arrays.asList("citizen"),Arrays.asList(p.getRoles()));
		BirdUserPrincipal user = (BirdUserPrincipal)p.getUserPrincipal();
		assertTrue(user.getName().equals("1234567890") && user.isCertificateAuthentication());
		// A subject without a common name, or without a serial number, is refused
		assertNull(realm("BirdCertificate").authenticate("SERIALNUMBER=1234567890, C=IS",(String)null));
		assertNull(realm("BirdCertificate").authenticate("CN=Jon Jonsson, C=IS",(String)null));
	}

	@Test
	public void s4ServiceAnswersTheClientFromTheEnginesRealm() throws Exception
	{
		JdbcLoginModule module = new JdbcLoginModule();
		// The module is used without a LoginContext; with the BirdService options it asks the
		// published endpoint, which answers from the engine's realm and tomcat-users.xml.
		module.initialize(new Subject(),null,new HashMap(),entries.get("BirdService"));
		is.meldetix.bird.jaas.security.client.BirdUserPrincipal p = module.birdAuthenticate("admin","admin");
		assertEquals("admin",p.getName());
		assertEquals(Arrays.asList("administrator","designer","editor","super_administrator"),p.getRoles());
		try
		{
			module.birdAuthenticate("admin","wrong");
			fail();
		}
		catch(LoginException e)
		{
			assertEquals("Authentication failed. User: admin",e.getMessage());
		}
	}

	@Test
	public void s5ActiveDirectoryRealmBindsAsUserAtDomain() throws Exception
	{
		ActiveDirectoryRealm ad = new ActiveDirectoryRealm();
		ad.setConnectionServer("127.0.0.1");
		ad.setConnectionPort(String.valueOf(ldap.getListenPort()));
		ad.setConnectionDomain("meldetix.is");
		GenericPrincipal p = (GenericPrincipal)ad.authenticate("carol","cpw");
		assertEquals(Arrays.asList("Domain Users","editor"),Arrays.asList(p.getRoles()));
		assertNull(ad.authenticate("carol","wrong"));
		// An empty password must fail here too, though the directory would take it as an anonymous
		// bind.
		assertNull(ad.authenticate("carol",""));
		// As a container's realm it sits inside a RealmBase, which answers the constraint checks
		CombinedRealm combined = new CombinedRealm();
		combined.addRealm(ad);
		combined.setContainer(container);
		combined.start();
		Principal q = combined.authenticate("carol","cpw");
		assertTrue(combined.hasRole(null,q,"editor") && !combined.hasRole(null,q,"designer"));
		assertNull(combined.authenticate("carol","wrong"));
	}
}
