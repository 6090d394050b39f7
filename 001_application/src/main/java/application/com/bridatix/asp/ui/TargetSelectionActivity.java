/*
 * Lets the user pick a destination folder on one of the prepared devices for a copy or move, and
 * returns the chosen path and device id to the caller as the activity result. The device list
 * comes from the data model, and an index into it selects the current device, whose file list is
 * shown by a FileListFragment in target-selection mode and whose icon, colour and label fill the
 * header. The previous/next arrows and horizontal flings change that index, and each change
 * rebuilds the fragment and the header; a last entry whose name contains "Lock" is kept out of
 * that range. onTargetSelected records the path the fragment reports, the copy button returns it,
 * and startAnimation plays the enter or exit animation according to mEntering.
 */
package application.com.bridatix.asp.ui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import application.com.bridatix.asp.datamodel.DataModel;
import application.com.bridatix.asp.util.UiUtils;

import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;

import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.util.FrameworkReflector;
import uicommon.com.bridatix.asp.util.Log;

public class TargetSelectionActivity extends FragmentActivity implements FileListFragment.OnTargetSelectedListener {
    FileListFragment mFragment = null;

    public static final String TAG = "TargetSelectionActivity";

    public static final String SELECTED_TARGET_PATH = "SELECTED_TARGET_PATH";
    public static final String TARGET_SELECTION_MODE = "TARGET_SELECTION_MODE";
    public static final String TARGET_DEVICE_ID = "TARGET_DEVICE_ID";

    private static final String BUNDLE_CURRENT_DEVICE_ID = "BUNDLE_CURRENT_DEVICE_ID";
    private static final String BUNDLE_ONLY_MY_DEVICE = "BUNDLE_ONLY_MY_DEVICE";

    /**
     * Filled from the data model in onCreate; its order is the order in which arrows and flings
     * step through devices, and mCurrentDeviceIdx indexes into it.
     */
    private ArrayList<IDevice> mPreparedDeviceList = null;
    private boolean mMove = false;
    private String mTargetPath;
    private IDevice mCurrentDevice = null;
    /**
     * -1 until onCreate picks a start index; every change of this index is followed by
     * initializeFragment and initializeHeader so the list and header match the device.
     */
    private int mCurrentDeviceIdx = -1;
    private AnimatorSet mAnimSet;
    /**
     * True until the enter animation has played; after that startAnimation plays the exit
     * animation and schedules finish.
     */
    private boolean mEntering = true;
    private String mSelectedInfo;
    /**
     * When true, both arrows are hidden and every fling is swallowed, so the user stays on the
     * starting device.
     */
    private boolean mOnlyMyDevice = false;

    View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent result = null;
            SharedPreferences pref = null;
            SharedPreferences.Editor editor = null;
            switch (v.getId()) {
                case R.id.copy:
                    // The first transfer made without skipping the tutorial is recorded in the
                    // introduction preferences; commit writes it synchronously before the activity
                    // finishes.
                    pref = getSharedPreferences("introduction_pref", Context.MODE_PRIVATE);
                    if (pref != null) {
                        boolean isSkip = pref.getBoolean("skip_tutorial_drag_and_drop", false);
                        boolean transferredBefore = pref
                                .getBoolean("have_transferred_action_before", false);
                        if (!isSkip && !transferredBefore) {
                            editor = pref.edit();
                            editor.putBoolean("have_transferred_action_before", true);
                            editor.commit();
                        }
                    }
                    // mTargetPath is the path the fragment last reported through onTargetSelected,
                    // and stays null if it reported none.
                    result = new Intent();
                    result.putExtra(SELECTED_TARGET_PATH, mTargetPath);
                    result.putExtra(TARGET_DEVICE_ID, mCurrentDevice.getId());
                    setResult(RESULT_OK, result);
                    // With mEntering already false, this starts the exit animation and queues a
                    // delayed finish; the direct finish call below closes the activity without
                    // waiting for it.
                    startAnimation();
                    finish();
                    break;
                case R.id.cancel:
                    setResult(RESULT_CANCELED);
                    startAnimation();
                    finish();
                    break;
                // No bounds check here: initializeHeader shows this arrow only when the index is
                // above 0, and the next arrow only below the last usable index.
                case R.id.previous_target_cloud:
                    mCurrentDevice = mPreparedDeviceList.get(--mCurrentDeviceIdx);
                    initializeFragment(mCurrentDevice.getId(), false);
                    initializeHeader();
                    break;

                case R.id.next_target_cloud:
                    mCurrentDevice = mPreparedDeviceList.get(++mCurrentDeviceIdx);
                    initializeFragment(mCurrentDevice.getId(), false);
                    initializeHeader();
                    break;
            }
        }
    };

    private GestureDetector mGestureDetector;

    /**
     * A fling counts only if it moves more than 120 pixels horizontally and faster than 300 pixels
     * per second along x.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 300;

    private GestureDetector.SimpleOnGestureListener mSwipeListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;

            // Returning true reports the fling as handled, so dispatchTouchEvent does not pass
            // that final event on to the views.
            if (mOnlyMyDevice) {
                result = true;
                return result;
            }

            try {
                // When either event is missing, result stays false and the touch is dispatched
                // normally.
                if (e1 == null || e2 == null) {
                } else if (e1.getAction() == MotionEvent.ACTION_HOVER_ENTER
                        || e1.getAction() == MotionEvent.ACTION_HOVER_EXIT
                        || e1.getAction() == MotionEvent.ACTION_HOVER_MOVE) {
                    return true;
                } else {
                    if (Math.abs(e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE
                            && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                        int deviceCount = mPreparedDeviceList.size();
                        // Same exclusion as in initializeHeader: with four devices whose last name
                        // contains "Lock", deviceCount becomes 3 and the highest reachable index
                        // is 2.
                        if (mPreparedDeviceList.get(deviceCount - 1).getDisplayName().indexOf("Lock") >= 0) {
                            --deviceCount;
                        }

                        // A negative x velocity (finger moving left) goes to the next device and a
                        // positive one to the previous; at index 0 of 3, a left fling moves to
                        // index 1, while a right fling changes nothing but still returns true.
                        if (velocityX < 0 && mCurrentDeviceIdx < deviceCount - 1) {
                            mCurrentDevice = mPreparedDeviceList.get(++mCurrentDeviceIdx);
                            initializeFragment(mCurrentDevice.getId(), false);
                            initializeHeader();
                        } else if (velocityX > 0 && mCurrentDeviceIdx > 0) {
                            mCurrentDevice = mPreparedDeviceList.get(--mCurrentDeviceIdx);
                            initializeFragment(mCurrentDevice.getId(), false);
                            initializeHeader();
                        }

                        result = true;
                    }
                }
            } catch (Exception e) {
                // Any failure while switching devices is logged and the fling is reported as not
                // handled.
                Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());

            }
            return result;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.target_selection_activity);

        Intent intent = getIntent();
        // getExtras() must be non-null; MOVE_MODE switches the labels between copy and move, and
        // SELECTED_INFO is shown under the title.
        mMove = intent.getExtras().getBoolean("MOVE_MODE", false);
        mSelectedInfo = intent.getStringExtra("SELECTED_INFO");

        initializeActionBar();

        if (mPreparedDeviceList == null) {
            mPreparedDeviceList = DataModel.getAppInstance().getPreparedDeviceList();
        }

        // On recreation the saved index and mode are restored and mEntering is cleared, so the
        // enter animation is not replayed and the next startAnimation plays the exit.
        if ((findViewById(R.id.file_list_container) != null) && (savedInstanceState != null)) {
            Log.d("TargetSelectionActiviy",
                    "::OnCreate() called with savedInstanceState");
            mCurrentDeviceIdx = savedInstanceState.getInt(BUNDLE_CURRENT_DEVICE_ID, 0);
            mOnlyMyDevice = savedInstanceState.getBoolean(BUNDLE_ONLY_MY_DEVICE, false);
            mCurrentDevice = mPreparedDeviceList.get(mCurrentDeviceIdx);

            mEntering = false;

        } else {
            Log.d("TargetSelectionActiviy",
                    "::OnCreate() called without savedInstanceState");

            // Consider My Device
            if (mPreparedDeviceList.get(0).getDisplayName().indexOf("Cloud") >= 0) {
                // Reached when the first device's name contains "Cloud": index 1 is used and
                // navigation is disabled, so the list needs at least two devices; mCurrentDevice
                // is still null at this point on creation.
                if (mCurrentDevice == null) {
                    mOnlyMyDevice = true;
                    mCurrentDeviceIdx = 1;
                }
            } else {
                // Otherwise the list starts at its first device with navigation enabled.
                mOnlyMyDevice = false;
                mCurrentDeviceIdx = 0;
            }

            mCurrentDevice = mPreparedDeviceList.get(mCurrentDeviceIdx);
        }


        // The fragment is added on a fresh start and replaces the restored one after recreation.
        initializeFragment(mCurrentDevice.getId(), savedInstanceState == null);
        initializeHeader();

        TextView targetSelect = (TextView) findViewById(R.id.copy);
        if (mMove) {
            targetSelect.setText(R.string.move_here);
        }

        targetSelect.setText(targetSelect.getText().toString().toUpperCase());
        targetSelect.setOnClickListener(mOnClickListener);

        if (savedInstanceState == null) {
            startAnimation();
        }

        mGestureDetector = new GestureDetector(this, mSwipeListener);
    }


    /**
     * Touches that no child view consumed also go to the gesture detector.
     */
    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        return mGestureDetector.onTouchEvent(evt);
    }

    private void initializeActionBar() {
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeButtonEnabled(true);

        actionBar.setCustomView(R.layout.actionmode_custom_actionbar);

        LinearLayout actionBarLayout = (LinearLayout) findViewById(R.id.contents_custom_actionbar);
        actionBarLayout.setPadding(0, 0, 0, 0);
        // Elevation is cleared through reflection on L or later; any failure is ignored and the
        // bar keeps its default elevation.
        try {
            if (UiUtils.isLOrLater()) {
                FrameworkReflector.ActionBar_setElevation(getActionBar(), 0);
            }
        } catch (Exception e) {
        }

        TextView actionBarTitle = (TextView) findViewById(R.id.actionmode_text);
        TextView actionBarSubText = (TextView) findViewById(R.id.actionmode_text_info);

        if (mMove) {
            actionBarTitle.setText(R.string.edit_move_text);
        } else {
            actionBarTitle.setText(R.string.edit_copy_text);
        }

        actionBarSubText.setText(mSelectedInfo);
    }

    /**
     * Builds the fragment arguments from the device id and the target-selection flag; callers pass
     * add as true only when there is no saved state.
     */
    private void initializeFragment(int deviceId, boolean add) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        mFragment = new FileListFragment();
        if(mFragment != null)
            ft.remove(mFragment);
        Bundle args = new Bundle();
        args.putInt("INTENT_DEVICE_ID", deviceId);
        args.putBoolean(TARGET_SELECTION_MODE, true);
        mFragment = (FileListFragment) Fragment.instantiate(this, FileListFragment.class.getName(), args);
        if (add) {
            // Both branches use the "TARGET_SELECTION" tag in file_list_container, so replace
            // removes whatever fragment currently fills that container.
            ft.add(R.id.file_list_container, mFragment, "TARGET_SELECTION");
        } else {
            ft.replace(R.id.file_list_container, mFragment, "TARGET_SELECTION");

        }
        ft.commit();
    }

    private void initializeHeader() {

        ImageView prevTargetBtn = (ImageView) findViewById(R.id.previous_target_cloud);
        ImageView nextTargetBtn = (ImageView) findViewById(R.id.next_target_cloud);

        // The last entry is left out of the count when its name contains "Lock"; with 3 devices
        // and a lock entry last, deviceCount is 2, so at index 1 the previous arrow shows and the
        // next one hides.
        int deviceCount = mPreparedDeviceList.size();
        if (mPreparedDeviceList.get(deviceCount - 1).getDisplayName().indexOf("Lock") >= 0) {
            --deviceCount;
        }

        if (mOnlyMyDevice) {
            prevTargetBtn.setVisibility(View.INVISIBLE);
            nextTargetBtn.setVisibility(View.INVISIBLE);
        } else {
            if (mCurrentDeviceIdx <= 0) {
                prevTargetBtn.setVisibility(View.INVISIBLE);
                nextTargetBtn.setVisibility(mCurrentDeviceIdx < deviceCount - 1 ? View.VISIBLE : View.INVISIBLE);
            } else if (mCurrentDeviceIdx >= deviceCount - 1) {
                prevTargetBtn.setVisibility(View.VISIBLE);
                nextTargetBtn.setVisibility(View.INVISIBLE);
            } else {
                prevTargetBtn.setVisibility(View.VISIBLE);
                nextTargetBtn.setVisibility(View.VISIBLE);
            }
        }

        updateStorage(mCurrentDevice);

        prevTargetBtn.setOnClickListener(mOnClickListener);
        nextTargetBtn.setOnClickListener(mOnClickListener);

    }

    private void updateStorage(IDevice device) {
        View view = findViewById(R.id.storage_layout);
        TextView tv = (TextView) view.findViewById(R.id.header_text);
        ImageView iv = (ImageView) view.findViewById(R.id.header_icon);

        // Defaults for a device that is neither local nor a recognised web storage type: generic
        // icon and gray text, with the label text left as it was.
        int icon = R.drawable.section_icon_device;
        int textColor = Color.parseColor("#ff969696"); // gray

        if (device.isLocalDevice()) {
            icon = R.drawable.multi_icon_active_device;
            textColor = getResources().getColor(R.color.device_color);
            tv.setText(getString(R.string.device));
        } else if (device.isDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE)) {
            // The web storage type is compared with equals, so it must be non-null for web-storage
            // devices; an unrecognised type keeps the defaults.
            if (device.getWebStorageType().equals("dropbox")) {
                icon = R.drawable.multi_icon_active_dropbox;
                textColor = getResources().getColor(R.color.dropbox_color);
                tv.setText(getString(R.string.dropbox));
            } else if (device.getWebStorageType().equals("googledrive")) {
                icon = R.drawable.multi_icon_active_gdrive;
                textColor = getResources().getColor(R.color.google_drive_color);
                tv.setText(getString(R.string.googledrive));
            } else if (device.getWebStorageType().equals("onedrive")) {
                icon = R.drawable.multi_icon_active_cloud;
                textColor = getResources().getColor(R.color.one_drive_color);
                tv.setText(getString(R.string.onedrive));
            }
        }

        tv.setTextColor(textColor);
        iv.setImageResource(icon);

        view.setVisibility(View.VISIBLE);

    }

    private void startAnimation() {
        LinearLayout headerLayout = (LinearLayout) findViewById(R.id.header);
        View footerLayout = findViewById(R.id.footer);
        View actionBar = findViewById(R.id.contents_custom_actionbar);
        mAnimSet = new AnimatorSet();

        Animator headerAnimator;
        Animator footerAnimator;
        Animator actionBarAnimator;

        // Entering slides the header and footer in and fades the action bar in; exiting fades the
        // header and action bar out and slides the footer out, and all three play together.
        if (mEntering) {
            headerAnimator = AnimatorInflater.loadAnimator(getApplicationContext(), R.animator.slide_in);
            headerAnimator.setTarget(headerLayout);
            footerAnimator = AnimatorInflater.loadAnimator(getApplicationContext(), R.animator.slide_in_to_top);
            footerAnimator.setTarget(footerLayout);
            actionBarAnimator = AnimatorInflater.loadAnimator(getApplicationContext(), R.animator.fade_in);
            actionBarAnimator.setTarget(actionBar);

            mEntering = false;
        } else {
            headerAnimator = AnimatorInflater.loadAnimator(getApplicationContext(), R.animator.fade_out);
            headerAnimator.setTarget(headerLayout);
            footerAnimator = AnimatorInflater.loadAnimator(getApplicationContext(), R.animator.slide_out_from_top);
            footerAnimator.setTarget(footerLayout);
            actionBarAnimator = AnimatorInflater.loadAnimator(getApplicationContext(), R.animator.fade_out);
            actionBarAnimator.setTarget(actionBar);

            // The exit path finishes the activity 833 ms later; for the home button this delayed
            // call is what closes the screen, since that path has no finish call of its own.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, 833);
        }

        mAnimSet.playTogether(headerAnimator, footerAnimator, actionBarAnimator);
        mAnimSet.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key name says device id, but the value stored is the list index that onCreate reads
        // back.
        outState.putInt(BUNDLE_CURRENT_DEVICE_ID, mCurrentDeviceIdx);
        outState.putBoolean(BUNDLE_ONLY_MY_DEVICE, mOnlyMyDevice);
    }

    @Override
    public void onBackPressed() {
        // No result is set on this path, so the caller receives RESULT_CANCELED unless an earlier
        // result was set.
        super.onBackPressed();
        finish();
    }

    /**
     * Called by the fragment as the user browses; the last reported path is what the copy button
     * returns.
     */
    @Override
    public void onTargetSelected(String path) {
        mTargetPath = path;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Cancels like the cancel button, but relies on the delayed finish from the exit
                // animation.
                setResult(RESULT_CANCELED);
                startAnimation();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The gesture detector sees every touch before the views; only an event it reports as
     * unhandled is dispatched normally, so an accepted fling does not also act on the view
     * underneath.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = false;
        result = mGestureDetector.onTouchEvent(ev);
        if (!result)
            result = super.dispatchTouchEvent(ev);
        return result;
    }

}
