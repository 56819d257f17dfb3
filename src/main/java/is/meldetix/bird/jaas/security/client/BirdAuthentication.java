/*
 * Declares the JAX-WS client port for the authentication service: one operation sends a username
 * and password wrapped in an authenticate element and gets back a BirdUserPrincipal unwrapped from
 * authenticateResponse.
 */
package is.meldetix.bird.jaas.security.client;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Action;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(targetNamespace = "http://security.bird.meldetix.is/", name = "BirdAuthentication")
@XmlSeeAlso({
    ObjectFactory.class
})
public interface BirdAuthentication {


    // Parameters and result use an empty namespace, so their elements are unqualified inside
    // wrapper elements that live in the service namespace.
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "authenticate", targetNamespace = "http://security.bird.meldetix.is/", className = "is.meldetix.bird.jaas.security.client.Authenticate")
    @WebMethod
    @ResponseWrapper(localName = "authenticateResponse", targetNamespace = "http://security.bird.meldetix.is/", className = "is.meldetix.bird.jaas.security.client.AuthenticateResponse")
    @Action(input = "http://security.bird.meldetix.is/BirdAuthentication/authenticateRequest", output = "http://security.bird.meldetix.is/BirdAuthentication/authenticateResponse")
    public BirdUserPrincipal authenticate(
        @WebParam(name = "username", targetNamespace = "")
        java.lang.String username,
        @WebParam(name = "password", targetNamespace = "")
        java.lang.String password);

}
