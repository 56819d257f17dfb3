/*
 * Role principal identified only by its role name, so two instances with the same name are equal
 * and hash alike, which lets the contains checks in commit find roles already present.
 */
package is.meldetix.bird.jaas.security;

import is.meldetix.bird.jaas.IBirdRolePrincipal;

import java.io.Serializable;

public class BirdRolePrincipal implements IBirdRolePrincipal, Serializable{

    private String rolename;
    private static final long serialVersionUID = 1570266570876386162L;

    public BirdRolePrincipal(String name){
        rolename = name;
    }

    @Override
    public String getName(){
        return rolename;
    }

    @Override
    public boolean equals(Object obj){
        if(this == obj){
            return true;
        }
        // The instanceof test lets subclasses compare equal by name too.
        if(!(obj instanceof BirdRolePrincipal)){
            return false;
        }
        String other = ((BirdRolePrincipal) obj).rolename;
        // Two null role names compare equal.
        return rolename == null ? other == null : rolename.equals(other);
    }

    @Override
    public int hashCode(){
        // Agrees with equals for non-null names; a null name throws here.
        return rolename.hashCode();
    }

    @Override
    public String toString(){
        return "Bird Principal: " + rolename;
    }
    
}
