package uicommon.com.bridatix.asp.util;

/**
 * The app's name for the platform's shared constants, platform.com.bridatix.asp.util.Common.
 */
public class Common extends platform.com.bridatix.asp.util.Common {
}
