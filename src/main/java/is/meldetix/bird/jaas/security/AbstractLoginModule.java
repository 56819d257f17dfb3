/*
 * Base for the JAAS login modules: initialize stores the subject, callback handler, shared state
 * and options, then reads the service URL and debug flag from the options. Subclasses override
 * login and commit, which only throw here, and use currentUser to carry the authenticated user
 * from login to commit. logout strips user principals from the subject and abort does nothing.
 * birdAuthenticate checks a username and password through a web service at the configured
 * endpoint.
 */
package is.meldetix.bird.jaas.security;

import is.meldetix.bird.jaas.IBirdUserPrincipal;
import is.meldetix.bird.jaas.security.client.BirdAuthentication;
import is.meldetix.bird.jaas.security.client.BirdAuthenticationService;

import java.net.URL;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.xml.ws.BindingProvider;

import org.apache.log4j.Logger;

public abstract class AbstractLoginModule implements LoginModule{

    private static final Logger logger = Logger.getLogger(AbstractLoginModule.class);

    protected String jaasConfigFile;
    protected String jaasPolicyFile;

    protected CallbackHandler callbackHandler;
    protected Subject subject;
    protected Map sharedState;
    protected Map options;

    /**
     * Set by a subclass's login and read by its commit; null means no user has been authenticated.
     */
    protected IBirdUserPrincipal currentUser = null;

    /**
     * Read from the "birdLoginService" option and used by birdAuthenticate as the endpoint
     * address.
     */
    protected String birdLoginServiceUrl; //WS Url
    protected boolean debug = false;

    /**
     * Does no cleanup, and under the LoginModule contract a false result tells the login context
     * to ignore this module.
     */
    @Override
    public boolean abort() throws LoginException{
        return false;
    }

    @Override
    public boolean commit() throws LoginException{
        // Always fails, so each concrete module must override commit to add its principals.
        throw new LoginException("Nothing to commit");
    }

    @Override
    public void initialize(Subject sub, CallbackHandler handler, Map state, Map opts){
        subject = sub;
        callbackHandler = handler;
        sharedState = state;
        options = opts;
        // Must come after options is assigned, because setBaseOptions reads it.
        setBaseOptions();
    }

    @Override
    public boolean login() throws LoginException{
        debug(getClass().getName() + " login");
        throw new LoginException("Nothing to login");
    }

    @Override
    public boolean logout() throws LoginException{
        debug(getClass().getName() + " logout");
        try{
            //Find the user principals on the principal set
            Set<IBirdUserPrincipal> principals = subject.getPrincipals(IBirdUserPrincipal.class);
            subject.getPrincipals().removeAll(principals);
            principals = null;
            return true;
        }catch(Exception ex){
            throw new LoginException(ex.getMessage());
        }
    }

    public String getJaasConfigFile(){
        return jaasConfigFile;
    }

    public void setJaasConfigFile(String jaasConfigFile){
        this.jaasConfigFile = jaasConfigFile;
    }

    public String getJaasPolicyFile(){
        return jaasPolicyFile;
    }

    public void setJaasPolicyFile(String jaasPolicyFile){
        this.jaasPolicyFile = jaasPolicyFile;
    }

    private final void setBaseOptions(){
        debug(getClass().getName() + " setBaseOptions");
        // A null options map leaves birdLoginServiceUrl null and debug false.
        if(options != null){
            Object oServiceUrl = options.get("birdLoginService");
            Object oDebug = options.get("debug");
            if(oServiceUrl != null){
                birdLoginServiceUrl = (String) oServiceUrl;
            }
            if(oDebug != null){
                // Only the exact string "true" switches logging on; "TRUE" or a Boolean value
                // leaves debug false.
                this.debug = "true".equals(oDebug);
            }

        }

    }

    protected void debug(String message){
        if(this.debug){
            // Logs at info level with a "### " prefix, and only when the debug option enabled it.
            logger.info("### " + message);
        }
    }

    protected is.meldetix.bird.jaas.security.client.BirdUserPrincipal birdAuthenticate(String username, String password) throws LoginException{
        //Invoke WS
        URL url = AbstractLoginModule.class.getResource("/META-INF/wsdl/Authentication.wsdl");
        BirdAuthenticationService client = new BirdAuthenticationService(url);
        BirdAuthentication proxy = client.getBirdAuthenticationPort();
        debug("Launching endpoint authentication");
        ((BindingProvider) proxy).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, birdLoginServiceUrl);
        debug("WS Login Provider set to: " + birdLoginServiceUrl);
        is.meldetix.bird.jaas.security.client.BirdUserPrincipal bp = proxy.authenticate(username, password);
        // A null reply is treated as rejected credentials and reported with the username.
        if(bp == null){
            logger.info("Authentication failed. User: " + username);
            throw new LoginException("Authentication failed. User: " + username);
        }
        // A user with a null or empty role list is refused even though the service accepted the
        // credentials.
        if(bp.getRoles() == null || bp.getRoles().size() == 0){
            throw new LoginException("Authentication failed: No roles are assigned to user");
        }
        return bp;
    }

}
