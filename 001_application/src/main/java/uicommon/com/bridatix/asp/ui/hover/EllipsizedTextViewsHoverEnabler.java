package uicommon.com.bridatix.asp.ui.hover;

import android.text.Layout;
import android.view.View;
import android.widget.TextView;

/**
 * Admits the hover when one of the given text views is cut short (ellipsized), so that hovering
 * can show what does not fit.
 */
public class EllipsizedTextViewsHoverEnabler implements GenericActionHoverListener.HoverEnabler {

	private final TextView[] textViews;

	public EllipsizedTextViewsHoverEnabler(TextView... textViews) {
		this.textViews = textViews;
	}

	@Override
	public boolean shouldPerformActionOnHover(View v) {
		for (TextView textView : textViews) {
			final Layout layout = textView.getLayout();
			// getLayout() is null before the first layout pass, and an empty layout has no last
			// line to ask. Only the last line is checked, because that is where a cut-short text
			// shows its ellipsis.
			if (layout != null && layout.getLineCount() > 0 && layout.getEllipsisCount(layout.getLineCount() - 1) > 0) {
				return true;
			}
		}
		return false;
	}
}
