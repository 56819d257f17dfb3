package is.meldetix.bird.jaas.callback;

import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.callback.NameCallback;

//Carries the subject of a client certificate. The container's callback handler fills it as any
//NameCallback: setName gets the subject's distinguished name (X.500 name), for instance
//"CN=Jon Jonsson, SERIALNUMBER=1234567890, C=IS". populateValues() then reads the parts of it.
public class CertificateSubjectCallback extends NameCallback{

    private static final long serialVersionUID = 1L;
    private String commonName; //CN: the holder's name
    private String userName; //SERIALNUMBER: the holder's identity number, used as the user name
    private String country; //C
    private boolean valid = false;

    public CertificateSubjectCallback(String prompt){
        super(prompt);
    }

    //Valid when the name is a distinguished name with a common name; where an attribute occurs
    //more than once, the most specific (leftmost) value is kept
    public void populateValues(){
        // Every result is reset first, so a missing or malformed name never leaves values from an
        // earlier call.
        commonName = null;
        userName = null;
        country = null;
        valid = false;
        if(getName() == null){
            return;
        }
        try{
            // getRdns() lists RDNs from right to left, so a later value overwrites an earlier one
            // and the leftmost wins. For "CN=A, OU=B, CN=C" the loop sees CN=C, then CN=A, leaving
            // A.
            for(Rdn rdn : new LdapName(getName()).getRdns()){
                // A multi-valued RDN such as CN=A+SERIALNUMBER=1 yields both attributes in one
                // step.
                Attributes attrs = rdn.toAttributes();
                commonName = value(attrs.get("CN"), commonName);
                userName = value(attrs.get("SERIALNUMBER"), userName);
                country = value(attrs.get("C"), country);
            }
        }catch(InvalidNameException ex){
            // A malformed name leaves every value null and valid false.
            return;
        }
        // Only the common name decides validity; userName and country may still be null on a valid
        // subject.
        valid = commonName != null && !"".equals(commonName);
    }

    /**
     * Keeps the older value when the attribute is absent or its value cannot be read. Only the
     * first value of a multi-valued attribute is used.
     */
    private static String value(Attribute attr, String old){
        if(attr == null){
            return old;
        }
        try{
            return attr.get().toString();
        }catch(NamingException ex){
            return old;
        }
    }

    public boolean isValid(){
        return valid;
    }

    public String getCommonName(){
        return commonName;
    }

    public String getUserName(){
        return userName;
    }

    public String getCountry(){
        return country;
    }

}
