/*
 * Exposes a SOAP operation that checks a username and password against the realm held by the
 * BirdEngine singleton. It returns a BirdUserPrincipal carrying the realm principal's name, user
 * id and roles, or null when the realm gives no usable GenericPrincipal.
 */
package is.meldetix.bird.security;

import is.meldetix.bird.BirdEngine;
import is.meldetix.bird.GenericPrincipal;
import is.meldetix.bird.Realm;
import is.meldetix.bird.jaas.security.BirdUserPrincipal;

import java.security.Principal;

import javax.annotation.Resource;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.servlet.ServletContext;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

@WebService
public class BirdAuthentication 
{
  /**
   * Injected by the container; authenticate reads the message context and any caller principal
   * from it.
   */
  @Resource(type=Object.class)
  protected WebServiceContext wsContext;

  @WebMethod(operationName="authenticate")
  public BirdUserPrincipal authenticate(@WebParam(name="username") String username,
                                        @WebParam(name="password") String password)
  {
    BirdEngine engine = BirdEngine.getInstance();
    is.meldetix.log.Log log = engine.getLog();
    BirdUserPrincipal principal = null;

    MessageContext mc = null;
    ServletContext ctx= null;
    try {
      mc  = wsContext.getMessageContext();
      ctx = (ServletContext) mc.get (MessageContext.SERVLET_CONTEXT);
    } catch (Exception ex) { log.error(ex.getMessage()); }

    // An already-authenticated caller is only logged; the credentials are still checked.
    Principal curr = wsContext.getUserPrincipal();
    if (curr != null)
      log.error("Pricipal already available: "+curr.getName());

    Realm realm = engine.getRealm();
    Principal p = realm.authenticate(username, password);
    GenericPrincipal gp = null;
    // A null from the realm casts to null, and a principal of another class fails the cast and is
    // logged; either way gp stays null and null is returned.
    try { gp = (GenericPrincipal) p; } 
    catch (Exception ex) { log.error("Realm: "+realm.getInfo()+" must return a valid is.bird.meldetix.GenericPrincipal"); }

    if (gp != null) {
      principal = new BirdUserPrincipal();
      principal.setName(gp.getName());
      principal.setUserId(gp.getUserId());
      for (String role : gp.getRoles())
        principal.getRoles().add(role);
    }
    return principal;
  }
}
