/*
 * Provides the JAX-WS Service from which a BirdAuthentication proxy is obtained. The WSDL location
 * is fixed once at class load, while the other constructor takes any URL the caller supplies. Both
 * port getters build a proxy for the same port name, one of them with extra WebServiceFeature
 * settings.
 */
package is.meldetix.bird.jaas.security.client;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "BirdAuthenticationService",
                  wsdlLocation = "http://localhost:8080/mgb/services/Authentication?wsdl",
                  targetNamespace = "http://security.bird.meldetix.is/")
public class BirdAuthenticationService extends Service
{

    private static final URL BIRDAUTHENTICATIONSERVICE_WSDL_LOCATION;

    private final static QName BIRDAUTHENTICATIONSERVICE_QNAME = new QName("http://security.bird.meldetix.is/", "BirdAuthenticationService");
    private final static Logger logger = Logger.getLogger(is.meldetix.bird.jaas.security.client.BirdAuthenticationService.class.getName());

    static {
        URL url = null;
        try {
            URL baseUrl;
            baseUrl = is.meldetix.bird.jaas.security.client.BirdAuthenticationService.class.getResource(".");
            // The second argument is an absolute URL, so the class-relative base is ignored and
            // the result is that URL itself; if creation fails the location stays null and only
            // warnings are logged.
            url = new URL(baseUrl, "http://localhost:8080/mgb/services/Authentication?wsdl");
        } catch (MalformedURLException e) {
            logger.warning("Failed to create URL for the wsdl Location: 'http://localhost:8080/mgb/services/Authentication?wsdl', retrying as a local file");
            logger.warning(e.getMessage());
        }
        BIRDAUTHENTICATIONSERVICE_WSDL_LOCATION = url;
    }

    public BirdAuthenticationService(URL wsdlLocation) {
        super(wsdlLocation, BIRDAUTHENTICATIONSERVICE_QNAME);
    }

    /**
     * Relies on the location resolved in the static block; if that stayed null, no WSDL location
     * is passed to the Service.
     */
    public BirdAuthenticationService() {
        super(BIRDAUTHENTICATIONSERVICE_WSDL_LOCATION, BIRDAUTHENTICATIONSERVICE_QNAME);
    }

    @WebEndpoint(name = "BirdAuthenticationPort")
    public BirdAuthentication getBirdAuthenticationPort() {
        return super.getPort(new QName("http://security.bird.meldetix.is/", "BirdAuthenticationPort"), BirdAuthentication.class);
    }

    @WebEndpoint(name = "BirdAuthenticationPort")
    public BirdAuthentication getBirdAuthenticationPort(WebServiceFeature... features) {
        return super.getPort(new QName("http://security.bird.meldetix.is/", "BirdAuthenticationPort"), BirdAuthentication.class, features);
    }

}
