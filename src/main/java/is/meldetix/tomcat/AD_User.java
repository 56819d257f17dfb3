/*
 * Holds a cached principal with the time it was cached.
 */
package is.meldetix.tomcat;

import org.apache.catalina.realm.GenericPrincipal;

final class AD_User {
  long t;
  GenericPrincipal p;
  
  AD_User(GenericPrincipal p) {
    this.p=p;
    t=System.currentTimeMillis();
  }
}
