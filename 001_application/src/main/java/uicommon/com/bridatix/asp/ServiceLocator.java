package uicommon.com.bridatix.asp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry where the app binds its shared services, one instance per type, and finds them
 * again. A layer that cannot name a type finds it by its simple class name.
 */
public class ServiceLocator {

	/**
	 * A ConcurrentHashMap takes no null key or value. That is why bind turns a null service into a
	 * remove; a null type throws.
	 */
	private static final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();

	/** Binding null unbinds the type. */
	public static void bind(Object service, Class<?> type) {
		if (service == null) {
			services.remove(type);
		} else {
			services.put(type, service);
		}
	}

	public static void unbind(Class<?> type) {
		services.remove(type);
	}

	public static <T> T get(Class<T> type) {
		// type.cast lets null through but throws ClassCastException if the bound object is not of
		// the asked type.
		return type.cast(services.get(type));
	}

	/** The service bound under the type whose simple name is given, as the given type; null if none. */
	public static <T> T getWithClassName(Class<T> type, String simpleName) {
		// Linear scan. If two bound types in different packages share a simple name, the map's
		// iteration order decides which one is returned.
		for (Map.Entry<Class<?>, Object> entry : services.entrySet()) {
			if (entry.getKey().getSimpleName().equals(simpleName)) {
				return type.cast(entry.getValue());
			}
		}
		return null;
	}
}
