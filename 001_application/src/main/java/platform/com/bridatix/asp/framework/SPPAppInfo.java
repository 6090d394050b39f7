/*
 * Holds fixed identifiers for push-service registration: app id, key, client type and package
 * name.
 */
package platform.com.bridatix.asp.framework;

public class SPPAppInfo {
    public static final String APP_ID = "YOUR_SPP_APP_ID";
    public static final String APP_KEY = "YOUR_SPP_APP_KEY";
    public static final String CLIENT_TYPE = "WS";
    public static final String SPP_PKG_NAME = "com.sec.spp.push";
}
