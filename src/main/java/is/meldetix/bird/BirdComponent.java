package is.meldetix.bird;

import java.util.Properties;

/**
 * Lifecycle contract for a pluggable component. Each call receives the engine's session; any
 * BirdException it throws reaches the caller.
 */
public
interface BirdComponent {
	/**
	 * This method is called just after the class has been instantiated. It
	 * must not return any data, it is just meant to instantiate any subobjects
	 * that the component might need. This is also the only method of
	 * <code>BirdComponent</code> that is called before the
	 * <code>BirdEngine</code> has finished its initialization.
	 *
	 */
	public
	void install(BirdSession engine) throws BirdException;

	/**
	 * This function is called when the component is being started up. This is
	 * the opportunity of the component to register Listeners for those objects
	 * it wants to listen to, etc.
	 *
	 */
	public
	void start(BirdSession engine) throws BirdException;

	/**
	 * This function is called when the cache is refreshed. It is a good time
	 * to flush data when dependent on data from the db.
	 *
	 */
	public
	void refresh(BirdSession engine) throws BirdException;

	/**
	 * This function is called when the locale has changed. It is a good time
	 * to flush data when dependent on region-localized data.
	 *
	 */
	public
	void notifyLocaleChange(BirdSession engine) throws BirdException;

	/**
	 * This function is called when the component is being stopped. It is
	 * normally the right place to flush open files, unregister listeners, etc.
	 *
	 */
	public
	void stop(BirdSession engine) throws BirdException;

	/**
	 * This function is called just before the class is to be GC-ed. The
	 * component should use this opportunity to flush files, close database
	 * connections, etc.
	 *
	 */
	public
	void uninstall(BirdSession engine) throws BirdException;

	/**
	 * Returns the component's info.
	 * Currently the following names are suggested
	 * <ul>
	 *  <li><b>name</b>       - the components name
	 * 	<li><b>vendor</b>     - the components vendor
	 * 	<li><b>info</b>       - the components info (mission statement)
	 * 	<li><b>version</b>    - the components version string
	 * 	<li><b>dependencies</b> - list of java packages and bird components
	 * 	   required
	 * </ul>
	 *
	 */
	public
	Properties getInfo();

}
