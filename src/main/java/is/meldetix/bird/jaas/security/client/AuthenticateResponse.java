/*
 * JAXB wrapper for the authenticate operation's reply, binding its single return element directly
 * to a BirdUserPrincipal field through field access, with getter and setter for callers.
 */
package is.meldetix.bird.jaas.security.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "authenticateResponse", propOrder = {
    "_return"
})

public class AuthenticateResponse {

    @XmlElement(name = "return")
    protected BirdUserPrincipal _return;

    
    public BirdUserPrincipal getReturn() {
        return _return;
    }

    
    public void setReturn(BirdUserPrincipal _return) {
        this._return = _return;
    }

}
