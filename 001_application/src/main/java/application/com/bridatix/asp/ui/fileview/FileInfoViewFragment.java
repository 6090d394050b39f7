/*
 * Renders one device's storage summary: a colored header, a used/total capacity bar, and byte
 * totals for images, videos, documents, music and everything else. The device comes from the id in
 * the fragment arguments, resolved in onCreate, so onCreateView relies on onCreate having run
 * first. For a remote device, onCreateView walks the gateway's file rows for that device and fills
 * the category views itself. For the local device, DeviceInfoAsync sums media provider tables off
 * the main thread and writes the same views in onPostExecute. Both paths pass formatted sizes
 * through setSizeText, which splits number from unit across paired views, and tapping a category
 * opens the contents screen.
 */
package application.com.bridatix.asp.ui.fileview;

import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import application.com.bridatix.asp.ASPApplication;
import application.com.bridatix.asp.datamodel.DataModel;
import application.com.bridatix.asp.ui.ContentsActivity;
import application.com.bridatix.asp.util.UiUtils;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDeviceInfoUtils;
import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.slinkcloud.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import uicommon.com.bridatix.asp.ServiceLocator;
import uicommon.com.bridatix.asp.datamodel.IDevice;
import uicommon.com.bridatix.asp.util.Log;
import uicommon.com.bridatix.asp.util.MFLStorageManager;

public class FileInfoViewFragment extends Fragment {

	/**
	 * Number and unit halves of each category size, paired up by setSizeText. They are fields
	 * because DeviceInfoAsync fills them after onCreateView has returned.
	 */
	TextView imageSizeView;
	TextView imageByteView;
    TextView videoSizeView;
    TextView videoByteView;
    TextView documentSizeView;
    TextView documentByteView;
    TextView musicSizeView;
    TextView musicByteView;
    TextView etcSizeView;
    TextView etcByteView;

	private int mPos = 0;
	private IDevice mDevice = null;

	private static final String LEFTMOST_DEVICE_INDEX = "LEFTMOST_DEVICE_INDEX";
	private static final String VISIBLE_LANE_COUNT = "VISIBLE_LANE_COUNT";

	/**
	 * Called by the pager adapter with the index it stores this fragment under.
	 */
	public void setPosition(int pos) {
		mPos = pos;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Bundle extras = getArguments();
		// The arguments are supplied by the pager adapter when it instantiates this fragment. The
		// device is looked up once here and returned by every later getDevice call.
		int deviceId = extras.getInt(INTENT_DEVICE_ID);
		mDevice = DataModel.getInstance().getDeviceById(deviceId);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_file_info_view, container, false);
		Log.d("jdoe", "OnCreate FileInfo");

        ImageView headerIcon = (ImageView) result.findViewById(R.id.header_icon);
        headerIcon.setVisibility(View.VISIBLE);

        TextView headerName = (TextView) result.findViewById(R.id.header_text);
        ProgressBar bar = (ProgressBar) result.findViewById(R.id.allfile_progress);

        TextView userText = (TextView) result.findViewById(R.id.storage_use_size);
        TextView slashText = (TextView) result.findViewById(R.id.storage_slash);
        TextView totalText = (TextView) result.findViewById(R.id.storage_total_size);

        imageSizeView = (TextView) result.findViewById(R.id.storage_image_size);
        imageByteView = (TextView) result.findViewById(R.id.storage_image_byte_size);
        videoSizeView = (TextView) result.findViewById(R.id.storage_video_size);
        videoByteView = (TextView) result.findViewById(R.id.storage_vidoe_byte_size);
        documentSizeView = (TextView) result.findViewById(R.id.storage_document_size);
        documentByteView = (TextView) result.findViewById(R.id.storage_document_byte_size);
        musicSizeView = (TextView) result.findViewById(R.id.storage_music_size);
        musicByteView = (TextView) result.findViewById(R.id.storage_music_byte_size);
        etcSizeView = (TextView) result.findViewById(R.id.storage_etc_size);
        etcByteView = (TextView) result.findViewById(R.id.storage_etc_byte_size);

        // Compared only when the device is not local; a storage type other than the three checked
        // strings leaves the header and bar with their layout defaults.
        String storageType = getDevice().getWebStorageType();

        // Each branch sets the header icon and text, the colors of the used, slash and total
        // texts, and the progress drawable for one storage kind. The local check comes first, so a
        // local device's storage type is never compared.
        if (getDevice().isLocalDevice()) {
            headerIcon.setImageResource(R.drawable.multi_icon_active_device);
            headerName.setTextColor(getResources().getColor(R.color.device_color));
            headerName.setText(R.string.device);

            userText.setTextColor(getResources().getColor(R.color.allfile_device_image_progress_color));
            slashText.setTextColor(getResources().getColor(R.color.allfile_device_image_progress_color));
            totalText.setTextColor(getResources().getColor(R.color.allfile_device_image_progress_color));

            bar.setProgressDrawable(getResources().getDrawable(R.drawable.allfile_device_progress));

        } else if (storageType.equals("dropbox")) {
            headerIcon.setImageResource(R.drawable.multi_icon_active_dropbox);
            headerName.setTextColor(getResources().getColor(R.color.dropbox_color));
            headerName.setText(R.string.dropbox);

            userText.setTextColor(getResources().getColor(R.color.allfile_dropbox_image_progress_color));
            slashText.setTextColor(getResources().getColor(R.color.allfile_dropbox_image_progress_color));
            totalText.setTextColor(getResources().getColor(R.color.allfile_dropbox_image_progress_color));

            bar.setProgressDrawable(getResources().getDrawable(R.drawable.allfile_dropbox_progress));

        } else if (storageType.equals("googledrive")) {
            headerIcon.setImageResource(R.drawable.multi_icon_active_gdrive);
            headerName.setTextColor(getResources().getColor(R.color.google_drive_color));
            headerName.setText(R.string.googledrive);

            userText.setTextColor(getResources().getColor(R.color.allfile_googledrive_image_progress_color));
            slashText.setTextColor(getResources().getColor(R.color.allfile_googledrive_image_progress_color));
            totalText.setTextColor(getResources().getColor(R.color.allfile_googledrive_image_progress_color));

            bar.setProgressDrawable(getResources().getDrawable(R.drawable.allfile_googledrive_progress));

        } else if (storageType.equals("onedrive")) {
            headerIcon.setImageResource(R.drawable.multi_icon_active_cloud);
            headerName.setTextColor(getResources().getColor(R.color.one_drive_color));
            headerName.setText(R.string.onedrive);

            userText.setTextColor(getResources().getColor(R.color.allfile_onedrive_image_progress_color));
            slashText.setTextColor(getResources().getColor(R.color.allfile_onedrive_image_progress_color));
            totalText.setTextColor(getResources().getColor(R.color.allfile_onedrive_image_progress_color));

            bar.setProgressDrawable(getResources().getDrawable(R.drawable.allfile_onedrive_progress));
        }

        long totalCap = getDevice().getCapacityInBytes();
        long usedCap = getDevice().getUsedCapacityInBytes();

        userText.setText(UiUtils.formatShortFileSize(getActivity().getBaseContext(), usedCap));
        totalText.setText(UiUtils.formatShortFileSize(getActivity().getBaseContext(), totalCap));

        // The bar runs from 0 to 100, so the used ratio is scaled to a percentage and truncated by
        // the int cast. Example: 30 of 120 bytes used gives 0.25 and progress 25. A zero total
        // skips the division and leaves progress at 0.
        bar.setMax(100);
        float precent = 0;
        if (totalCap != 0) {
            Log.d("jdoe", "progress use: " + usedCap + "total" + totalCap + " /= " + usedCap / totalCap);
            precent = (float) usedCap / totalCap;
        }

        bar.setProgress((int) (precent * 100));

        // Local sizes come from media provider sums on a background task; remote sizes come from
        // the gateway's file rows, read right here.
        if (getDevice().isLocalDevice()) {
            new DeviceInfoAsync().execute();
        } else {
            // Restricts the gateway files table to rows belonging to this device.
            final String where = "device_id = ?";
            String[] mSelectionArgs = {String.valueOf(getDevice().getId())};

            CursorLoader cursorLoader = new CursorLoader(getActivity().getBaseContext(), CloudGatewayMediaStore.Files.CONTENT_URI, null, where,
                    mSelectionArgs, null);
            // loadInBackground runs the query on the calling thread, so all rows are available
            // before the loop below.
            Cursor cursor = cursorLoader.loadInBackground();

            long imageSize = 0;
            long videoSize = 0;
            long musicSize = 0;
            long documentSize = 0;
            long etcSize = 0;

            int imageCount = 0;
            int videoCount = 0;
            int musicCount = 0;
            int documentCount = 0;
            int etcCount = 0;

            // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and every total stays 0.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                // media_type: 1 image, 3 video, 15 document, 2 audio, 16 playlist
                int mediaType = cursor.getInt(cursor.getColumnIndex("media_type"));

                // Each row adds its size to exactly one bucket. Any type not listed in the chain
                // falls to etc, while type 16 rows are counted nowhere.
                if (mediaType == 1) {
                    imageSize += cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
                    imageCount++;
                } else if (mediaType == 3) {
                    videoSize += cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
                    videoCount++;
                } else if (mediaType == 15) {
                    documentSize += cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
                    documentCount++;
                } else if (mediaType == 2) {
                    musicSize += cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
                    musicCount++;
                } else if (mediaType != 16) {
                    etcSize += cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
                    etcCount++;
                }
                cursor.moveToNext();
            }

			cursor.close();

            setSizeText(imageSizeView, imageByteView, UiUtils.formatShortFileSize(getActivity().getBaseContext(), imageSize));
            setSizeText(videoSizeView, videoByteView, UiUtils.formatShortFileSize(getActivity().getBaseContext(), videoSize));
            setSizeText(documentSizeView, documentByteView, UiUtils.formatShortFileSize(getActivity().getBaseContext(), documentSize));
            setSizeText(musicSizeView, musicByteView, UiUtils.formatShortFileSize(getActivity().getBaseContext(), musicSize));
            setSizeText(etcSizeView, etcByteView, UiUtils.formatShortFileSize(getActivity().getBaseContext(), etcSize));

        }

        // Image and video taps open the contents screen at spinner position 0; document, music and
        // etc taps use position 1.
        LinearLayout image_layout = (LinearLayout) result.findViewById(R.id.storage_image_info);
        image_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(getActivity(), ContentsActivity.class);
                intent.putExtra("target_spinner_position", 0); //Image
                startActivity(intent);
                onDestroy();
            }
        });

        LinearLayout video_layout = (LinearLayout) result.findViewById(R.id.storage_vidoe_info);
        video_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(getActivity(), ContentsActivity.class);
                intent.putExtra("target_spinner_position", 0); //video
                startActivity(intent);
                onDestroy();
            }
        });

        LinearLayout doc_layout = (LinearLayout) result.findViewById(R.id.storage_document_info);
        doc_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(getActivity(), ContentsActivity.class);

                intent.putExtra("target_spinner_position", 1); //doc
                startActivity(intent);
                onDestroy();
            }
        });

        LinearLayout music_layout = (LinearLayout) result.findViewById(R.id.storage_music_info);
        music_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(getActivity(), ContentsActivity.class);

                intent.putExtra("target_spinner_position", 1);
                startActivity(intent);
                onDestroy();
            }
        });

        LinearLayout etc_layout = (LinearLayout) result.findViewById(R.id.storage_etc_info);
        etc_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(getActivity(), ContentsActivity.class);

                intent.putExtra("target_spinner_position", 1);
                startActivity(intent);
                onDestroy();
            }
        });


		return result;
	}

    /**
     * Splits a formatted size into number and unit. If the text contains a two-letter unit, the
     * last two characters go to the unit view; otherwise only the last character does. Example:
     * 12.5MB gives 12.5 and MB, and 512B gives 512 and B. The text needs at least two characters
     * when a two-letter unit is found, and at least one otherwise, or substring throws.
     */
    void setSizeText(TextView size, TextView unit, String text) {
        if (text.contains("KB") || text.contains("MB") || text.contains("GB") || text.contains("TB") || text.contains("PB")) {
            size.setText(text.substring(0, text.length()-2));
            unit.setText(text.substring(text.length()-2, text.length()));
        } else {
            size.setText(text.substring(0, text.length()-1));
            unit.setText(text.substring(text.length()-1, text.length()));
        }
    }

	void setCountText(TextView countview, long count) {
		// Puts the count, a space, then the localized file-count label into one view.
		countview.setText(String.valueOf(count) + " " + getActivity().getString(R.string.allfile_files_count));
	}

	/**
	 * Sums the size column over every row starting from the first, leaving the cursor after the
	 * last row; closing it stays with the caller.
	 */
	long getTotalSize(Cursor cursor) {
		long size = 0;

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			size += cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
			Log.d("jdoe", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
			cursor.moveToNext();
		}
		return size;
	}


	public IDevice getDevice() {
		return mDevice;
	}

	private class DeviceInfoAsync extends AsyncTask<Bundle, Void, JSONObject> {
		/**
		 * Snapshot of the fragment's device taken when the task is built, so doInBackground reads
		 * a fixed device off the main thread.
		 */
		final IDevice device = mDevice;
		JSONObject result;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			super.onPostExecute(jsonObject);
			// Kept on the task; the category reads below go through this field.
			result = jsonObject;

            // Whatever is not document, photo, video or music counts as "etc"
            long etcSize = getDevice().getUsedCapacityInBytes();
            long documentSize = 0;
			long imageSize = 0;
			long videoSize = 0;
			long musicSize = 0;

			JSONObject jsonPhoto, jsonMusic, jsonVideo, jsonDocument;

			try {
				// optJSONObject returns null for a missing category, which keeps that size at 0. A
				// null result instead throws on this first call and lands in the catch, so no
				// category view is written. A category object without size, which populateInfo
				// leaves when its query returns no row, makes getLong throw and leaves that view
				// and the later ones unset.
				if ((jsonDocument = result.optJSONObject("document")) != null) {
					documentSize = jsonDocument.getLong("size");
				}
                // Example: 10 GB used with 1 GB of documents, 3 GB of photos, 4 GB of videos and 1
                // GB of music leaves 1 GB for etc.
                etcSize -= documentSize;
                setSizeText(documentSizeView, documentByteView, UiUtils.formatShortFileSize(getActivity().getBaseContext(), documentSize));

				if ((jsonPhoto = result.optJSONObject("photo")) != null) {
					imageSize = jsonPhoto.getLong("size");
                }
                etcSize -= imageSize;
				setSizeText(imageSizeView, imageByteView, UiUtils.formatShortFileSize(getActivity().getBaseContext(), imageSize));

				if ((jsonVideo = result.optJSONObject("video")) != null) {
					videoSize = jsonVideo.getLong("size");

				}
                etcSize -= videoSize;
				setSizeText(videoSizeView, videoByteView, UiUtils.formatShortFileSize(getActivity().getBaseContext(), videoSize));

				if ((jsonMusic = result.optJSONObject("music")) != null) {
					musicSize = jsonMusic.getLong("size");

				}
                etcSize -= musicSize;
				setSizeText(musicSizeView, musicByteView, UiUtils.formatShortFileSize(getActivity().getBaseContext(), musicSize));

                // Etc is written last because it needs all four subtractions. If the categories
                // add up to more than the used capacity, Math.max shows 0 instead of a negative
                // size.
                setSizeText(etcSizeView, etcByteView, UiUtils.formatShortFileSize(getActivity().getBaseContext(), Math.max(etcSize, 0)));

			} catch (Exception e) {
				android.util.Log.d("jdoe", "::onPostExecute:Trouble processing media response", e);
			}

		}

		@Override
		protected JSONObject doInBackground(Bundle... params) {
			JSONObject jsonResponse = null;

			if (device.isLocalDevice()) {
				try {
					jsonResponse = buildLocalResponse();
				} catch (JSONException e) {
					uicommon.com.bridatix.asp.util.Log.d("jdoe", "::doInBackground:Trouble getting local media information", e);
				}
			} else {
				try {
					String deviceInfo = CloudGatewayDeviceInfoUtils.getInstance(getActivity()).getDeviceInfo(device.getId(),
							"media");
					jsonResponse = new JSONObject(deviceInfo);

				} catch (Exception e) {
					Log.d("jdoe", "::doInBackground:Trouble executing media request", e);
				}
			}
			return jsonResponse;
		}

		/**
		 * Builds the same shape onPostExecute reads: four category objects under music, photo,
		 * video and document. populateInfo fills each one with size, count and path.
		 */
		private JSONObject buildLocalResponse() throws JSONException {
			JSONObject jsonResponse = new JSONObject();

			JSONObject musicJson = new JSONObject();
			jsonResponse.put("music", musicJson);

			JSONObject photoJson = new JSONObject();
			jsonResponse.put("photo", photoJson);

			JSONObject videoJson = new JSONObject();
			jsonResponse.put("video", videoJson);

			JSONObject documentJson = new JSONObject();
			jsonResponse.put("document", documentJson);

			populateInfo(musicJson, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MFLStorageManager.getStorageMusicDirectory(false));
			populateInfo(photoJson, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MFLStorageManager.getStoragePicturesDirectory(false));
			populateInfo(videoJson, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MFLStorageManager.getStorageVideosDirectory(false));
			populateInfo(documentJson, ASPMediaStore.Documents.Media.CONTENT_URI, MFLStorageManager.getStorageDocumentsDirectory(false));

			return jsonResponse;
		}

		private void populateInfo(JSONObject json, Uri contentUri, File path) throws JSONException {
			ContentResolver contentResolver = ServiceLocator.get(ASPApplication.class).getContentResolver();

			Log.d("jdoe", "run get Info :: uri: " + contentUri);
			// Asks the provider for a single aggregate row: the total of the _size column and the
			// row count.
			Cursor cursor = contentResolver.query(contentUri, new String[] { "SUM(_size)", "COUNT(*)" }, null, null, null);
			// A null cursor, or one with no row, leaves size and count out of the JSON, while path
			// is still added below.
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					json.put("size", cursor.getLong(0));
					json.put("count", cursor.getLong(1));
					Log.d("jdoe", "run get Info :: size: " + cursor.getLong(0) + "  count: " + cursor.getLong(1));
				}
				cursor.close();
			}
			json.put("path", path.getAbsolutePath());
		}

	}

	/**
	 * Argument key shared with the pager adapter, which puts the device id under it.
	 */
	static final String INTENT_DEVICE_ID = "INTENT_DEVICE_ID";

}
