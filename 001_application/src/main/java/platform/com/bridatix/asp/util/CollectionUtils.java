package platform.com.bridatix.asp.util;

import java.util.Collection;

/**
 * Searches a collection with a Predicate.
 */
public class CollectionUtils {

	/**
	 * Returns the first element the predicate accepts, or null.
	 */
	public static Object find(Collection<?> collection, Predicate predicate) {
		// A null collection or predicate finds nothing.
		if (collection != null && predicate != null) {
			for (Object object : collection) {
				if (predicate.evaluate(object)) {
					return object;
				}
			}
		}
		return null;
	}

	public static boolean exists(Collection<?> collection, Predicate predicate) {
		// A null element that the predicate accepts counts as not found.
		return find(collection, predicate) != null;
	}
}
