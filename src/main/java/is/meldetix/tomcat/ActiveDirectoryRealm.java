/*
 * A Tomcat realm that checks a user name and password by binding to an LDAP directory, such as
 * Active Directory, as user@domain. After a successful bind it searches the directory for the user
 * by sAMAccountName and turns each memberOf entry into a role name. The resulting GenericPrincipal
 * is cached for a fixed time under the lower-cased user name. Later logins with the same password
 * are then answered from memory without contacting the server. Digest, certificate and GSS logins
 * always return null, and the permission and constraint methods return fixed answers.
 */
package is.meldetix.tomcat;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.AuthenticationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.Realm;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.deploy.SecurityConstraint;
import org.apache.catalina.realm.GenericPrincipal;
import org.ietf.jgss.GSSContext;

public final class ActiveDirectoryRealm implements Realm {
 
  private Container container=null;
  private String connectionServer="localhost";
  private String connectionPort="389";
  private String connectionDomain="";
  /**
   * Search root for user lookups, either set directly or derived from the domain, whichever setter
   * runs first.
   */
  private String connectionBase;
  /**
   * Cache that maps a lower-cased user name to an AD_User holding the principal and the time it
   * was cached; Hashtable methods are synchronized, so concurrent logins can share it.
   */
  private Hashtable h=new Hashtable();
  /**
   * Cache lifetime in milliseconds.
   */
  private long expire_time=10*60*1000; // 10 min
  private boolean debug=false;
  
  public final void setConnectionServer(String s) {
    connectionServer=s;
  }
  
  public final void setConnectionPort(String s) {
    connectionPort=s;
  }
  
  public final void setConnectionDomain(String d) {
    // The base is derived only when none was set yet, so an explicit setConnectionBase called
    // earlier wins; called later, it overwrites the derived value. Example: "corp.local" gives
    // "dc=corp,dc=local", and an empty domain gives an empty base.
    connectionDomain=d;
    if (connectionBase==null) {
      StringBuffer s=new StringBuffer(64);
      StringTokenizer st=new StringTokenizer(d, ".");
      if (st.hasMoreTokens()) {
        s.append("dc="+st.nextToken());
        while (st.hasMoreTokens()) {
          s.append(",dc="+st.nextToken());
        }
      }
      connectionBase=s.toString();
    }
  }
  
  public final void setConnectionBase(String b) {
    connectionBase=b;
  }
  
  public final void setCacheTime(int i) {
    // The argument is in minutes; 10 becomes 600000 milliseconds.
    expire_time=i*60*1000;
  }
  
  public final void setDebug(boolean d) {
    debug=d;
  }
  
  public Container getContainer() {
    return container;
  }

  public final void setContainer(Container container) {
    this.container=container;
  }

  public final String getInfo() {
    return getClass().getName()+"/1.0";
  }

  private final GenericPrincipal getPrincipal(String u) {              
    // Lookup ignores case, matching the lower-cased key written by putPrincipal.
    u=u.toLowerCase();
    AD_User cached=(AD_User)h.get(u);
    if (cached!=null) {
      long l=System.currentTimeMillis()-cached.t;
      if (l<expire_time) {
        return cached.p;
      } else {
        // An expired entry is dropped on lookup, so stale principals are removed lazily rather
        // than by a background task.
        h.remove(u);
      }
    }
    return null;
  }
  
  private final void putPrincipal(GenericPrincipal p) {
    h.put(p.getName().toLowerCase(), new AD_User(p));
  }
  
  private static final String getGroupName(String s) {
    // Returns the text between the first '=' and the first ','. For example, "CN=Sales
    // Team,OU=Groups,DC=corp,DC=local" gives "Sales Team". Without a comma it runs to the end of
    // the string.
    int p1=s.indexOf('=')+1;
    int p2=s.indexOf(',');
    if (p2==-1) {
      p2=s.length();
    }
    return s.substring(p1, p2).trim();
  }
  
  private final Attributes getUser(DirContext ctx, String username) throws NamingException {
    Attributes attr=null;
    SearchControls constraints=new SearchControls();
    constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
    // The username is passed as a filter argument so it gets escaped
    NamingEnumeration results=ctx.search(connectionBase, "sAMAccountName={0}", new Object[] { username }, constraints);
    // Only the first match is used; null means no entry with that account name exists under the
    // base.
    if (results.hasMore()) {
      SearchResult sr=(SearchResult)results.next();
      attr=sr.getAttributes();
    }
    results.close();
    return attr;
  }
  
  private final ArrayList getRoles(DirContext ctx, String username) throws NamingException {
    ArrayList alist=new java.util.ArrayList();
    // Every authenticated user gets this role, even when the user entry cannot be found.
    alist.add("Domain Users");
    Attributes attr=getUser(ctx, username);
    if (attr!=null) {
      Attribute a=attr.get("memberOf");
      if (a!=null) {
        NamingEnumeration ne=a.getAll();
        while (ne.hasMore()) {
          String s=(String)ne.next();
          if (s!=null) {
            alist.add(getGroupName(s));
          }
        }
        ne.close();
      }
    } else {
      if (debug) System.out.println("User not found");
    }
    return alist;
  }

  private final DirContext createContext(String username, String password) throws NamingException {
    Hashtable env=new Hashtable();
    env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(javax.naming.Context.PROVIDER_URL, "ldap://"+connectionServer+':'+connectionPort);
    env.put(javax.naming.Context.SECURITY_AUTHENTICATION, "simple");
    // Binding as user@domain is what verifies the password: InitialDirContext throws
    // AuthenticationException when the directory rejects the credentials.
    env.put(javax.naming.Context.SECURITY_PRINCIPAL, username+'@'+connectionDomain);
    env.put(javax.naming.Context.SECURITY_CREDENTIALS, password);
    return new InitialDirContext(env);
  }

  public final Principal authenticate(String username, String credentials) {    
    if ((username==null) || (username.equals(""))) {
      return null;
    }
    if ((credentials==null) || (credentials.equals(""))) {
      return null;
    }
    GenericPrincipal p=getPrincipal(username);
    // A cached principal whose stored password differs from the one given is discarded, forcing a
    // fresh bind so a changed password is checked against the directory.
    if (p!=null && !p.getPassword().equals(credentials)) {
      // A cached principal is only reused for the same password
      if (credentials==null) return null;
      p=null;
    }
    if (p==null) {
      try {
        try {
          if (debug) System.out.println("Trying to log in: "+username);
          DirContext ctx=createContext(username, credentials);
          if (debug) System.out.println("Success logging in: "+username);
          // Roles are read with the user's own bound context, so the search runs with that user's
          // directory rights.
          ArrayList alist=getRoles(ctx, username);
          ctx.close();
          if (debug) System.out.println(username+".roles="+alist);
          // The principal keeps the name as typed, while the cache key is its lower-cased form.
          p = new GenericPrincipal(username, credentials, alist);
          putPrincipal(p);
        } catch (AuthenticationException e) {         
          if (debug) { 
            System.out.println("Authenticate failed for "+username);
            e.printStackTrace();
          }
        }
      } catch (NamingException e) {
        // Any other directory error, such as an unreachable server, is printed and also yields
        // null.
        e.printStackTrace();
      }
    }
    return p;
  }

  public final Principal authenticate(String username, String digest, String nonce, String nc, String cnonce, String qop, String realm, String md5a2) {    
    // Digest authentication not supported
    return null;
  }

  public final Principal authenticate(X509Certificate[] certs) {    
    // Cert authentication not supported
    return null;
  }

  public final Principal authenticate(String username, byte[] credentials) {    
    // Bytes are decoded with the platform default charset before the password check.
    return authenticate(username, new String(credentials));
  }

  public Principal authenticate(GSSContext gssContext, boolean storeCred) {    
    // GSS authentication not supported
    return null;
  }

  public void backgroundProcess() {
  }
  
  public boolean hasRole(Wrapper wrapper, Principal principal, String role) {
    return false;
  }

  public final boolean hasRole(Principal principal, String role) {
    // The principal must be a GenericPrincipal, such as those this realm creates, or the cast
    // throws ClassCastException.
    GenericPrincipal gp=(GenericPrincipal)principal;
    return gp.hasRole(role);
  }
  
  public SecurityConstraint[] findSecurityConstraints(Request request, Context context) {
    return new SecurityConstraint[0];
  }

  public boolean hasResourcePermission(Request request, Response response, SecurityConstraint[] securityConstraints, Context context) throws IOException {
    return false;
  }

  public boolean hasUserDataPermission(Request request, Response response, SecurityConstraint[] securityConstraints) throws IOException {
    return false;
  }

  public final void removePropertyChangeListener(PropertyChangeListener listener) {
  }

  public final void addPropertyChangeListener(PropertyChangeListener listener) {
  }
}
