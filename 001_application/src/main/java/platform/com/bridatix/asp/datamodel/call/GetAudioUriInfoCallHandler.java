/*
 * Reuses the image handler's lookup, with its own key prefix for extras and results and its own
 * media type for record queries.
 */
package platform.com.bridatix.asp.datamodel.call;

/**
 * Answers GetAudioUriInfo, as GetImagesUriInfoCallHandler does for images.
 */
public class GetAudioUriInfoCallHandler extends GetImagesUriInfoCallHandler {

    @Override
    protected String getKeyPrefix() {
        return "com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore.CallMethods.GetAudioUriInfo.";
    }

    @Override
    protected int getMediaType() {
        return 2;
    }
}
