/*
 * JAXB registry that makes an empty AuthenticateResponse or BirdUserPrincipal of this client
 * package on request.
 */
package is.meldetix.bird.jaas.security.client;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public AuthenticateResponse createAuthenticateResponse() {
        return new AuthenticateResponse();
    }

    public BirdUserPrincipal createBirdUserPrincipal() {
        return new BirdUserPrincipal();
    }

}
