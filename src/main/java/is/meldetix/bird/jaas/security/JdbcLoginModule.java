/*
 * Authenticates a JAAS login against user and role tables reached through a DriverManager
 * connection built from module options. login prompts for a name and password, hashes the password
 * with PBKDF2 and looks up a verified, undeleted user. A stored MD5 hash that matches instead is
 * accepted and rewritten in the PBKDF2 form. The user and its role names become currentUser, which
 * commit adds to the Subject together with one role principal per role and a LOGIN history row;
 * initialize must run first, and each database step opens and closes its own connection.
 */
package is.meldetix.bird.jaas.security;

import is.meldetix.bird.jaas.IBirdRolePrincipal;

import java.io.IOException;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * 
 * Jdbc based authentication strategy using a DriverManager connection
 * configured through the driver, conn, username and password options.
 */
public class JdbcLoginModule extends AbstractLoginModule implements LoginModule
{
  /**
   * PBKDF2 iteration count, key length in bits (512 bits is 64 bytes, 128 hex characters) and salt
   * bytes shared by every account; changing any of them changes every computed hash, so stored
   * values would stop matching.
   */
  private static final int iterations = 5555;
  private static final int keyLength = 512;
  private static final String pepper = "PEPPER_PLACEHOLDER";
  
 private String dsDriver;
 private String dsConnection;
 private String dsUsername;
 private String dsPassword;
 
  
  public JdbcLoginModule()
  {
    debug(this.getClass().getName() + " loaded");
  }

  @Override
  public void initialize(Subject sub, CallbackHandler handler, Map state, Map opts)
  {
    super.initialize(sub, handler, state, opts);
    
    final Object driver = options.get("driver");
    final Object connection = options.get("conn");
    final Object username = options.get("username");
    final Object password = options.get("password");
    
    // An absent option leaves its field null, which validateConnectionOptions rejects at login; a
    // present value that is not a String fails the cast here.
    if(driver != null)
      dsDriver = (String)driver;
    
    if(connection != null)
      dsConnection = (String)connection;
    
    if(username != null)
      dsUsername = (String)username;
    
    if(password != null)
      dsPassword = (String)password;
  }

  @Override
  public boolean commit() throws LoginException
  {
    debug(this.getClass().getName() + " Commit");
    // login must have set currentUser before commit is called; otherwise the commit fails
    // outright.
    if(currentUser == null)
    {
      throw new LoginException("No user to commit");
    }
    
    try
    {
      subject.getPrincipals().add(currentUser);
      // Each role name becomes a BirdRolePrincipal; one the subject's principals already contain
      // is skipped, so repeated names add a single principal.
      Iterator<String> it = currentUser.getRoles().iterator();
  
      while(it.hasNext())
      {
        final IBirdRolePrincipal birdRole = new BirdRolePrincipal(it.next());
        if(!subject.getPrincipals().contains(birdRole))
        {
          subject.getPrincipals().add(birdRole);
          debug("Adding role: " + birdRole.getName());
        }
      }
      
      // A failed history insert is only logged, so it never undoes a commit whose principals were
      // already added.
      try
      {
        createSuccessLogEntry();
      }
      catch(Exception ex)
      {
        debug("Error creating log entry: " + ex.getMessage());
      }
      
      debug(this.getClass().getName() + " Commit finished");
      return true;
    }
    catch(Exception ex)
    {
      throw new LoginException(ex.getMessage());
    }
  }

  @Override
  public boolean login() throws LoginException
  {
    debug(this.getClass().getName() + " login");
    
    Callback[] callbacks = new Callback[2];

    callbacks[0] = new NameCallback("login");
    callbacks[1] = new PasswordCallback("password", true);
    
    // Checked before the handler runs, so missing options fail the login without prompting for
    // credentials.
    validateConnectionOptions();
    
    try
    {
      callbackHandler.handle(callbacks);
      final String name = ((NameCallback)callbacks[0]).getName();
      final String password = String.valueOf(((PasswordCallback)callbacks[1]).getPassword());
      debug( "user: " + name);
      
      debug("Launching jdbc authentication");
      // Null here means an unknown, unverified or deleted user, a null stored password or a wrong
      // password; database errors arrive as LoginException instead.
      currentUser = jdbcAuthenticate(name, password);
      
      if(currentUser == null)
      {
        debug("Authentication failed. User: " + name);
        throw new LoginException("Authentication failed");
      }
      
      if(currentUser.getRoles() == null || currentUser.getRoles().size() == 0)
      {
          throw new LoginException("Authentication failed: No roles are assigned to user"); 
      }

      debug("User has been set - Login Succeded");
      return true;
    }
    catch(IOException ex)
    {
      throw new LoginException(ex.getMessage());
    }
    catch(UnsupportedCallbackException ex)
    {
      throw new LoginException(ex.getMessage());
    }
    catch(LoginException ex)
    {
      // Rethrown as is, so the specific messages above are not rewrapped by the generic handler
      // below.
      throw ex;
    }
    catch(Exception ex)
    {
      throw new LoginException(ex.getMessage());
    }
  }

  @Override
  public boolean logout() throws LoginException
  {
    return super.logout();
  }
  
  /**
   * Returns a principal with name, full name, id, email, locale and role names, or null. Only the
   * first row for the username is examined. Example: a row whose password equals the MD5 hex of
   * the input logs in and gets the PBKDF2 hex written back, so the next login matches the first
   * branch.
   */
  private BirdUserPrincipal jdbcAuthenticate(String username, String password) throws LoginException 
  {
    BirdUserPrincipal principal = null;
    
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    debug("Starting SQL Query");
    try
    {
      final String TBL_USERS = "ss_users";
      final String TBL_USERROLES = "ss_userroles";
      final String TBL_ROLEMAP = "ss_userrolemap";
      
      String sql = 
        "SELECT u.user_id, u.username, u.fullname, u.password," 
        + " u.email, u.lang"
        + " FROM " + TBL_USERS + " u"
        + " WHERE u.username = ?" 
        + " AND u.is_deleted = 0"
        + " AND u.is_verified = 1";
      
      con = getConnection();
      stmt = con.prepareStatement(sql);
      stmt.setString(1, username);
      rs = stmt.executeQuery();
      
      
      
      if(rs.next())
      {
    	// A null stored password matches neither hash, so the method returns null without logging
    	// a failed attempt.
    	final String dbPassword = rs.getString("password");
    	if (dbPassword != null){
    		if (dbPassword.equals(hashPassword(password))){
    			debug("Found user match for: " + username);
    	          
    	          principal = new BirdUserPrincipal();
    	          principal.setName(rs.getString("username"));
    	          principal.setFullName(rs.getString("fullname"));
    	          principal.setUserId(rs.getString("user_id"));
    	          principal.setEmail(rs.getString("email"));
    	          principal.setLocale(rs.getString("lang"));
    		} else if (dbPassword.equals(hashPasswordLegacy(password))){
    			debug("Matches the legacy hash, authenticate and update.");
    			debug("Found user match for: " + username);
  	          
    			principal = new BirdUserPrincipal();
    			principal.setName(rs.getString("username"));
    			principal.setFullName(rs.getString("fullname"));
    			principal.setUserId(rs.getString("user_id"));
    			principal.setEmail(rs.getString("email"));
    			principal.setLocale(rs.getString("lang"));
    			
    			// Runs on a separate connection while this one stays open; an exception here fails
    			// the whole login.
    			updatePassword(principal.getUserId(), hashPassword(password));
    		} else {
    			// A wrong password records FAILED_LOGIN against the user's id; an error writing it
    			// is only logged and the method still returns null.
    			try	{
    				final String authUserId = rs.getString("user_id");
    				createLogEntry(authUserId, "FAILED_LOGIN");
    	        }
    			catch(Exception ex)
    			{
    				debug("Error creating log entry: " + ex.getMessage());
    	        }
   		}
    	}
      }
      
      stmt.close();
      rs.close();
      
      // Roles are loaded only for an authenticated user, on the same connection, skipping deleted
      // roles.
      if(principal != null) //Append roles
      {
        sql = "SELECT r.rolename FROM " + TBL_USERROLES + " r"
        + " INNER JOIN " + TBL_ROLEMAP + " m ON r.role_id = m.role_id"
        + " WHERE m.user_id = ?"
        + " AND r.is_deleted = 0";
        
        stmt = con.prepareStatement(sql);
        stmt.setString(1, principal.getUserId());
        rs = stmt.executeQuery();
        
        while(rs.next())
        {
          principal.getRoles().add(rs.getString("rolename"));
        }
        rs.close();
      }
      
      if(principal != null)
      {
        debug("Principal successfully set for: " + principal.getName());
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      throw new LoginException(ex.getMessage());
    }
    finally
    {
      // rs was already closed on every path that reaches here normally; only the statement and
      // connection remain, and a close failure also surfaces as LoginException.
      try
      {
        if(stmt != null)
          stmt.close();
        
        if(con != null)
          con.close();
      }
      catch(SQLException ex)
      {
        throw new LoginException(ex.getMessage());
      }
    }
    
    return principal;
  }

  
  private void updatePassword(String userId, String hashedPassword) throws Exception {
	Connection con = null;
	PreparedStatement stmt = null;
	try {
		final String TBL_USERS = "ss_users";
		String sql = "UPDATE " + TBL_USERS + " "
				+ "SET password = ? "
				+ "WHERE user_id = ?";
		con = getConnection();
		stmt = con.prepareStatement(sql);
		stmt.setString(1, hashedPassword);
		stmt.setString(2, userId);
		stmt.executeUpdate();
	}
	finally {
		if(stmt != null)
			stmt.close();
      
		if(con != null)
			con.close();
    }
  }
  
  /**
   * Writes one ss_history row with the user id as both document and user id, the current time, the
   * given action and datatype USER; errors propagate so the caller decides whether to ignore them.
   */
  private void createLogEntry(String userId, String action) throws Exception
  {
    Connection con = null;
    PreparedStatement stmt = null;
    
    try
    {
      final String TBL_LOG = "ss_history";
      
      String sql = 
        "INSERT INTO " + TBL_LOG
        + " (document_id, user_id, stamp, action, datatype)"
        + " VALUES (?,?,?,?,?)";
      
      con = getConnection();
      stmt = con.prepareStatement(sql);
      stmt.setString(1, userId);
      stmt.setString(2, userId);
      stmt.setTimestamp(3, new Timestamp(new Date().getTime()));
      stmt.setString(4, action);
      stmt.setString(5, "USER");
      stmt.executeUpdate();
    }
    finally
    {
      if(stmt != null)
        stmt.close();
      
      if(con != null)
        con.close();
    }
  }

  /**
   * Same insert as createLogEntry with currentUser's id and the LOGIN action, so it is only valid
   * after login has set currentUser.
   */
  private void createSuccessLogEntry() throws Exception
  {
    Connection con = null;
    PreparedStatement stmt = null;
    
    try
    {
      final String TBL_LOG = "ss_history";
      
      String sql = 
        "INSERT INTO " + TBL_LOG
        + " (document_id, user_id, stamp, action, datatype)"
        + " VALUES (?,?,?,?,?)";
      
      con = getConnection();
      stmt = con.prepareStatement(sql);
      stmt.setString(1, currentUser.getUserId());
      stmt.setString(2, currentUser.getUserId());
      stmt.setTimestamp(3, new Timestamp(new Date().getTime()));
      stmt.setString(4, "LOGIN");
      stmt.setString(5, "USER");
      stmt.executeUpdate();
    }
    finally
    {
      if(stmt != null)
        stmt.close();
      
      if(con != null)
        con.close();
    }
  }
  
  /**
   * Return a connection to the database.
   */
  private Connection getConnection() throws Exception
  {
	  // Loads and instantiates the driver class on every call so DriverManager can find it, then
	  // opens a new connection that each caller closes itself.
	  Class.forName(dsDriver).newInstance();
	  return DriverManager.getConnection(dsConnection, dsUsername, dsPassword);
  }
  

  /**
   * Validate connections option to establish connection
   */
  private void validateConnectionOptions() throws LoginException
  {
	  String[] fields = {dsConnection, dsDriver, dsUsername, dsPassword};
	  for (String s : fields)
		  if (s == null)
			  throw new LoginException("JDBC options are not set, the following options must be set: [driver,conn,username,password]");
  }

  /**
   * Derives a 64-byte PBKDF2-HMAC-SHA512 key with the shared salt and returns it as 128 lowercase
   * hex characters; equal inputs always give equal output, which the lookup's string comparison
   * relies on.
   */
  private static String hashPassword(final String password) throws Exception {
	  SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
	  PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), pepper.getBytes(), iterations, keyLength);
	  SecretKey key = skf.generateSecret(spec);
	  byte[] res = key.getEncoded();
	  return encodeHexString(res);
  }
  
  /**
   * MD5 of the UTF-8 bytes as 32 lowercase hex characters, each byte padded to two digits, so 0x0a
   * becomes 0a rather than a; a null password yields an empty string.
   */
  private static final String hashPasswordLegacy(final String password) throws Exception {
	  StringBuffer encoded = new StringBuffer();
	  if (password != null) {
		  MessageDigest md5 = MessageDigest.getInstance("MD5");
		  md5.update(password.getBytes("UTF-8"));

		  byte[] digest = md5.digest();
		  for (int i=0; i<digest.length; i++) {
			  int b = digest[i] & 0xFF;
			  if (b < 0x10)
				  encoded.append('0');
			  encoded.append(Integer.toHexString(b));
		  }
	  }
	  return encoded.toString();
  }
  
 private static String encodeHexString(byte[] byteArray) {
		StringBuffer hexStringBuffer = new StringBuffer();
		for (int i = 0; i < byteArray.length; i++) {
			hexStringBuffer.append(byteToHex(byteArray[i]));
		}
		return hexStringBuffer.toString();
	}
 /**
  * Masking after the shift undoes sign extension: byte -1 gives (-1 >> 4) & 0xF = 15 and -1 & 0xF
  * = 15, so the result is ff; forDigit yields lowercase letters, matching the legacy form.
  */
 private static String byteToHex(byte num) {
		char[] hexDigits = new char[2];
		hexDigits[0] = Character.forDigit((num >> 4) & 0xF, 16);
		hexDigits[1] = Character.forDigit((num & 0xF), 16);
		return new String(hexDigits);
	}
  
}
