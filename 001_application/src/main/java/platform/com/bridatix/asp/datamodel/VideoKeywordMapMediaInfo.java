package platform.com.bridatix.asp.datamodel;

/**
 * Video keyword map; queries go to the VIDEO_KEYWORD_DETAIL view and everything else comes from
 * KeywordMapMediaInfo.
 */
public class VideoKeywordMapMediaInfo extends KeywordMapMediaInfo {
    /**
     * Hides KeywordMapMediaInfo.VIEW_NAME; that field still names FILE_KEYWORD_DETAIL.
     */
    public static final String VIEW_NAME = "VIDEO_KEYWORD_DETAIL";

    public static VideoKeywordMapMediaInfo getInstance() {
        return InstanceHolder.sInstance;
    }

    private VideoKeywordMapMediaInfo() {
    }

    @Override
    public String getQueryTableName(MediaInfoContext mediaInfoContext) {
        // Only queries use the video view; inserts, updates and deletes still go to KEYWORD_MAP.
        return VIEW_NAME;
    }

    private static final class InstanceHolder {
        private static VideoKeywordMapMediaInfo sInstance = new VideoKeywordMapMediaInfo();
    }
}
