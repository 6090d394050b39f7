/*
 * Provides one shared image media info that changes only its query targets: the
 * CROSS_DEVICE_IMAGES view for private queries and API_CROSS_DEVICE_IMAGES for public ones.
 */
package platform.com.bridatix.asp.datamodel;

public class CrossDeviceImageMediaInfo extends ImageMediaInfo {
    public static final String VIEW_NAME = "CROSS_DEVICE_IMAGES";
    public static final String API_VIEW_NAME = "API_" + VIEW_NAME;

    /**
     * Singleton holder class; the singleton will not be instantiated until the getInstance() method
     * is called.
     */
    private static final class InstanceHolder {
        /**
         * Created on the first getInstance call, when the holder class loads; the JVM runs that
         * initialization once, so every caller gets this same object.
         */
        private static CrossDeviceImageMediaInfo sInstance = new CrossDeviceImageMediaInfo();

        private InstanceHolder() {
            // prevent instantiation
        }
    }

    public static CrossDeviceImageMediaInfo getInstance() {
        return CrossDeviceImageMediaInfo.InstanceHolder.sInstance;
    }

    private CrossDeviceImageMediaInfo() {
    }

    @Override
    protected String getPrivateQueryTableName() {
        return VIEW_NAME;
    }
    
    @Override
    protected String getPublicQueryTableName() {
        return API_VIEW_NAME;
    }
}
