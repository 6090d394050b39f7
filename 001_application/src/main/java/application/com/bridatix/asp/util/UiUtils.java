/*
 * Static helpers shared by the app's screens: upper-cased string lookup, message dialogs, id
 * extraction from content adapters, SQL selection building, MIME-type and file-icon mapping,
 * OS-version and orientation checks, dp/px conversion, help and policy URL building, and small
 * view adjustments. Several helpers get the application object from ServiceLocator, either as a
 * fallback when the passed Context or Activity is null or as their only context. The selection
 * helpers work in pairs: createEscapedSelection with createEscapedSelectionArg, and
 * createSqlInParameterizedString with a caller-built argument array of the same size.
 * ManagedAlertDialog and the update dialog both pass through setDialogButtonTextColor, which
 * styles their buttons once the dialog is shown. Apart from LOG_LEVEL, the class keeps no state of
 * its own; updateCheck reads and clears a shared-preferences flag and records in UIContext that
 * the update dialog was shown.
 */
package application.com.bridatix.asp.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import application.com.bridatix.asp.ASPApplication;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.common.util.FileTypeHelper;
import com.bridatix.asp.common.util.ReflectionUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileTransferUtils;
import com.samsung.android.slinkcloud.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import uicommon.com.bridatix.asp.AuthInfoHelper;
import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.datamodel.UIContext;
import uicommon.com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import uicommon.com.bridatix.asp.util.Log;

@SuppressWarnings("deprecation")
public class UiUtils {

    /**
     * Log tag used by the error and debug messages in this class.
     */
    private static final String TAG = "mfl_UiUtils";
    /**
     * Verbosity gate checked before the verbose log in the private showDialog, so that message is
     * only built when this level allows VERBOSE output.
     */
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

    public static  final String PRIVACY_POLICY_URI = "https://account.samsung.com/membership/pp?paramLocale=";
    public static final String NOTICES_URI = "http://content.samsung.com/mobile/";
    /**
     * Binary units: 1024 bytes per kilobyte, so the derived megabyte and gigabyte values are
     * 1,048,576 and 1,073,741,824.
     */
    public final static long BYTES_PER_KILOBYTE = 1024;
    /**
     * Math.pow returns a double and is cast back to long; 1024 squared is exact in a double, so
     * nothing is lost.
     */
    public final static long BYTES_PER_MEGABYTE = (long) Math.pow(BYTES_PER_KILOBYTE, 2);
    public final static long BYTES_PER_GIGABYTE = (long) Math.pow(BYTES_PER_KILOBYTE, 3);
    public static final String DEFAULT_URI = "http://help.content.samsung.com/csmobile/auth/gosupport.do";

    /**
     * Component checked by startInSBrowser through PackageManager.getActivityInfo.
     */
    private static final ComponentName SBROWSER_COMPONENT_NAME = new ComponentName(
            "com.sec.android.app.sbrowser", "com.sec.android.app.sbrowser.SBrowserMainActivity");

    /**
     * Page selectors passed to createFaqUrl; only SHOW_FAQ_PAGE, SHOW_MY_QUESTIONS_PAGE and
     * SHOW_CONTACT_US_PAGE select a target action there, and any other value leaves the action
     * empty.
     */
    public static final int SHOW_MAIN_PAGE = 0;
    public static final int SHOW_FAQ_PAGE = 1;
    public static final int SHOW_CUSTOMER_SUPPORT_PAGE = 2;
    public static final int SHOW_FORGOT_PASSWORD_PAGE = 3;
    public static final int SHOW_MY_QUESTIONS_PAGE = 4;
    public static final int SHOW_CONTACT_US_PAGE = 5;
    
    
    /**
     * Returns the resource string upper-cased with the default locale, formatting it only when at
     * least one argument is given. A null context falls back to the application context, so
     * callers without a context can still use it. Example: a resource "Hello %1$s" with argument
     * "bob" yields "HELLO BOB".
     */
    public static String getString(Context context, int resId, String... formatParams) {
    	if (context == null) {
    		context = ServiceLocator.get(ASPApplication.class).getApplicationContext();
    	}
        String result;
        // A null or empty varargs array takes the plain getString path, which is how the
        // two-argument overload below reaches this method with (String[]) null.
        if (formatParams != null && formatParams.length >= 1) {
            result = context.getString(resId, (Object[]) formatParams);
        } else {
            result = context.getString(resId);
        }
        // Context.getString does not return null for an existing resource; the check only guards
        // the toUpperCase call.
        if (result != null) {
            result = result.toUpperCase();
        }
        return result;
    }

    public static String getString(Context context, int resId) {
        // The explicit (String[]) null cast picks the varargs overload and means "no format
        // arguments" rather than an array holding one null.
        return getString(context, resId, (String[]) null);
    }

    /**
     * Delegates to the application's own string lookup, passing format arguments only when there
     * is at least one; the context parameter is not used. Unlike getString, the result is not
     * upper-cased.
     */
    public static String getStringChinaFriendly(Context context, int resId, String... formatArgs) {
        final ASPApplication aspApplication = ServiceLocator.get(ASPApplication.class);
        String result;
        if (formatArgs != null && formatArgs.length >= 1) {
            result = aspApplication.getStringChinaFriendly(resId, (Object[]) formatArgs);
        } else {
            result = aspApplication.getStringChinaFriendly(resId);
        }
        return result;
    }

    /**
     * Shows a simple error dialog for a message resource through ErrorDialogBuilder, using the
     * current activity when none is passed; with no activity available it only logs.
     */
    @Deprecated
    public static void showDialog(Activity activity, int msgId) {
        if (activity == null) {
            activity = ServiceLocator.get(ASPApplication.class).getCurrentActivity();
        }
        if (activity == null) {
            // dont want to crash, just log msg
            Log.e(TAG, "showDialog: no Activity to show message: " + msgId);
        } else {
            ErrorDialogBuilder.showSimpleErrorDialog(activity.getFragmentManager(), msgId);
        }
    }

    /**
     * DialogFragment holding a title resource id and a message string. Both are stored in the
     * arguments bundle so the fragment can rebuild the same dialog after the framework recreates
     * it.
     */
    public static class ManagedAlertDialog extends DialogFragment {
        /**
         * Factory to use instead of the constructor, because onCreateDialog reads its values only
         * from the arguments set here.
         */
        public static ManagedAlertDialog create(int titleId, String message) {
            ManagedAlertDialog frag = new ManagedAlertDialog();
            Bundle bundle = new Bundle();
            bundle.putInt("titleId", titleId);
            bundle.putString("message", message);
            frag.setArguments(bundle);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(getArguments().getInt("titleId"));
            alertDialogBuilder.setMessage(getArguments().getString("message"));
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setNegativeButton(R.string.common_popup_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            Dialog dialog = alertDialogBuilder.create();
            setDialogButtonTextColor(dialog, getActivity().getResources());
            return dialog;
        }
    }

    /**
     * Builds a LIKE clause that matches the value anywhere in the column, with backslash as escape
     * character. The value itself is never put into the SQL: it must be passed as the bound
     * argument, escaped by createEscapedSelectionArg. Returns null when either column or value is
     * empty, meaning "no filter".
     */
    public static String createEscapedSelection(String column, String value) {
        String result = null;
        if (!StringUtils.isEmpty(column) && !StringUtils.isEmpty(value)) {
            result = column + " LIKE '%' || ? || '%' ESCAPE '\\'";
        }
        return result;
    }

    /**
     * Escapes the LIKE wildcards % and _ and the backslash itself with a backslash, matching the
     * ESCAPE clause of createEscapedSelection. Example: "50%_off" becomes "50\%\_off". A null or
     * empty input gives null, not "".
     */
    public static String createEscapedSelectionArg(String arg) {
        final StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotEmpty(arg)) {
            for (int i = 0; i < arg.length(); i++) {
                char ch = arg.charAt(i);
                if (ch == '%' || ch == '_' || ch == '\\') {
                    sb.append('\\');
                }
                sb.append(ch);
            }
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * Shows the message in a ManagedAlertDialog under the common notification title.
     */
    @Deprecated
    public static void showDialog(Activity activity, String msg) {
        showDialog(activity, R.string.common_popup_notification, msg);
    }

    /**
     * Falls back to the current activity when none is passed and only logs when there is none.
     * Otherwise it adds a ManagedAlertDialog under the tag "alert".
     */
    @SuppressLint("CommitTransaction")
    @Deprecated
    private static void showDialog(Activity activity, int titleId, String msg) {
        if (activity == null) {
            activity = ServiceLocator.get(ASPApplication.class).getCurrentActivity();
        }
        if (activity == null) {
            // dont want to crash, just log, dont show
            Log.e(TAG, "showDialog: no Activity to show message: " + msg);
        } else {
            if (LOG_LEVEL.canLog(android.util.Log.VERBOSE)) {
                Log.v(TAG, "showDialog: " + msg + ", titleId: " + titleId);
            }
            ManagedAlertDialog dlg = ManagedAlertDialog.create(titleId, msg);
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            ft.add(dlg, "alert");
            // commitAllowingStateLoss lets the transaction run even after the activity has saved
            // its state, where a plain commit would throw; the cost is that the dialog may not be
            // restored after the activity is recreated.
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Returns the "_id" column values for all rows contained in the adapters backing cursor.
     * 
     * @param adapter the content adapter to get values from.  Must not be <code>null</code>
     * @return "_id" column values for all rows 
     */
    public static ArrayList<String> getAllItemIds(ContentAdapter<?> adapter) {
        // Shortcut for the "_id" column of every row.
        return getAllItemIds(adapter, BaseColumns._ID);
    }

    /**
     * Returns the specified column values for all rows contained in the adapters backing cursor.
     * 
     * @param adapter the content adapter to get values from.  Must not be <code>null</code>
     * @param columnName the column being requested
     * @return column values for all rows 
     */
    public static ArrayList<String> getAllItemIds(ContentAdapter<?> adapter, String columnName) {
        // Walks the adapter's cursor from the first row to the last, so the cursor is left past
        // the end afterwards; callers that rely on its position must move it again. An empty
        // cursor gives an empty list, and values are read as strings in row order.
        final ArrayList<String> ids = new ArrayList<String>(adapter.getCount());
        if (adapter.moveToFirst()) {
            // The column index is resolved once, before the loop, because it is the same for every
            // row.
            final int columnIdx = adapter.getColumnIndex(columnName);
            do {
                ids.add(adapter.getString(columnIdx));
            } while (adapter.moveToNext());
        }
        return ids;
    }

    /**
     * Returns the "_id" column values for all selected rows contained in the adapters backing
     * cursor.
     * 
     * @param adapter the content adapter to get values from.  Must not be <code>null</code>
     * @return "_id" column values for all selected rows
     */
    public static ArrayList<String> getSelectedItemIds(ContentAdapter<?> adapter) {
        // Shortcut for the "_id" column of the selected rows.
        return getSelectedItemIds(adapter, BaseColumns._ID);
    }

    /**
     * Returns the requested column values for all selected rows contained in the adapters backing
     * cursor.
     * 
     * @param adapter the content adapter to get values from. Must not be <code>null</code>
     * @param columnName the id column being requested
     * @return requested column values for all selected rows
     */
    private static ArrayList<String> getSelectedItemIds(ContentAdapter<?> adapter, String columnName) {
        // Capacity is the multi-selected count plus one, so it is never zero. Values are read as
        // ints and turned into decimal strings, so the column must hold integers.
        final ArrayList<String> ids = new ArrayList<String>(adapter.getNumRowsMultiSelected() + 1);
        final int columnIdx = adapter.getColumnIndex(columnName);

        for (final int index : adapter.getAllSelectedRows()) {
            boolean movedOk = adapter.moveToPosition(index);
            // Stops at the first selected position the cursor cannot reach, keeping only the ids
            // collected before it, in the order getAllSelectedRows returns them.
            if (!movedOk) {
                break;
            }
            ids.add(Integer.toString(adapter.getInt(columnIdx)));
        }
        return ids;
    }

    /**
     * Attempts to determine the MIME type for a file based on its filename.
     * 
     * @param file the file
     * @return the MIME type for the file.  Will be <code>null</code> if no file given or the file
     * type could not be determined.
     */
    public static String getFileMimeType(File file) {
        return file == null ? null : getMimeFromFilename(file.getName());
    }

    /**
     * Attempts to determine the MIME type for a file based on its filename.
     * 
     * @param filename the file's name
     * @return the MIME type for the file. Will be <code>null</code> if no filename given or the
     * file type could not be determined.
     */
    public static String getMimeFromFilename(final String filename) {
        // Any name containing ".rm" as a substring, which includes every ".rmvb" name, gets a null
        // MIME type. Other names go to FileTypeHelper with a null default, so unknown types also
        // come back null.
        String result = null;
        if (filename != null) {

            // .rm and .rmvb files get no MIME type
            if (!filename.contains(".rmvb") && !filename.contains(".rm")) {
                result = FileTypeHelper.getMimeTypeForFile(filename, null);
            }
        }
        return result;
    }

    /**
     * Maps a MIME type to an int media code: 1 for images other than "x-icon" types, 2 for audio,
     * 3 for video, and 0 for null or anything else. Example: "image/x-icon" gives 0, "video/mp4"
     * gives 3. getDisplayNameColumnForMediaType uses the same codes.
     */
    public static int getMediaType(final String mimeType) {
        int result = 0;
        if (mimeType != null) {
            if (mimeType.startsWith("image/")) {
                // don't report icons as images
                if (!mimeType.contains("x-icon")) {
                    result = 1;
                }
            } else if (mimeType.startsWith("audio/")) {
                result = 2;
            } else if (mimeType.startsWith("video/")) {
                result = 3;
            }
        }
        return result;
    }

    /**
     * Creates an SQL phrase for an "IN" search for indeterminate sized set.
     * <p>
     * Example:<blockquote><pre> {@code 
     * String selection = UiUtils.createSqlInParameterizedString("parent_item_id", values.size);
     * String[] selectionArgs = new String[values.size];
     * for (int i = 0; i < values.size; i++) {
     *   selectionArgs[i] = values.get(i);
     * }
     * getContentResolver().query(uri, null, selection, selectionArgs, null);
     * } </pre></blockquote>
     * 
     * @param column the fully qualified name of the column being searched
     * @param size the number of members in the set being searched
     * @return the composed SQL phrase
     */
    public static String createSqlInParameterizedString(String column, int size) {
    	StringBuilder sb = new StringBuilder(100);
    	sb.append(column);
    	// A size of exactly one uses plain equality; every other size uses IN with one placeholder
    	// per member. Examples: ("id", 1) gives "id=?", ("id", 3) gives "id IN (?,?,?)", and
    	// ("id", 0) gives "id IN ()".
    	if (size != 1) {
    		sb.append(" IN (");
    		for (int i = 0; i < size; i++) {
    			if (i > 0) {
    				sb.append(',');
    			}
    			sb.append('?');
    		}
    		sb.append(')');
    	} else {
    		sb.append("=?");
    	}
    	return sb.toString();
    }
    
    public static String formatShortFileSize(Context context, long sizeBytes) {
    	// Uses the platform formatter, which localizes the number and unit through the context.
    	return Formatter.formatShortFileSize(context, sizeBytes);
    }
    
    /**
     * Attaches a touch listener that sets the button's background to the sign-in selector drawable
     * on down, up and cancel events. It uses setBackground from API 16 on and the older
     * setBackgroundDrawable below that.
     */
    public static void setupFragmentButtonBackgroundSelector(LinearLayout button, final Resources resources) {
        button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (isJellyBeanOrLater()) {
							button.setBackground(resources.getDrawable(R.drawable.storage_signin_button_selector));
						} else {
							button.setBackgroundDrawable(resources.getDrawable(R.drawable.storage_signin_button_selector));
						}
						break;
					case MotionEvent.ACTION_UP:
						if (isJellyBeanOrLater()) {
							button.setBackground(resources.getDrawable(R.drawable.storage_signin_button_selector));
						} else {
							button.setBackgroundDrawable(resources.getDrawable(R.drawable.storage_signin_button_selector));
						}
						break;
					case MotionEvent.ACTION_CANCEL:
						if (isJellyBeanOrLater()) {
							button.setBackground(resources.getDrawable(R.drawable.storage_signin_button_selector));
						} else {
							button.setBackgroundDrawable(resources.getDrawable(R.drawable.storage_signin_button_selector));
						}
						break;
				}
				// Returning false leaves the event unconsumed, so the layout's own click and press
				// handling still runs.
				return false;
			}
		});
    }

    /**
     * Chooses the deregistration message for a device in priority order: SPC physical type, then
     * BLURAY type, then a file transfer in progress for the device's id, otherwise the plain
     * message. The transfer state is queried first, even when a device-type branch wins. Unlike
     * most helpers here, this is an instance method.
     */
    public int getDeregisterDialogMsg(IDevice device, Context context) {
        final boolean fileTransferInProgressForDevice = CloudGatewayFileTransferUtils.getInstance(context).isTransferInProgressForDevice(device.getId());

        return device.isDevicePhysicalType(CloudGatewayDevicePhysicalType.SPC) ?
                R.string.dereg_spc_invalid :
                device.isDevicePhysicalType(CloudGatewayDevicePhysicalType.BLURAY) ?
                        R.string.deregister_bd_error :
                        fileTransferInProgressForDevice ?
                                R.string.dereg_device_file_transfer_in_progress :
                                R.string.dereg_device;
    }
    
    /**
     * Tries to find the AutoCompleteTextView that is used by the ActionBar
     * when in search mode.
     * @param v - the activity's content root view
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static AutoCompleteTextView getSearchTextField(View v) {
    	// Depth-first search of the view tree under the given root for an AutoCompleteTextView.
    	// The search runs to the end rather than stopping at the first hit, so when several exist
    	// the last one found in child order is returned. A root that is not a ViewGroup gives
    	// null.
    	AutoCompleteTextView result = null;
        if (v instanceof ViewGroup) {
        	final ViewGroup vg = (ViewGroup) v;
        	final int childCount = vg.getChildCount();
        	for (int i = 0; i < childCount; i++) {
        		View kid = vg.getChildAt(i);
        		if (kid instanceof AutoCompleteTextView) {
        			result = (AutoCompleteTextView) kid;
        		} else {
        			AutoCompleteTextView temp = getSearchTextField(kid);
        			if (temp != null) {
        				result = temp;
        			}
        		}
        	}
        }
        return result;
    }

    /**
     * Raw API levels: 16 is Jelly Bean, 17 is Jelly Bean MR1, 19 is KitKat and 21 is Lollipop.
     */
    public static boolean isJellyBeanOrLater() {
    	  return Build.VERSION.SDK_INT >= 16;
    }

    public static boolean isJellyBeanMR1OrLater() {
        return Build.VERSION.SDK_INT >= 17;
    }

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= 19;
    }

    public static boolean isLOrLater() {
        return  Build.VERSION.SDK_INT >= 21;
    }

    public static boolean isOrientationPortrait() {
    	// Reads the orientation from the application's resources, not an activity's, so it
    	// reflects the configuration the application object currently holds.
    	final int orientation = ServiceLocator.get(ASPApplication.class).getResources().getConfiguration().orientation;
    	return orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Return the screen orientation like
     * ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, taking the display rotation into account.
     *
     * @return One of SCREEN_ORIENTATION_* constants
     */
    public static int getScreenOrientation(final Activity a) {
        // Combines the configuration's portrait/landscape value with the display rotation to tell
        // normal from reversed. Portrait with rotation 90 or 180 gives reverse portrait; landscape
        // with rotation 0 or 90 gives landscape and any other rotation reverse landscape.
        // Configurations that are neither portrait nor landscape stay UNSPECIFIED.
        final Display display = a.getWindowManager().getDefaultDisplay();
        final int rotation = display.getRotation();
        final int orientation = a.getResources().getConfiguration().orientation;

        int result = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
                result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            } else {
                result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_0) {
                result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else {
                result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
        }

        return result;
    }

    /**
     * Check the "is force update" option and if "didShowUpdateApk" is false, show a dialog box
     * to notify or force a user to update the app.
     *
     * @param context the context the dialog box is built with
     * @return true if this method shows the dialog box. otherwise false.
     */
    public static boolean updateCheck(final Context context) {
        boolean result = false;
        // The UIContext flag keeps the dialog from being shown more than once while that flag is
        // set, even if the preference is set again.
        boolean isUpdateApkAlreadyShown = UIContext.getInstance().didShowUpdateApk();

        if (isUpdateApkAlreadyShown == false) {
            // show update dialog
            final String prefName = "asp_pref_15";
            // The preference file and its "update_available" and "update_is_force" keys are
            // written by other code; if both are absent, no dialog is shown.
            final SharedPreferences sharedPrefs = context.getSharedPreferences(prefName, Activity.MODE_PRIVATE);
            final boolean updateAvailable = sharedPrefs.getBoolean("update_available", false);

            if (updateAvailable) {
                final boolean isForceUpdate = sharedPrefs.getBoolean("update_is_force", false);

                 showUpdateDialog(context, isForceUpdate);

                // unset the "updateAvailable" flag, so we don't accidentally show an update later, when they've already updated.
                sharedPrefs.edit().putBoolean("update_available", false).commit();
                UIContext.getInstance().setDisplayedUpdateApk(true);

                result = true;
            }
        }

        return result;
    }


    /**
     * Builds the update prompt and hands it to the application to show. Confirm starts the market
     * update; in force mode, confirm, cancel and the back key all also finish the current
     * activity, so the user cannot continue without updating. Exceptions inside each handler are
     * caught and dropped.
     */
    private static void showUpdateDialog(final Context context, final boolean isForceUpdate) {
        String dialogNoticeMsg = context.getString(R.string.dialog_msg_update); //notice msg

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);

        builder.setMessage(dialogNoticeMsg);
        builder.setPositiveButton(R.string.common_popup_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The current activity is fetched before the update call, so it is the
                    // activity that gets finished in force mode.
                    Activity currActivity = ServiceLocator.get(ASPApplication.class).getCurrentActivity();
                    final UpgradeManager upgradeManager = ServiceLocator.get(UpgradeManager.class);
					upgradeManager.updateUIFromMarket(ServiceLocator.get(ASPApplication.class));
                    dialog.dismiss();
                    if (isForceUpdate) currActivity.finish();
                } catch (Exception e) { }
            }
        });

        // The negative button reads "cancel" in force mode and "not now" otherwise.
        builder.setNegativeButton(isForceUpdate ? R.string.common_popup_cancel : R.string.common_popup_notnow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                    if (isForceUpdate) {
                        Activity currActivity = ServiceLocator.get(ASPApplication.class).getCurrentActivity();
                        currActivity.finish();
                    }
                } catch (Exception e) { }
            }
        });

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean flag = false;
                // Only the back key is consumed (returns true); every other key goes on to the
                // dialog's default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    try {
                        dialog.dismiss();
                        if (isForceUpdate) {
                            Activity currActivity = ServiceLocator.get(ASPApplication.class).getCurrentActivity();
                            currActivity.finish();
                        }
                    } catch (Exception e) { }
                    flag = true;
                }
                return flag;
            }

        });

        Dialog updateDialog = builder.create();
        Resources resources = context.getResources();
        // Must run before the dialog is shown, because the color is applied from the show
        // listener.
        setDialogButtonTextColor(updateDialog, resources);
        ServiceLocator.get(ASPApplication.class).showDialog(updateDialog);
    }

    
    /*
     * Convert PX to DP.
     */
    public static float convertPixelsToDp(float px, Context context) {
        // Density scale is densityDpi divided by the 160-dpi baseline. Example: at 480 dpi the
        // factor is 3, so 300 px gives 100 dp.
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }

    /*
     * Convert DP to PX.
     */
    public static int convertDptoPixel(float px) {
        // Uses the application context obtained from ServiceLocator, for callers without a context
        // at hand.
        return convertDptoPixel(px, ServiceLocator.get(ASPApplication.class));
    }

    public static int convertDptoPixel(float px, final Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The cast truncates rather than rounds. Example: 10.5 dp at 240 dpi is 15.75 px, returned
        // as 15.
        return (int) (px * (metrics.densityDpi / 160f));
    }
    
    /**
     * Replaces an empty artist or the string "<unknown>" with a localized "Unknown" string.
     * @param context - application context
     * @param artist - the artist name to check
     * @return a properly localized "Unknown" string on a sucess, otherwise the original string.
     */
    public static String translateUnknownArtist(Context context, String artist) {
    	// Null, empty and the literal "<unknown>" all map to the localized unknown-artist string;
    	// any other value is returned unchanged. The album and genre variants below apply the same
    	// rule with their own resource.
    	return StringUtils.isEmpty(artist) || "<unknown>".equals(artist) ?
        		context.getResources().getString(R.string.unknown_artist) :
        		artist;
    }

    public static String translateUnknownAlbum(Context context, String album) {
    	return StringUtils.isEmpty(album) || "<unknown>".equals(album) ?
    		context.getResources().getString(R.string.unknown_album) :
    		album;
    }

    public static String translateUnknownGenre(Context context, String genre) {
        return StringUtils.isEmpty(genre) || "<unknown>".equals(genre) ?
                context.getResources().getString(R.string.unknown_genre) :
                genre;
    }
    
    /**
     *
     * @return Locale lang code + "_" + upper-cased Locale country code
     * for example, if the language is "en" and the country is "US", this method returns "en_US"
     */
    public static String getLanguageCode() {
        // Despite the local names, the result is the language code, an underscore, then the
        // country upper-cased with the default locale. Example: en-US gives "en_US"; a locale with
        // no country gives "en_".
        Locale locale = Locale.getDefault();
        String country = locale.getLanguage();
        String lang = locale.getCountry().toUpperCase(locale);
        return country + "_" + lang;
    }
    
    public static void playSoundClick(View v) {
		// Only below API 16 is the click sound played explicitly; on newer versions no sound is
		// played here.
		if (isJellyBeanOrLater() == false) {
			v.playSoundEffect(SoundEffectConstants.CLICK);
		}
    }
    
    public static void addClickListener(View v) {
    	// Replaces any click listener already on the view; the new one only plays the click sound.
    	v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               /*
				* button click sound play 
				*/
            	playSoundClick(v);
            }
        });
    }

    public static boolean isLaunchToContentMode(Activity activity) {
        boolean result = false;
        // Launch-to-content mode is signaled by the mere presence of the "skipToContentsPeerID"
        // string extra, whatever its value, including an empty string. This overload assumes the
        // activity has an intent.
        String skipToContentsPeerID = activity.getIntent().getStringExtra("skipToContentsPeerID");
        if (skipToContentsPeerID != null) {
            result = true;
        }
        return result;
    }
    
    public static boolean isLaunchToContentMode(Intent intent) {
    	boolean result = false;
    	
    	// Same test as the Activity overload, but a null intent simply gives false.
    	if (null != intent) {
    		String skipToContentsPeerID = intent.getStringExtra("skipToContentsPeerID");
            if (skipToContentsPeerID != null) {
                result = true;
            }
        }
    	
        return result;
    }
    
    public static boolean isLaunchToLogin(Intent intent) {
    	boolean result = false;
    	if (null != intent) {
    		// The "skipToLogin" boolean extra, defaulting to false when absent.
    		result = intent.getBooleanExtra("skipToLogin", false);
    	}
    	return result;
    }

    public static int getFileTypeResourceId(final String name, final boolean secure) {

        // Fixed color icon
        int resId = R.drawable.myfiles_list_theme;
        // Kept in a local because both the mp3 branch and the audio MIME branch use it for the
        // secure variant.
        int secureResId = R.drawable.myfiles_list_music_l;

        // Fixed Mono icon
        int etcResId = R.drawable.myfiles_list_etc_l;

        // Lower-cased extension from commons-io, which is null only for a null name; a name
        // without a dot gives "" and skips the extension tests, falling through to the MIME
        // checks.
        String extension = StringUtils.lowerCase(FilenameUtils.getExtension(name));

        String mimeType = getMimeFromFilename(name);
        // Branches are tried in order, so the explicit extension and document-type checks win over
        // the MIME-type fallbacks at the end. Some types (amr, eml, apk, zip, ...) have one icon;
        // others have a separate secure variant. Example: "Report.DOCX" gives a docx extension,
        // and if FileTypeHelper classes it as MS_WORD it returns the doc icon, or the doc_l icon
        // when secure.
        if (extension == null)
            resId = R.drawable.myfiles_list_etc;
        else if (extension.equals("amr"))
            resId = R.drawable.myfiles_list_amr;

        else if (extension.equals("broken"))
            resId = R.drawable.myfiles_list_broken;

        else if (FileTypeHelper.isAspDocumentOfType(FileTypeHelper.DocumentType.MS_WORD, name))
            resId = secure ? R.drawable.myfiles_list_doc_l : R.drawable.myfiles_list_doc;

        else if (extension.equals("document"))
            resId = secure ? R.drawable.myfiles_list_document_l : R.drawable.myfiles_list_document;

        else if (extension.equals("eml"))
            resId = R.drawable.myfiles_list_eml;

        else if (extension.equals("html") ||
                extension.equals("htm"))
            resId = secure ? R.drawable.myfiles_list_html_l : R.drawable.myfiles_list_html;

        else if (extension.equals("hwp"))
            resId = secure ? R.drawable.myfiles_list_hwp_l : R.drawable.myfiles_list_hwp;

        else if (extension.equals("mp3"))
            resId = secure ? secureResId : R.drawable.myfiles_list_music;

        else if (FileTypeHelper.isAspDocumentOfType(FileTypeHelper.DocumentType.PDF, name))
            resId = secure ? R.drawable.myfiles_list_pdf_l : R.drawable.myfiles_list_pdf;

        else if (extension.equals("play"))
            resId = R.drawable.myfiles_list_play;

        else if (FileTypeHelper.isAspDocumentOfType(FileTypeHelper.DocumentType.MS_POWERPOINT, name))
            resId = secure ? R.drawable.myfiles_list_ppt_l : R.drawable.myfiles_list_ppt;

        else if (extension.equals("theme"))
            resId = secure ? R.drawable.myfiles_list_theme_l : R.drawable.myfiles_list_theme;

        else if (extension.equals("txt"))
            resId = secure ? R.drawable.myfiles_list_txt_l : R.drawable.myfiles_list_txt;

        else if (FileTypeHelper.isAspDocumentOfType(FileTypeHelper.DocumentType.MS_EXCEL, name))
            resId = secure ? R.drawable.myfiles_list_xls_l : R.drawable.myfiles_list_xls;

        else if (extension.equals("task"))
            resId = R.drawable.myfiles_list_task;

        else if (extension.equals("unsupported"))
            resId = R.drawable.myfiles_list_unsupport;

        else if (extension.equals("vcal"))
            resId = R.drawable.myfiles_list_vcalendar;

        else if (extension.equals("vcard"))
            resId = R.drawable.myfiles_list_vcard;

        else if (extension.equals("vtest"))
            resId = secure ? R.drawable.myfiles_list_vtext_l : R.drawable.myfiles_list_vtext;

        else if (extension.equals("ssf"))
            resId = R.drawable.myfiles_list_storyalbum;

        else if (extension.equals("apk"))
            resId = R.drawable.myfiles_list_apk;

        else if (extension.equals("scc"))
            resId = R.drawable.myfiles_list_scrapbook;

        else if (extension.equals("zip"))
            resId = R.drawable.myfiles_icon_zip;

            else if (extension.equals("snb"))
            resId = R.drawable.myfiles_list_snb;

        else if (extension.equals("spd"))
            resId = R.drawable.myfiles_list_spd;

        else if ((extension.equals("vcs")))
            resId = R.drawable.myfiles_list_vcalendar;

        else if (mimeType == null)
            resId = secure ? R.drawable.myfiles_list_etc_l : R.drawable.myfiles_list_etc;

        else if (mimeType.startsWith("text/"))
            resId = secure ? R.drawable.myfiles_list_txt_l : R.drawable.myfiles_list_txt;

        else if (mimeType.startsWith("image/"))
            resId = secure ? R.drawable.myfiles_list_theme_l : resId;

        else if (mimeType.startsWith("video/"))
            resId = secure ? R.drawable.myfiles_list_video_l : R.drawable.myfiles_list_video;

        else if (mimeType.startsWith("audio/")) {
            // Non-secure images keep the initial theme icon set at the start of the method, while
            // secure images get the secure theme icon.
            resId = secure ? secureResId : R.drawable.myfiles_list_music;

        } else {
            // Unknown MIME types fall back to the generic "etc" icon, secure or not.
            resId = secure ?
                    etcResId :
                    R.drawable.myfiles_list_etc;
        }
        return resId;
    }

    /**
     * Returns the display-name column for a media code: "title" for 2 and 3, "_display_name" for 1
     * and 15, null for any other code.
     */
    public static String getDisplayNameColumnForMediaType(int type) {
        String result = null;
        switch (type) {
            case 2: // audio
                result = "title";
                break;
            case 3: // video
                result = "title";
                break;
            case 1: // image
                result = "_display_name";
                break;
            case 15:
                result = "_display_name";
                break;
        }
        return result;
    }
    
    public static String createNoticesUrl() {
    	// Appends the default locale's country code exactly as Locale reports it, not re-cased,
    	// then the notice-list path.
    	String url = NOTICES_URI;
    	final Locale locale = Locale.getDefault();
        final String country = locale.getCountry();
    	String msgtodownloadAPK = country + "/support/notice/noticeList.do?serviceCode=allshareplay";
    	url += msgtodownloadAPK;
    	return url;
    }
    
    public static String createPrivacyPolicyUrl(){
    	String url = PRIVACY_POLICY_URI;
    	final Locale locale = Locale.getDefault();
    	// Country is upper-cased and language lower-cased with Locale.US, so the results do not
    	// depend on the device's own case rules. Example: French-Canada gives a "fr_CA" suffix.
    	final String country = locale.getCountry().toUpperCase(Locale.US);
		final String language =locale.getLanguage().toLowerCase(Locale.US);
		Log.d("jdoe","createPrivacyPolicyUrl : , " + country + ", " + language);
		String msgtodownloadAPK = language + "_" + country;
		url += msgtodownloadAPK;
	
    	return url;
    }

    public static String createMainUrl() {
    	String url = "http://help.content.samsung.com/csmobile";
    	String targetAction = "/link/link.do";
    	String saccountInfo = "";


        // get samsung account
        final AuthInfoHelper authInfoHelper = ServiceLocator.get(AuthInfoHelper.class);
        // The account id is appended only when it is not blank; otherwise the URL carries no
        // account parameters.
        String saccountID = authInfoHelper.getSamsungAccount();
        if (StringUtils.isNotBlank(saccountID)) {
        	saccountInfo = "&chnlCd=ODC&saccountID=" + saccountID;
        }
        
        final Locale locale = Locale.getDefault();
        String country = locale.getCountry().toUpperCase(Locale.US);
        String lang = locale.getLanguage().toLowerCase(Locale.US);
        // Maps the device locale to the language codes the help site takes. Examples: zh-HK gives
        // "zh_hk", zh-SG gives "zh_tw", en-AU gives "en_us", pt-BR gives "pt_latn", es-MX gives
        // "es_latn", and any Arabic locale gives "ar_ae". Other languages pass through as their
        // lower-cased code.
        if (lang.equals("zh")) {
        	if(country.equals("HK")) {
        		lang = "zh_hk";
        	} else if(country.equals("CN")) {
        		lang = "zh_cn";
        	} else {
        		lang = "zh_tw";
        	}
        } else if (lang.equals("en")) {
        	if(country.equals("GB")) {
        		lang = "en_gb";
        	} else {
        		lang = "en_us";
        	}
        } else if (lang.equals("fr")) {
        	if(country.equals("CA")) {
        		lang = "fr_ca";
        	} else {
        		lang = "fr_fr";
        	}
        } else if (lang.equals("pt")) {
        	if(country.equals("PT")) {
        		lang = "pt_pt";
        	} else {
        		lang = "pt_latn";
        	}
        } else if (lang.equals("es")) {
        	if(country.equals("ES")) {
        		lang = "es_es";
        	} else {
        		lang = "es_latn";
        	}
        } else if (lang.equals("ar")) {
        	lang = "ar_ae";
        }
		// Result has the form base plus action path, then the query string with country and
		// language, then the optional account parameters.
		String targetUrl = targetAction + "?serviceCd=allshareplay&_common_country=" + country + "&_common_lang=" + lang;
		
		url += targetUrl + saccountInfo;

        return url;
    }
    
    /**
     * Builds a help-site URL whose target page is passed as the "targetUrl" query parameter. Only
     * the FAQ, my-questions and contact-us selectors set an action; any other selector leaves the
     * parameter empty. The account id is added only for contact-us.
     */
    public static String createFaqUrl(int target) {
    	String url = DEFAULT_URI;
    	String tempurl = "";
    	String targetAction = "";
    	
    	String saccountInfo = "";

    	switch (target) {
			case SHOW_FAQ_PAGE:
				targetAction = "/faq/searchFaq.do";
				break;
			case SHOW_MY_QUESTIONS_PAGE:
				targetAction = "/ticket/searchTicketList.do";
				break;
			case SHOW_CONTACT_US_PAGE:
				targetAction = "/ticket/createQuestionTicket.do";

				final AuthInfoHelper authInfoHelper = ServiceLocator.get(AuthInfoHelper.class);
		    	String saccountID = authInfoHelper.getSamsungAccount();
		    	if (StringUtils.isNotBlank(saccountID)) {
		    		saccountInfo = "&chnlCd=ODC&saccountID=" + saccountID;
		    	}

				break;
    	}
    	
    	// Same locale-to-language mapping as createMainUrl; changes to one mapping need to be made
    	// in both methods.
    	final Locale locale = Locale.getDefault();
        String country = locale.getCountry().toUpperCase(Locale.US);
        String lang = locale.getLanguage().toLowerCase(Locale.US);
        if (lang.equals("zh")) {
        	if(country.equals("HK")) {
        		lang = "zh_hk";
        	} else if(country.equals("CN")) {
        		lang = "zh_cn";
        	} else {
        		lang = "zh_tw";
        	}
        } else if (lang.equals("en")) {
        	if(country.equals("GB")) {
        		lang = "en_gb";
        	} else {
        		lang = "en_us";
        	}
        } else if (lang.equals("fr")) {
        	if(country.equals("CA")) {
        		lang = "fr_ca";
        	} else {
        		lang = "fr_fr";
        	}
        } else if (lang.equals("pt")) {
        	if(country.equals("PT")) {
        		lang = "pt_pt";
        	} else {
        		lang = "pt_latn";
        	}
        } else if (lang.equals("es")) {
        	if(country.equals("ES")) {
        		lang = "es_es";
        	} else {
        		lang = "es_latn";
        	}
        } else if (lang.equals("ar")) {
        	lang = "ar_ae";
        }
		tempurl = "?serviceCd=allshareplay&_common_country=" + country + "&_common_lang=" + lang + "&targetUrl=" + targetAction;
		
		url += tempurl + saccountInfo;

        return url;
    }
    
    /**
     * Builds the title of a file transfer task.  In most cases, this will be the name of the
     * first/only file. If more files are selected, the returned title will be the first file's name
     * plus "(+count of additional files)"
     * 
     * @param src the first, maybe only, file.
     * @param numSources total number of files being transferred
     * @return the appropriately formatted title
     */
    public static String buildFileTransferTaskDescription(String src, int numSources) {
        // A single file is shown by name alone; any other count formats the transfer_title
        // resource with the name and the number of additional files. Example: 3 sources gives the
        // name plus "2".
        final Context context = ServiceLocator.get(ASPApplication.class);
        return numSources == 1 ? 
            src :
            String.format(context.getString(R.string.transfer_title), src, Integer.toString(numSources -1));
    }
    
    /**
     * Builds the notification title of a file transfer task, showing the number of files
     * handled so far out of the total.
     * 
     * @param src the first, maybe only, file.
     * @param numSources number of files transferred so far
     * @param numTotal the total number of source files being transfered 
     * @param isInProgress file transfer task is in progress
     * @return the appropriately formatted title
     */
    public static String buildFileTransferTaskDescription(String src, int numSources, int numTotal,
            boolean isInProgress) {
        // Formats the in-progress or finished title resource with the count so far and the total,
        // e.g. 2 and 5; the src parameter is not used.
        final Context context = ServiceLocator.get(ASPApplication.class);
        return String.format(isInProgress ?
                context.getString(R.string.notification_title_transferring) :
                context.getString(R.string.notification_title_transferred),
                numSources, numTotal);
    }

    /**
     * A special runOnUiThread where the caller knows whether the Runnable has run yet or not.  If
     * the Runnable has been executed on the same thread as this method was called from then
     * <code>true</code> is returned; otherwise, the Runnable is posted the the Android UI thread
     * and <code>false</code> is returned. In nearly all cases the Runnable will be executed on the
     * UI thread.  The boolean return value helps you know when this has not happened.
     *  
     * @param action The action to execute.
     * @return true if the Runnable was executed same thread (synchronously)
     */
    public static boolean runOnUiThread(Runnable action) {
        boolean result;
        final Looper uiLooper = Looper.getMainLooper();
        // Compares loopers to find out whether the caller is already on the main thread.
        if (Looper.myLooper() == uiLooper) {
            action.run();
            result = true;
            
        } else {
            // Posting to a Handler bound to the main looper queues the action on the UI thread's
            // message queue; the caller returns before it runs.
            new Handler(uiLooper).post(action);
            result = false;
        }
        return result;
    }

    public static boolean captionSyncVisible(Cursor playerCursor, int currPos) {
        // Moves the shared cursor to currPos as a side effect. Captions are visible only when the
        // row's media_type is 3 and caption_uri is not empty.
        playerCursor.moveToPosition(currPos);
        int mediaType = playerCursor.getInt(playerCursor.getColumnIndex("media_type"));
        String uri = CursorUtils.getString(playerCursor, "caption_uri");
        // media type 3 is video
        return 3 == mediaType && StringUtils.isNotEmpty(uri);
    }
    
    public static void startInSBrowser(Activity act, Intent intent) {
    	
        // Looks up the browser component in PackageManager; a NameNotFoundException is ignored,
        // and the intent is started either way.
        PackageManager pm = act.getPackageManager();        	
    	try {
            // If this succeeds, then SBrowser is installed.
            pm.getActivityInfo(SBROWSER_COMPONENT_NAME,
                               PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {

        } 
    	
    	try {
    		// A missing handler for the intent is only printed, so the caller gets no signal that
    		// nothing started.
    		act.startActivity(intent);
    	} catch (ActivityNotFoundException ae) {
    		ae.printStackTrace();
    	}

    }
    
    /**
     * Returns the grid row to scroll to for the landing item named in
     * ASPApplication.SSTREAM_LANDING_CONTENT, or -1. That value is split on "//" into a media-type
     * number and an _id number, and both must parse as ints.
     */
    public static int setScrollPosition(Cursor cursor, int numColumns) {
    	int position = -1;
    	
    	if(ASPApplication.SSTREAM_LANDING_CONTENT != null && 
   			cursor != null && 
   			cursor.getCount() > 0) {
    		
    		final String[] itemArgs = ASPApplication.SSTREAM_LANDING_CONTENT.split("//");
    		
    		// The media type is checked on the first row only; if it differs, no search is made.
    		if (cursor.moveToFirst()) {
    			ImageInfo currentImageInfo = ImageInfo.fromCursor(cursor);
    			int intType = currentImageInfo.getMediaType();
    			if (Integer.parseInt(itemArgs[0]) == intType) {
    				// the search starts at the second row
    				while (cursor.moveToNext()) { 
    					int intID = cursor.getInt(cursor.getColumnIndex("_id"));
    					if (intID == Integer.parseInt(itemArgs[1])) {
    						// On a match, the static handler gets an empty message with what 0,
    						// delivered after 1000 ms.
    						ASPApplication.sstreamHandler.sendEmptyMessageDelayed(0,1000);
    					 	position = cursor.getPosition() / numColumns;
    						break;
    					}
    				}
    			}
    		}  	
    	}
    	return position;
    }
    
    /**
     * Reports whether the event's key is a navigation or activation key (D-pad, home, end, tab,
     * enter or center). It only classifies; nothing is dispatched or consumed here.
     */
    public static boolean dispatchKeyEvent(final KeyEvent event) {
	    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
			    || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
			    || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
			    || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN
			    || event.getKeyCode() == KeyEvent.KEYCODE_MOVE_HOME
			    || event.getKeyCode() == KeyEvent.KEYCODE_TAB
			    || event.getKeyCode() == KeyEvent.KEYCODE_MOVE_END
			    || event.getKeyCode() == KeyEvent.KEYCODE_ENTER
			    || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
		    ) {
		    return true;
	    } else {
		    return false;
	    }
    }
    
    /**
     * Zeroes the right margin of the action bar's home view when it is an ImageView. If the parent
     * holds exactly two children, the sibling that is not the home view gets the up_left_margin
     * dimension as its left margin and a zero right margin. The parent is cast to ViewGroup, and
     * the views' layout params must be MarginLayoutParams.
     */
    public static void setMarginLeftUpIcon(Activity activity) {
    	int resID = android.R.id.home;
    	View home = activity.findViewById(resID);

		if (home != null) {
    	  if(home instanceof ImageView) {
		        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) home.getLayoutParams();
      			  params.setMargins(params.leftMargin, params.topMargin, 0, params.bottomMargin);
      			  home.setLayoutParams(params);
    	  }
		    // Runs whether or not the home view is an ImageView, so any home view found is
		    // expected to have a ViewGroup parent.
		    ViewGroup upParent = (ViewGroup) home.getParent();

		    if (upParent.getChildCount() == 2) {
		    	View child1 = upParent.getChildAt(0);
		    	View child2 = upParent.getChildAt(1);
		    	// the up icon is the child that is not the home view
		    	View targetView = (child1.getId() != android.R.id.home) ?child1 : child2;
        
		    	if(targetView instanceof ImageView && targetView != null) {
		    		int leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.up_left_margin);
		    		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) targetView.getLayoutParams();
            
		    		params.setMargins(leftMargin, params.topMargin, 0, params.bottomMargin);
		    		targetView.setLayoutParams(params);
		    	}
      	}
		}
    } 
    
    public static ViewGroup getActionbarView(Activity activity) {
        // Looks up the platform's internal "action_bar_title" id by name, because it is not
        // exposed through android.R. If that view exists, its grandparent is taken as the action
        // bar; otherwise the view with the "action_bar" id is used directly.
        int actionBarTitleID = activity.getResources().getIdentifier("action_bar_title", "id", "android");
        View view = activity.findViewById(actionBarTitleID);
        ViewGroup actionBarView;
        if (view != null) {
          actionBarView = (ViewGroup) view.getParent().getParent();
        } else {
          actionBarTitleID = activity.getResources().getIdentifier("action_bar", "id", "android");
          view = activity.findViewById(actionBarTitleID);
          actionBarView = (ViewGroup) view;
        }
        // Below API 21 the highlight overlay drawable replaces the action bar's background.
        if(!isLOrLater()) {
            actionBarView.setBackgroundResource(R.drawable.highlight_overlay);
        }
        return actionBarView;
    }
    
    /**
     * Reports whether the named index-scroll widget class can be loaded on this device, using
     * Class.forName as the probe.
     */
    public static boolean isExistTwIndexScrollView() {
    	try {
    		Class.forName("com.sec.android.touchwiz.widget.TwLangIndexScrollView");
    	}catch(ClassNotFoundException e) {
    		return false;
    	}
    	return true;
    }
    
    public static boolean isMultiSelectionSupported() {
		boolean isSupported = false;
		try {
			// getMethod throws NoSuchMethodException when the ListView method is absent, so
			// support is decided by whether the lookup throws; that case is logged at debug level.
			Method method = ListView.class.getMethod("setEnableDragBlock", boolean.class);
			if (method != null) {
				isSupported = true;
			}else {
				isSupported = false;
			}
		} catch (NoSuchMethodException e) {
			Log.d(TAG, "Multi Selection is not supported");
		}
		
		return isSupported;
    }
    
    public static void setHoverEnabled(View view, boolean isEnabled){

    	// Sets the hover state and calls setHoverPopupType through ReflectionUtils, with 2 when
    	// enabling and 0 when disabling.
    	if(isEnabled) {
    		view.setHovered(true);
    		ReflectionUtils.invoke(view, "setHoverPopupType", 2);
    	} else {
    		view.setHovered(false);
    		ReflectionUtils.invoke(view, "setHoverPopupType", 0);
    	}
    }
    
	/**
	 * Buttons of an AlertDialog exist only once it is shown, so the colors are applied from an
	 * OnShowListener. Setting this replaces any show listener the dialog already had. The dialog
	 * must be an AlertDialog, and the colors change only on API 21 and later.
	 */
	public static void setDialogButtonTextColor(Dialog dialog, final Resources resources) {
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

		    @Override
		    public void onShow(DialogInterface dialogFromListener) {
		        Button positiveButton = ((AlertDialog) dialogFromListener).getButton(DialogInterface.BUTTON_POSITIVE);
		        Button negativeButton = ((AlertDialog) dialogFromListener).getButton(DialogInterface.BUTTON_NEGATIVE);
		        if (isLOrLater()) {
			        if(positiveButton != null) {
			        	positiveButton.setTextColor(resources.getColorStateList(R.drawable.dialog_button_text_selector));
			        }
			        if(negativeButton != null) {
		        		negativeButton.setTextColor(resources.getColorStateList(R.drawable.dialog_button_text_selector));
			        }
		        }
		    }
		});
	}
}
