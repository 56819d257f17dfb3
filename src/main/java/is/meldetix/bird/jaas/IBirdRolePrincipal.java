/*
 * Marks role principals for a Subject, redeclaring Principal's name, text and equality methods
 * without adding members.
 */
package is.meldetix.bird.jaas;

import java.security.Principal;

public interface IBirdRolePrincipal extends Principal{

    @Override
    public String getName();

    @Override
    public String toString();

    @Override
    public boolean equals(Object o);

    @Override
    public int hashCode();

}
