/*
 * Takes files or text shared into the app through a single or multiple send intent and passes them
 * on to a send-to activity. Every resume first checks sign-in. It then starts a background task
 * fragment that turns each shared item into a local file path, copying content streams or text
 * into the external cache directory when needed, and wraps those paths in a media set. The
 * fragment reports progress only through its public status field and notifyStateChanged.
 * onAsyncTaskStateChanged reads that status on the activity side to show progress, show an error
 * dialog or launch the send-to intent, and then finishes.
 */
package application.com.bridatix.asp.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import application.com.bridatix.asp.ASPApplication;

import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayFileTransferUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaSet;
import com.samsung.android.sdk.slinkcloud.CloudGatewaySignInUtils;
import com.samsung.android.slinkcloud.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.datamodel.CloudGatewayActionItem;
import uicommon.com.bridatix.asp.ui.AsyncTaskFragment;
import uicommon.com.bridatix.asp.ui.AsyncTaskWatcher;
import uicommon.com.bridatix.asp.ui.dialog.BasicDialogListener;
import uicommon.com.bridatix.asp.ui.dialog.ErrorDialogBuilder;
import uicommon.com.bridatix.asp.util.Log;

/**
 * Serves as the watcher for MakeFilePathTaskFragment and as a dialog listener. Because the work
 * starts from onResume, goNextActivity runs again on every resume while signed in.
 */
public class ShareViaSupportActivity extends Activity implements AsyncTaskWatcher, BasicDialogListener {
	private static final String TAG = "mfl_ShareViaSupportActivity";

	protected static final String ACTION_HOMESYNC_SEND_TO = "send_file_from_homesync";
	private static final String SVA_EXTRA_ISMULTIPLE = "isMultiple";
	private static final String SVA_EXTRA_SUBTARGET = "subTarget";
	private static final String SVA_EXTRA_TARGET_PEERID = "targetPeerId";
	private static final String MAKE_FILE_PATH_TASK_FRAGMENT_TAG = "MakeFilePathTaskFragment";
	/**
	 * Shown while the path task runs and hidden on every terminal status. showProgress and
	 * hideProgress use it without a null check, so the sva_main layout must contain the
	 * progressbar view.
	 */
	private View mSigningInProgressBar;
	/**
	 * This is the only request code onActivityResult reacts to; a RESULT_FIRST_USER result
	 * finishes the activity.
	 */
	private static final int REQUEST_CODE_PLATFORM_SIGN_IN = 1009;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sva_main);

		mSigningInProgressBar = findViewById(R.id.progressbar);
		// The overlay is optional in the layout, so it is hidden only when findViewById finds it.
		View toastTopOverlay = findViewById(R.id.toast_top_overlay);
		if (toastTopOverlay != null) {
			toastTopOverlay.setVisibility(View.GONE);
		}		
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The check runs on every resume rather than only in onCreate, so an activity brought back
		// after a sign-out still stops at the error dialog and never starts the task.
		if (!CloudGatewaySignInUtils.getInstance(this).isSignedIn()) {
			ErrorDialogBuilder.showSimpleErrorDialogAndFinish(getFragmentManager(),
					R.string.unable_to_send_file_sign_in);
			return;
		}

		goNextActivity();
	}

	private void goNextActivity() {
		Intent intent = getIntent();
		String action = intent.getAction();
		// Only the two send actions start the path task; any other launch finishes and goes home
		// instead.
		if (action != null && (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action))) {
			showProgress();
			MakeFilePathTaskFragment makeFilePathTaskFragment = new MakeFilePathTaskFragment();
			makeFilePathTaskFragment.start(this, MAKE_FILE_PATH_TASK_FRAGMENT_TAG);
		} else {
			goHome();
		}
	}

	private void goHome() {
		// finish() comes first so this activity does not stay in the back stack behind the home
		// screen.
		finish();
		ServiceLocator.get(ASPApplication.class).goHome();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void showProgress() {
		mSigningInProgressBar.setVisibility(View.VISIBLE);
	}

	public void hideProgress() {
		mSigningInProgressBar.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the sign-in request code is handled here; the 102 result from the send-to launch is
		// ignored.
		switch (requestCode) {
			case REQUEST_CODE_PLATFORM_SIGN_IN:
				if (resultCode == RESULT_FIRST_USER) {
					finish();
				}
				break;
		}
	}

	@Override
	public void onAsyncTaskStateChanged(AsyncTaskFragment asyncTaskFragment) {
		// Dispatches on the fragment's status. After handling, each error branch and the send
		// branch set status to COMPLETE. A later notification for the same fragment then takes the
		// plain finish path and does not show a second dialog or launch a second intent.
		if (asyncTaskFragment instanceof MakeFilePathTaskFragment) {
			MakeFilePathTaskFragment makeFilePathTaskFragment = (MakeFilePathTaskFragment) asyncTaskFragment;

			if (makeFilePathTaskFragment.status == MakeFilePathTaskFragment.WAITING) {
				showProgress();
			} else if (makeFilePathTaskFragment.status == MakeFilePathTaskFragment.COMPLETE) {
				makeFilePathTaskFragment.remove(getFragmentManager());
				hideProgress();
				finish();
			} else if (makeFilePathTaskFragment.status == MakeFilePathTaskFragment.ERROR_SEND_FILE_INVALIDATE) {
				makeFilePathTaskFragment.remove(getFragmentManager());
				hideProgress();
				ErrorDialogBuilder.showSimpleErrorDialogAndFinish(getFragmentManager(),
						R.string.common_file_not_support);
				makeFilePathTaskFragment.status = MakeFilePathTaskFragment.COMPLETE;
			} else if (makeFilePathTaskFragment.status == MakeFilePathTaskFragment.UNKNOWN_ERROR) {
				makeFilePathTaskFragment.remove(getFragmentManager());
				hideProgress();
				ErrorDialogBuilder.showSimpleErrorDialogAndFinish(getFragmentManager(),
						R.string.common_file_not_support);
				makeFilePathTaskFragment.status = MakeFilePathTaskFragment.COMPLETE;
			} else if (makeFilePathTaskFragment.status == MakeFilePathTaskFragment.CALL_SEND_TO_ACTIVITY) {
				makeFilePathTaskFragment.remove(getFragmentManager());
				Log.e(TAG, "hideProgress !!!");
				hideProgress();
				CloudGatewayFileTransferUtils.TransferOptions options = new CloudGatewayFileTransferUtils.TransferOptions();
				options.allowCloudStorageTargetDevice = true;
				// The intent carries the media set built in the background and allows cloud
				// storage as a target. Extras are added only when targetDeviceId is positive, so
				// at the default 0 the intent carries just the media set and options.
				Intent intent = CloudGatewayActionItem.createSendToActivityIntent(makeFilePathTaskFragment.mediaSet, options);
				if (makeFilePathTaskFragment.targetDeviceId > 0) {
					intent.putExtra("targetDeviceId", (long) makeFilePathTaskFragment.targetDeviceId);
					intent.putExtra("com.samsung.android.sdk.slinkcloud.SLINK_UI_APP_THEME", true);
					options.homesyncPersonalTransfer = false;
					options.homesyncSecureTransfer = false;
				}
				startActivityForResult(intent, 102);
				finish();
				makeFilePathTaskFragment.status = MakeFilePathTaskFragment.COMPLETE;
			}
			else {
				Log.e(TAG, "Unexpected status : " + makeFilePathTaskFragment.status);
				makeFilePathTaskFragment.remove(getFragmentManager());
				hideProgress();
				ErrorDialogBuilder.showSimpleErrorDialogAndFinish(getFragmentManager(),
						R.string.common_file_not_support);
				makeFilePathTaskFragment.status = MakeFilePathTaskFragment.COMPLETE;
			}
		}
	}

	/**
	 * Runs the path building off the main thread. It keeps the launching intent and activity
	 * captured in createAsyncTask, and exposes status, targetDeviceId and mediaSet as public
	 * fields that the watcher reads directly.
	 */
	public static class MakeFilePathTaskFragment extends AsyncTaskFragment {

		/**
		 * COMPLETE and WAITING are the only non-result states. doInBackground yields
		 * CALL_SEND_TO_ACTIVITY on success, ERROR_SEND_FILE_INVALIDATE on failure, or WAITING
		 * unchanged when the action is neither send action.
		 */
		public static final int COMPLETE = 1;
		public static final int ERROR_SEND_FILE_INVALIDATE = -1;
		public static final int UNKNOWN_ERROR = -2;
		public static final int WAITING = 0;
		public static final int CALL_SEND_TO_ACTIVITY = 2;

		private Intent intent;
		public int status = WAITING;
		public int targetDeviceId = 0;
		/**
		 * Stays null when no path array was produced; it is still handed to the send-to intent as
		 * it is.
		 */
		public CloudGatewayMediaSet mediaSet = null;
		private Activity parentActivity = null;

		@Override
		protected AsyncTask<Bundle, ?, Integer> createAsyncTask() {
			// The activity and intent are captured here, before the background work starts,
			// because every helper below uses parentActivity for its content resolver and cache
			// directory.
			parentActivity = getActivity();
			intent = getActivity().getIntent();

			AsyncTask<Bundle, Void, Integer> asyncTask = new AsyncTask<Bundle, Void, Integer>() {
				@Override
				protected Integer doInBackground(Bundle... bundles) {
					int result = WAITING;
					// Notifying before any work starts lets the watcher see WAITING and show the
					// progress bar.
					notifyStateChanged();
					String action = intent.getAction();

					try {
						if (action != null
                                && (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE
										.equals(action))) {
							Log.i(TAG, "MakeFilePathTaskFragment doInBackground processSendFilesBySharevia()");
							result = processSendFilesBySharevia();
						}

					} catch (Exception e) {
						e.printStackTrace();
						result = ERROR_SEND_FILE_INVALIDATE;
					}

					return result;
				}

				@Override
				protected void onPostExecute(Integer rtn) {
					// onPostExecute runs on the main thread, so the final status is written and
					// announced there.
					status = rtn;
					notifyStateChanged();
				}
			};
			return asyncTask;
		}

		private int processSendFilesBySharevia() {
			Log.d(TAG, "processSendFilesBySharevia()");

			String[] pathname = null;
			String uri;

			// Process data to upload.
			// SVA_SINGLE
			if (Intent.ACTION_SEND.equals(intent.getAction())) {

				// EXTRA_STREAM takes precedence. EXTRA_TEXT is read only when no stream extra is
				// present.
				if (intent.hasExtra(Intent.EXTRA_STREAM)) {
					Uri uriObject = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
					if (uriObject != null) {
						pathname = new String[1];
						// getId can return null, and a null is stored in the array as it is.
						String id = getId(uriObject);
						Log.d(TAG, "mId : " + id);
						pathname[0] = id;
					}

				} else {
					// The text is saved as a .txt file named after EXTRA_SUBJECT. Any failure here
					// aborts the whole share with ERROR_SEND_FILE_INVALIDATE.
					uri = intent.getStringExtra(Intent.EXTRA_TEXT);
					if (uri != null) {
						try {
							pathname = new String[1];
							String fileName = intent.getStringExtra(Intent.EXTRA_SUBJECT);
							File outFile = saveTempFileFromText(fileName, uri.getBytes());
							Log.d(TAG, "file.getAbsolutePath() : " + outFile.getAbsolutePath());
							pathname[0] = outFile.getAbsolutePath();
						} catch (Exception e) {
							e.printStackTrace();
							return ERROR_SEND_FILE_INVALIDATE;
						}
					}
				}
			}
			// SVA_MULTIPLE
			else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
				if (intent.hasExtra(Intent.EXTRA_STREAM)) {
					ArrayList<Uri> arrayList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
					if (arrayList != null) {
						pathname = new String[arrayList.size()];
						int i = 0;
						for (Uri tmp : arrayList) {
							String id = getId(tmp);
							Log.d(TAG, "mId : " + id);
							pathname[i++] = id;
						}
					}
				} else {
					// A failed or null text item is skipped without aborting, and i advances only
					// on success. For three texts where the second fails, pathname becomes [p1,
					// p3, null].
					ArrayList<String> arrayList = intent.getStringArrayListExtra(Intent.EXTRA_TEXT);

					if (arrayList != null) {
						pathname = new String[arrayList.size()];
						int i = 0;
						for (String tmp : arrayList) {
							if (tmp != null) {

								try {							
									String fileName = intent.getStringExtra(Intent.EXTRA_SUBJECT);
									File outFile = saveTempFileFromText(fileName, tmp.getBytes());
									if (outFile != null){
										Log.d(TAG, "file.getAbsolutePath() : " + outFile.getAbsolutePath());
										pathname[i++] = outFile.getAbsolutePath();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						}
					}
				}

			}

			// When nothing usable was found, mediaSet stays null, yet CALL_SEND_TO_ACTIVITY is
			// still returned.
			if (pathname != null) {
				mediaSet = CloudGatewayMediaSet.createFromLocalFilePaths(pathname);
			}

			return CALL_SEND_TO_ACTIVITY;
		}

		/**
		 * Maps a shared Uri to a local file path, or null. The first matching branch wins. Certain
		 * providers are copied into the cache directory. file: Uris are used directly unless they
		 * point into the app's own data directory. A third provider type is copied under its
		 * metadata display name. Anything else is resolved through the DATA column.
		 */
		private String getId(Uri item) {
			String path = null;
			String auth = item.getAuthority();
			Log.e(TAG, "auth : " + auth);
			// Matching uses contains, so any authority with one of these substrings anywhere in it
			// takes the copy branch.
			if (auth != null && (auth.contains("gmail-ls") || auth.contains("contact")
					|| auth.contains("com.sec.android.gallery3d.provider") || auth.contains("attachmentprovider")
					|| auth.contains("com.samsung.android.memo"))) {
				try {
					String fileName = getFileNameFromUri(item);
					File outFile = saveTempFileFromUri(fileName, item);
					if (outFile != null) {
						path = outFile.getPath();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (auth != null && auth.contains("com.google.android.apps.photos.content")) {
				try {
					String fileName = getFileNameFromUri(item);
					if (fileName != null) {
						// For "IMG_1.png" the copy is named "IMG_1_<millis>.png". The time suffix
						// keeps repeated shares of the same name from overwriting each other.
						int index = fileName.lastIndexOf('.');
						String extFileName = "jpg";
						if(index >= 0 && index < fileName.length()){
							extFileName = fileName.substring(index + 1);
						}
						fileName = fileName.substring(0, index) + "_" + System.currentTimeMillis() + "." + extFileName;

						File outFile = saveTempFileFromUri(fileName, item);
						if (outFile != null) {
							Log.d(TAG, "file.getAbsolutePath() : " + outFile.getAbsolutePath());
							path = outFile.getPath();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ("file".equals(item.getScheme())) {
				path = item.getPath();
				try {
					// Canonical paths resolve ".." and symbolic links, so an indirect path into
					// the data directory is still caught. The trailing separator keeps a sibling
					// directory whose name starts with the same characters from matching the
					// prefix.
					String dataDir = new File(parentActivity.getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
					if (path == null || new File(path).getCanonicalPath().startsWith(dataDir)) {
						path = null;
					}
				} catch (IOException e) {
					// If canonicalization fails, the path is dropped rather than used unchecked.
					path = null;
				}
			} else if (auth != null && auth.contains("com.google.android.apps.docs.storage.legacy")) {
				try {
					String fileName = loadFileNameFromUri(item);
					File outFile = saveTempFileFromUri(fileName, item);
					if (outFile != null) {
						path = outFile.getPath();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// A null cursor returns null right away. With several rows, the loop leaves path
				// holding the last row's DATA value.
				Cursor cursor = parentActivity.getContentResolver().query(item, null, null, null, null);

				if (cursor == null) {
					Log.d(TAG, "cursor is NULL");
					return null;
				}

				try {
					if (cursor.moveToFirst()) {
						do {
							path = CursorUtils.getString(cursor, MediaStore.MediaColumns.DATA);
						} while (cursor.moveToNext());
					}
				} finally {
					cursor.close();
				}
			}

			Log.d(TAG, "path : " + path);
			return path;
		}

		/**
		 * Copies the Uri's stream into the external cache directory under a name sanitized by
		 * resolveInDir. With no name it creates a temp file with the suffix "vcf", which the call
		 * adds without a dot.
		 */
		private File saveTempFileFromUri(String localFileName, Uri uri) throws IOException, FileNotFoundException {
			InputStream in = null;
			OutputStream out = null;
			File outFile = null;
			try {

				Log.d(TAG, "saveTempFileFromUri : " + uri.toString());
				in = parentActivity.getContentResolver().openInputStream(uri);
				if (in == null) {
					return null;
				}

				File tempdir = parentActivity.getExternalCacheDir();

				if (localFileName != null && localFileName.length() > 0) {
					outFile = resolveInDir(tempdir, localFileName);
				} else {
					outFile = File.createTempFile("eas_smime_temp_", "vcf", tempdir);
				}

				// The output is buffered in 1024-byte chunks, and IOUtils.copy moves the whole
				// stream.
				out = new BufferedOutputStream(new FileOutputStream(outFile), 1024);
				IOUtils.copy(in, out);
				out.flush();
			} catch (Exception e) {
				// Print stack trace, but still return the outFile even if the copy failed.
				e.printStackTrace();
			} finally {
				// An IOException thrown while closing either stream propagates to the caller.
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			}
			return outFile;
		}

		/**
		 * Returns the DISPLAY_NAME of the first row. DATA and MIME_TYPE are read only for logging.
		 * Returns null when the cursor is null or the query throws.
		 */
		private String getFileNameFromUri(Uri uri) {

			String fileName = null;
			String mimeType = null;

			Cursor cursor = null;
			try {
				cursor = parentActivity.getContentResolver().query(uri, null, null, null, null);

				if (cursor != null) {

					cursor.moveToFirst();

					String filePath = CursorUtils.getString(cursor, MediaStore.MediaColumns.DATA);
					fileName = CursorUtils.getString(cursor, MediaStore.MediaColumns.DISPLAY_NAME);
					mimeType = CursorUtils.getString(cursor, MediaStore.MediaColumns.MIME_TYPE);
					Log.d(TAG, "getFileNameFromUri : fullPath " + filePath);
					Log.d(TAG, "getFileNameFromUri : fileName" + fileName);
					Log.d(TAG, "getFileNameFromUri : mimeType" + mimeType);

				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			return fileName;
		}

		/**
		 * A subject of "notes" becomes "notes.txt" in the cache directory; otherwise a random temp
		 * name ending in .txt is used. Write errors are swallowed and the file is still returned.
		 */
		private File saveTempFileFromText(String localFileName, byte[] data) throws IOException {
			FileOutputStream out = null;
			File outFile = null;
			File tempdir = parentActivity.getExternalCacheDir();

			if (localFileName != null && localFileName.length() > 0) {
				outFile = resolveInDir(tempdir, localFileName + ".txt");
			} else {
				outFile = File.createTempFile("SamsungLink", ".txt", tempdir);
			}
			try {
				out = new FileOutputStream(outFile);
				out.write(data);
				out.flush();

			} catch (Exception e) {

			} finally {
				if (out != null) {
					out.close();
				}
			}
			return outFile;
		}

		private static File resolveInDir(File dir, String name) throws IOException {
			// getName keeps only the last path segment, so "../../x" becomes "x". The canonical
			// check then rejects names like "..", which would resolve to the parent directory, by
			// throwing IOException.
			File file = new File(dir.getPath(), new File(name).getName());
			String dirPath = dir.getCanonicalPath() + File.separator;
			if (!file.getCanonicalPath().startsWith(dirPath)) {
				throw new IOException("Invalid file name: " + name);
			}
			return file;
		}

		/**
		 * Queries only the display-name column. If the cursor is null, empty or holds a null name,
		 * it falls back to the Uri's last path segment.
		 */
		private String loadFileNameFromUri(Uri uri) {
			String resultString = null;

			final Context context = parentActivity;
			ContentResolver contentResolver = context.getContentResolver();

			Cursor metadataCursor = contentResolver.query(uri, ATTACHMENT_META_NAME_PROJECTION, null, null, null);

			if (metadataCursor != null) {
				try {
					if (metadataCursor.moveToFirst()) {
						resultString = metadataCursor.getString(ATTACHMENT_META_NAME_COLUMN_DISPLAY_NAME);
					}
				} finally {
					metadataCursor.close();
				}
			}

			if (resultString == null) {
				resultString = uri.getLastPathSegment();
			}

			return resultString;
		}

	}

	/**
	 * Required by BasicDialogListener. No dialog result changes this activity's flow.
	 */
	@Override
	public void onDialogResult(int i, int i1, Bundle bundle) {
	}

	/**
	 * The column index below must match DISPLAY_NAME's position, 0, in this single-column
	 * projection.
	 */
	private static final String[] ATTACHMENT_META_NAME_PROJECTION = new String[] { MediaStore.MediaColumns.DISPLAY_NAME };
	private static final int ATTACHMENT_META_NAME_COLUMN_DISPLAY_NAME = 0;

}
