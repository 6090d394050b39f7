/*
 * Callbacks for swipe dismissal and drag reordering of dashboard items, by adapter position.
 */
package application.com.bridatix.asp.ui.dashboard;

public interface DashItemTouchHelperAdapter {
    void onItemDismiss(int position);
    boolean onItemMove(int fromPosition, int toPosition);
}
