package is.meldetix.bird;

import is.meldetix.bird.jaas.security.BirdUserPrincipal;

import java.security.Principal;
import java.util.Iterator;

public class DefaultRealm implements Realm {

    protected BirdSession session;
    /**
     * Roles reported by getRoles; callers receive this array itself, not a copy.
     */
    protected String[] roles = {"editor","designer","administrator"};

    public void setSession(BirdSession session) {
        this.session = session;
    }

    public String[] getRoles() {
        return roles;
    }

    public String getInfo() {
        return "DefaultRealm/1.0";
    }

    /**
     * Always returns null, so this realm never authenticates anyone.
     */
    public java.security.Principal authenticate(String username, String credentials) {
        return null;
    }

    /** Return <code>true</code> if the specified Principal has been assigned
     * the specified security role, by assignment to the corresponding
     * security attribute of the user who is represented by this Principal.
     *
     * @param principal Principal for whom the role is to be checked
     * @param role Security role to be checked
     */
    public final boolean hasRole(Principal principal, String role) {
        // Bird principals are matched case-insensitively, e.g. "Editor" matches "editor".
        if( principal instanceof BirdUserPrincipal ) {
            BirdUserPrincipal bp = (BirdUserPrincipal)principal;
            Iterator it = bp.getRoles().iterator();
            while( it.hasNext() ) {
	            String rolename = (String)it.next();
	            if( role.equalsIgnoreCase(rolename) ) return true;
	        }
            return false;
        } else {
            // Any other principal is cast to GenericPrincipal, whose check is case-sensitive;
            // another Principal type throws ClassCastException and null falls through to a
            // NullPointerException.
            GenericPrincipal p = (GenericPrincipal)principal;
            return p.hasRole(role);
        }
    }

}
