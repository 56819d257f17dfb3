/*
 * Authenticates a user against an LDAP directory. A service account searches for the user by name,
 * a second bind with the found DN and the given password checks the password, and a group search
 * turns each matching entry's cn into a role. login stores the result in currentUser, and commit
 * adds that user and one role principal per distinct role to the Subject. initialize must run
 * first, since it requires and reads every directory option.
 */
package is.meldetix.bird.jaas.security;

import is.meldetix.bird.jaas.IBirdRolePrincipal;
import is.meldetix.bird.jaas.IBirdUserPrincipal;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class ActiveDirectoryLoginModule extends AbstractLoginModule implements LoginModule {

    private String directory;
    private String baseDn;
    private String searchBindDn;
    private String searchBindPassword;
    /**
     * Format string whose %s receives the escaped username, e.g. "(sAMAccountName=%s)".
     */
    private String searchFilter;
    /**
     * Format string whose %s receives the escaped DN of the found user.
     */
    private String groupSearchFilter;
    /**
     * When true, "citizen" is appended to the roles of every authenticated directory user.
     */
    private boolean attachCitizenRole = false;

    @Override
	public void initialize(Subject sub, CallbackHandler handler,
			Map state, Map opts) {
		super.initialize(sub, handler, state, opts);
		// Every key must be present or a RuntimeException, not a LoginException, stops
		// initialization.
		String[] keys = {"directory", "base-dn", "search-bind-dn", "search-bind-password", "search-filter", "group-search-filter", "add-citizenrole"};
        for(String key : keys){
        	if(!options.containsKey(key)){
        		throw new RuntimeException("Jaas config option: " + key + " is missing.  Cannot continue.");
        	}
        }
		this.directory = (String)options.get("directory");
		this.baseDn = (String)options.get("base-dn");
		this.searchBindDn = (String)options.get("search-bind-dn");
		this.searchBindPassword = (String)options.get("search-bind-password");
		this.searchFilter = (String)options.get("search-filter");
		this.groupSearchFilter = (String)options.get("group-search-filter");
		// Only the exact string "true" enables the extra role; any other value disables it.
		this.attachCitizenRole = (options.get("add-citizenrole").equals("true") ? true : false);
	}



    @Override
    public boolean commit() throws LoginException{
        debug(getClass().getName() + " Commit");
        // commit depends on a successful login having set currentUser.
        if(currentUser == null){
            throw new LoginException("No user to commit");
        }
        try{
            subject.getPrincipals().add(currentUser);
            // The raw roles list is read as Strings; any other element type fails with a
            // ClassCastException, which is rethrown below as a LoginException.
            Iterator<String> it = currentUser.getRoles().iterator();
            while(it.hasNext()){
                IBirdRolePrincipal birdRole = new BirdRolePrincipal(it.next());
                // The contains check skips a role that is already present, e.g. citizen coming
                // both from a group and from the add-citizenrole option.
                if(!subject.getPrincipals().contains(birdRole)){
                    subject.getPrincipals().add(birdRole);
                    debug("Adding role: " + birdRole.getName());
                }
            }
            debug(getClass().getName() + " Commit finished");
            return true;
        }catch(Exception ex){
            throw new LoginException(ex.getMessage());
        }

    }

    @Override
    public boolean login() throws LoginException{
        debug(getClass().getName() + " login");
        Callback[] callbacks = new Callback[2];
        callbacks[0] = new NameCallback("login");
        // The second argument turns echo on for handlers that display the input.
        callbacks[1] = new PasswordCallback("password", true);
        try{
            callbackHandler.handle(callbacks);
            String name = ((NameCallback) callbacks[0]).getName();
            // A null password makes String.valueOf throw a NullPointerException, which the last
            // catch turns into a LoginException.
            String password = String.valueOf(((PasswordCallback) callbacks[1]).getPassword());
            debug("user: " + name);
            debug("Launching active directory authentication");

            // Null covers both a user who was not found and a wrong password; a NamingException
            // from the searches reaches the generic catch.
            currentUser = ldapAuthenticate(name, password);
            if(currentUser == null){
                debug("Authentication failed. User: " + name);
                throw new LoginException("Authentication failed");
            }

            if(currentUser.getRoles() == null || currentUser.getRoles().size() == 0){
                throw new LoginException("Authentication failed: No roles are assigned to user");
            }

            debug("User has been set - Login Succeded");
            return true;
        }catch(IOException ex){
            throw new LoginException(ex.getMessage());
        }catch(UnsupportedCallbackException ex){
            throw new LoginException(ex.getMessage());
        }catch(LoginException ex){
            throw ex;
        }catch(Exception ex){
            throw new LoginException(ex.getMessage());
        }
    }

    private IBirdUserPrincipal ldapAuthenticate(String username, String password) throws NamingException {
        LdapContext ctx = null;
        BirdUserPrincipal principal = null;
        try{

            // Escaping keeps the username a literal value: with filter "(sAMAccountName=%s)" the
            // name "a*" becomes "(sAMAccountName=a\2a)" instead of a wildcard.
            String userFilter = String.format(searchFilter, escapeFilterValue(username));
            ctx = createContext();

            // Clears any request controls on the context before searching.
            ctx.setRequestControls(null);
            String commonName = "";
            String distinguishedName = "";

            debug("Base DN: " + baseDn);
            debug("Search filter: " + userFilter);

            NamingEnumeration<?> namingEnum = ctx.search(baseDn, userFilter, getSimpleSearchControls());
            // Only the first match is used; any further entries for the same filter are ignored.
            if (namingEnum.hasMore()) {
                SearchResult result = (SearchResult) namingEnum.next();
                Attributes attrs = result.getAttributes();
                commonName = attrs.get("cn").get().toString();
                distinguishedName = attrs.get("distinguishedName").get().toString();
                debug("Found user in directory, trying authentication for: " + distinguishedName);
                // The password is checked by binding as the found DN, not by comparing attributes.
                if(authenticateUser(distinguishedName, password)){
                    debug("User " + commonName + " was authenticated");
                    principal = new BirdUserPrincipal();
                    principal.setName(username);
                    principal.setFullName(commonName);
                    principal.setDirectoryAuthentication(true);
                    principal.setCertificateAuthentication(false);

                    Attribute email = attrs.get("mail");
                    if(email != null){
                        String emailAddress = email.get().toString();
                        debug("Got mail entry: " + emailAddress);
                        principal.setEmail(emailAddress);
                    }else{
                        debug("No mail entry was provided");
                    }

                }
            }
            // Closed before the variable is reused for the group search.
            namingEnum.close();
            // Groups are looked up only for an authenticated user, so a failed bind returns null
            // without a second search.
            if(principal != null){
                // DNs may contain parentheses, e.g. CN=Lee (IT) becomes CN=Lee \28IT\29, which
                // keeps the group filter well formed.
                String groupSearch = String.format(groupSearchFilter, escapeFilterValue(distinguishedName));
                namingEnum = ctx.search(baseDn, groupSearch, getSimpleSearchControls());
                while(namingEnum.hasMore()){
                    SearchResult result = (SearchResult) namingEnum.next();
                    Attributes attrs = result.getAttributes();
                    String roleName = attrs.get("cn").get().toString();
                    // Groups with an empty cn are skipped.
                    if(roleName != null && !roleName.equals("")){
                        debug("[" + commonName + "] Adding user role: " + roleName);
                        principal.getRoles().add(new String(roleName));
                    }
                }
                namingEnum.close();

                // Added after the directory groups, so the list can hold citizen twice if a group
                // has that name.
                if(this.attachCitizenRole){
                	principal.getRoles().add("citizen");
                }
            }

            return principal;
        }catch(ClassCastException ex){
            ex.printStackTrace();
            throw ex;
        }finally{
            // The service-account context is closed on every path, including failed searches.
            if(ctx != null)
                ctx.close();
        }
    }

    //Escapes the characters that have a special meaning in an LDAP search filter (RFC 4515)
    private static String escapeFilterValue(String value){
        // Null passes through, and String.format then writes the word null into the filter.
        if(value == null){
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Each of the five special characters becomes a backslash and two hex digits, e.g. "a(b"
        // becomes "a\28b"; every other character is copied unchanged.
        for(char c : value.toCharArray()){
            switch(c){
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    private boolean authenticateUser(String distinguishedName, String password){
        //A simple bind with a name and an empty password is an unauthenticated bind, which a directory lets succeed
        if(password == null || password.length() == 0){
            return false;
        }
        try{
            // A successful bind is the whole check, so the context is closed at once.
            LdapContext ctx = tryAuthentication(distinguishedName, password);
            ctx.close();
            return true;
        }catch(NamingException ex){

        }
        return false;
    }

    private LdapContext tryAuthentication(String bindDN, String bindPassword) throws NamingException {
        Hashtable<String, String> env = new Hashtable<String, String>();

        // Uses the JDK's built-in LDAP provider.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, directory);
        // An ldaps URL also sets the security protocol to ssl.
        if (directory.startsWith("ldaps")) {
          env.put(Context.SECURITY_PROTOCOL, "ssl");
        }
        env.put(Context.SECURITY_PRINCIPAL, bindDN);
        env.put(Context.SECURITY_CREDENTIALS, bindPassword);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        // Constructing the context performs the bind, so wrong credentials throw here.
        return new InitialLdapContext(env, null);
    }

    private LdapContext createContext() throws NamingException {
        Hashtable<String, String> env = new Hashtable<String, String>();

        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, directory);
        if (directory.startsWith("ldaps")) {
          env.put(Context.SECURITY_PROTOCOL, "ssl");
        }
        env.put(Context.SECURITY_PRINCIPAL, searchBindDn);
        env.put(Context.SECURITY_CREDENTIALS, searchBindPassword);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");

        // Connection pooling applies only to this service-account context, not to the per-user
        // binds.
        env.put( "com.sun.jndi.ldap.connect.pool", "true" );
        // Referrals returned by the directory are followed automatically.
        env.put(Context.REFERRAL, "follow");

        return new InitialLdapContext(env, null);
    }

    private SearchControls getSimpleSearchControls() {
        SearchControls searchControls = new SearchControls();
        // Subtree scope searches baseDn and every entry below it.
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        searchControls.setDerefLinkFlag(false);
        // The limit is in milliseconds, so 30000 gives each search 30 seconds.
        searchControls.setTimeLimit(30000);
        return searchControls;
    }
}
