/*
 * Provides one shared document media info that changes only its query targets: the
 * CROSS_DEVICE_DOCUMENTS view for private queries and the same name with an API_ prefix for public
 * ones.
 */
package platform.com.bridatix.asp.datamodel;

public class CrossDeviceDocumentMediaInfo extends DocumentMediaInfo {
    public static final String VIEW_NAME = "CROSS_DEVICE_DOCUMENTS";
    public static final String API_VIEW_NAME = "API_" + VIEW_NAME;

    /**
     * Singleton holder class; the singleton will not be instantiated until the getInstance() method
     * is called.
     */
    private static final class InstanceHolder {
        /**
         * The holder idiom defers construction to the first getInstance call, and class loading
         * makes that construction happen once without explicit locking.
         */
        private static CrossDeviceDocumentMediaInfo sInstance = new CrossDeviceDocumentMediaInfo();

        private InstanceHolder() {
            // prevent instantiation
        }
    }

    public static CrossDeviceDocumentMediaInfo getInstance() {
        return CrossDeviceDocumentMediaInfo.InstanceHolder.sInstance;
    }

    private CrossDeviceDocumentMediaInfo() {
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
