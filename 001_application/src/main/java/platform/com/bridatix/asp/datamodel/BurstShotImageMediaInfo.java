/*
 * Provides one shared image media info that differs from its parent only in the tables it queries:
 * BURST_SHOT_IMAGES for private queries and API_BURST_SHOT_IMAGES for public ones.
 */
package platform.com.bridatix.asp.datamodel;

public class BurstShotImageMediaInfo extends ImageMediaInfo {
    public static final String VIEW_NAME = "BURST_SHOT_IMAGES";
    public static final String API_VIEW_NAME = "API_" + VIEW_NAME;

    /**
     * Singleton holder class; the singleton will not be instantiated until the getInstance() method
     * is called.
     */
    private static final class InstanceHolder {
        /**
         * Built when getInstance first touches the holder; JVM class initialization runs this
         * exactly once, even if several threads make that first call together.
         */
        private static BurstShotImageMediaInfo sInstance = new BurstShotImageMediaInfo();

        private InstanceHolder() {
            // prevent instantiation
        }
    }

    public static BurstShotImageMediaInfo getInstance() {
        return InstanceHolder.sInstance;
    }

    private BurstShotImageMediaInfo() {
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
