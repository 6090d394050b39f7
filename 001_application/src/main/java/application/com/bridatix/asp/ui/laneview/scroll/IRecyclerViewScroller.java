package application.com.bridatix.asp.ui.laneview.scroll;

/**
 * Interface to scrolling logic that makes a RecyclerView scroll.
 */
public interface IRecyclerViewScroller {

    /**
     * Handles the scrolling of the RecyclerView.
     */
    public void scrollTo(float position);

}
