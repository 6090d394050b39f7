/*
 * Swaps a view's background for a translucent colour while a pointer hovers over it and puts the
 * saved background back on exit. Enter stores the current background and installs a shared hover
 * drawable, and exit restores the stored one. onHoverEvent reports consumeEvents, which defaults
 * to true and can be set in the constructor or later.
 */
package application.com.bridatix.asp.ui.hover;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import application.com.bridatix.asp.util.UiUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uicommon.com.bridatix.asp.ui.hover.GenericActionHoverListener;

public class BackgroundChangingHoverListener extends GenericActionHoverListener {
	
	private static final Logger logger = LoggerFactory.getLogger(BackgroundChangingHoverListener.class);
	
	/**
	 * Subclasses can override this to change the colour; it runs once, on the first hover enter,
	 * and the result is reused afterwards.
	 */
	protected ColorDrawable createHoverBackground() {
		return new ColorDrawable(0x59D0DCFF);
	}
	
	private boolean consumeEvents = true;
	/**
	 * Holds the background of only the most recently entered view, so enters and exits are
	 * expected to pair up.
	 */
	private Drawable oldBackground;
	private Drawable hoverBackground;
	
	public BackgroundChangingHoverListener(Context context, HoverEnabler hoverEnabler) {
		super(context, hoverEnabler);
	}
	
	public BackgroundChangingHoverListener(Context context, HoverEnabler hoverEnabler, boolean consumeEvents) {
		super(context, hoverEnabler);
		this.consumeEvents = consumeEvents;
	}
	
	public void setConsumeEvents(boolean consumeEvents) {
		this.consumeEvents = consumeEvents;
	}
	
	@Override
	protected void onHoverEnter(View v, MotionEvent event) {
		oldBackground = v.getBackground();
		if (hoverBackground == null) {
			hoverBackground = createHoverBackground();
		}
		
		// View.setBackground exists only from API 16, so older devices use the deprecated
		// setBackgroundDrawable.
		if (UiUtils.isJellyBeanOrLater()) {
			v.setBackground(hoverBackground);
		} else {
			v.setBackgroundDrawable(hoverBackground);
		}
		logger.trace("::onHoverEnter View id: {} swapping BG from: {} to: {}", v.getId(), oldBackground, hoverBackground);
	}
	
	@Override
	protected void onHoverExit(View v, MotionEvent event) {
		if (UiUtils.isJellyBeanOrLater()) {
			v.setBackground(oldBackground);
		} else {
			v.setBackgroundDrawable(oldBackground);
		}
		logger.trace("::onHoverExit View id: {} restoring BG: {}", v.getId(), oldBackground);
	}	
	
	@Override
	protected boolean onHoverEvent(MotionEvent event) {
		return consumeEvents;
	}
}
