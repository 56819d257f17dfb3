/*
 * Gives every WebElement hook an empty body, so subclasses override only what they need. By
 * default it declares no parameters and an empty description, and toString reports the class name,
 * which WebElementData.toString reuses.
 */
package is.meldetix.bird;

public class WebElementBase implements WebElement {

	protected Parameter[] param = new Parameter[0];
	protected String desc = "";
	
	public void init(WebContext context) throws BirdException {
	}

	public void doGet(WebContext context) throws BirdException {
	}

	public void doPost(WebContext context) throws BirdException {
	}

	public void destroy(WebContext context) throws BirdException {
	}

	public Parameter[] getParameters() {
		return param;
	}

	public String getDescription() {
		return desc;
	}
	
	public String toString() {
		return getClass().getName();
	}

}
