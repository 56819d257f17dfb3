package is.meldetix.bird;

import java.security.Principal;
import java.util.Arrays;
import java.util.List;

/**
 * Generic principal.
 */
public class GenericPrincipal implements Principal {

    protected String userId;
    protected String name;
    protected String password;
    protected String[] roles;

    /**
     * Creates a GenericPrincipal with the given roles.
     *
     * @param name User name
     * @param password User password
     * @param roles Roles of the user
     */
    public GenericPrincipal(String name, String password, List roles) {
        this.name = name;
        this.password = password;
        this.roles = new String[roles.size()];
        // The roles are copied, so later changes to the list do not change this principal.
        this.roles = (String[])roles.toArray(this.roles);
        // Sorted so hasRole can binary search; roles must not be reassigned unsorted.
        if( this.roles.length > 0 ) Arrays.sort(this.roles);
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** Return the name for this Principal.
     */
    public String getName() {
        return name;
    }

    /** Return the authentication credentials that were submitted
     * for this Principal.
     */
    public String getPassword() {
        return password;
    }

    /** Return the roles associated with this Principal.
     */
    public String[] getRoles() {
        return roles;
    }

    /** Return <code>true</code> if this Principal is in the specified Role,
     * otherwise return <code>false</code>.
     *
     * @param role Role to be checked
     */
    public boolean hasRole(String role) {
        // Exact, case-sensitive match; relies on the array sorted in the constructor.
        return Arrays.binarySearch(roles, role)>=0;
    }

    /** Return a String representation of this Principal
     */
    public String toString() {
        StringBuffer s = new StringBuffer(128);
        s.append("name=");
        s.append(name);
        s.append(" roles=[");
        // The password is left out of the string form.
        for(int i=0; i<roles.length; ++i) {
            if( i != 0 ) s.append(',');
            s.append( roles[i] );
        }
        s.append(']');
        return s.toString();
    }

}
