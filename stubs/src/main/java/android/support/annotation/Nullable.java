/*
 * Stand-in for the support library's android.support.annotation.Nullable, which no reachable
 * registry serves: marks a value that may be null. The app puts it on methods, fields and
 * parameters, void methods among them, so it is a declaration annotation.
 */
package android.support.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE})
public @interface Nullable {
}
