package is.meldetix.bird.jaas.security.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "birdUserPrincipal", propOrder = {
    "certificateAuthentication",
    "directoryAuthentication",
    "email",
    "fullName",
    "locale",
    "name",
    "roles",
    "userId"
})

public class BirdUserPrincipal {

    protected boolean certificateAuthentication;
    protected boolean directoryAuthentication;
    protected String email;
    protected String fullName;
    protected String locale;
    protected String name;
    @XmlElement(nillable = true)
    protected List<Object> roles;
    protected String userId;


    public boolean isCertificateAuthentication() {
        return certificateAuthentication;
    }

    public boolean isDirectoryAuthentication() {
        return directoryAuthentication;
    }

    public String getEmail() {
        return email;
    }

    public String getFullName() {
        return fullName;
    }

    public String getLocale() {
        return locale;
    }

    public String getName() {
        return name;
    }

    public List<Object> getRoles() {
        if (roles == null) {
            roles = new ArrayList<Object>();
        }
        return this.roles;
    }

    public String getUserId() {
        return userId;
    }

}
