/*
 * Static helpers for the player UI. They check the Android version, and convert between pixels and
 * dp using the screen density. They replace missing or "<unknown>" music metadata with localized
 * text, and map numeric media type codes (1 photo, 2 music, 3 video, 15 documents) to column names
 * and jump-to labels. They also pick send-to device icons and decide when caption sync applies to
 * the current cursor row. They hold no state apart from intent key constants.
 */
package player.bridatix.asp.util;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Toast;

import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType;
import com.samsung.android.slinkcloud.R;

import org.apache.commons.lang3.StringUtils;

import uicommon.com.bridatix.asp.IASPApplication;
import uicommon.com.bridatix.asp.ServiceLocator;

public class PlayerUtils {
	/**
	 * Keys for extras passed between screens in an Intent.
	 */
	public static final String INTENT_URI  = "second_depth_uri";
	public static final String INTENT_QUERY  = "second_depth_query";
	public static final String INTENT_SORT   = "second_depth_sort";
	public static final String INTENT_ICON   = "second_depth_icon";
	public static final String INTENT_TITLE  = "second_depth_title";
	public static final String INTENT_SUBTITLE  = "second_depth_subtitle";
	public static final String INTENT_IMAGE_INFO  = "second_depth_image_info";
	public static final String INTENT_CONTENT_ADAPTER = "mfl_CONTENT_ADAPTER";
	public static final String INTENT_DEVICE_ID = "INTENT_DEVICE_ID";	
	/**
	 * Device id value meaning every device rather than one.
	 */
	public static final int ALL_DEVICES_DEVICE_ID = -1;
	
	//jumpto mediaType
	public static final String INTENT_JUMP_TO_MEDIA_TYPE = "jumpto_mediaType";
	
    /**
     * Checks whether a phone call is active and optionally shows a toast about it.
     * @param context
     * @param showIfTrue whether to show the toast when a call is active
     * @return true if a phone call is active
     */
    public static boolean tryActivePhoneCallToast(Context context, boolean showIfTrue) {
        // The toast is shown only when a call is active and showIfTrue is set; the call state is
        // returned either way.
        boolean isInCalling = DeviceUtils.isPhoneActive(context);
        if (isInCalling) {
            if (showIfTrue) {
                Toast.makeText(context, R.string.during_call, Toast.LENGTH_SHORT).show();
            }
        }
        return isInCalling;
    }

    public static boolean isJellyBeanOrLater() {
        return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN);
    }

    public static boolean isJellyBeanMR1OrLater() {
    	return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1);
    }
    
    public static boolean isKitKatOrLater() {
    	return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT);
    }
    
    public static boolean isLOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean captionSyncVisible(Cursor playerCursor, int CurrentIndex ){
    	// Moves the caller's cursor to CurrentIndex as a side effect, and leaves it there.
    	playerCursor.moveToPosition(CurrentIndex);
    	int columnIdx = playerCursor.getColumnIndex("media_type");
    	int type = playerCursor.getInt(columnIdx);
    	String captionUri = CursorUtils.getString(playerCursor, "caption_uri");
    	// media type 3 is video
    	boolean captionLinked =(
    			3 == type && StringUtils.isNotEmpty(captionUri) );
    	
    	return captionLinked;
    }
    
    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / 160 is the scale factor. At 320 dpi it is 2, so 100 px becomes 50 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }
    
    public static int convertDptoPixel( float dpValue){
        // Resolves the application through ServiceLocator and uses it as the Context.
        return convertDptoPixel(dpValue, ServiceLocator.getWithClassName(IASPApplication.class, "ASPApplication") );
    }
    
     public static int convertDptoPixel(float dpValue, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float result = metrics.densityDpi / 160f;
        // The cast truncates toward zero. At 240 dpi, 10.5 dp gives 15.75, which becomes 15 px.
        int pixelvalue = (int) (dpValue * result);
        return  pixelvalue; 
    }
    
    public static String translateUnknownArtist(Context context, String artist) {
        // Null, empty and the literal "<unknown>" are all replaced; any other value is returned
        // unchanged.
        if (StringUtils.isEmpty(artist) || "<unknown>".equals(artist)) {
            artist = context.getResources().getString(R.string.unknown_artist);
        }
        return artist;
    }

    public static String translateUnknownAlbum(Context context, String album) {
        // Same replacement rule as translateUnknownArtist, with the album string.
        if (StringUtils.isEmpty(album) || "<unknown>".equals(album)) {
            album = context.getResources().getString(R.string.unknown_album);
        }
        return album;
    }

    public static String translateUnknownGenre(Context context, String genre) {
        // Same replacement rule as translateUnknownArtist, with the genre string.
        if (StringUtils.isEmpty(genre) || "<unknown>".equals(genre)) {
            genre = context.getResources().getString(R.string.unknown_genre);
        }
        return genre;
    }
    
    
    public static void playSoundClick(View v) {
    	// The click sound is played only below Jelly Bean; on later versions this does nothing.
    	if(!isJellyBeanOrLater()){
    		v.playSoundEffect(SoundEffectConstants.CLICK);
    	}
    }
    public static void addClickListener(View v) {
    	// Replaces any click listener already set on the view.
    	v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				playSoundClick(v);
			}
		});
    }
    
    public static String getDisplayNameColumnForMediaType(int mediaType) {
        String displayNameColumn = null;
        
        switch (mediaType) {
            case 1: // Photos
                displayNameColumn = "_display_name";
                break;
            case 2: // Music
                displayNameColumn = "title";
                break;
            case 3: // Video
                displayNameColumn = "title";
                break;
            case 15: // Documents
                displayNameColumn = "_display_name";
                break;
            // Any other code returns null, so callers must handle a missing column name.
            default:
                displayNameColumn = null;
                break;
        }
        
        return displayNameColumn;
    }

    public static int getSendToIconByType(CloudGatewayDevicePhysicalType type, boolean availability) {
        int iconResId = R.drawable.sendto_btn_phone_selector;
        // A null type keeps the phone selector icon, and availability is not checked in that case.
        if(type!=null){
            switch(type) {
                case PC:
                    iconResId = R.drawable.sendto_btn_pc_selector;
                    // An unavailable device gets the dimmed info icon instead of the selector.
                    if(!availability){
                        iconResId = R.drawable.info_device_pc_dim;
                    }
                    break;
                case DEVICE_TAB:
                    iconResId = R.drawable.sendto_btn_tab_selector;
                    if(!availability){
                        iconResId = R.drawable.info_device_tab_dim;
                    }
                    break;
                case TV:
                    iconResId = R.drawable.sendto_btn_tv_selector;
                    if(!availability){
                        iconResId = R.drawable.info_device_tv_dim;
                    }
                    break;
                default:
                    iconResId = R.drawable.sendto_btn_phone_selector;
                    if(!availability){
                        iconResId = R.drawable.info_device_phone_dim;
                    }
                    break;
            }

        }
        return iconResId;
    }
    
    /**
     * Uses the same type codes as getDisplayNameColumnForMediaType and returns null for any other
     * code.
     */
    public static String getJumpToMediaTypeFromAspMediaIdType(int mediaIdType) {
        String jumpToMediaType = null;
        
        switch (mediaIdType) {
            case 1: // Photos
                jumpToMediaType = "Photo";
                break;
            case 2: // Music
                jumpToMediaType = "Music";
                break;
            case 3: // Video
                jumpToMediaType = "Video";
                break;
            case 15: // Documents
              jumpToMediaType = "Doc";
              break;
            default:
                jumpToMediaType = null;
                break;
        }
        
        return jumpToMediaType;
    }
}
