/*
 * Mutable data holder for one lane item: media id and type, device, time, orientation, and a type
 * code from the TYPE_ constants, plus selection and lock flags.
 */
package application.com.bridatix.asp.ui.laneview;

public class Source {
    public int id;
    public int mediaType;
    public int deviceId;
    public long time;
    /**
     * New items count as ordinary sources unless a caller sets another TYPE_ code.
     */
    public int type = TYPE_SOURCE;
    public boolean isSelected = false;

    public static final int TYPE_HEADER = 1;
    public static final int TYPE_SOURCE = 2;
    public static final int TYPE_FAKE = 3;
    public static final int TYPE_MAIN_HEADER = 4;
    public static final int TYPE_NOIMAGE = 5;
    public static final int TYPE_FILE_FRAGMENT = 6;

    public int index;
    public int dup_id;
    public int is_loading;
    public int videoDuration;
    public boolean isLocked = false;
    public Object tag = null;
    public int orientation;
}
