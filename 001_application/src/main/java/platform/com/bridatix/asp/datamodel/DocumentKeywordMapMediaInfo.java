/*
 * Points every keyword map query for documents at the DOCUMENT_KEYWORD_DETAIL view, and inherits
 * all other behaviour from KeywordMapMediaInfo.
 */
package platform.com.bridatix.asp.datamodel;

public class DocumentKeywordMapMediaInfo extends KeywordMapMediaInfo {

    public static final String DOCUMENT_KEYWORD_VIEW_NAME = "DOCUMENT_KEYWORD_DETAIL";

    public static DocumentKeywordMapMediaInfo getInstance() {
        return InstanceHolder.sInstance;
    }

    private DocumentKeywordMapMediaInfo() {
    }

    @Override
    public String getQueryTableName(MediaInfoContext context) {
        return DOCUMENT_KEYWORD_VIEW_NAME;
    }

    private static final class InstanceHolder {
        private static DocumentKeywordMapMediaInfo sInstance = new DocumentKeywordMapMediaInfo();
    }

}
