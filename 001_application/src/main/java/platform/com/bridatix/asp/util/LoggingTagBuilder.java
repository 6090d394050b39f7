package platform.com.bridatix.asp.util;

/**
 * Builds a log tag from the simple name of the class that asks for it.
 */
public class LoggingTagBuilder {

	public static String buildTag() {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		// stack[0] is buildTag itself and stack[1] is its caller; "a.b.Foo" gives "mfl_Foo".
		String className = stack.length > 1 ? stack[1].getClassName() : LoggingTagBuilder.class.getName();
		return "mfl_" + className.substring(className.lastIndexOf('.') + 1);
	}
}
