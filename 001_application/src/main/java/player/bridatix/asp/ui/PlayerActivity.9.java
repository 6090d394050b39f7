package player.bridatix.asp.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import application.com.bridatix.asp.ui.safelock.ILockIntentCallback;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType;
import com.samsung.android.slinkcloud.R;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.StringUtils;
import player.bridatix.asp.util.PlayerUtils;
import uicommon.com.bridatix.asp.IASPApplication;
import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.datamodel.IDataModel;
import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.ui.DoNotShowAgainDialog;
import uicommon.com.bridatix.asp.ui.PasswordCheckActivity;
import uicommon.com.bridatix.asp.ui.dialog.BasicDialogListener;
import uicommon.com.bridatix.asp.util.AdvancedHandler;
import uicommon.com.bridatix.asp.util.IAudioPlayer;
import uicommon.com.bridatix.asp.util.Log;
import uicommon.com.bridatix.asp.util.WeakReferencingHandler;

public class PlayerActivity extends PasswordCheckActivity implements DoNotShowAgainDialog.DoNotShowAgainDialogListener,
        ContentAdapter.ContentAdapterListener, BasicDialogListener, ILockIntentCallback {
    public interface PlayerInterface {
        /**
         * Values returned by getPageSelectedState(). Only PAGE_SELECTED lets a background result
         * update the album label.
         */
        public int  PAGE_UNSELECTED = 0;
        public int  PAGE_SELECTED = 1;

        /**
         * Values compared with mPlayerType and passed to initialize as playertype.
         */
        public int  PLAYER_TYPE_PHOTO = 0;
        public int PLAYER_TYPE_MUSIC = 1;
        public int PLAYER_TYPE_VIDEO = 2;
        public int PLAYER_TYPE_DLNA_VIDEO = 3;
        public int PLAYER_TYPE_DOCUMENT = 4;

        public boolean shouldHandleHeadsetChange();
        public void onAudioBecomingNoisy();

        public void onPageOffscreen();
        public void onPageScrolled(float b, int c);
        public void onPageSelected(PlayerInterface player, SelectionReason reason);
        public void onPageUnselected();
        public void onPageSettled();

        public int getCurrentIndex();
        public int getType();
        public void setCursorIndex(int index);
        public int getPageSelectedState();
        public void onVolumeUp();
        public void onVolumeDown();
        public void onVolumeSet(int volume);
        public void onRepeatPressed();
        public IAudioPlayer.RepeatMode getRepeatMode();
        public void onShufflePressed();
        public void pause();
        public void resume();
        public boolean isPaused();
        public boolean isPlaying();
        public void stop();
        public void loadLockContentTurnOn();

        public boolean isShuffleOn();

        public void initialize(int playertype, boolean initialDisplayControl, int currentIndex, int pagePosition);

        public boolean onBackPressed();
        public void close();

        public void handlePlayButton();
        public void handleNextTrack();
        public void handleRewind(RepeatingOnTouchListener.HoldEventType eventType, int repeatCount);
        public void handleFastForward(RepeatingOnTouchListener.HoldEventType eventType, int repeatCount);
        public void handlePrevTrack();
        public void handleSeekBarChange(int progress);
        public boolean isDlnaMuted();
        public void setDlnaMuted(boolean mute);

        public void handleVideoAppInAppButton();
        public void handleVideoZoomButton();

        public void stopPlayingFilesToBeDeleted(IDevice device, String files);

        public boolean canHideControls();

        public enum SelectionReason {
            UNKNOWN,
            CHANGE_TRACK_CLICKED,
            USER_SCROLLED_PAGE
        }
    }

    /**
     * Posted messages reach the activity through a weak reference.
     */
    private static class PlayerActivityHandler extends WeakReferencingHandler<PlayerActivity> {
        public PlayerActivityHandler(final PlayerActivity object) {
            super(object);
        }

        // 1000 hides the controls, 1001 hides the volume bar
        @Override
        public void handleMessage(Message msg, final PlayerActivity ref) {
            if (msg.what == 1000) {
                ref.showControls(ref.getCurrentPage(), false);
            }

            // The two message codes are checked independently, not as alternatives.
            if (msg.what == 1001) {
                ref.showVolumeControl(false);
            }
        }
    }

    private ImageButton mFFButton = null;
    private ImageButton mRewButton = null;
    private TextView mPlayer_menu_button = null;

    private TextView mAlbumLabel = null;
    private ImageButton mAppInAppButton = null;
    private ImageButton mPlayButton = null;
    private SeekBar mSeekBar = null;

    private View mVolumeContainer = null;

    private boolean connectedHdmi = false;
    private JumpToDeviceListDialog popup;

    /**
     * Hold state for the D-pad left/right keys, shared by both keys. triggered stays true from the
     * first ACTION_DOWN until ACTION_UP.
     */
    private RepeatingOnTouchListener.HoldEventType eventType;
    private int repeatCount;
    private boolean triggered;
    private final AdvancedHandler mainHandler = new AdvancedHandler();
    private String mRemoteDeviceId = null;

    public View getMenuButton() {
        return mPlayer_menu_button;
    }

    public View getPlayerButton() {
        return mPlayButton;
    }

    public SeekBar getSeekBar() {
        return mSeekBar;
    }

    private boolean shouldSyncLocalVolume = false;

    public boolean getSyncLocalVolume() {
        return shouldSyncLocalVolume;
    }

    public void setSyncLocalVolume() {
        // The local stream volume is synced only when no remote device id is set (null or empty).
        // Otherwise the flag stays as it was.
        if (StringUtils.isEmpty(mRemoteDeviceId)) {
            final AudioManager audio = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);

            int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            setVolumeBarCurrent(currentVolume);

            shouldSyncLocalVolume = false;
        }
    }

    private final Handler mMessageHandler = new PlayerActivityHandler(this);

    public void displayVolumeControl(boolean visible) {
        if (visible) {
            mVolumeContainer.setVisibility(View.VISIBLE);
            mShowingVolumeLayout = true;
            // The message is obtained before the pending ones are removed, so it survives the
            // removal. Each call restarts the 3-second timer, and the bar hides 3 s after the last
            // show.
            Message msg = mMessageHandler.obtainMessage(1001);
            mMessageHandler.removeMessages(1001);
            mMessageHandler.sendMessageDelayed(msg, 3000);
        } else {
            mVolumeContainer.setVisibility(View.GONE);
            mShowingVolumeLayout = false;
        }
    }

    private boolean mShowingVolumeLayout = false;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        Log.d("mfl_PlayerActivity", "dispatchKeyEvent : " + event.getKeyCode() + ", " + event.getAction());

        // Menu and Alt keys open the more-menu on release, after first showing the controls.
        // Returning true keeps the key from reaching the default handling.
        if (((event.getKeyCode() == KeyEvent.KEYCODE_MENU) ||
                (event.getKeyCode() == KeyEvent.KEYCODE_ALT_LEFT) ||
                (event.getKeyCode() == KeyEvent.KEYCODE_ALT_RIGHT)) && (event.getAction() == KeyEvent.ACTION_UP))  {

            Log.d("mfl_PlayerActivity", "dispatchKeyEvent : IASPApplication.IS_TABLET && isKitKatAndHasSoftKey()");
            View view = findViewById(R.id.player_menu_button);
            showControls(getCurrentPage(), true);

            // On API 18 the menu is anchored to player_menu_button_dummy; on every other level it
            // uses player_menu_button.
            if (Build.VERSION.SDK_INT == 18) {
                TextView v = (TextView) findViewById(R.id.player_menu_button_dummy);
                openMoreMenu(v);
            } else {
                openMoreMenu(view);
            }

            return true;
        } else if ((event.getKeyCode() == KeyEvent.KEYCODE_SPACE) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // Any exception from the current page is only printed, and the Space key is still
            // consumed.
            try {
                getCurrentPage().handlePlayButton();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else {
            // The volume and D-pad handling below applies only when the application reports
            // isTablet().
            Boolean hdmiMode = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").isTablet();

            if (hdmiMode) {
                // Volume up/down act on ACTION_DOWN only, so auto-repeat steps the volume
                // repeatedly. ACTION_UP falls through to the default handling.
                if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        volumeUp();

                        // show the volume layout
                        showVolumeControl(true);
                        return true;
                    }
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        volumeDown();

                        // show the volume layout
                        showVolumeControl(true);
                        return true;
                    }
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                    // Left-key hold protocol: the first ACTION_DOWN sends START with repeatCount
                    // 0, and each auto-repeated ACTION_DOWN while held sends REPEAT and increments
                    // repeatCount. The handler always receives 1 as its count argument, not the
                    // field.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (triggered) {
                            repeatCount++;
                            eventType = RepeatingOnTouchListener.HoldEventType.REPEAT;
                        } else {
                            repeatCount = 0;
                            eventType = RepeatingOnTouchListener.HoldEventType.START;
                        }
                        getCurrentPage().handleRewind(eventType, 1);
                        triggered = true;
                    } else if (event.getAction() == KeyEvent.ACTION_UP) {
                        // On release, END is sent only if repeatCount exceeds 1. For example,
                        // DOWN, DOWN, DOWN, UP gives START, REPEAT, REPEAT, END. A quick
                        // press-and-release gives START and then handlePrevTrack.
                        eventType = RepeatingOnTouchListener.HoldEventType.END;
                        if (triggered && repeatCount > 1) {
                            getCurrentPage().handleRewind(eventType, 1);
                        } else {
                            getCurrentPage().handlePrevTrack();
                        }
                        triggered = false;
                    }

                    return true;
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // Same hold protocol as the left key, using fast forward and next track.
                    // triggered, repeatCount and eventType are shared with the left key.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (triggered) {
                            repeatCount++;
                            eventType = RepeatingOnTouchListener.HoldEventType.REPEAT;
                        } else {
                            repeatCount = 0;
                            eventType = RepeatingOnTouchListener.HoldEventType.START;
                        }
                        getCurrentPage().handleFastForward(eventType, 1);
                        triggered = true;
                    } else if (event.getAction() == KeyEvent.ACTION_UP) {
                        eventType = RepeatingOnTouchListener.HoldEventType.END;
                        if (triggered && repeatCount > 1) {
                            getCurrentPage().handleFastForward(eventType, 1);
                        } else {
                            getCurrentPage().handleNextTrack();
                        }
                        triggered = false;
                    }

                    return true;
                }
            }
            // All keys not consumed above go to the default dispatch.
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * -1 until a device is selected. It is read through a synchronized getter.
     */
    private int mSelectedDeviceId = -1;

    /**
     * The same list instance backs the jump-to dialog's adapter.
     */
    private final ArrayList<MediaLocator> mLocatorList = new ArrayList<MediaLocator>();

    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

    public static class MediaLocator {
        public final long sourceId;
        public final int mediaType;
        public final int deviceId;
        public final String deviceName;
        public final CloudGatewayDevicePhysicalType deviceType;
        public final boolean presence;

        @Override
        public String toString() {
            return "MediaLocator [sourceId=" + sourceId + ", mediaType=" + mediaType + ", deviceId=" + deviceId
                    + ", deviceName=" + deviceName + "deviceType=" + deviceType + "]";
        }

        /**
         * The cursor must be positioned on a row that contains an _ID column. If the device_id is
         * not known to the data model, the locator gets deviceId -1, an empty name, the UNKNOWN
         * type and presence false.
         */
        public MediaLocator(Cursor c, int type) {
            this.mediaType = type;
            sourceId = c.getLong(c.getColumnIndex(BaseColumns._ID));
            int tempDeviceId = CursorUtils.getInt(c, "device_id");
            final IDevice device = ServiceLocator.getWithClassName(IDataModel.class, "DataModel").getDeviceById(tempDeviceId);
            if (device != null) {
                this.deviceId = tempDeviceId;
                this.deviceName = device.getDisplayName();
                this.deviceType = device.getDevicePhysicalType();
                this.presence = device.isPresence();
            } else {
                this.deviceId = -1;
                this.deviceName = "";
                this.deviceType = CloudGatewayDevicePhysicalType.UNKNOWN;
                this.presence = false;
            }
        }
    }

    public static class JumpToDeviceListDialog extends DialogFragment  {

        private boolean isShow = false;
        private PopupMenuAdapter mAdapter = null;

        @Override
        public Dialog onCreateDialog(Bundle sessionState) {
            AlertDialog.Builder popupList = new AlertDialog.Builder(getActivity());
            // The fragment is retained across configuration changes, together with its adapter.
            setRetainInstance(true);
            View view = View.inflate(getActivity(), R.layout.jump_to_list_dialog, null);
            popupList.setTitle(R.string.option_jump_to_button);
            popupList.setView(view);
            // The host must be a PlayerActivity. The adapter is given mLocatorList itself, so list
            // positions are the positions passed to jumpto.
            final PlayerActivity hostActivity =  (PlayerActivity) getActivity();
            mAdapter = new PopupMenuAdapter(getActivity(), hostActivity.mLocatorList);
            ListView listView = (ListView) view.findViewById(android.R.id.list);
            if (listView != null) {
                listView.setAdapter(mAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                        if (LOG_LEVEL.value() <= 3) {
                            Log.d("mfl_PlayerActivity", "::onItemClick:" + "PopupListWindow" + " - SELECTED position=" + position);
                        }
                        // Dismissal goes through hostActivity.popup, so that field must refer to
                        // this dialog when an item is clicked.
                        hostActivity.popup.dismiss();
                        hostActivity.jumpto(position);
                    }
                });
            }
            return popupList.create();
        }

        @Override
        public void onDestroyView() {
            // Clearing the dismiss message keeps the retained dialog from being dismissed when its
            // view is torn down during a configuration change.
            if ((getDialog() != null) && getRetainInstance()) {
                getDialog().setDismissMessage(null);
            }
            super.onDestroyView();
        }
    }

    public static class PopupMenuAdapter extends BaseAdapter implements ListAdapter {

        public PopupMenuAdapter(Context context, List<MediaLocator> aList) {
            mList = aList;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        private final List<MediaLocator> mList;
        private final LayoutInflater mInflater;

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MediaLocator locator = (MediaLocator) getItem(position);
            // A new row is inflated on every call and convertView is not reused. Item ids are
            // simply positions.
            convertView = mInflater.inflate(R.layout.player_popup_menu_item, null);
            TextView txt = (TextView) convertView.findViewById(com.google.android.gms.R.id.title);
            txt.setText(locator.deviceName);
            ImageView image = (ImageView) convertView.findViewById(com.google.android.gms.R.id.icon);
            image.setImageResource(PlayerUtils.getSendToIconByType(locator.deviceType, locator.presence));
            return convertView;
        }

    }

    public static class ZoomOutPageTransformer implements ViewPagerEx.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        @Override
        public void transformPage(View view, float position) {
            float alpha;
            float scale;
            float translationX;

            // The negated range test also catches a NaN position, so such a page is hidden with
            // alpha 0 at full scale instead of receiving NaN values.
            if (!(position >= -1 && position <= 1)) {
                alpha = 0f;
                translationX = 0f;
                scale = 1f;
            } else {
                // Scale shrinks with distance from centre and bottoms out at 0.85 once |position|
                // reaches 0.15. Alpha maps scale 0.85..1 linearly onto 0.5..1. For example,
                // position 0.1 gives scale 0.9 and alpha 0.5 + (0.05 / 0.15) * 0.5 ≈ 0.67.
                scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
                alpha = MIN_ALPHA +
                        (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA);
                translationX = 0f;
            }

            view.setAlpha(alpha);
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setTranslationX(translationX);
        }
    }

    /**
     * 0 equals PLAYER_TYPE_PHOTO until another type is assigned.
     */
    private int mPlayerType = 0;

    /**
     * Both are looked up once, when the activity is constructed.
     */
    private final boolean isTablet = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").isTablet();

    private final IDataModel dataModel = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");

    /**
     * When the fragment has no cached names, the label is shown right away with whatever the
     * fragment holds. A background query then fills in the names of every device holding a file
     * with the same dup_id.
     */
    private void getOnlineDeviceshavingSameContent(final PlayerFragment playerFragment,  final int dupId) {
        if (!playerFragment.hasDeviceNamesForContent()) {
            // On tablets the label is never shown for music or photo players. The same test is
            // repeated wherever the label is made visible.
            if (!(isTablet && (mPlayerType == PlayerInterface.PLAYER_TYPE_MUSIC || mPlayerType == PlayerInterface.PLAYER_TYPE_PHOTO))) {
                setAlbumLabel(playerFragment.getDeviceNamesForContent());
                mAlbumLabel.setVisibility(View.VISIBLE);
            }
            final ExecutorService executor = ServiceLocator.get(ExecutorService.class);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final Uri uri = ASPMediaStore.buildContentUri("files");
                    // Passing DISTINCT inside the projection returns each device_id once per
                    // dup_id.
                    final String[] projection = new String[] {"DISTINCT (device_id)"};
                    final String selectionClause = "dup_id = ?";
                    final String[] selectionArgs = new String[] {String.valueOf(dupId)};
                    Cursor selectedDevices = PlayerActivity.this.getContentResolver().query(uri, projection, selectionClause, selectionArgs, null);
                    StringBuilder collapsedDeviceNamesForDupId = new StringBuilder();
                    if (selectedDevices != null) {
                        if (selectedDevices.moveToFirst()) {
                            do {
                                final int deviceId = selectedDevices.getInt(0);
                                final IDevice device = dataModel.getDeviceById(deviceId);
                                // Device ids unknown to the data model are skipped. Names are
                                // joined with ", ", so devices named A and B give "A, B". A null
                                // cursor or no rows stores an empty string.
                                if (device != null) {
                                    if (collapsedDeviceNamesForDupId.length() > 0) {
                                        collapsedDeviceNamesForDupId.append(", ");
                                    }
                                    collapsedDeviceNamesForDupId.append(device.getDisplayName());
                                }
                            } while (selectedDevices.moveToNext());
                        }
                        selectedDevices.close();
                    }
                    playerFragment.setDeviceNamesForContent(collapsedDeviceNamesForDupId.toString());
                    // The label is a view, so the result is applied through mainHandler on the
                    // main thread, not on the executor thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The user may have paged away while the query ran, so only the page
                            // that is still selected updates the shared label.
                            if (playerFragment.getPageSelectedState() == PlayerInterface.PAGE_SELECTED) {
                                String deviceNamesForContent = playerFragment.getDeviceNamesForContent();
                                if (StringUtils.isNotEmpty(deviceNamesForContent)) {
                                    if (!(isTablet && (mPlayerType == PlayerInterface.PLAYER_TYPE_MUSIC || mPlayerType == PlayerInterface.PLAYER_TYPE_PHOTO))) {
                                        setAlbumLabel(deviceNamesForContent);
                                        mAlbumLabel.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    // An empty name list hides the label, even on layouts where it
                                    // would otherwise be shown.
                                    mAlbumLabel.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                }
            });

        } else if (!(isTablet && (mPlayerType == PlayerInterface.PLAYER_TYPE_MUSIC || mPlayerType == PlayerInterface.PLAYER_TYPE_PHOTO))) {
            setAlbumLabel(playerFragment.getDeviceNamesForContent());
            if (mAlbumLabel.getVisibility() != View.VISIBLE) {
                mAlbumLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setNavigationButtonEnabled(final PlayerInterface currentPage, final boolean enabled) {

        mRewButton.setEnabled(enabled);
        mFFButton.setEnabled(enabled);
        mAppInAppButton.setEnabled(enabled);

        // Black at alpha 160/255 (about 63%) in SRC_ATOP mode darkens only the button's own
        // non-transparent pixels. The hardware layer applies this paint when disabled, and
        // LAYER_TYPE_NONE drops it again.
        ColorFilter grayscaleColorFilter = new PorterDuffColorFilter(Color.argb(160, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
        Paint paint = new Paint();
        paint.setColorFilter(grayscaleColorFilter);

        if (enabled) {
            mRewButton.setLayerType(View.LAYER_TYPE_NONE, null);
            mFFButton.setLayerType(View.LAYER_TYPE_NONE, null);
            mAppInAppButton.setLayerType(View.LAYER_TYPE_NONE, null);
        } else {
            mRewButton.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
            mFFButton.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
            mAppInAppButton.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
        }
    }

    public synchronized int getSelectedDeviceId() {
        return mSelectedDeviceId;
    }

    /**
     * setSplitTrack(false) is called by reflection, and only when PlayerUtils.isLOrLater() is
     * true. A null SeekBar is ignored, and reflection failures are logged, not thrown.
     */
    public void setSplitTrackDisable(SeekBar s) {
        if (s != null && PlayerUtils.isLOrLater()) {
            Method m;
            try {
                m = s.getClass().getMethod("setSplitTrack", Boolean.TYPE);
                m.invoke(s, Boolean.FALSE);
            } catch (Exception e) {
                Log.w("mfl_PlayerActivity", "::setSplitTrackDisable: Trouble setting SplitTrack disable", e);
            }
        }
    }

}
