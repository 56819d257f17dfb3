/*
 * Logs in a user identified by a client certificate. login asks the callback handler to fill a
 * CertificateSubjectCallback, checks that the data is valid and yields a username, and stores a
 * user with the single role citizen in currentUser. commit then adds that user and its role
 * principals to the Subject, while logout and abort use the base behaviour.
 */
package is.meldetix.bird.jaas.security;

import is.meldetix.bird.jaas.IBirdRolePrincipal;
import is.meldetix.bird.jaas.callback.CertificateSubjectCallback;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class CertificateSubjectLoginModule extends AbstractLoginModule implements LoginModule {

    @Override
    public void initialize(Subject sub, CallbackHandler handler, Map sharedState, Map opts) {
        super.initialize(sub, handler, sharedState, opts);
    }


    @Override
    public boolean commit() throws LoginException {
        debug("Commit");
        // Fails unless login has set currentUser.
        if(currentUser == null){
            throw new LoginException("No user to commit");
        }
        try {
            subject.getPrincipals().add(currentUser);
            // citizen is added unconditionally, and the contains check in the loop then skips the
            // same role from the user's list.
            subject.getPrincipals().add(new BirdRolePrincipal("citizen"));
            Iterator<String> it = currentUser.getRoles().iterator();
            while(it.hasNext()){
                IBirdRolePrincipal birdRole = new BirdRolePrincipal(it.next());
                if(!subject.getPrincipals().contains(birdRole)){
                    subject.getPrincipals().add(birdRole);
                    debug("Adding role: " + birdRole.getName());
                }
            }
            debug("Commit finished for user: " + currentUser.getName());
            return true;
        } catch (Exception ex) {
            throw new LoginException(ex.getMessage());
        }
    }

    @Override
    public boolean login() throws LoginException {
        CertificateSubjectCallback cc = new CertificateSubjectCallback("Name");
        Callback[] callbacks = {cc};
        debug("Certificate login");
        try {
            // Without a handler no certificate data can be obtained, so login fails at once.
            if(callbackHandler == null){
                throw new LoginException("No Callback Handler available!");
            }            
            callbackHandler.handle(callbacks);
            // Called after the handler has filled the callback and before isValid and the getters
            // are read.
            cc.populateValues();
            if(!cc.isValid()){
                throw new LoginException("Data in not from a Certificate or the Certificate is not valid!");
            }
            // Both null and empty usernames are rejected.
            if(cc.getUserName() == null || "".equals(cc.getUserName())){
                throw new LoginException("Could not retrieve sufficient data from certificate");
            }
            debug("Got valid data from Certificate collection");
            debug("Certificate CN: " + cc.getCommonName());
            debug("Certifiacte Name: " + cc.getName());
            debug("Certificate Username: " + cc.getUserName());
            debug("Certificate Country: " + cc.getCountry());            
            
            currentUser = new BirdUserPrincipal();
            currentUser.setName(cc.getUserName());
            // Arrays.asList gives a fixed-size list, so no roles can be added to it later.
            currentUser.setRoles(Arrays.asList(new String[]{"citizen"}));
            // The directory-authentication flag is left unset.
            currentUser.setCertificateAuthentication(true);
            debug("User has been set");
            return true;
        } catch (IOException ex) {
            throw new LoginException(ex.getMessage());
        } catch (UnsupportedCallbackException ex) {
            throw new LoginException(ex.getMessage());
        }
    }

    @Override
    public boolean logout() throws LoginException {
        return super.logout();
    }

    @Override
    public boolean abort() throws LoginException {
        // Returns false without clearing currentUser.
        return super.abort();
    }

}
