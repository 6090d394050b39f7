package platform.com.bridatix.asp.datamodel;

/**
 * The genre members as the sync sees them: every audio file with its genres, if any, through
 * GENRE_MEMBERS_SYNC.
 */
public class GenreMembersSyncMediaInfo extends GenreMembersMediaInfo {
    protected static final String SYNC_VIEW_NAME = "GENRE_MEMBERS_SYNC";

    public static GenreMembersSyncMediaInfo getInstance() {
        return InstanceHolder.sInstance;
    }

    private GenreMembersSyncMediaInfo() {
    }

    @Override
    public String getQueryTableName(MediaInfoContext mediaInfoContext) {
        // Every context reads the sync view, in place of both the private and the public detail
        // views.
        return SYNC_VIEW_NAME;
    }

    @Override
    public boolean isPublicApi() {
        // This view is not offered through the public API.
        return false;
    }

    private static final class InstanceHolder {
        private static GenreMembersSyncMediaInfo sInstance = new GenreMembersSyncMediaInfo();
    }
}
