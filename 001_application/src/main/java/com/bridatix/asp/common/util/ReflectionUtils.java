package com.bridatix.asp.common.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.commons.lang3.reflect.MethodUtils;

/**
 * Reaches constants, methods and interfaces that only some platform builds declare, such as the
 * maker's own.
 */
public class ReflectionUtils {

	/** The value of the public static field, or defaultValue when the class lacks it. */
	@SuppressWarnings("unchecked")
	public static <T> T getConstant(final Class<?> cls, final String fieldName, final T defaultValue) {
		try {
			return (T) FieldUtils.readStaticField(cls, fieldName);
		} catch (IllegalAccessException | IllegalArgumentException | NullPointerException e) {
			// commons-lang3 reports a field that the class lacks as a NullPointerException
			return defaultValue;
		}
	}

	/** Calls the public method where the target's class has it; null where it doesn't. */
	public static Object invoke(final Object target, final String methodName, final Object... args) {
		try {
			// A null target gives null, the same as a missing or inaccessible method, so callers
			// cannot tell these cases apart.
			return target == null ? null : MethodUtils.invokeMethod(target, methodName, args);
		} catch (NoSuchMethodException | IllegalAccessException e) {
			return null;
		} catch (InvocationTargetException e) {
			// rethrow always throws, and the return only satisfies the compiler. The method's own
			// exception reaches the caller unwrapped, whether checked or not.
			return ExceptionUtils.rethrow(e.getCause());
		}
	}

	/**
	 * An implementation of the named interface whose calls go to the target's methods of the same
	 * name and parameters; null where the platform lacks the interface.
	 */
	public static Object proxy(final String interfaceName, final Object target) {
		try {
			// The interface is looked up by name because only some platform builds declare it.
			// Where it is absent, null is returned instead of a proxy.
			Class<?> type = Class.forName(interfaceName);
			return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					try {
						// The target's method is matched by the interface method's name and
						// declared parameter types. forceAccess lets a non-public method of the
						// target be called.
						return MethodUtils.invokeMethod(target, true, method.getName(), args, method.getParameterTypes());
					} catch (InvocationTargetException e) {
						// Unwrapping means the proxy's caller sees the target's own exception, not
						// the reflection wrapper.
						throw e.getCause();
					}
				}
			});
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
}
