package platform.com.bridatix.asp.datamodel;

/**
 * Image keyword map; queries go to the IMAGE_KEYWORD_DETAIL view and everything else comes from
 * KeywordMapMediaInfo.
 */
public class ImageKeywordMapMediaInfo extends KeywordMapMediaInfo {
    public static final String VIEW_NAME = "IMAGE_KEYWORD_DETAIL";

    public static ImageKeywordMapMediaInfo getInstance() {
        return InstanceHolder.sInstance;
    }

    private ImageKeywordMapMediaInfo() {
    }

    @Override
    public String getQueryTableName(MediaInfoContext mediaInfoContext) {
        // Only reads move to the detail view; the write table comes from KeywordMapMediaInfo.
        return VIEW_NAME;
    }

    private static final class InstanceHolder {
        private static ImageKeywordMapMediaInfo sInstance = new ImageKeywordMapMediaInfo();
    }
}
