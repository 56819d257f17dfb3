/*
 * Checks users with SQL queries named by realm.* session parameters. Each call opens its own
 * connection, from the realm.* settings when realm.driver is set and otherwise from the session
 * database, and closes it in finally.
 */
package is.meldetix.bird;

import is.meldetix.sql.SQLUtil;
import is.meldetix.util.ArrayListEx;

import java.security.MessageDigest;
import java.security.Principal;
import java.sql.Connection;
import java.util.Properties;

/**
* SQL Authentication realm.
*/
public class SQLRealm extends DefaultRealm
{

public String getInfo()
{
  return "SQLRealm/1.0";
}

/**
  * Get roles.
*/
public final String[] getRoles()
{
  // Runs realm.sql_all_roles; any failure is printed and null returned.
  String [] roles = null;
  try
  {
    Properties p = session.getParameters();
    String d = p.getProperty("realm.driver");
    Connection c;
    if(d == null)
      c = session.getDatabase().connect();
    else
      c = SQLUtil.connect("realm.",p);

    try
    {
      roles = SQLUtil.getStrings(c,p.getProperty("realm.sql_all_roles"));
    }
    finally
    {
      c.close();
    }
  }
  catch (Exception e)
  {
    e.printStackTrace();
  }
  return roles;
}

/**
 * Compares the UTF-8 bytes of the stored password from realm.sql_password with the credentials via
 * MessageDigest.isEqual; a match loads roles with realm.sql_user_roles. A missing user, mismatch,
 * null credentials or exception returns null.
 */
public final Principal authenticate(String username, String credentials)
{
  try
  {
    Properties p = session.getParameters();
    String d = p.getProperty("realm.driver");
    Connection c;
    if(d == null)
      c = session.getDatabase().connect();
    else
      c = SQLUtil.connect("realm.",p);

    try
    {
      String password = SQLUtil.getString(c,p.getProperty("realm.sql_password"),username);

      if(password != null && credentials != null
         && MessageDigest.isEqual(password.getBytes("UTF-8"),credentials.getBytes("UTF-8")))
      {
        String roles[] = SQLUtil.getStrings(c,p.getProperty("realm.sql_user_roles"),username);
        ArrayListEx list = new ArrayListEx(roles);
        return (new GenericPrincipal(username,password,list));
      }
    }
    finally
    {
      c.close();
    }
  }
  catch (Exception e)
  {
    e.printStackTrace();
  }
  return null;
}

}
