/*
 * Holds a signed-in user's identity, contact details, locale, roles and how the user
 * authenticated, as a serializable IBirdUserPrincipal. Every property is a plain getter and setter
 * pair with no checks. Equality and the hash rest on the name alone, so two principals with the
 * same name but different user ids, roles or flags compare equal and share a hash code.
 */
package is.meldetix.bird.jaas.security;

import is.meldetix.bird.jaas.IBirdUserPrincipal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BirdUserPrincipal implements IBirdUserPrincipal, Serializable{

    private static final long serialVersionUID = 1L;
    private String userId;
    private String fullName;
    private String name;
    private String email;
    private String locale;
    /**
     * Starts as an empty list, and setRoles keeps it non-null, so getRoles never returns null.
     */
    private List roles = new ArrayList();
    private boolean certificateAuthentication;
    private boolean directoryAuthentication;

    public BirdUserPrincipal(){
    }

    @Override
    public String getUserId(){
        return userId;
    }

    @Override
    public void setUserId(String id){
        userId = id;
    }

    @Override
    public String getFullName(){
        return fullName;
    }

    @Override
    public void setFullName(String fullName){
        this.fullName = fullName;
    }

    @Override
    public String getName(){
        return name;
    }

    @Override
    public void setName(String username){
        name = username;
    }

    @Override
    public String getEmail(){
        return email;
    }

    @Override
    public void setEmail(String email){
        this.email = email;
    }

    @Override
    public void setLocale(String locale){
        this.locale = locale;
    }

    @Override
    public String getLocale(){
        return locale;
    }

    @Override
    public List getRoles(){
        // The list itself is returned, so a caller that adds or removes a role changes this
        // principal.
        return roles;
    }

    @Override
    public void setRoles(List roles){
        // A null list is replaced by a new empty one to keep roles non-null.
        this.roles = roles == null ? new ArrayList() : roles;
    }

    @Override
    public boolean isCertificateAuthentication(){
        return certificateAuthentication;
    }

    @Override
    public void setCertificateAuthentication(boolean certificateAuthentication){
        this.certificateAuthentication = certificateAuthentication;
    }

    @Override
    public boolean isDirectoryAuthentication(){
        return directoryAuthentication;
    }

    @Override
    public void setDirectoryAuthentication(boolean directoryAuthentication){
        this.directoryAuthentication = directoryAuthentication;
    }

    @Override
    public String toString(){
        return "Bird User: " + name;
    }

    @Override
    public boolean equals(Object obj){
        if(this == obj){
            return true;
        }
        // Only this class and its subclasses can be equal; the client package's class of the same
        // name never is.
        if(!(obj instanceof BirdUserPrincipal)){
            return false;
        }
        String other = ((BirdUserPrincipal) obj).name;
        // Two principals whose names are both null count as equal.
        return name == null ? other == null : name.equals(other);
    }

    @Override
    public int hashCode(){
        // Matches equals: a null name hashes to 0, and any other name to its String hash.
        return name == null ? 0 : name.hashCode();
    }

}
