/*
 * Carries a user principal as a web service client receives it through JAXB: only the name and
 * roles, bound from the fields in that order. getRoles creates the list on first use, so it never
 * returns null.
 */
package is.meldetix.bird.jaas.security.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "birdUserPrincipal", propOrder = {
    "name",
    "roles"
})

public class BirdUserPrincipal {

    protected String name;
    @XmlElement(nillable = true)
    protected List<Object> roles;


    public String getName() {
        return name;
    }

    public List<Object> getRoles() {
        if (roles == null) {
            roles = new ArrayList<Object>();
        }
        return this.roles;
    }

}
