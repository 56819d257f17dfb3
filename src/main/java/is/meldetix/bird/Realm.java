/*
 * Contract for an authentication source bound to a session: checks credentials, role membership,
 * and lists roles.
 */
package is.meldetix.bird;

import java.security.Principal;

public interface Realm
{

public void setSession(BirdSession session);

public String getInfo();

public Principal authenticate(String username,String credentials);

public boolean hasRole(Principal principal,String role);

public String[] getRoles();

}
