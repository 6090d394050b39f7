package player.bridatix.asp.ui;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import application.com.bridatix.asp.ui.safelock.ILockIntentCallback;

import com.bridatix.asp.common.content.ContentAdapter;
import com.samsung.android.slinkcloud.R;

import org.apache.commons.lang3.StringUtils;

import player.bridatix.asp.util.AudioPlayer;
import player.bridatix.asp.util.PlayerUtils;
import uicommon.com.bridatix.asp.IASPApplication;
import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.ui.DoNotShowAgainDialog;
import uicommon.com.bridatix.asp.ui.PasswordCheckActivity;
import uicommon.com.bridatix.asp.ui.dialog.BasicDialogListener;
import uicommon.com.bridatix.asp.util.IAudioPlayer;

/**
 * Player screen that rearranges one shared layout for the page type of the current player (types 0
 * to 4) and for orientation and tablet or phone.
 */
public class PlayerActivity extends PasswordCheckActivity implements DoNotShowAgainDialog.DoNotShowAgainDialogListener, ContentAdapter.ContentAdapterListener, BasicDialogListener,
        ILockIntentCallback {

    private int mPlayerMode = 0;

    private View mDlnaVolumeLayout = null;

    private ImageButton mVolumeButton = null;
    private ImageButton mDlnaVolumeUpButton = null;
    private ImageButton mDlnaVolumeDownButton = null;
    private ImageButton mDlnaVolumeMuteButton = null;

    private ImageView mShuffleButton = null;
    private ImageView mRepeatButton = null;

    private ImageButton mFFButton = null;
    private ImageButton mRewButton = null;

    private RelativeLayout mShuffleLayout = null;
    private RelativeLayout mRepeatLayout = null;

    private TextView mRewButtonHoverTextView = null;
    private TextView mFFButtonHoverTextView = null;

    private TextView mArtistLabel = null;
    private TextView mTitleLabel = null;
    private TextView mAlbumLabel = null;

    private ImageButton mAppInAppButton = null;
    private ImageButton mVideoZoomButton = null;
    private ImageButton mVideoRotateButton = null;
    private SeekBar mSeekBar = null;
    private TextView mCurrentTimeLabel = null;
    private TextView mDurationLabel = null;
    private View mVolumeContainer = null;

    private TextView mAudioVolumeLevel = null;

    private boolean mScreenRotateLocked = false;

    /**
     * Read once when the activity object is constructed; layout choices never re-check it.
     */
    private final boolean isTablet = ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication").isTablet();
    /**
     * Set true elsewhere on rotation; setMusicPlayerLayout clears it once it has added a fresh
     * layout listener.
     */
    private boolean isOrientationChanged = false;
    /**
     * Stays false until the first tablet music layout, so the first pass always adds the layout
     * listener.
     */
    private boolean isSetMusicLayoutTablet = false;

    private PlayerViewPager mViewPager = null;

    private String mRemoteDeviceId = null;

    /**
     * Applies the music layout for the given orientation. It mutates the current LayoutParams
     * objects and pushes them back with setLayoutParams, because changing a params object alone
     * does not request a new layout. Tablet rules are applied after the phone rules and override
     * some of them.
     */
    private void setMusicPlayerLayout(boolean landscape, PlayerInterface player) {

        int middleLayoutPadding = getDp(R.dimen.tmi_player_middle_controller_button_margin);
        int timePadding = getDp(R.dimen.tmi_player_music_time_text_margin_edge);
        // Uses the same dimension as the time labels, so the seek bar and the time text share one
        // edge inset.
        int seekbarPadding = getDp(R.dimen.tmi_player_music_time_text_margin_edge);

        View bottomBackground = findViewById(R.id.player_bottom_controls_background);
        ViewGroup.LayoutParams bottomControllerParam = bottomBackground.getLayoutParams();
        bottomControllerParam.height = getDp(R.dimen.tmi_video_player_bottom_controller_height);

        RelativeLayout.LayoutParams viewPagerParam = (RelativeLayout.LayoutParams) mViewPager.getLayoutParams();
        viewPagerParam.topMargin = 0;

        View controllerLayout = findViewById(R.id.controller_layout);
        RelativeLayout.LayoutParams controllerParams = (RelativeLayout.LayoutParams) controllerLayout.getLayoutParams();

        View bottomControllerLayout = findViewById(R.id.player_bottom_controls_layout);
        LinearLayout metaInfoLayout = (LinearLayout) findViewById(R.id.meta_info_layout);
        RelativeLayout.LayoutParams metaInfoParams = (RelativeLayout.LayoutParams) metaInfoLayout.getLayoutParams();

        RelativeLayout.LayoutParams dlnaVolumeLayoutParams = (RelativeLayout.LayoutParams) mDlnaVolumeLayout.getLayoutParams();
        LinearLayout.LayoutParams dlnaVolumeUpButtonParms = (LinearLayout.LayoutParams) mDlnaVolumeUpButton.getLayoutParams();
        LinearLayout.LayoutParams dlnaVolumeDownButtonParms = (LinearLayout.LayoutParams) mDlnaVolumeDownButton.getLayoutParams();
        LinearLayout.LayoutParams dlnaVolumeMuteButtonParms = (LinearLayout.LayoutParams) mDlnaVolumeMuteButton.getLayoutParams();

        if (landscape) {
            bottomControllerParam.height = getDp(R.dimen.tmi_music_player_bottom_controller_land_height);

            viewPagerParam.topMargin = getDp(R.dimen.tmi_player_music_album_top_margin_land);
            viewPagerParam.leftMargin = getDp(R.dimen.tmi_player_music_album_left_margin_land);
            viewPagerParam.width = getDp(R.dimen.tmi_player_music_album_cover_width_land);
            viewPagerParam.height = getDp(R.dimen.tmi_player_music_album_cover_height_land);

            controllerParams.leftMargin = getDp(R.dimen.tmi_player_controller_left_margin);
            controllerParams.width = getDp(R.dimen.tmi_player_controller_land_width);
            // RIGHT_OF puts the controller beside the album pager. The tablet branch below takes
            // this rule away again.
            controllerParams.addRule(RelativeLayout.RIGHT_OF, R.id.viewpager);

            dlnaVolumeLayoutParams.height = getDp(R.dimen.player_dlna_volume_controller_height_land);

            dlnaVolumeUpButtonParms.topMargin = 0;
            dlnaVolumeDownButtonParms.topMargin = getDp(R.dimen.player_music_dlna_volume_down_margin_top_land);
            dlnaVolumeMuteButtonParms.topMargin = getDp(R.dimen.player_music_dlna_volume_down_margin_top_land);

            // RelativeLayout.removeRule exists only from API 17. Older releases clear a rule by
            // setting its anchor to 0, which has the same effect.
            if (Build.VERSION.SDK_INT >= 17) {
                metaInfoParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
            } else {
                metaInfoParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            }

            // Both the landscape and portrait rule sets are added to the same params object, so
            // every rule from the other orientation must be cleared first or the two sets would
            // conflict.
            metaInfoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            metaInfoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            metaInfoParams.addRule(RelativeLayout.BELOW, R.id.player_top_controls_layout);

            // The artist label's params object is also given to the title and album labels, so one
            // gravity change applies to all three.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mArtistLabel.getLayoutParams();
            params.gravity = Gravity.LEFT;
            mArtistLabel.setLayoutParams(params);
            mTitleLabel.setLayoutParams(params);
            mAlbumLabel.setLayoutParams(params);

            middleLayoutPadding = getDp(R.dimen.tmi_player_middle_controller_button_margin_land);

            timePadding = getDp(R.dimen.tmi_player_music_time_text_margin_edge_land);
            seekbarPadding = getDp(R.dimen.tmi_player_music_time_text_margin_edge_land);

            findViewById(R.id.main_frame).setBackgroundResource(R.drawable.music_player_bg_h);

            if (isTablet) {
                controllerParams.removeRule(RelativeLayout.RIGHT_OF);
                controllerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                controllerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

                viewPagerParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
                viewPagerParam.height = getDp(R.dimen.tmi_player_music_album_cover_height_land);

                metaInfoParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                metaInfoParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                metaInfoParams.removeRule(RelativeLayout.BELOW);

                metaInfoParams.addRule(RelativeLayout.ABOVE, R.id.player_bottom_controls_container);

                metaInfoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                metaInfoParams.topMargin = getDp(R.dimen.tmi_player_music_album_top_margin_land);

                mAlbumLabel.setVisibility(View.GONE);

                // Kept INVISIBLE until the layout listener below has set the page margin from the
                // measured width, so the pager is never drawn with a stale margin.
                mViewPager.setVisibility(View.INVISIBLE);
            }
        } else {
            bottomControllerParam.height = getDp(R.dimen.tmi_music_player_bottom_controller_height);

            viewPagerParam.topMargin = getDp(R.dimen.tmi_player_music_album_top_margin);
            viewPagerParam.leftMargin = 0;
            viewPagerParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
            viewPagerParam.height = ViewGroup.LayoutParams.MATCH_PARENT;

            controllerParams.leftMargin = 0;
            controllerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

            dlnaVolumeLayoutParams.height = getDp(R.dimen.player_dlna_volume_controller_height);

            dlnaVolumeUpButtonParms.topMargin = getDp(R.dimen.player_music_dlna_volume_up_margin_top);
            dlnaVolumeDownButtonParms.topMargin = getDp(R.dimen.player_music_dlna_volume_down_margin_top);
            dlnaVolumeMuteButtonParms.topMargin = getDp(R.dimen.player_music_dlna_volume_down_margin_top);

            bottomControllerLayout.setPadding(0, 0, 0, 0);

            // Clears the landscape anchors before the portrait ones are added.
            if (Build.VERSION.SDK_INT >= 17) {
                metaInfoParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                metaInfoParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                metaInfoParams.removeRule(RelativeLayout.BELOW);
            } else {
                metaInfoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                metaInfoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                metaInfoParams.addRule(RelativeLayout.BELOW, 0);
            }

            metaInfoParams.addRule(RelativeLayout.ABOVE, R.id.player_middle_controls_layout);
            metaInfoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            metaInfoParams.topMargin = getDp(R.dimen.tmi_player_music_album_top_margin_land);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mArtistLabel.getLayoutParams();
            params.gravity = Gravity.CENTER_HORIZONTAL;
            mArtistLabel.setLayoutParams(params);
            mTitleLabel.setLayoutParams(params);
            mAlbumLabel.setLayoutParams(params);

            if (Build.VERSION.SDK_INT >= 17) {
                controllerParams.removeRule(RelativeLayout.RIGHT_OF);
            } else {
                controllerParams.addRule(RelativeLayout.RIGHT_OF, 0);
            }

            findViewById(R.id.main_frame).setBackgroundResource(R.drawable.music_player_bg);

            if (isTablet) {
                viewPagerParam.leftMargin = getDp(R.dimen.tmi_player_music_album_left_margin_land);
                viewPagerParam.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                viewPagerParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                metaInfoParams.addRule(RelativeLayout.ABOVE, R.id.player_bottom_controls_container);
                metaInfoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                mAlbumLabel.setVisibility(View.INVISIBLE);

                // A negative page margin makes neighbouring album pages overlap the current one.
                mViewPager.setPageMargin(-getDp(R.dimen.tmi_music_player_viewpager_page_margin));
            }
        }
        // These three views are only updated here, after both orientation branches have finished
        // changing their params.
        bottomBackground.setLayoutParams(bottomControllerParam);
        mViewPager.setLayoutParams(viewPagerParam);
        controllerLayout.setLayoutParams(controllerParams);

        // tablet
        if (isTablet) {
            showVolumeControl(false);
            // A new listener is needed only on the first tablet layout or after a rotation,
            // because the pager width changes only then. Otherwise the pager is shown and
            // transformed right away.
            if (isOrientationChanged || !isSetMusicLayoutTablet) {
                ViewTreeObserver vto = mViewPager.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    // Width seen on the previous layout pass. It starts at 0, so a pager that
                    // measures 0 wide on the first pass removes the listener at once.
                    private int prevViewPagerMeasuredWidth = 0;

                    @Override
                    public void onGlobalLayout() {

                        mViewPager.setVisibility(View.VISIBLE);
                        if (landscape) {
                            // The margin is 80% of the pager width, negated. For example, a width
                            // of 1000 px gives a margin of -800 px, so the side pages overlap the
                            // centre one.
                            mViewPager.setPageMargin(-(int)(0.8f * mViewPager.getMeasuredWidth()));
                        }
                        // The margin change moves the page offsets, so the current item is snapped
                        // back and the page transform is applied again.
                        mViewPager.forceToCurrentItem();
                        mViewPager.transformPage();

                        // stop listening once the measured width has settled
                        if (prevViewPagerMeasuredWidth == mViewPager.getMeasuredWidth()) {
                            // removeGlobalOnLayoutListener is the name used before API 16.
                            // removeOnGlobalLayoutListener replaces it from API 16 on.
                            if (Build.VERSION.SDK_INT < 16) {
                                mViewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                mViewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                        prevViewPagerMeasuredWidth = mViewPager.getMeasuredWidth();
                    }
                });
                isOrientationChanged = false;
            } else {
                mViewPager.setVisibility(View.VISIBLE);
                mViewPager.transformPage();
            }
            isSetMusicLayoutTablet = true;
        }
       
        // The DLNA volume params are applied after the tablet block, so the tablet branch does not
        // change them.
        mDlnaVolumeLayout.setLayoutParams(dlnaVolumeLayoutParams);
        mDlnaVolumeUpButton.setLayoutParams(dlnaVolumeUpButtonParms);
        mDlnaVolumeDownButton.setLayoutParams(dlnaVolumeDownButtonParms);
        mDlnaVolumeMuteButton.setLayoutParams(dlnaVolumeMuteButtonParms);
        
        // The padding is symmetric, taken from the landscape or portrait dimension chosen above.
        findViewById(R.id.player_middle_controls_layout).setPadding(middleLayoutPadding, 0, middleLayoutPadding, 0);

        mCurrentTimeLabel.setPadding(timePadding, 0, 0, 0);
        mDurationLabel.setPadding(0, 0, timePadding, 0);

        mSeekBar.setPadding(seekbarPadding, 0, seekbarPadding, 0);
    }
    
    /**
     * Rebuilds visibility and layout for the current page. It does nothing when the player is null
     * or its page-selected state is not 1.
     */
    public void updateLayout(PlayerInterface player) {
        if ((player != null) && (player.getPageSelectedState() == 1)) {
            if (mPlayerMode == 1) {
                IAudioPlayer audioPlayer = ServiceLocator.get(AudioPlayer.class);
                // Seeking is disabled only while the shared AudioPlayer is playing and this player
                // is not. Otherwise FF, REW and the seek bar are enabled.
                if (!audioPlayer.isPlaying() || player.isPlaying()) {
                    mFFButtonHoverTextView.setVisibility(View.VISIBLE);
                    mRewButtonHoverTextView.setVisibility(View.VISIBLE);
                    mFFButton.setEnabled(true);
                    mRewButton.setEnabled(true);
                    mSeekBar.setEnabled(true);
                } else {
                    mFFButtonHoverTextView.setVisibility(View.GONE);
                    mRewButtonHoverTextView.setVisibility(View.GONE);
                    mFFButton.setEnabled(false);
                    mRewButton.setEnabled(false);
                    mSeekBar.setEnabled(false);
                }
            }

            boolean landscape = false;
            // Orientation is read from the current configuration on every call instead of being
            // kept in a field.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                landscape = true;
            }

            View volumeLayout = findViewById(R.id.player_volume_layout);
            volumeLayout.setOnTouchListener(mVolumeTouchListener);

            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) volumeLayout.getLayoutParams();

            switch (player.getType()) {
                case 0:

                    setDetailViewerActionIcons();

                    mTitleLabel.setVisibility(View.GONE);
                    mArtistLabel.setVisibility(View.GONE);
                    mAlbumLabel.setVisibility(View.GONE);
                    mVolumeButton.setVisibility(View.GONE);
                    mVolumeContainer.setVisibility(View.GONE);
                    findViewById(R.id.player_middle_controls_layout).setVisibility(View.GONE);
                    mShuffleLayout.setVisibility(View.GONE);
                    mRepeatLayout.setVisibility(View.GONE);
                    mShuffleButton.setVisibility(View.GONE);
                    mRepeatButton.setVisibility(View.GONE);
                    break;

                case 1: {
                    setMusicPlayerLayout(landscape, player);

                    mTitleLabel.setVisibility(View.VISIBLE);

                    showControls(player, true);
                    mVolumeButton.setVisibility(View.VISIBLE);

                    // The volume layout gets a new top margin and a new size for each orientation.
                    // Music and video use different width and height dimensions.
                    if (landscape) {
                        rlp.topMargin = getDp(R.dimen.player_volume_top_margin_land);
                        volumeLayout.setLayoutParams(rlp);

                        setlp(R.id.player_volume_layout, getDp(R.dimen.player_volume_controller_width),
                              getDp(R.dimen.player_volume_controller_height_land));
                    } else {
                        rlp.topMargin = getDp(R.dimen.player_volume_top_margin);
                        volumeLayout.setLayoutParams(rlp);

                        setlp(R.id.player_volume_layout, getDp(R.dimen.player_volume_controller_width),
                              getDp(R.dimen.player_volume_controller_height));
                    }

                    mAppInAppButton.setVisibility(View.GONE);
                    mVideoZoomButton.setVisibility(View.GONE);
                    mVideoRotateButton.setVisibility(View.GONE);
                    mAudioVolumeLevel.setVisibility(View.VISIBLE);

                    if(isTablet) {
                        findViewById(R.id.player_middle_controls_layout).setVisibility(View.GONE);
                    }

                    // Shuffle and repeat are shown only for local playback, that is, when the
                    // remote device id is null or empty.
                    if (StringUtils.isEmpty(mRemoteDeviceId)) {
                        mShuffleLayout.setVisibility(View.VISIBLE);
                        mRepeatLayout.setVisibility(View.VISIBLE);
                    } else {
                        mShuffleLayout.setVisibility(View.GONE);
                        mRepeatLayout.setVisibility(View.GONE);
                    }
                    updateShuffleButtonState(player);
                    updateRepeatButtonState(player);

                }
                    // This break is outside the case 1 block, which still ends case 1 here.
                    break;
                case 2:
                case 3:
                    mTitleLabel.setVisibility(View.VISIBLE);
                    mArtistLabel.setVisibility(View.GONE);
                    mVolumeButton.setVisibility(View.VISIBLE);

                    if (landscape) {
                        rlp.topMargin = getDp(R.dimen.player_volume_top_margin_land);
                        volumeLayout.setLayoutParams(rlp);

                        setlp(R.id.player_volume_layout, getDp(R.dimen.player_video_volume_width),
                              getDp(R.dimen.player_video_volume_height_land));
                    } else {
                        rlp.topMargin = getDp(R.dimen.player_volume_top_margin);
                        volumeLayout.setLayoutParams(rlp);

                        setlp(R.id.player_volume_layout, getDp(R.dimen.player_video_volume_width),
                              getDp(R.dimen.player_video_volume_height));
                    }

                    mAudioVolumeLevel.setVisibility(View.VISIBLE);

                    // Type 3 hides every video button. Type 2 shows zoom, and shows rotate only
                    // while the screen rotation is locked.
                    if (player.getType() == 3) {
                        mAppInAppButton.setVisibility(View.GONE);
                        mVideoZoomButton.setVisibility(View.GONE);
                        mVideoRotateButton.setVisibility(View.GONE);
                    } else {
                        mAppInAppButton.setVisibility(View.GONE);
                        mVideoZoomButton.setVisibility(View.VISIBLE);
                        mVideoRotateButton.setVisibility(mScreenRotateLocked ? View.VISIBLE : View.GONE);
                    }

                    if (isTablet) {
                        findViewById(R.id.player_middle_controls_layout).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.player_middle_controls_layout).setVisibility(View.GONE);
                    }
                    mShuffleLayout.setVisibility(View.GONE);
                    mRepeatLayout.setVisibility(View.GONE);
                    mShuffleButton.setVisibility(View.GONE);
                    mRepeatButton.setVisibility(View.GONE);
                    break;

                case 4:
                    mTitleLabel.setVisibility(View.VISIBLE);
                    mArtistLabel.setVisibility(View.GONE);
                    mAlbumLabel.setVisibility(View.GONE);
                    mVolumeButton.setVisibility(View.GONE);
                    mVolumeContainer.setVisibility(View.GONE);
                    findViewById(R.id.player_middle_controls_layout).setVisibility(View.GONE);
                    mShuffleLayout.setVisibility(View.GONE);
                    mRepeatLayout.setVisibility(View.GONE);
                    mShuffleButton.setVisibility(View.GONE);
                    mRepeatButton.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }


            View bottomBackground = findViewById(R.id.player_bottom_controls_background);
            // consume touches on the bottom controller background
            bottomBackground.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            setlp(R.id.player_volume_button, -9999, getDp(R.dimen.player_volume_button_height));

            // On tablets the labels are set again from their current text. On phones, selecting
            // them lets a marquee label scroll.
            if (isTablet) {
                setTitleLabel(mTitleLabel.getText().toString());
                setArtistLabel(mArtistLabel.getText().toString());
                setAlbumLabel(mAlbumLabel.getText().toString());
            } else {
                mTitleLabel.setSelected(true);
                mArtistLabel.setSelected(true);
                mAlbumLabel.setSelected(true);
            }

            if (PlayerUtils.isJellyBeanOrLater()) {
                // Both hover popups are configured only when the FF label has a hover popup
                // window. The REW label is assumed to have one as well.
                if (mFFButtonHoverTextView.getHoverPopupWindow() != null) {
                    mFFButtonHoverTextView.getHoverPopupWindow().setPopupGravity(12337);
                    mRewButtonHoverTextView.getHoverPopupWindow().setPopupGravity(12337);
                    mFFButtonHoverTextView.setHoverPopupType(2);
                    mRewButtonHoverTextView.setHoverPopupType(2);
                    updateHoverText();
                }
            }

            // For remote playback, the seek bar follows the play state and is enabled only while
            // playing. For local playback this step leaves it as set above.
            if (player.isPlaying() == false) {
                if (StringUtils.isNotBlank(mRemoteDeviceId)) {
                    mSeekBar.setEnabled(false);
                }
            } else {
                if (StringUtils.isNotBlank(mRemoteDeviceId)) {
                    mSeekBar.setEnabled(true);
                }
            }

        }
    }

}
