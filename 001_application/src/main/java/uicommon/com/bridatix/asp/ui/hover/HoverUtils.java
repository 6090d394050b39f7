package uicommon.com.bridatix.asp.ui.hover;

import android.view.View;

/**
 * Settings of the hover popups that Samsung's framework adds to views ("Air View").
 */
public class HoverUtils {

	/**
	 * Turns off the finger-hover animation of the view's hover popup; nothing to do where the
	 * framework has no hover popups.
	 */
	public static void disableFHAnimation(View view) {
		try {
			// Looked up by reflection so the call compiles and runs where View has no such method.
			// There getMethod throws NoSuchMethodException, a ReflectiveOperationException, as
			// does an exception thrown inside invoke.
			final Object popup = View.class.getMethod("getHoverPopupWindow").invoke(view);
			if (popup != null) {
				popup.getClass().getMethod("setFHAnimationEnabled", boolean.class).invoke(popup, false);
			}
		} catch (ReflectiveOperationException e) {
			// no hover popups on this framework
		}
	}
}
