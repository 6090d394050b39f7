/*
 * Keyword map for audio: the shared instance keeps all KeywordMapMediaInfo behaviour but reads
 * from the AUDIO_KEYWORD_DETAIL view for any context.
 */
package platform.com.bridatix.asp.datamodel;

public class AudioKeywordMapMediaInfo extends KeywordMapMediaInfo
{
    public static final String AUDIO_KEYWORD_MAP_MEDIA_INFO_VIEW_NAME = "AUDIO_KEYWORD_DETAIL";

    public static AudioKeywordMapMediaInfo getInstance() {
        return InstanceHolder.sInstance;
    }

    private AudioKeywordMapMediaInfo() {
    }

    @Override
    public String getQueryTableName(MediaInfoContext mediaInfoContext) {
        return AUDIO_KEYWORD_MAP_MEDIA_INFO_VIEW_NAME;
    }

    /**
     * The instance is created lazily on the first getInstance call.
     */
    private static final class InstanceHolder {
        private static AudioKeywordMapMediaInfo sInstance = new AudioKeywordMapMediaInfo();
    }
}
