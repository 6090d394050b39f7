/*
 * A RecyclerView adapter that reads every count, item and change from the DashboardManager
 * singleton instead of keeping its own list, and handles the move and dismiss callbacks of
 * DashItemTouchHelperAdapter. getItemCount compares the current count with the last one seen and
 * sends a local broadcast when the list becomes empty or stops being empty. Each position is its
 * own view type, so holders are created for and linked to the item at that position. Moves and
 * removals change the manager first and only then notify the adapter.
 */
package application.com.bridatix.asp.ui.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import application.com.bridatix.asp.util.AnalyticsManager;
import application.com.bridatix.asp.util.DashboardManager;

import com.samsung.android.slinkcloud.R;

public class DashboardAdapter extends RecyclerView.Adapter<DashItemViewHolder> implements DashItemTouchHelperAdapter {

    private Activity mActivity;
    private Context mContext;
    /**
     * Count seen by the previous getItemCount call, or -1 before the first one; the first call
     * therefore always records the count, and it sends an event only if that count is 0.
     */
    private int lastItemCount = -1;

    public DashboardAdapter(Activity activity) {
        this.mActivity = activity;
        this.mContext = activity.getApplicationContext() ;
    }

    @Override
    public int getItemCount() {
        // RecyclerView asks for the count often, so the change is detected here. For example, 1 to
        // 0 sends event 2, 0 to 3 sends event 3, and 3 to 4 sends nothing.
        int count = DashboardManager.getInstance(mContext).getDashItemCount();
        if (lastItemCount != count) {
            Intent intent = new Intent("DashboardManager.BROADCAST_DASHBOARD_EVENT");
            if (count == 0) {
                intent.putExtra("DashboardManager.DASHBOARD_EVENT", 2);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            } else if (lastItemCount == 0) {
                intent.putExtra("DashboardManager.DASHBOARD_EVENT", 3);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
	        // Stored only on a change, so each transition is broadcast once.
	        lastItemCount = count;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
	    // Each item should have a unique viewType because all items have their own ViewHolder
	    return position;
    }

    @Override
    public DashItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The viewType is the position, so this fetches the item that sits at that position when
        // the holder is created.
        DashItem dashItem = DashboardManager.getInstance(mContext).getDashItem(viewType);
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dashboard_card_layout, parent, false);
        DashItemViewHolder dashItemViewHolder = null;
        if (dashItem != null) {
            dashItemViewHolder = new DashItemViewHolder(mActivity, view, dashItem);
            // Gives the item a reference back to the holder built for it.
            dashItem.mDashItemViewHolder = dashItemViewHolder;
        }
        return dashItemViewHolder;
    }

    @Override
    public void onBindViewHolder(DashItemViewHolder holder, int position) {
        DashItem dashItem = DashboardManager.getInstance(mContext).getDashItem(position);
        if (dashItem != null) {
            if (holder != null) {
                // The holder is re-laid out for this item before binding: holders go by view type,
                // which is the position, so it may show another item's layout, even one built with
                // it, after the items moved.
                holder.updateDashItemViewLayout(mActivity, dashItem);
                if (dashItem.mDashItemViewLayout != null) {
                    dashItem.mDashItemViewLayout.onBindViewHolder(position);
                }
            }
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // The item moves by swapping neighbours one step at a time. From 1 to 3, it swaps (1,2)
        // and then (2,3), so items 2 and 3 each shift up by one; from 3 to 1, it swaps (3,2) and
        // then (2,1).
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                DashboardManager.getInstance(mContext).swapDashItem(i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                DashboardManager.getInstance(mContext).swapDashItem(i, i - 1);
            }
        }
        // The manager's order is updated before the notify, so any rebind reads the new order;
        // every move returns true.
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        DashItem item = DashboardManager.getInstance(mContext).getDashItem(position);
        boolean removed = false;
        String cardName = null;
        if (item != null) {
            // The card name is read while the item is still held by the manager.
            cardName = DashboardManager.getInstance(mContext).getDashboardCardName(item);
            removed = DashboardManager.getInstance(mContext).removeDashItem(item);
        }

        // Logging and the removal notice happen only if the manager removed the item and a name
        // was found; otherwise the adapter is not told about any change.
        if (removed && cardName != null) {
            AnalyticsManager.logEvent(mContext,
                    "Dismiss dashboard card", cardName);
            notifyItemRemoved(position);
        }
    }
}
