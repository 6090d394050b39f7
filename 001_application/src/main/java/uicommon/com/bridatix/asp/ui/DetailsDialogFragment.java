/*
 * Builds and shows a read-only details dialog for one media or document item. The first factory
 * reads the cursor's current row, looks up the item's device through the locator's data model, and
 * stores every value in the fragment's argument bundle under string keys. The second factory
 * builds the same bundle and then adds the names of all devices listed in another cursor.
 * onCreateDialog reads only that bundle, picks a layout by the stored dialog type, fills its text
 * views, and returns an AlertDialog with one dismiss button. The fragment keeps no fields, so a
 * factory must build it before it is shown.
 */
package uicommon.com.bridatix.asp.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceTransportType;
import com.samsung.android.slinkcloud.R;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.datamodel.IDataModel;
import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.util.UiCommonUtils;

public class DetailsDialogFragment extends DialogFragment {
    /**
     * Dialog-type codes stored under "dialogType" and switched on in onCreateDialog. The factories
     * map cursor media types only onto the first four. onCreateDialog also renders the file and
     * directory kinds, which read an extra "mod_date" argument.
     */
    public static final int PHOTO_DETAILS = 1;
    public static final int MUSIC_DETAILS = 2;
    public static final int VIDEO_DETAILS = 3;
    public static final int DOCUMENT_DETAILS = 4;
    public static final int FILE_DETAILS = 5;
    public static final int DIRECTORY_DETAILS = 6;

    /**
     * Reads the cursor's current row without moving it, so the caller must position it first. If
     * the device id does not resolve, isWebStorage stays false and no device name is stored.
     * showDevice only decides whether a known device's name goes into the bundle. An unrecognized
     * media_type ends in IllegalArgumentException.
     */
    public static DetailsDialogFragment newInstance(Context context, Cursor cursor, boolean showDevice) {
        DetailsDialogFragment newFrag = new DetailsDialogFragment();
        Bundle args = new Bundle();

        final int deviceId = CursorUtils.getIntOrThrow(cursor, "device_id");

        IDataModel dataModel = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");

        IDevice device = dataModel.getDeviceById(deviceId);

        boolean isWebStorage = false;
        if (device != null) {
            isWebStorage = device.isDeviceTransportType(CloudGatewayDeviceTransportType.WEB_STORAGE);
            if (showDevice) {
                args.putString("deviceName", device.getDisplayName());
            }
        }

        args.putBoolean("isWebStorage", isWebStorage);
        args.putString("file_name", CursorUtils.getString(cursor, "_display_name"));
        // The multiplication turns seconds into the milliseconds that onCreateDialog passes to new
        // Date; for example 1,500,000,000 becomes 1,500,000,000,000.
        args.putLong("gen_date", CursorUtils.getLong(cursor, "date_added") * 1000L);
        args.putLong("file_size", CursorUtils.getLong(cursor, "_size"));
        args.putString("location", CursorUtils.getString(cursor, "_data"));

        String resolution = null;

        String height = CursorUtils.getString(cursor, "height");
        String width = CursorUtils.getString(cursor, "width");

        // A resolution is built only when both values are present and not "0": width "1920" and
        // height "1080" give "1920x1080". Otherwise it stays null, and the dialog later shows the
        // unknown string.
        if ((height != null) && !height.equals(Integer.toString(0)) && (width != null) && !width.equals(Integer.toString(0))) {
            resolution = String.format("%sx%s", width, height);
        }

        final int mediaType = CursorUtils.getIntOrThrow(cursor, "media_type");
        final int dialogType;
        switch (mediaType) {
            case 1:
                dialogType = PHOTO_DETAILS;
                // datetaken is stored as read, with no multiplication, so it goes to new Date as
                // milliseconds.
                args.putLong("taken_at_date", CursorUtils.getLong(cursor, "datetaken"));
                break;
            case 2:
                dialogType = MUSIC_DETAILS;
                args.putInt("play_time", CursorUtils.getInt(cursor, "duration"));
                args.putString("title", CursorUtils.getString(cursor, "title"));
                args.putString("artist", UiCommonUtils.translateUnknownArtist(context, CursorUtils.getString(cursor, "artist")));
                args.putString("album", UiCommonUtils.translateUnknownAlbum(context, CursorUtils.getString(cursor, "album")));
                // The modulo keeps only the last three digits, so a stored 2005 is shown as track
                // 5.
                args.putInt("track", CursorUtils.getInt(cursor, "track") % 1000);
                break;
            case 3:
                dialogType = VIDEO_DETAILS;
                args.putLong("taken_at_date", CursorUtils.getLong(cursor, "datetaken"));
                args.putInt("play_time", CursorUtils.getInt(cursor, "duration"));

                // try the video resolution column if the height/width columns are empty
                if (resolution == null) {
                    resolution = CursorUtils.getString(cursor, "resolution");
                }
                break;
            // Documents store no extra fields, so their layout shows only name, size, date and
            // device.
            case 15:
                dialogType = DOCUMENT_DETAILS;
                break;
            default:
                throw new IllegalArgumentException("Unrecognized media type " + mediaType);
        }

        args.putInt("dialogType", dialogType);

        // Stored after the switch so that the video fallback read from the "resolution" column is
        // included; the value may still be null.
        args.putString("resolution", resolution);

        newFrag.setArguments(args);

        return newFrag;
    }

    /**
     * Calls the first factory with showDevice true, then overwrites "deviceName" with the joined
     * names of the devices in deviceIdsCursor. The cursor is walked from its first row to its end
     * and not moved back. If it is empty or none of its ids resolve, the single name from the
     * first factory stays.
     */
    public static DetailsDialogFragment newInstance(Context context, Cursor cursor, Cursor deviceIdsCursor) {
        DetailsDialogFragment dialogFragment = DetailsDialogFragment.newInstance(context, cursor, true);

        // replace the device name set by the first newInstance call with the names of all devices related to this file, if any are found

        Bundle args = dialogFragment.getArguments();

        // The HashSet drops duplicate display names, but it also leaves the order of the joined
        // names undefined.
        Set<String> deviceNames = new HashSet<String>();
        if (deviceIdsCursor.moveToFirst()) {
            do {
                final int deviceId = CursorUtils.getIntOrThrow(deviceIdsCursor, "device_id");

                IDataModel dataModel = ServiceLocator.getWithClassName(IDataModel.class, "DataModel");

                IDevice device = dataModel.getDeviceById(deviceId);

                if (device != null) {
                    deviceNames.add(device.getDisplayName());
                }
            } while (deviceIdsCursor.moveToNext());
        }

        if (!deviceNames.isEmpty()) {
            // For example, devices "Phone" and "TV" give "Phone, TV" or "TV, Phone".
            args.putString("deviceName", StringUtils.join(deviceNames, ", "));
        }

        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Every value below comes from the argument bundle, and absent keys read as 0, false or
        // null. The factories never set "mod_date", so it reads 0 unless a caller adds it.
        int dialogType = getArguments().getInt("dialogType");
        boolean isWebStorage = getArguments().getBoolean("isWebStorage");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View v = null;

        String mfileName = getArguments().getString("file_name");
        long mfileSize = getArguments().getLong("file_size");
        long mGenDate = getArguments().getLong("gen_date");
        long mModDate = getArguments().getLong("mod_date"); // for file/directory
        long mTakenAt = getArguments().getLong("taken_at_date"); // for image/video
        String mResolution = getArguments().getString("resolution"); // for image/video
        // A null or empty resolution is replaced by the localized unknown string before any layout
        // uses it.
        if (StringUtils.isEmpty(mResolution)) {
            mResolution = getString(R.string.setting_unknown);
        }
        int mPlayTime = getArguments().getInt("play_time"); // for music/video
        String mSongTitle = getArguments().getString("title");
        String mSongArtist = getArguments().getString("artist");
        String mSongAlbum = getArguments().getString("album");
        // An absent track reads as 0 and is shown as "0".
        String mSongTrack = Integer.toString(getArguments().getInt("track"));
        String mLocation = getArguments().getString("location");
        // Cuts the stored path down to its parent folder: "/sdcard/DCIM/a.jpg" becomes
        // "/sdcard/DCIM" and "/a.jpg" becomes "/". A path with no slash (index -1) is left as it
        // is.
        if (mLocation != null) {
            int lastIdxOfdivider = mLocation.lastIndexOf("/");
            if (lastIdxOfdivider == 0) {
                mLocation = "/";
            } else if (lastIdxOfdivider > 0) {
                mLocation = mLocation.substring(0, lastIdxOfdivider);
            }
        }
        String deviceNameStr = getArguments().getString("deviceName");

        // Each case inflates its own layout and fills only the rows that layout has. The matching
        // setSelected(true) calls put each TextView in the selected state, which a
        // marquee-ellipsized TextView needs before it will scroll.
        switch (dialogType) {
            case PHOTO_DETAILS: {
                v = View.inflate(getActivity(), R.layout.photo_details, null);

                TextView fileName = ((TextView) v.findViewById(R.id.file_name_text));
                fileName.setText(mfileName);
                fileName.setSelected(true);
                TextView fileSize = ((TextView) v.findViewById(R.id.file_size_text));
                fileSize.setText(UiCommonUtils.formatShortFileSize(getActivity(), mfileSize));
                fileSize.setSelected(true);
                TextView genDate = ((TextView) v.findViewById(R.id.gen_date_text));
                genDate.setText(buildModifiedDateTimeString(new Date(mGenDate)));
                genDate.setSelected(true);
                TextView takenAt = ((TextView) v.findViewById(R.id.taken_at_text));
                takenAt.setText(buildModifiedDateTimeString(new Date(mTakenAt)));
                takenAt.setSelected(true);
                TextView resolution = ((TextView) v.findViewById(R.id.resolution_text));
                // For web storage the photo resolution shows a dash placeholder and the row stays
                // visible, whereas the video case hides its row.
                if (isWebStorage) {
                    resolution.setText("  -  ");
                } else {
                    resolution.setText(mResolution);
                }
                resolution.setSelected(true);
                TextView location_tv = ((TextView) v.findViewById(R.id.location_text));
                location_tv.setText(mLocation);
                location_tv.setSelected(true);

                break;
            }
            case MUSIC_DETAILS: {
                v = View.inflate(getActivity(), R.layout.music_details, null);

                TextView fileName = ((TextView) v.findViewById(R.id.file_name_text));
                fileName.setText(mfileName);
                fileName.setSelected(true);
                TextView fileSize = ((TextView) v.findViewById(R.id.file_size_text));
                fileSize.setText(UiCommonUtils.formatShortFileSize(getActivity(), mfileSize));
                fileSize.setSelected(true);
                TextView genDate = ((TextView) v.findViewById(R.id.gen_date_text));
                genDate.setText(buildModifiedDateTimeString(new Date(mGenDate)));
                genDate.setSelected(true);
                // For web storage the play-time row is hidden entirely, not shown as unknown.
                if (isWebStorage) {
                    v.findViewById(R.id.play_time_layout).setVisibility(View.GONE);
                } else {
                    TextView playTime = ((TextView) v.findViewById(R.id.play_time_text));
                    playTime.setText(stringForTime(mPlayTime));
                    playTime.setSelected(true);
                }
                TextView songTitle = ((TextView) v.findViewById(R.id.title_text));
                songTitle.setText(mSongTitle);
                songTitle.setSelected(true);
                TextView songArtist = ((TextView) v.findViewById(R.id.artist_text));
                songArtist.setText(mSongArtist);
                songArtist.setSelected(true);
                TextView songAlbum = ((TextView) v.findViewById(R.id.album_text));
                songAlbum.setText(mSongAlbum);
                songAlbum.setSelected(true);
                TextView songTrack = ((TextView) v.findViewById(R.id.track_text));
                songTrack.setText(mSongTrack);
                songTrack.setSelected(true);

                break;
            }
            case VIDEO_DETAILS: {
                v = View.inflate(getActivity(), R.layout.video_details, null);

                TextView fileName = ((TextView) v.findViewById(R.id.file_name_text));
                fileName.setText(mfileName);
                fileName.setSelected(true);
                TextView fileSize = ((TextView) v.findViewById(R.id.file_size_text));
                fileSize.setText(UiCommonUtils.formatShortFileSize(getActivity(), mfileSize));
                fileSize.setSelected(true);
                TextView genDate = ((TextView) v.findViewById(R.id.gen_date_text));
                genDate.setText(buildModifiedDateTimeString(new Date(mGenDate)));
                genDate.setSelected(true);
                // For web storage both the resolution row and the play-time row are removed; the
                // location row is still filled.
                if (isWebStorage) {
                    v.findViewById(R.id.resolution_layout).setVisibility(View.GONE);
                    v.findViewById(R.id.play_time_layout).setVisibility(View.GONE);
                } else {
                    TextView resolution = ((TextView) v.findViewById(R.id.resolution_text));
                    resolution.setText(mResolution);
                    resolution.setSelected(true);
                    TextView playTime = ((TextView) v.findViewById(R.id.play_time_text));
                    playTime.setText(stringForTime(mPlayTime));
                    playTime.setSelected(true);
                }
                TextView location_tv = ((TextView) v.findViewById(R.id.location_text));
                location_tv.setText(mLocation);
                location_tv.setSelected(true);

                break;
            }
            case DOCUMENT_DETAILS:
            case FILE_DETAILS:
            case DIRECTORY_DETAILS: {
                v = View.inflate(getActivity(), R.layout.doc_file_details, null);

                TextView fileName = ((TextView) v.findViewById(R.id.file_name_text));
                fileName.setText(mfileName);
                fileName.setSelected(true);
                TextView fileSize = ((TextView) v.findViewById(R.id.file_size_text));
                fileSize.setText(UiCommonUtils.formatShortFileSize(getActivity(), mfileSize));
                fileSize.setSelected(true);
                TextView genDate = ((TextView) v.findViewById(R.id.gen_date_text));
                genDate.setText(buildModifiedDateTimeString(new Date(mGenDate)));
                genDate.setSelected(true);

                // Files and folders retitle the date row as the modified date and overwrite the
                // value set just above with mod_date. They also make the location row visible.
                if (dialogType == FILE_DETAILS || dialogType == DIRECTORY_DETAILS) {
                    TextView genDateTitle = ((TextView) v.findViewById(R.id.gen_date_title));
                    genDateTitle.setText(R.string.details_modified_date);
                    genDate.setText(buildModifiedDateTimeString(new Date(mModDate)));
                    genDateTitle.setSelected(true);
                    View locationView = v.findViewById(R.id.location_layout);
                    locationView.setVisibility(View.VISIBLE);
                    TextView location_tv = ((TextView) v.findViewById(R.id.location_text));
                    location_tv.setText(mLocation);
                    location_tv.setSelected(true);

                    if (dialogType == DIRECTORY_DETAILS) {
                        v.findViewById(R.id.file_size_layout).setVisibility(View.GONE);
                        ((TextView) v.findViewById(R.id.file_name_title)).setText(R.string.details_folder_name);
                        ((TextView) v.findViewById(R.id.file_name_title)).setSelected(true);
                        // Folders hide the date row when mod_date is 0 or negative, instead of
                        // showing the unknown string.
                        if (mModDate <= 0) {
                            v.findViewById(R.id.gen_date_layout).setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
        }

        // The device row is changed only when a name was stored; otherwise it keeps the visibility
        // the layout gives it.
        if (StringUtils.isNotEmpty(deviceNameStr)) {
            v.findViewById(R.id.device_name_layout).setVisibility(View.VISIBLE);
            TextView deviceName = ((TextView) v.findViewById(R.id.device_name_text));
            deviceName.setText(deviceNameStr);
            deviceName.setSelected(true);
        }

        builder.setTitle(R.string.details);
        builder.setPositiveButton(R.string.common_popup_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.dismiss();
            }
        });

        builder.setView(v);

        AlertDialog dialog = builder.create();
        UiCommonUtils.setDialogButtonTextColor(dialog, getActivity().getResources());
        // Tapping outside the dialog dismisses it too, in addition to the confirm button.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * A time of 0, which includes a missing bundle value, gives the unknown string. Any other time
     * gives the date and time in the user's locale formats, joined by a space.
     */
    private String buildModifiedDateTimeString(Date dateTime) {
        String dateTimeString;
        if (dateTime.getTime() == 0) {
            dateTimeString = getResources().getString(R.string.setting_unknown);
        } else {
            String date = DateFormat.getDateFormat(getActivity()).format(dateTime);
            String time = DateFormat.getTimeFormat(getActivity()).format(dateTime);
            dateTimeString = String.format("%s %s", date, time);
        }
        return dateTimeString;
    }

    /**
     * Turns milliseconds into "mm:ss", or into "hh:mm:ss" once there is at least an hour. For
     * example, 3,725,000 ms is 3725 s, shown as 01:02:05, and 185,000 ms is shown as 03:05.
     * Leftover milliseconds are dropped, so 999 ms gives "00:00", while exactly 0 gives the
     * unknown string.
     */
    private String stringForTime(int timeMs) {
        String time;

        if (timeMs == 0) {
            time = getResources().getString(R.string.setting_unknown);
        } else {
            int totalSeconds = timeMs / 1000;

            int seconds = totalSeconds % 60;
            int minutes = (totalSeconds / 60) % 60;
            int hours = totalSeconds / 3600;

            if (hours > 0) {
                time = String.format("%02d:%02d:%02d", hours, minutes, seconds);
            } else {
                time = String.format("%02d:%02d", minutes, seconds);
            }
        }

        return time;
    }
}
