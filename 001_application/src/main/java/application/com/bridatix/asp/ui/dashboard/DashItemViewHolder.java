/*
 * Wraps a recycled card container and fills its card_layout with the view of one DashItem. The
 * view is created on first use and moved between holders on later binds.
 */
package application.com.bridatix.asp.ui.dashboard;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.samsung.android.slinkcloud.R;

public class DashItemViewHolder extends RecyclerView.ViewHolder {

    public DashItemViewHolder(Activity activity, View itemView, DashItem dashItem) {
        super(itemView);
        updateDashItemViewLayout(activity, dashItem);
    }

    public void updateDashItemViewLayout(Activity activity, DashItem dashItem) {
        if(dashItem.mDashItemViewLayout != null) {
            // A view with a parent cannot be added again, so a view still inside another holder's
            // card is detached first.
            ViewGroup parent = (ViewGroup) dashItem.mDashItemViewLayout.getParent();
            if(parent != null) {
                parent.removeView(dashItem.mDashItemViewLayout);
            }
        } else {
            // Created only once per DashItem and reused on later binds.
            dashItem.mDashItemViewLayout = dashItem.createDashItemViewLayout(activity, itemView);
        }

        // add to view
        if(dashItem.mDashItemViewLayout != null) {
            // Set on every bind so the card uses the current activity.
            dashItem.mDashItemViewLayout.mActivity = activity;
            RelativeLayout cardLayout = (RelativeLayout)itemView.findViewById(R.id.card_layout);
            // A holder rebound to another item shows only that item's layout.
            cardLayout.removeAllViews();

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            cardLayout.addView(dashItem.mDashItemViewLayout, layoutParams);
        }
    }
}
