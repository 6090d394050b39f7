package application.com.bridatix.asp.ui.laneview.scroll;

public interface IScrollTouchedEvent {
    /**
     * when user scroll bar on touching, conduct this function.
     * @param progress
     */
    void fastScrollOnTouchedMove(float progress);

    /**
     * Called on touch up event..
     */
    void fastScrollOnTouchedUp(float progress);
}
