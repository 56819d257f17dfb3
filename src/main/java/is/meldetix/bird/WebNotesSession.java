/*
 * Opens a Domino session when the element is initialised, publishes it as the "notes.session"
 * attribute for later elements, and recycles it in destroy; WebNotesView also uses the static
 * helpers.
 */
package is.meldetix.bird;

import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.NotesThread;
import lotus.domino.Session;

/**
 * This element creates and destroys lotus notes session object.
 */
public final class WebNotesSession extends WebElementBase {
  private Session session;
  
  /**
   * A null server means a local session, which needs the Notes thread initialised first; that
   * thread is terminated again if creation fails.
   */
  static final Session createSession(String server,String user,String password) throws NotesException {
    // init thread if local
    if (server == null) {
      NotesThread.sinitThread();
    }
    

    try {
      return NotesFactory.createSession(server,user,password);
    } catch (NotesException e) {
      if (server == null) {
        NotesThread.stermThread();
      }
      throw e;
    }
  }

  /**
   * The local thread is terminated in a finally block, so it is released even when recycle fails.
   */
  static final void recycle(Session session,boolean thread_session) throws NotesException {
    // recycle the session
    if (session != null) {
      try {
        session.recycle();
      } finally {
        // terminate thread if local
        if (thread_session) {          
          NotesThread.stermThread();
        }
      }
    }
  }

  public final void init(WebContext context) throws BirdException {
    try {
      String server = context.getParameter("server");
      String user = context.getParameter("user");
      String password = context.getParameter("password");

      // set the notes session attribute
      session = createSession(server,user,password);
      context.setAttribute("notes.session",session);
    } catch (NotesException e) {
      throw new BirdException(e.text,e);
    }
  }

  public final void destroy(WebContext context) throws BirdException {
    try {
      String server = context.getParameter("server");
      // Whether the session was local is decided again from the server parameter, so destroy must
      // see the same value as init.
      recycle(session,server == null);
    } catch (NotesException e) {
      throw new BirdException(e.text,e);
    }
  }
}
