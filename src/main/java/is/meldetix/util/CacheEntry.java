/*
 * Pairs a cached object with the time it was stored.
 */
package is.meldetix.util;

final class CacheEntry {
  protected Object data;
  protected long timestamp;
}
