/*
 * Provides one shared audio media info whose private queries read the CROSS_DEVICE_AUDIO view and
 * whose public queries read API_AUDIO_DETAILS, leaving the rest of the audio behaviour to its
 * parent.
 */
package platform.com.bridatix.asp.datamodel;

public class CrossDeviceAudioMediaInfo extends AudioMediaInfo {
    public static final String VIEW_NAME = "CROSS_DEVICE_AUDIO";
    public static final String API_VIEW_NAME = "API_CROSS_DEVICE_AUDIO";

    /**
     * Singleton holder class; the singleton will not be instantiated until the getInstance() method
     * is called.
     */
    private static final class InstanceHolder {
        /**
         * Created lazily on the first getInstance call, since the holder class is loaded only
         * then; class initialization guarantees a single instance across threads.
         */
        private static CrossDeviceAudioMediaInfo sInstance = new CrossDeviceAudioMediaInfo();

        private InstanceHolder() {
            // prevent instantiation
        }
    }

    public static CrossDeviceAudioMediaInfo getInstance() {
        return CrossDeviceAudioMediaInfo.InstanceHolder.sInstance;
    }

    private CrossDeviceAudioMediaInfo() {
    }

    @Override
    protected String getPrivateQueryTableName() {
        return VIEW_NAME;
    }
    
    @Override
    protected String getPublicQueryTableName() {
        return "API_AUDIO_DETAILS";
    }
}
