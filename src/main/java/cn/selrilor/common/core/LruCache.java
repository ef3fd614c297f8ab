/*
 * Re-exports the platform LruCache unchanged; maxSize is in sizeOf units, one per entry by
 * default.
 */
package cn.selrilor.common.core;

/**
 * The platform LruCache under the SDK's own package; override sizeOf to count in other units than
 * entries.
 */
public class LruCache<K, V> extends android.util.LruCache<K, V> {

	public LruCache(int maxSize) {
		super(maxSize);
	}
}
