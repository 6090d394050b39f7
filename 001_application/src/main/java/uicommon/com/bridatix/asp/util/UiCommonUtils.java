/*
 * Static helpers for UI code: an API-level check, replacement of missing artist and album names
 * with localized strings, dialog button styling applied when the dialog is shown, and short file
 * size formatting.
 */
package uicommon.com.bridatix.asp.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.text.format.Formatter;
import android.widget.Button;

import com.samsung.android.slinkcloud.R;

import org.apache.commons.lang3.StringUtils;

public class UiCommonUtils {

	/**
	 * True on API level 21 and above.
	 */
	public static boolean isLOrLater() {
		return Build.VERSION.SDK_INT >= 21;
	}

	/**
	 * StringUtils.isEmpty treats null as empty, so null, "" and exactly "<unknown>" all map to the
	 * localized string, while whitespace-only names are returned unchanged.
	 */
	public static String translateUnknownArtist(final Context context, final String inArtist) {
		if (StringUtils.isEmpty(inArtist) || "<unknown>".equals(inArtist)) {
			return context.getResources().getString(R.string.unknown_artist);
		}
		return inArtist;
	}

	public static String translateUnknownAlbum(final Context context, final String inAlbum) {
		if (StringUtils.isEmpty(inAlbum) || "<unknown>".equals(inAlbum)) {
			return context.getResources().getString(R.string.unknown_album);
		}
		return inAlbum;
	}

	/**
	 * This replaces any show listener already set on the dialog, and the dialog must be an
	 * AlertDialog or the cast in onShow throws a ClassCastException.
	 */
	public static void setDialogButtonTextColor(final Dialog dialog, final Resources r) {
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInt) {
				final Button positiveButton = ((AlertDialog) dialogInt).getButton(AlertDialog.BUTTON_POSITIVE);
				final Button negativeButton = ((AlertDialog) dialogInt).getButton(AlertDialog.BUTTON_NEGATIVE);
				// Below API 21 both buttons keep their default text colors.
				if(UiCommonUtils.isLOrLater()) {
					// Either button is null when the dialog was built without it.
					if(positiveButton != null) {
						positiveButton.setTextColor(r.getColorStateList(R.drawable.dialog_button_text_selector));
					}
					if(negativeButton != null) {
						negativeButton.setTextColor(r.getColorStateList(R.drawable.dialog_button_text_selector));
					}
				}
			}
		});
	}

    public static String formatShortFileSize(final Context context, final long numBytes) {
    	return Formatter.formatShortFileSize(context, numBytes);
    }
}
