/*
 * Stand-in for com.sec.android.touchwiz.widget.TwLangIndexScrollView, the alphabet index bar of the
 * maker's own Android builds, which no registry serves. The app looks it up in its list layouts,
 * sets its theme and hides it; this plain view holds the theme.
 */
package com.sec.android.touchwiz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class TwLangIndexScrollView extends View {
    private int mTheme;

    public TwLangIndexScrollView(Context context) {
        super(context);
    }

    public TwLangIndexScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIndexScrollViewTheme(int theme) {
        mTheme = theme;
        invalidate();
    }
}
