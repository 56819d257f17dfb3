/*
 * Passes all GET, POST and last-modified requests to one BirdEngine built in init and released in
 * destroy, and exposes that engine statically as a BirdSession.
 */
package is.meldetix.bird;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/// A servlet containing an instance of BirdEngine.

public final class BirdServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private BirdEngine engine;
	
	/**
	 * Set by each init, so with several instances it holds the last engine initialized.
	 */
	private static BirdEngine engine_static;

	public BirdServlet() {
		super();
	}

	public final void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			engine = new BirdEngine();
			engine.init(config);
			// Published only after engine.init succeeds; getSession returns null before that.
			engine_static = engine;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		}
	}

	public final void destroy() {
		try {
			engine.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.destroy();
	}

	public final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		engine.doGet(request, response);
	}

	public final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		engine.doPost(request, response);
	}

	protected final long getLastModified(HttpServletRequest req) {
		return engine.getLastModified(req);
	}
	
	public static final BirdSession getSession() {
		return engine_static;
	}
}
