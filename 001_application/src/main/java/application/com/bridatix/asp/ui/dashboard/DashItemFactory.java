/*
 * Returns the dashboard card for a class simple name. It reuses the instance DashboardManager
 * already holds, or else constructs one of six known card types. A null name returns whatever the
 * manager gave for null, and an unknown name with no stored item returns null.
 */
package application.com.bridatix.asp.ui.dashboard;

import android.content.Context;

import application.com.bridatix.asp.util.DashboardManager;

public class DashItemFactory {

	public static DashItem getDashItem(Context context, String className) {

		DashboardManager dashManager = DashboardManager.getInstance(context);
		DashItem dashItem = dashManager.getDashItem(className);
		// The manager lookup above runs even for a null name. This early return protects the
		// equals calls below.
		if (className == null) {
			return dashItem;
		}

		if (dashItem == null) {
			// Names are compared against getSimpleName, so a caller must pass the exact class
			// name, for example "DashItemInfoWall".
			if (className.equals(DashItemCloudSignGuide.class.getSimpleName())) {
				dashItem = new DashItemCloudSignGuide(context, className);
			} else if (className.equals(DashItemMemoryOptimizationGuide.class.getSimpleName())) {
				dashItem = new DashItemMemoryOptimizationGuide(context, className);
			} else if (className.equals(DashItemSwipeGuide.class.getSimpleName())) {
				dashItem = new DashItemSwipeGuide(context, className);
			} else if (className.equals(DashItemSafeBoxGuide.class.getSimpleName())) {
				dashItem = new DashItemSafeBoxGuide(context, className);
			} else if (className.equals(DashItemRedundantAutoUploadGuide.class.getSimpleName())) {
				dashItem = new DashItemRedundantAutoUploadGuide(context, className);
			} else if (className.equals(DashItemInfoWall.class.getSimpleName())) {
				dashItem = new DashItemInfoWall(context, className);
			}
		}

		// A PhotoWall item is always created anew, even if the manager already holds one.
		if (className.equals(DashItemPhotoWall.class.getSimpleName())) {
			dashItem = new DashItemPhotoWall(context, className);
		}
		return dashItem;
	}

}
