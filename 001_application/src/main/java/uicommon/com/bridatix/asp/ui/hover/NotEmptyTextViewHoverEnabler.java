package uicommon.com.bridatix.asp.ui.hover;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * Admits the hover while the given text view (a hover hint) has text.
 */
public class NotEmptyTextViewHoverEnabler implements GenericActionHoverListener.HoverEnabler {

	private final TextView textView;

	public NotEmptyTextViewHoverEnabler(TextView textView) {
		this.textView = textView;
	}

	@Override
	public boolean shouldPerformActionOnHover(View v) {
		// The text is read at each hover enter, so a hint set or cleared later takes effect then.
		// The hovered view v is not looked at.
		return textView != null && !TextUtils.isEmpty(textView.getText());
	}
}
