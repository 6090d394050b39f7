package com.samsung.android.sdk.slinkcloud;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.util.Log;

/**
 * Helper methods for interacting with the Cloud Gateway UI Application
 * Experience/Androids MediaViewer.
 */
public class CloudGatewayViewerUtils {
    private static final String TAG = "mfl_ApiLib_" + CloudGatewayViewerUtils.class.getSimpleName();

    /**
     * Action of a view intent that can be handled by
     * {@link #getCursorFromViewIntent(Intent)}.
     */
    public static final String ACTION_VIEW = "android.intent.action.START_SLINK_PLAYBACK";

    /**
     * Action used to start the document viewer of the UI Application.
     */
    public static final String ACTION_START_DOCUMENT_VIEWER = "com.samsung.android.sdk.slinkcloud.StartDocumentViewer";

    /**
     * Intent extra that sets automatic playing of an item.
     */
    public static final String EXTRA_PLAY_OPTION_AUTOPLAY = "autoplay";

    /**
     * The object ID of the item the cursor should point to.
     */
    public static final String EXTRA_SELECTED_ID = "selectedId";

    /**
     * The column used for creating a lookup between the selectedId object ID
     * and it's position in the cursor.
     */
    public static final String EXTRA_SELECTED_ID_COLUMN = "selectedIdColumn";

    /**
     * The where clause of the cursor so that the viewer can bound the paging
     * view to the same where clause.
     */
    public static final String EXTRA_SELECTION = "selection";

    /**
     * The where clause args of the cursor so that the viewer can bound the
     * paging view to the same where clause args..
     */
    public static final String EXTRA_SELECTION_ARGS = "selectionArgs";

    /**
     * The sort order of the cursor to match the rows in the viewer's paging
     * cursor to the same ordering as the request cursor.
     */
    public static final String EXTRA_SORT_ORDER = "sortOrder";

    /**
     * The db _id for an item to be viewed.
     */
    public static final String EXTRA_ROW_ID = "rowId";

    /**
     * The source device id.
     */
    public static final String EXTRA_DEVICE_ID = "deviceId";

    /**
     * @deprecated not used as Intent extra anymore.
     */
    @Deprecated
    public static final String EXTRA_ATTACHMENT_MODE = "attachmentMode";

    /**
     * Intent used to show a dialog that is helping users sign into the UI
     * Application's Cloud Gateway account.
     */
    public static final String HELP_TO_REGISTER = "com.samsung.android.sdk.slinkcloud.register.HowToUse";

    /**
     * Intent used to launch the UI Applications Attachment Viewer/Connect
     * experience.
     */
    public static final String CONNECT_ATTACH_ACTION_ID = "com.samsung.android.sdk.slinkcloud.attachment.Attach";

    private static CloudGatewayViewerUtils sInstance;

    /**
     * Lazily creates one shared instance under the class lock, so concurrent first calls still
     * build only one. The context of later calls is ignored once the instance exists.
     */
    public synchronized static CloudGatewayViewerUtils getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }

        if (sInstance == null) {
            sInstance = new CloudGatewayViewerUtils(context);
        }
        return sInstance;
    }

    private final Context mContext;

    private CloudGatewayViewerUtils(Context context) {
        // The application context is kept instead of the caller's context, so the long-lived
        // singleton does not hold on to an activity.
        mContext = context.getApplicationContext();
    }

    /**
     * Returns true if intent represents a view intent that can be handled by
     * {@link CloudGatewayViewerUtils#getCursorFromViewIntent(Intent)}.
     * 
     * @param intent
     *            The incoming intent.
     * @return True if the intent matches {@link #ACTION_VIEW}.
     */
    public boolean isCloudGatewayViewIntent(Intent intent) {
        // Only the action is checked. A matching intent may still lack data, in which case
        // getCursorFromViewIntent returns null.
        return ACTION_VIEW.equals(intent.getAction());
    }

    /**
     * Returns a Cursor that contains the same view context as the supplied
     * intent. This can only be used with intents that contains
     * {@link #ACTION_VIEW}.
     * 
     * @param intent
     *            The intent that was used to start the viewer. This intent
     *            contains all of the listing data.
     * @return Returns a cursor with the results matching the data uri,
     *         selection and sort order from the intent. The cursor is ready
     *         to use and points to the object referenced in the intent.
     */
    public Cursor getCursorFromViewIntent(Intent intent) {
        return getCursorFromViewIntent(intent, null);
    }

    /**
     * Returns a Cursor that contains the same view context as the supplied
     * intent. This can only be used with intents that contains
     * {@link #ACTION_VIEW}.
     * 
     * @param intent
     *            The intent that was used to start the viewer. This intent
     *            contains all of the listing data.
     * @param cancellationSignal
     *            used to cancel the request to query for this cursor.
     * @return Returns a cursor with the results matching the data uri,
     *         selection and sort order from the intent. The cursor is ready
     *         to use and points to the object referenced in the intent.
     */
    public Cursor getCursorFromViewIntent(Intent intent, CancellationSignal cancellationSignal) {
        // Returns null when the intent has no data URI or the query yields no cursor. The caller
        // owns and must close any returned cursor.
        Cursor heroShotsListCursor = null;
        final Uri data = intent.getData();
        if (data != null) {
            final ContentResolver resolver = mContext.getContentResolver();
            final String[] whereArgs = intent.getStringArrayExtra(EXTRA_SELECTION_ARGS);
            final String whereClause = intent.getStringExtra(EXTRA_SELECTION);
            final String sortOrder = intent.getStringExtra(EXTRA_SORT_ORDER);
            heroShotsListCursor = resolver.query(data, null, whereClause, whereArgs, sortOrder, cancellationSignal);

            // Move to the selected item, if possible.
            if (heroShotsListCursor != null) {
                boolean moved = false;
                String selectedId = intent.getStringExtra(EXTRA_SELECTED_ID);
                if (selectedId != null) {
                    final String selectedIdColumn = intent.getStringExtra(EXTRA_SELECTED_ID_COLUMN);
                    // Throws IllegalArgumentException if the selected id column is absent from the
                    // query result.
                    final int selectedIdColumnIndex = heroShotsListCursor.getColumnIndexOrThrow(selectedIdColumn);

                    if (heroShotsListCursor.moveToFirst()) {
                        do {
                            // A null value in the id column does not match the selected id, so the
                            // row is skipped.
                            final String currentId = heroShotsListCursor.getString(selectedIdColumnIndex);
                            if (selectedId.equals(currentId)) {
                                moved = true;
                                break;
                            }
                        } while (heroShotsListCursor.moveToNext());
                    }
                }
                // When no match is found the scan has run past the last row, so the cursor is
                // reset to the first row. On an empty cursor moveToFirst returns false and the
                // position stays before the first row.
                if (!moved) {
                    // Can't find it or not specified: just point to the first
                    // one.
                    heroShotsListCursor.moveToFirst();
                }
            }
        }

        return heroShotsListCursor;
    }

    /**
     * Create a CursorLoader that will query for the same view context as the
     * supplied intent. This can only be used with intents that contains
     * {@link #ACTION_VIEW}.
     * 
     * @param intent
     *            The intent that was used to start the viewer. This intent
     *            contains all of the listing data.
     * @return Returns a cursor loader with the results matching the data uri,
     *         selection and sort order from the intent. The cursor will point
     *         to the selected item when the data is loaded. It will also
     *         deliver changes when they occur.
     */
    public CursorLoader createCursorLoaderFromViewIntent(Intent intent) {
        return new CloudGatewayViewerCursorLoader(mContext, intent);
    }

    /**
     * @param intent
     *            The intent that was used to start the viewer. This intent
     *            contains all of the listing data.
     * @return the source device id that was added to the intent.
     */
    public long getSourceDeviceIdFromViewIntent(Intent intent) {
        // Returns -1 when the intent carries no device id extra.
        return intent.getLongExtra(EXTRA_DEVICE_ID, -1);
    }

    /**
     * @param remoteDeviceId
     *            the sourceDeviceId to be attached.
     * @return an Intent that will start the cloud manager and the
     *         attachment viewer.
     */
    public Intent createConnectAttachViewIntent(long remoteDeviceId) {
        Intent viewIntent = new Intent(CloudGatewayViewerUtils.CONNECT_ATTACH_ACTION_ID);
        viewIntent.setComponent(new ComponentName("com.samsung.android.cloudmanager",
            "application.com.bridatix.asp.ui.ContentsActivity"));
        viewIntent.putExtra(EXTRA_DEVICE_ID, remoteDeviceId);
        // CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK, which callers
        // starting this from a non-activity context must add.
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return viewIntent;
    }

    /**
     * @return true if UI App is available in samsung App Store. false otherwise.
     */
    public boolean isUIAppAvailableInSamsungAppStore() {
        Bundle result = null;
        try {
            result =
                mContext.getContentResolver().call(CloudGatewayMediaStore.CallMethods.CONTENT_URI,
                    "com.sec.samsunglink.api.SamsungLinkMediaStore.CallMethods.GetUIAppAvailabilityInSamsungAppStore.NAME",
                    null, null);
        } catch (IllegalArgumentException ex) {
            // The ContentResolver will throw an IllegalArgument exception when
            // the content provider is disabled.
            Log.e(TAG, "::isUIAppAvailableInSamsungAppStore maybe platform is disabled");
        }
        // Reports false when the provider call failed or returned no bundle, and also when the
        // bundle lacks the result key.
        return result == null ? false : result.getBoolean("method_result");
    }

    /**
     * Create an intent that starts the document viewer for the file with the
     * given {@link CloudGatewayViewerUtils#EXTRA_ROW_ID}.
     * 
     * @param rowId
     *            Id of the SamsungLinkMediaStore file.
     * @return an Intent that will launch the cloud gateway UI App to view the
     *         requested file in files in cloud mode.
     */
    public Intent createStartDocumentViewerIntent(long rowId) {
        Intent startIntent = new Intent(ACTION_START_DOCUMENT_VIEWER);
        startIntent.setComponent(new ComponentName(CloudGatewayConstants.TARGET_APK_PACKAGE,
            "application.com.bridatix.asp.oldslpfui.StartDocumentViewerActivity"));
        startIntent.putExtra(EXTRA_ROW_ID, rowId);
        // The app id is added after the component and row id are set, and this intent is returned
        // to the caller.
        CloudGatewayCommonUtils.getInstance(mContext).addAppIdToIntent(startIntent);
        return startIntent;
    }

    /**
     * Same as
     * {@link CloudGatewayViewerUtils#createStartDocumentViewerIntent(long)} but
     * the file is pointed to by a MediaFile. This just wrappers
     * {@link CloudGatewayMediaSet#writeToIntent(Intent)
     * MediaFile.writeToIntent(Intent)} to the intent.
     * 
     * @param mediaFile
     *            media file or folder to be viewed in files in cloud mode.
     * @return The Intent that will view the requested file in files in cloud
     *         mode.
     */
    public Intent createStartFileViewerIntent(CloudGatewayMediaSet mediaFile) {
        Intent startIntent = new Intent(ACTION_START_DOCUMENT_VIEWER);
        startIntent.setComponent(new ComponentName(CloudGatewayConstants.TARGET_APK_PACKAGE,
            "application.com.bridatix.asp.oldslpfui.StartDocumentViewerActivity"));
        // The media set writes its own extras, so no row id extra is set here.
        mediaFile.writeToIntent(startIntent);
        CloudGatewayCommonUtils.getInstance(mContext).addAppIdToIntent(startIntent);
        return startIntent;
    }

    /**
     * Loads the cursor of a view intent and forces a reload when its content
     * changes.
     */
    private static class CloudGatewayViewerCursorLoader extends CursorLoader {
        /**
         * Guarded by this. It is non-null only while a query runs, so cancelLoadInBackground knows
         * whether there is a query to cancel.
         */
        private CancellationSignal mCancellationSignal;
        private final Intent mViewIntent;
        private final ForceLoadContentObserver mObserver;

        public CloudGatewayViewerCursorLoader(Context context, Intent viewIntent) {
            super(context);
            mViewIntent = viewIntent;
            mObserver = new ForceLoadContentObserver();
        }

        @Override
        public Cursor loadInBackground() {
            // The cancellation check and signal creation share one lock with
            // cancelLoadInBackground. A cancel can then either stop the load before it starts or
            // reach the new signal, never fall between the two.
            synchronized (this) {
                if (isLoadInBackgroundCanceled()) {
                    throw new OperationCanceledException();
                }
                mCancellationSignal = new CancellationSignal();
            }
            Cursor cursor = null;
            try {
                cursor =
                    CloudGatewayViewerUtils.getInstance(getContext()).getCursorFromViewIntent(mViewIntent, mCancellationSignal);
                if (cursor != null) {
                    // Ensure the cursor window is filled
                    cursor.getCount();
                    // On a content change the observer calls forceLoad, so the loader reloads and
                    // delivers a fresh cursor.
                    cursor.registerContentObserver(mObserver);
                }
            } finally {
                // The signal is cleared even when the query throws, so a later cancel does not act
                // on a finished query.
                synchronized (this) {
                    mCancellationSignal = null;
                }
            }
            return cursor;
        }

        @Override
        public void cancelLoadInBackground() {
            super.cancelLoadInBackground();

            synchronized (this) {
                if (mCancellationSignal != null) {
                    mCancellationSignal.cancel();
                }
            }
        }
    }

}
