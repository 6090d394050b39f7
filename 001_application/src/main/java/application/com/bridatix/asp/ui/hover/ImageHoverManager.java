/*
 * Schedules a hover preview for an ImageView after the pointer has rested on it. The hover enabler
 * passed to the base class accepts only ImageViews while the image container holds a bitmap.
 * Entering a view records it as attachView, sets the state to scheduled and posts this object as a
 * Runnable with a 400 ms delay. Exiting the same view resets the state to gone and calls
 * hideHoverPopup. The three constructors differ only in where they take the context, resources and
 * root view from: an Activity, a framework Fragment or a support Fragment.
 */
package application.com.bridatix.asp.ui.hover;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.samsung.android.sdk.slinkcloud.imageloader.CloudGatewayImageLoader;

import uicommon.com.bridatix.asp.ui.hover.GenericActionHoverListener;

public class ImageHoverManager extends GenericActionHoverListener implements Runnable {

	/**
	 * Hover preview state: nothing shown, waiting for the delayed run, or shown.
	 */
	private static final int STATE_GONE = 0;
	private static final int STATE_SCHEDULED_TO_SHOW = 1;
	private static final int STATE_SHOWN = 2;

	private static final float WIDTH_DP = 283;
	private static final float ANIMATION_DURATION = 500;
	private final CloudGatewayImageLoader.ImageContainer imageContainer;
	private final CloudGatewayImageLoader.ImageContainer newImageContainer;
	/**
	 * Root view of the host, either the window decor view or the fragment's view.
	 */
	private final View mainView;

	private final int fullWidth;

	private float animationTranslateStartX;
	private long animationStart;

	private ImageView attachView = null;
	private int state = STATE_GONE;
	private final float displayScale;
	private final int fullHeight;
	private float animationTranslateStartY;
	private float animationScaleStart;

	private final Resources resources;
	
	private final Context mContext;

	/**
	 * The application context is kept rather than the Activity itself.
	 */
	public ImageHoverManager(Activity activity, CloudGatewayImageLoader.ImageContainer imageContainer, int fullWidth, int fullHeight) {
		super(activity, new MyHoverEnabler(imageContainer));

		this.mContext = activity.getApplicationContext();
		this.mainView = activity.getWindow().getDecorView();
		this.imageContainer = imageContainer;
		this.fullWidth = fullWidth;
		this.fullHeight = fullHeight;
		this.resources = activity.getResources();
		// Pixels per dp, for example 2.0 on an xhdpi screen.
		this.displayScale = resources.getDisplayMetrics().density;
		this.newImageContainer = null;
	}

	public ImageHoverManager(Fragment fragment, CloudGatewayImageLoader.ImageContainer imageContainer, int fullWidth, int fullHeight) {
		super(fragment.getActivity(), new MyHoverEnabler(imageContainer));

		this.mContext = fragment.getActivity().getApplicationContext();
		// Fragment.getView returns null until the fragment has created its view, so this field can
		// be null.
		this.mainView = fragment.getView();
		this.imageContainer = imageContainer;
		this.fullWidth = fullWidth;
		this.fullHeight = fullHeight;
		this.resources = fragment.getResources();
		this.displayScale = resources.getDisplayMetrics().density;
		this.newImageContainer = null;
	}

	public ImageHoverManager(android.support.v4.app.Fragment fragment, CloudGatewayImageLoader.ImageContainer imageContainer, int fullWidth, int fullHeight) {
		super(fragment.getActivity(), new MyHoverEnabler(imageContainer));

		this.mContext = fragment.getActivity().getApplicationContext();
		this.mainView = fragment.getView();
		this.imageContainer = imageContainer;
		this.fullWidth = fullWidth;
		this.fullHeight = fullHeight;
		this.resources = fragment.getResources();
		this.displayScale = resources.getDisplayMetrics().density;
		this.newImageContainer = null;
	}

	/**
	 * onHoverEnter casts the view to ImageView, which is the only view type this check accepts.
	 */
	private static class MyHoverEnabler implements HoverEnabler {
		private final CloudGatewayImageLoader.ImageContainer imageContainer;

		public MyHoverEnabler(CloudGatewayImageLoader.ImageContainer imageContainer) {
			this.imageContainer = imageContainer;
		}

		@Override
		public boolean shouldPerformActionOnHover(View v) {
			return v instanceof ImageView && imageContainer.getBitmap() != null;
		}
	}

	@Override
	protected void onHoverEnter(View v, MotionEvent event) {
		attachView = (ImageView) v;
		state = STATE_SCHEDULED_TO_SHOW;
		// The delay is posted on the hovered view, so run executes on that view's UI thread about
		// 400 ms later.
		v.postDelayed(this, 400);
	}

	@Override
	protected void onHoverExit(View v, MotionEvent event) {
		// An exit from a view other than the currently attached one is ignored, so a late exit
		// cannot clear a newer hover.
		if (attachView == v) {
			attachView = null;
			state = STATE_GONE;
			hideHoverPopup();
		}
	}

	@Override
	public void run() {
		if (state == STATE_SCHEDULED_TO_SHOW || state != STATE_SHOWN || mainView == null) {
		}
	}

	private void hideHoverPopup() {
	}

}
