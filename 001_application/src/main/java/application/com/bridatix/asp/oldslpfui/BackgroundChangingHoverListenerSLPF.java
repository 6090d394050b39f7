/*
 * Swaps a view's background for a solid color while a pointer hovers over it, and puts the earlier
 * background back when the pointer leaves. onHoverEnter saves the current background and installs
 * a ColorDrawable that is built once from the constructor's color. onHoverExit restores the saved
 * background. onHoverEvent returns consumeEvents, which stays true unless it is changed.
 */
package application.com.bridatix.asp.oldslpfui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uicommon.com.bridatix.asp.ui.hover.GenericActionHoverListener;

public class BackgroundChangingHoverListenerSLPF extends GenericActionHoverListener {
    private static final Logger logger = LoggerFactory.getLogger(BackgroundChangingHoverListenerSLPF.class);
    private boolean consumeEvents = true;

    private Drawable hoverBackground;

    /**
     * Used directly as an ARGB color. The boolean constructor leaves it at 0, which ColorDrawable
     * draws as fully transparent.
     */
    private int backgroundColorId = 0;
    /**
     * Only one saved background is held, so each exit should follow an enter on the same view.
     */
    private Drawable oldBackground;

    public BackgroundChangingHoverListenerSLPF(Context context, GenericActionHoverListener.HoverEnabler enabler, int bgColor) {
        super(context, enabler);
        backgroundColorId = bgColor;
    }

    public BackgroundChangingHoverListenerSLPF(Context context, GenericActionHoverListener.HoverEnabler enabler, boolean consumeEvents) {
        super(context, enabler);
        this.consumeEvents = consumeEvents;
    }

    public void setConsumeEvents(boolean consumeEvents) {
        this.consumeEvents = consumeEvents;
    }

    protected ColorDrawable createHoverBackground() {
        return new ColorDrawable(backgroundColorId);
    }

    @Override
    protected void onHoverEnter(View v, MotionEvent event) {
        oldBackground = v.getBackground();
        // Built on the first hover and reused for every later view.
        if (hoverBackground == null) {
            hoverBackground = createHoverBackground();
        }
        v.setBackground(hoverBackground);
        logger.trace("::onHoverEnter View id: {} swapping BG from: {} to: {}", v.getId(), oldBackground, hoverBackground);
    }

    @Override
    protected void onHoverExit(View v, MotionEvent event) {
        v.setBackground(oldBackground);
        logger.trace("::onHoverExit View id: {} restoring BG: {}", v.getId(), oldBackground);
    }

    @Override
    protected boolean onHoverEvent(MotionEvent event) {
        return consumeEvents;
    }

}
