/*
 * A LinearLayout that lays out the tab views, with indicator and page hooks whose bodies are
 * empty, so calls to them change nothing.
 */
package application.com.bridatix.asp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TitleTabStrip extends LinearLayout {
	public TitleTabStrip(Context context) {
		this(context, null);
	}

	public TitleTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	// null method because we will not use underline on.		
	public void setSelectedIndicatorColor(int color) {
	}
	void onPageSelected(int position) {
	}
	/**
	 * Empty, so the strip paints nothing beyond its background and children.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
	} 
	void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
}
