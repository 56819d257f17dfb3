/*
 * Describes a logged-in user as a mutable principal: login modules fill in name, full name, email,
 * roles and how the user authenticated, and commit then puts it into the Subject along with one
 * role principal per role.
 */
package is.meldetix.bird.jaas;

import java.security.Principal;
import java.util.List;

//This object is stored into the principal set of the Subject in a successful authentication
public interface IBirdUserPrincipal extends Principal{

    String getUserId();

    void setUserId(String id);

    String getFullName();

    void setFullName(String fullName);

    @Override
    String getName();

    void setName(String username);

    String getEmail();

    void setEmail(String email);

    void setLocale(String locale);

    String getLocale();

    /**
     * Callers iterate this raw list as String role names, and some add to it, so it must not be
     * null.
     */
    List getRoles();

    void setRoles(List roles);

    boolean isCertificateAuthentication();

    void setCertificateAuthentication(boolean certificateAuthentication);

    boolean isDirectoryAuthentication();

    void setDirectoryAuthentication(boolean directoryAuthentication);

    @Override
    String toString();

    @Override
    public boolean equals(Object obj);

    @Override
    public int hashCode();

}
