/*
 * Gives every BirdComponent callback an empty body and makes getInfo return null, so a subclass
 * overrides only the callbacks it needs.
 */
package is.meldetix.bird;

import java.util.Properties;

/**
 * Base class for optional components.
 *
 */

public class BirdComponentBase implements BirdComponent {
	@Override
	public void install(BirdSession session) throws BirdException {}

	@Override
	public void start(BirdSession session) throws BirdException {}

	@Override
	public void refresh(BirdSession session) throws BirdException {}

	@Override
	public void stop(BirdSession session) throws BirdException {}

	@Override
	public void notifyLocaleChange(BirdSession session) throws BirdException {}

	@Override
	public void uninstall(BirdSession session) throws BirdException {}

	/**
	 * Callers get null rather than an empty Properties unless this is overridden.
	 */
	@Override
	public Properties getInfo() {return null;}
}
