package com.bridatix.asp.common.util;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * Reads constants that only some platform builds declare.
 */
public class ReflectionUtils {

	/** The value of the public static field, or defaultValue when the class lacks it. */
	@SuppressWarnings("unchecked")
	public static <T> T getConstant(final Class<?> cls, final String fieldName, final T defaultValue) {
		try {
			return (T) FieldUtils.readStaticField(cls, fieldName);
		} catch (IllegalAccessException | IllegalArgumentException e) {
			return defaultValue;
		}
	}
}
