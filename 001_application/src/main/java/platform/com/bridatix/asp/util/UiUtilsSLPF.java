/*
 * Collects static helpers for the UI layer. They cover resource string lookup, SQL LIKE and IN
 * fragments with their bound values, reading ids out of a ContentAdapter, MIME type
 * classification, version and orientation checks, dp and pixel conversion, help page URL assembly,
 * and small view and dialog adjustments. The methods keep no mutable state. Each call reads the
 * platform, the default Locale or the application singleton from ServiceLocatorSLPF at that
 * moment. Some methods are meant to be used as a pair: createEscapedSelection supplies a LIKE
 * clause with one placeholder, and createEscapedSelectionArg supplies the escaped value bound to
 * it.
 */
package platform.com.bridatix.asp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.common.util.FileTypeHelper;
import com.samsung.android.slinkcloud.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import platform.com.bridatix.asp.datamodel.DataModelSLPF;
import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;
import platform.com.bridatix.asp.framework.UserPortalManager;
import platform.com.bridatix.asp.ui.BasicDialogBuilderSLPF;
import platform.com.bridatix.asp.ui.BasicDialogListenerSLPF;

/**
 * All members are static, including the nested ManagedAlertDialog, so callers use the class
 * without creating an instance.
 */
public class UiUtilsSLPF {

	public static final long BYTES_PER_KILOBYTE = 1024;
	/**
	 * Computed by raising 1024 to a power in double arithmetic and casting back. 1024^2 = 1048576
	 * and 1024^3 = 1073741824 are exact in a double, so the cast loses nothing.
	 */
	public static final long BYTES_PER_MEGABYTE = (long) Math.pow(BYTES_PER_KILOBYTE, 2);
	public static final long BYTES_PER_GIGABYTE = (long) Math.pow(BYTES_PER_KILOBYTE, 3);
	
	private static final String FAQ_URI =  "http://help.support.example/csmobile/link/link.do";
		
	/**
	 * Page selectors accepted by createFaqUrl. Any other value falls into its default branch and
	 * yields the base URI with an empty target.
	 */
	public static final int SHOW_FAQ_PAGE = 1;
	public static final int SHOW_CUSTOMER_SUPPORT_PAGE = 2;
	public static final int SHOW_FORGOT_PASSWORD_PAGE = 3;
	public static final int SHOW_MY_QUESTIONS_PAGE = 4;
	public static final int SHOW_CONTACT_US_PAGE = 5;

	public static final String DEFAULT_URI = "http://help.support.example/csmobile/auth/gosupport.do";

	public static final String NOTICES_URI = "http://portal.support.example/mobile/kr/support/notice/noticeList.do?serviceCode=allshareplay";

	/**
	 * Gets a string from a string resource. If context is null, then use the
	 * application context.
	 */
	public static String getString(Context context, int resourceId, String... args) {
		// A null context is replaced by the application object, so callers outside any Activity
		// can still resolve resources.
		if (context == null) {
			context = ServiceLocatorSLPF.get(IASPApplication2.class).getApplicationContext();
		}
		String message;
		// Null or empty varargs take the plain lookup. Otherwise the arguments fill the resource's
		// format placeholders; for example, a resource "%1$s files" with args {"3"} gives "3
		// files".
		if (args == null || args.length < 1) {
			message = context.getString(resourceId);
		} else {
			message = context.getString(resourceId, (Object[]) args);
		}

		// On API 21 and later the resolved text is upper-cased with the default locale, so "3
		// files" becomes "3 FILES". Older versions return it unchanged.
		if (isLollipopOrLater()) {
			if (message != null) {
				message = message.toUpperCase();
			}
		}
		
		return message;
	}

	public static String getString(Context context, int resourceId) {
		// The cast selects the varargs overload with a null array, which takes the no-argument
		// branch.
		return getString(context, resourceId, (String[]) null);
	}

	/**
	 * Gets a string from a string resource in a "China-friendly" way. See {@link IASPApplication2#getStringChinaFriendly(int, Object...)}
	 */
	public static String getStringChinaFriendly(Context context, int resourceId, String... args) {
		// Unlike getString, the context parameter plays no part here: the lookup always goes
		// through the application singleton and no upper-casing is applied.
		IASPApplication2 app = ServiceLocatorSLPF.get(IASPApplication2.class);
		String message;
		if (args == null || args.length < 1) {
			message = app.getStringChinaFriendly(resourceId);
		} else {
			message = app.getStringChinaFriendly(resourceId, (Object[]) args);
		}
		return message;
	}

	public static String createEscapedSelection(String fieldName, String query) {
		String result = null;

		if (!StringUtils.isEmpty(fieldName) && !StringUtils.isEmpty(query)) {
			// For field "title" this gives title LIKE '%' || ? || '%' ESCAPE '\'. The bound value
			// is matched anywhere in the column, and backslash is the escape character. Null is
			// returned when either argument is empty, so callers can skip the selection.
			result = fieldName + " LIKE '%' || ? || '%' ESCAPE '\\'";
		}

		return result;
	}

	public static String createEscapedSelectionArg(String query) {
		// Prefixes each LIKE wildcard (% and _) and the backslash itself with a backslash, so they
		// match literally under the ESCAPE clause. For example, "50%_a" becomes "50\%\_a".
		StringBuilder result = new StringBuilder();
		if (StringUtils.isNotEmpty(query)) {
			for (int i = 0; i < query.length(); i++) {
				char currChar = query.charAt(i);
				if (currChar == '%' || currChar == '_' || currChar == '\\') {
					result.append('\\');
				}
				result.append(currChar);
			}
		}

		// An empty or null query yields null rather than an empty string, which matches
		// createEscapedSelection.
		return result.length() > 0 ? result.toString() : null;
	}

	public static ArrayList<String> getAllItemIds(ContentAdapter<?> contentAdapter) {
		return getAllItemIds(contentAdapter, "_id");
	}

	/**
	 * Walks the adapter from its first row onward and collects the idField column of each row as a
	 * string. The column index is looked up once, after the first move succeeds. An empty adapter
	 * gives an empty list, and the adapter's position is changed by this call.
	 */
	public static ArrayList<String> getAllItemIds(ContentAdapter<?> contentAdapter, String idField) {
		ArrayList<String> result = new ArrayList<String>(contentAdapter.getCount());
		if (contentAdapter.moveToFirst()) {
			int idColumn = contentAdapter.getColumnIndex(idField);
			do {
				result.add(contentAdapter.getString(idColumn));
			} while (contentAdapter.moveToNext());
		}
		return result;
	}

	public static ArrayList<String> getSelectedItemIds(ContentAdapter<?> contentAdapter) {
		return getSelectedItemIds(contentAdapter, "_id");
	}

	private static ArrayList<String> getSelectedItemIds(ContentAdapter<?> contentAdapter, String idFieldName) {
		// Moves the adapter to each selected row in turn, reads the id as an int and stores its
		// decimal string. If any move fails, the loop stops and returns the ids gathered so far.
		// The adapter's position is changed by this call.
		ArrayList<String> result = new ArrayList<String>(contentAdapter.getNumRowsMultiSelected() + 1);
		int idColumn = contentAdapter.getColumnIndex(idFieldName);
		int[] selectedRows = contentAdapter.getAllSelectedRows();
		for (int i = 0; i < selectedRows.length; i++) {
			boolean isOk = contentAdapter.moveToPosition(selectedRows[i]);
			if (isOk) {
				result.add(Integer.toString(contentAdapter.getInt(idColumn)));
			} else {
				break;
			}
		}
		return result;
	}

	public static String getFileMimeType(File file) {
		// A null file gives null. Otherwise only the file name, not its path, is used for the
		// lookup.
		return file == null ? null : getMimeFromFilename(file.getName());
	}

	@SuppressWarnings("ConstantConditions")
	public static String getMimeFromFilename(String filename) {
		String mime = null;
		// Names containing ".rm" anywhere, which also covers ".rmvb", get no MIME type; both
		// "clip.rmvb" and "a.rm.mp4" return null. All other names are resolved by FileTypeHelper.
		if (filename != null && (!filename.contains(".rmvb") && !filename.contains(".rm"))) {
			mime = FileTypeHelper.getMimeTypeForFile(filename, null);
		}
		return mime;
	}

	/**
	 * Maps a MIME type to a number: 1 for images except icons, 2 for audio, 3 for video, and 0 for
	 * everything else including null. For example, "image/x-icon" gives 0 and "image/png" gives 1.
	 */
	public static int getMediaType(String mimeType) {
		int media_type = 0;// others

		if (mimeType != null) {
			if (mimeType.startsWith("image/")) {

				if (mimeType.contains("x-icon")) {
					media_type = 0;// others
				} else {
					media_type = 1;// image
				}
			} else if (mimeType.startsWith("audio/")) {
				media_type = 2;// music
			} else if (mimeType.startsWith("video/")) {
				media_type = 3;// video
			}
		}

		return media_type;
	}

	/**
	 * Format a field name for use in an SQL Query that uses the IN clause
	 * with sql parameterized statement in a prepared statement.
	 * 
	 * If numParameters is:
	 * <li>0: fieldName IN ()
	 * <li>1: fieldName=?
	 * <li>2: fieldName IN (?,?)
	 * 
	 * @param field the name of the field in the SQL Query
	 * @param numParameters the number of parameters to substitute in
	 * @return the SQL Query component with the given fieldname and the needed number of parameters
	 */
	public static String createSqlInParameterizedString(String field, int numParameters) {
		StringBuilder sb = new StringBuilder(100);
		sb.append(field);
		// Exactly one parameter uses equality instead of a one-element IN list. A count of 3
		// traces to "field IN (?,?,?)". A count of zero or below never enters the loop, giving
		// "field IN ()".
		if (numParameters != 1) {
			sb.append(" IN (");
			for (int i = 0; i < numParameters; i++) {
				if (i > 0) {
					sb.append(',');
				}
				sb.append('?');
			}
			sb.append(')');
		}
		else {
			sb.append("=?");
		}
		return sb.toString();
	}

	/**
	 * Formats a file size (e.g. 16928 to 16KB).
	 * 
	 * @param sizeInBytes
	 *            Size in bytes.
	 * @return String representing size in human readable form.
	 */
	public static String formatShortFileSize(Context context, long sizeInBytes) {
		// Delegates to the platform formatter, which picks the unit and rounding for the context's
		// locale.
		return Formatter.formatShortFileSize(context, sizeInBytes);
	}

	/**
	 * Searches the view tree depth-first for an AutoCompleteTextView. Each later match overwrites
	 * an earlier one, so the result is the last one found in child order, including matches inside
	 * later subtrees. A view that is not a group, or a tree with no match, returns null.
	 */
	public static AutoCompleteTextView getSearchTextField(View view) {
		AutoCompleteTextView autoCompleteTextView = null;

		if (view instanceof ViewGroup) {
			int count = ((ViewGroup) view).getChildCount();
			for (int j = 0; j < count; ++j) {
				View subview = ((ViewGroup) view).getChildAt(j);
				if (subview instanceof AutoCompleteTextView) {
					autoCompleteTextView = (AutoCompleteTextView) subview;
				} else {
					AutoCompleteTextView temp = getSearchTextField(subview);
					// The instanceof test also rejects null, so a subtree without a match does not
					// clear an earlier result.
					if (temp instanceof AutoCompleteTextView) {
						autoCompleteTextView = temp;
					}
				}
			}
		}

		return autoCompleteTextView;
	}

	/**
	 * These checks compare the running API level with the named version code, so each returns true
	 * on that version and on every later one.
	 */
	public static boolean isJellyBeanOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean isJellyBeanMR1OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}
		
	public static boolean isJellyBeanMR2OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	public static boolean isKitKatOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean isLollipopOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean isOrientationPortrait() {
		IASPApplication2 app = ServiceLocatorSLPF.get(IASPApplication2.class);

		// Uses the application's resources, so no Activity is needed to read the orientation.
		int orientation = app.getResources().getConfiguration().orientation;
		return orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public static int getScreenOrientation(Activity activity) {
		// Combines the display rotation with the configured orientation to tell normal from
		// reversed. In portrait, rotations 0 and 270 count as normal and 90 or 180 as reverse. In
		// landscape, 0 and 90 count as normal and 180 or 270 as reverse. For example, landscape
		// with ROTATION_270 yields SCREEN_ORIENTATION_REVERSE_LANDSCAPE.
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int orientation = activity.getResources().getConfiguration().orientation;
		int orientationFinal;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Natural Portrait
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
				orientationFinal = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else {
				orientationFinal = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			}
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Natural Landscape
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
				orientationFinal = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} else {
				orientationFinal = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
		} else {
			// Unknown orientation
			orientationFinal = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}
		return orientationFinal;
	}

	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Divides by the density scale, where 160 dpi means one pixel per dp. At 480 dpi the scale
		// is 3, so 90 px gives 30 dp.
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	public static int convertDptoPixel(float dp) {
		// Uses the application object as the Context that supplies display metrics.
		return convertDptoPixel(dp, ServiceLocatorSLPF.get(IASPApplication2.class));
	}

	public static int convertDptoPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Multiplies by the same scale and truncates toward zero. For example, 10.5 dp at 240 dpi
		// is 15.75, returned as 15.
		int px = (int) (dp * (metrics.densityDpi / 160f));
		return px;
	}

	public static String translateUnknownArtist(Context context, String artist) {
		// Null or empty values, and MediaStore's unknown marker, are replaced by the localized
		// placeholder; any other value passes through. The album and genre variants below follow
		// the same rule.
		return StringUtils.isEmpty(artist) || MediaStore.UNKNOWN_STRING.equals(artist) ? context.getResources().getString(R.string.unknown_artist) : artist;
	}

	public static String translateUnknownAlbum(Context context, String album) {
		return StringUtils.isEmpty(album) || MediaStore.UNKNOWN_STRING.equals(album) ? context.getResources().getString(R.string.unknown_album) : album;
	}

	public static String translateUnknownGenre(Context context, String genre) {
		return StringUtils.isEmpty(genre) || MediaStore.UNKNOWN_STRING.equals(genre) ? context.getResources().getString(R.string.unknown_genre) : genre;
	}

	/**
	 * @return a string representing the language/country code of the default Locale, separated by an underscore. For
	 *         example, en_US.
	 */
	public static String getLanguageCode() {
		Locale locale = Locale.getDefault();
		String langCode = locale.getLanguage();
		// Only the country is upper-cased, using the locale itself. A locale without a country
		// yields a trailing underscore, such as "en_".
		String countryCode = locale.getCountry().toUpperCase(locale);
		return langCode + "_" + countryCode;
	}

	/**
	 * Plays the click sound on versions before Jelly Bean.
	 */
	public static void playSoundClick(View v) {
		// The sound is played only below API 16; on later versions nothing happens.
		if (!UiUtilsSLPF.isJellyBeanOrLater()) {
			v.playSoundEffect(SoundEffectConstants.CLICK);
		}
	}

	public static void addClickListener(View v) {
		// A view holds a single click listener, so this replaces any existing one with a listener
		// that only plays the sound.
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UiUtilsSLPF.playSoundClick(v);
			}
		});
	}

	public static void startDocumentViewer(BasicDialogListenerSLPF listener, int rowToDisplay, Activity hostActivity, ContentAdapter<?> contentAdapter) {

		// Reads device_id from the adapter's current row. The id must resolve to a known device or
		// this throws.
		final int deviceId = CursorUtils.getIntOrThrow(contentAdapter, "device_id");
		DeviceSLPF device = DataModelSLPF.getInstance().getDeviceById(deviceId);
		if (device == null) {
			throw new IllegalStateException("Expected a valid device in the record");
		}

		// Local documents open directly. Remote ones first need the user to confirm through a
		// dialog.
		if (device.isLocalDevice()) {
			startContentViewer(hostActivity, contentAdapter, rowToDisplay);
		} else {
			//ask the user to confirm opening the remote document
			contentAdapter.moveToPosition(contentAdapter.getSingleSelectedRow());

			BasicDialogBuilderSLPF builder = new BasicDialogBuilderSLPF();
			String fname = CursorUtils.getString(contentAdapter, getDisplayNameColumnForMediaType(15));
			builder.setTitle(android.R.string.dialog_alert_title);
			builder.setMessage(R.string.filebrowser_open_prompt);
			builder.setMessageArgs(fname);
			builder.setPositiveButton(R.string.common_popup_confirm);

			Bundle extras = new Bundle();
			extras.putInt("position", rowToDisplay);
			// The prompt's resource id also serves as the request code and, turned into a string,
			// as the tag passed to showForResult.
			builder.showForResult(listener, R.string.filebrowser_open_prompt, String.valueOf(R.string.filebrowser_open_prompt), extras);
		}
	}

	public static void startContentViewer(Activity activity, ContentAdapter<?> contentAdapter, int rowToDisplay) {
	}

	/**
	 * Returns the column that holds the display name: _display_name for types 1 and 15, title for
	 * 2 and 3, and null for any other value.
	 */
	public static String getDisplayNameColumnForMediaType(int mediaType) {
		switch (mediaType) {
			case 1:
				return "_display_name";

			case 2:
				return "title";

			case 3:
				return "title";

			case 15:
				return "_display_name";

			default:
				return null;
		}
	}

	/**
	 * Keeps the title id and message in the fragment arguments rather than in fields, so
	 * onCreateDialog can rebuild the dialog when the fragment is recreated.
	 */
	public static class ManagedAlertDialog extends DialogFragment {
		public static ManagedAlertDialog create(int titleId, String message) {
			ManagedAlertDialog dialog = new ManagedAlertDialog();
			Bundle args = new Bundle();
			args.putInt("titleId", titleId);
			args.putString("message", message);
			dialog.setArguments(args);
			return dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getArguments().getInt("titleId"));
			builder.setMessage(getArguments().getString("message"));
			builder.setCancelable(true);
			// The only button is the negative one, labelled with the confirm string, and it
			// cancels the dialog. Because the dialog is cancelable, the back key also dismisses
			// it.
			builder.setNegativeButton(R.string.common_popup_confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			Dialog dialog = builder.create();
			return dialog;
		}
	}

	/**
	 * Builds the URL of a help page.
	 * 
	 * @param context
	 * @param pageToShow This specifies which FAQ page to show.  Currently it can be {@link #SHOW_FAQ_PAGE},
	 * {@link #SHOW_CUSTOMER_SUPPORT_PAGE}, {@link #SHOW_FORGOT_PASSWORD_PAGE}, {@link #SHOW_MY_QUESTIONS_PAGE}
	 * or {@link #SHOW_CONTACT_US_PAGE}
	 * @return the URL of the page.
	 */
	public static String createFaqUrl(Context context, int pageToShow) {
		// Starts from DEFAULT_URI with an empty target. Each page case sets the target path and
		// may also replace the base URI or add extra query parameters.
		String uri = DEFAULT_URI;
		String target = "";
		String otherParams = "";

		switch (pageToShow) {
			case SHOW_FAQ_PAGE:
				target = "/faq/searchFaq.do";
				break;
			case SHOW_CUSTOMER_SUPPORT_PAGE:
				// default value stored in uri.
				break;
			case SHOW_MY_QUESTIONS_PAGE:
				target = "/ticket/searchTicketList.do";
				break;
			case SHOW_FORGOT_PASSWORD_PAGE:
				uri = FAQ_URI;
				target = "/faq/searchFaq.do";
				otherParams = "&category1_id=samsunglink-b07&r_faq_id=120301";
				break;
			case SHOW_CONTACT_US_PAGE:
				target = "/ticket/createQuestionTicket.do";
				// The contact page adds the account id to the query only when that id is not
				// blank.
				UserPortalManager upManager = UserPortalManager.getInstance(context);
				if (StringUtils.isNotBlank(upManager.getSamsungAccount())) {
					otherParams = "&chnlCd=ODC&saccountID=" + upManager.getSamsungAccount();
				}
				break;
			default:
				break;
		}

		Locale locale = Locale.getDefault();
		// Both codes are normalized with Locale.US, so the case mapping does not depend on the
		// device language.
		String countryCode = locale.getCountry().toUpperCase(Locale.US);
		String langCode = locale.getLanguage().toLowerCase(Locale.US);

		// Some languages are refined by country. Chinese becomes zh_hk, zh_cn or zh_tw; English
		// becomes en_gb or en_us; French becomes fr_ca or fr_fr; Portuguese becomes pt_pt or
		// pt_latn; Spanish becomes es_es or es_latn; Arabic always becomes ar_ae. Other languages
		// keep the bare code, and a pt locale in BR, for example, yields pt_latn.
		if (langCode.equals("zh")) {
			if (countryCode.equals("HK")) {
				langCode = "zh_hk";
			} else if (countryCode.equals("CN")) {
				langCode = "zh_cn";
			} else {
				langCode = "zh_tw";
			}
		} else if (langCode.equals("en")) {
			if (countryCode.equals("GB")) {
				langCode = "en_gb";
			} else {
				langCode = "en_us";
			}
		} else if (langCode.equals("fr")) {
			if (countryCode.equals("CA")) {
				langCode = "fr_ca";
			} else {
				langCode = "fr_fr";
			}
		} else if (langCode.equals("pt")) {
			if (countryCode.equals("PT")) {
				langCode = "pt_pt";
			} else {
				langCode = "pt_latn";
			}
		} else if (langCode.equals("es")) {
			if (countryCode.equals("ES")) {
				langCode = "es_es";
			} else {
				langCode = "es_latn";
			}
		} else if (langCode.equals("ar")) {
			langCode = "ar_ae";
		}

		// The URL is the base URI, then the query carrying country, language and target, then any
		// extra parameters. For the FAQ page in en_US it ends with
		// _common_country=US&_common_lang=en_us&targetUrl=/faq/searchFaq.do.
		String postData = "?serviceCd=allshareplay&_common_country=" + countryCode + "&_common_lang=" + langCode + "&targetUrl=" + target;

		return uri + postData + otherParams;
	}

	public static String buildFileTransferTaskDescription(String firstFileName, int numFiles) {
		Context context = ServiceLocatorSLPF.get(IASPApplication2.class);
		// With two or more files, the transfer_title format receives the first name and the number
		// of remaining files, so 5 files pass "4". With fewer than two files, only the first name
		// is returned.
		return (numFiles >= 2) ? String.format(context.getString(R.string.transfer_title), firstFileName, Integer.toString(numFiles - 1)) : firstFileName;
	}

	public static String buildFileTransferTaskDescription(String firstFileName, int numFiles, int total, boolean ongoing) {
		Context context = ServiceLocatorSLPF.get(IASPApplication2.class);
		// The ongoing flag picks the transferring or the transferred format. The chosen format is
		// filled with numFiles and then total, for example 2 and 5.
		return String.format(ongoing ? context.getString(R.string.notification_title_transferring) : context.getString(R.string.notification_title_transferred), numFiles,
				total);
	}

	public static String buildFileTransferTaskDescription(String firstFileName, int numFiles, int total, boolean ongoing, boolean bMoved) {
		Context context = ServiceLocatorSLPF.get(IASPApplication2.class);
		// The moved flag picks the moved or the copied format, which is then filled with numFiles
		// and total in that order.
		return String.format(bMoved ? context.getString(R.string.noti_files_moved) : context.getString(R.string.noti_files_copied), numFiles, total);
	}

	/**
	 * Executes the runnable in the main thread.
	 * 
	 * @return true if on main thread
	 */
	public static boolean runOnUiThread(Runnable r) {
		Looper uiThreadLooper = Looper.getMainLooper();
		final boolean onMainThread;
		// On the main thread the runnable runs synchronously and the method returns true. On any
		// other thread it is posted to the main looper to run later, and false is returned at
		// once.
		if (Looper.myLooper() == uiThreadLooper) {
			r.run();
			onMainThread = true;
		} else {
			Handler uiThreadHandler = new Handler(uiThreadLooper);
			uiThreadHandler.post(r);
			onMainThread = false;
		}
		return onMainThread;
	}

	/** Returns true if captions are supplied by this cursor & the media_type is 'video'. */
	public static boolean captionSyncVisible(Cursor playerCursor, int CurrentIndex) {
		// Moves the cursor to the given index before reading. The video check uses media type 3,
		// as in getMediaType, and caption_uri must be non-empty.
		playerCursor.moveToPosition(CurrentIndex);

		int columnIndex = playerCursor.getColumnIndex("media_type");
		int mediaType = playerCursor.getInt(columnIndex);

		String caption = CursorUtils.getString(playerCursor, "caption_uri");
		return 3 == mediaType && StringUtils.isNotEmpty(caption);
	}

	/**
	 * Fixed component of a specific browser activity. startInSBrowser targets it only when the
	 * package manager can find it.
	 */
	private static final ComponentName SBROWSER_COMPONENT_NAME = new ComponentName("com.sec.android.app.sbrowser",
			"com.sec.android.app.sbrowser.SBrowserMainActivity");

	public static void startInSBrowser(Activity fromActivity, Intent intent) {
		PackageManager packageManager = fromActivity.getPackageManager();
		try {
			// The lookup only tests whether the component exists. If it does not, the exception is
			// ignored and the intent starts unchanged, so the system chooses a handler.
			packageManager.getActivityInfo(SBROWSER_COMPONENT_NAME, PackageManager.GET_META_DATA);
			intent.setComponent(SBROWSER_COMPONENT_NAME);
		} catch (PackageManager.NameNotFoundException e) {
			// this is okay, package maybe not installed
		}
		fromActivity.startActivity(intent);
	}

	/**
	 * @return true if the event is a D-pad center or direction key event.
	 */
	public static boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key code is checked, so both the down and the up actions of these five keys
		// match.
		return (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
				|| event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
				|| event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN
				|| event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT || event
				.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT);
	}

	/**
	 * @return true if a toast was sent, false if phone is not active
	 */
	public static boolean tryActivePhoneCallToast(Context context) {
		boolean toastSent;
		// Shows the short during-call toast only while a call is active, and the return value
		// reports whether it did.
		if (DeviceUtilsSLPF.isPhoneActive(context)) {
			Toast.makeText(context, R.string.during_call, Toast.LENGTH_SHORT).show();
			toastSent = true;
		} else {
			toastSent = false;
		}
		return toastSent;
	}

	/**
	 * Adjust the margin of the navigate up icon and arrow for better
	 * positioning of placing arrow on the left of the screen edge.
	 */
	public static void setMarginLeftUpIcon(Activity activity) {
		View home = activity.findViewById(android.R.id.home);
		if (home != null) {
			if (home instanceof ImageView) {
				// The home icon keeps its left, top and bottom margins and loses its right margin.
				ViewGroup.MarginLayoutParams mpt = (ViewGroup.MarginLayoutParams) home.getLayoutParams();
				mpt.setMargins(mpt.leftMargin, mpt.topMargin, 0, mpt.bottomMargin);
				home.setLayoutParams(mpt);
			}

			ViewGroup parent = (ViewGroup) home.getParent();
			// When the parent holds exactly two children, the child that is not the home view is
			// picked. If it is an ImageView, it gets the up_left_margin dimension as its left
			// margin and no right margin.
			if (parent.getChildCount() == 2) {
				View first = parent.getChildAt(0);
				View second = parent.getChildAt(1);
				if (first.getId() != android.R.id.home) {
					second = first;
				}
				

				if (second instanceof ImageView) {
			
					if (second != null) {
						int leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.up_left_margin);
						
						ViewGroup.MarginLayoutParams mpt = (ViewGroup.MarginLayoutParams) second.getLayoutParams();
						mpt.setMargins(leftMargin, mpt.topMargin, 0, mpt.bottomMargin);
						second.setLayoutParams(mpt);
					}
				}
			}
		}
	}

	public static Bitmap getPackageIcon(Context context, String packageName) throws PackageManager.NameNotFoundException {
		Bitmap bitmap = null;

		// Throws NameNotFoundException when the package is not installed. An icon that is not a
		// BitmapDrawable yields null.
		final Drawable icon = context.getPackageManager().getApplicationIcon(packageName);
		if (icon instanceof BitmapDrawable) {
			BitmapDrawable icon_bd = (BitmapDrawable) icon;
			bitmap = icon_bd.getBitmap();
		}

		return bitmap;
	}

	public static void setDialogButtonTextColor(Dialog dialog, final Resources r) {
		// Replaces any show listener already set. The buttons can be looked up only once the
		// dialog is shown, which is why the colours are applied in onShow.
		dialog.setOnShowListener((new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// The cast assumes the dialog is an AlertDialog. On API 21 and later each button
				// that is present gets the dialog_button_text_selector colour state list; older
				// versions keep the default colours.
				Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (positiveButton != null) {
						positiveButton.setTextColor(r.getColorStateList(R.drawable.dialog_button_text_selector));
					}
					if (negativeButton != null) {
						negativeButton.setTextColor(r.getColorStateList(R.drawable.dialog_button_text_selector));
					}
				}
			}
		}));
	}
}
