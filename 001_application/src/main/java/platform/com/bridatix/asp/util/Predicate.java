/*
 * Callback that accepts or rejects an arbitrary object.
 */
package platform.com.bridatix.asp.util;

public abstract class Predicate {
	public abstract boolean evaluate(Object object);
}
