package player.bridatix.asp.ui;

import android.support.v4.view.PagerAdapter;

/**
 * PagerAdapter for ViewPagerEx: getItemPosition also takes the position the pager holds the page
 * at, so an adapter can answer POSITION_UNCHANGED without its own position bookkeeping.
 */
public abstract class PagerAdapterEx extends PagerAdapter {

    /**
     * Returns POSITION_UNCHANGED, POSITION_NONE or the page's new position. pagerPosition is
     * negative when the pager does not tell it; the pager then treats an equal new position as
     * unchanged.
     */
    public int getItemPosition(Object object, int pagerPosition) {
        // The default keeps every page where it is, so the pager rebuilds no page unless a
        // subclass says otherwise.
        return POSITION_UNCHANGED;
    }

    /**
     * Final so the pager's own call always reaches the two-argument form; POSITION_NONE is
     * negative, so it means "position not told".
     */
    @Override
    public final int getItemPosition(Object object) {
        return getItemPosition(object, POSITION_NONE);
    }

    /** The data behind the pages is no longer valid: the pager checks every page again. */
    public void notifyDataSetInvalidated() {
        notifyDataSetChanged();
    }
}
