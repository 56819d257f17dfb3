/*
 * The contract for a page element: hooks that receive the request context for setup, GET, POST and
 * teardown, plus a description and declared parameters.
 */
package is.meldetix.bird;

public interface WebElement {
	
	public void init(WebContext context) throws BirdException;
	
	public void doGet(WebContext context) throws BirdException;
	
	public void doPost(WebContext context) throws BirdException;
	
	public void destroy(WebContext context) throws BirdException;
	
	public String getDescription();

	public Parameter[] getParameters();

}
