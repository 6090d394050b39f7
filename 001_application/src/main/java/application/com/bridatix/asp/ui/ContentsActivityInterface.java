/*
 * Contract for the contents activity that its fragments call back into, on top of the fragment
 * interface and the cross-device delete listener. It covers the device shown, leaving the
 * second-depth view, navigation mode, selection counts, scrolling to an image or a device, and tab
 * selection. The constants are intent extra keys and media-type names shared by callers.
 */
package application.com.bridatix.asp.ui;

import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.ui.ASPFragmentInterface;

public interface ContentsActivityInterface extends ASPFragmentInterface, CrossDeviceDeleteSelectorFragment.CrossDeviceDeleteSelectorFragmentListener {
    public static final String ARG_CROSS_DEVICE_DELETE_FRAGMENT = "cross_device_delete_fragment";
    public static final String INTENT_JUMP_TO_MEDIA_TYPE= "jumpto_mediaType";
    public static final String INTENT_ICON = "second_depth_icon";            // 상위 title icon
    public static final String INTENT_TITLE = "second_depth_title";          // 상위 title
    public static final String INTENT_SUBTITLE = "second_depth_subtitle";    // media type title 
    public static final String INTENT_QUERY = "second_depth_query";          // query
    public static final String INTENT_SORT = "second_depth_sort";
    public static final String INTENT_IMAGE_INFO = "second_depth_image_info";// 상위 title icon 하단 info
    public static final String INTENT_DEVICE_ID = "INTENT_DEVICE_ID";
    public static final String INTENT_URI = "second_depth_uri";
    public static final String INTENT_CONTENT_ADAPTER = "mfl_CONTENT_ADAPTER";
    
    /**
     * Media-type names kept as plain strings. PRIVATE is lowercase while the others are
     * capitalized, so callers should compare against these constants rather than retyped text.
     */
    public static class MediaType{
    	public static final String PHOTO = "Photo";
    	public static final String MUSIC = "Music";
    	public static final String DOC = "Doc";
    	public static final String VIDEO = "Video";
    	public static final String FILE = "File";
    	public static final String PRIVATE = "private";
        
	}
    IDevice getDevice();
    void detachSecondDepth(String title);
    void setNaviMode(ContentListFragment fragment, int naviMode);
	void updateSelectionCount(ContentListFragment fragment, final int numItemsSelected, boolean isResume);

	void doScrollByImageid(ContentListFragment fragment);
	void doScrollByDeviceId(ContentListFragment fragment, int deviceId);
	String setSelectedTab(String tabTitle);

}
