/*
 * Looks up a resource object from an array of keys.
 */
package is.meldetix.io;

public interface ResourceLocator {
	public Object get(String keys[]) throws Exception;
}
