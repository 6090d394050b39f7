/*
 * Base type for dashboard cards. Each subclass decides through checkItem whether its card should
 * appear and through checkRemove whether the manager should drop it. createDashItemViewLayout
 * inflates the card and should store it in mDashItemViewLayout; until then getDashItemViewLayout
 * returns null.
 */
package application.com.bridatix.asp.ui.dashboard;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public abstract class DashItem {

	protected Context 			mContext;
	protected String			mClassName;
	protected DashItemViewHolder 	mDashItemViewHolder;
	protected DashItemViewLayout 	mDashItemViewLayout;
	
	public DashItem(Context context, String className) {
		mContext = context;
		mClassName = className;
		mDashItemViewHolder = null;
		mDashItemViewLayout = null;
	}
	
	public String getClassName() {
		return mClassName;
	}
	
	public DashItemViewHolder getDashItemViewHolder() {
		return mDashItemViewHolder;
	}

	public DashItemViewLayout getDashItemViewLayout() {
		return mDashItemViewLayout;
	}

	public abstract boolean checkItem();
	public abstract boolean checkRemove();
	public abstract DashItemViewLayout createDashItemViewLayout(Activity activity, View parent);

}
