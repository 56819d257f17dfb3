/*
 * Runs the element's body parameter as JavaScript through a fresh BSF manager, with the request
 * context bound as the bean "context". The manager is terminated even when the script fails, and
 * BSF errors become BirdException.
 */
package is.meldetix.bird;

import org.apache.bsf.BSFException;
import org.apache.bsf.BSFManager;

/**
 * Script element. Executes javascript through BSF.
 * 
 */
public class WebBSF extends WebElementBase {

	public void doGet(WebContext context) throws BirdException {
		try {
			BSFManager mgr = new BSFManager();
			try {
				mgr.declareBean("context", context, WebContext.class);
				mgr.exec("javascript", "", 0, 0, context.getParameter("body"));
			} finally {
				mgr.terminate();
			}
		}catch (BSFException e) {
			throw new BirdException(e);
		}
	}
}
