/*
 * Copies the manager's video or image list into mCandidates, choosing by the card's current state,
 * and builds a checkable list with a confirm button in code. It checks the rows found in the
 * manager's target list, then fills in thumbnails from a background task. On confirm, the checked
 * rows become the new target list in list order, and a local dashboard broadcast goes out before
 * the activity finishes with RESULT_OK.
 */
package application.com.bridatix.asp.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;
import java.util.HashMap;

import application.com.bridatix.asp.util.DashboardManager;
import application.com.bridatix.asp.util.MemOptContentInfo;
import application.com.bridatix.asp.util.MemoryOptimizationManager;

/**
 * Lets the user choose which of the large photos or videos that the memory-optimization card offers
 * are moved to the cloud. The card's current choice comes checked; confirming stores the new one in
 * MemoryOptimizationManager and has the dashboard redraw the card.
 */
public class MemoryOptimizationActivity extends Activity {

	/**
	 * Row i of the list is mCandidates.get(i). Checked positions are matched back to candidates by
	 * that index, so the list must not be reordered once it is filled.
	 */
	private final ArrayList<MemOptContentInfo> mCandidates = new ArrayList<MemOptContentInfo>();
	/**
	 * Thumbnails keyed by content id; this map is filled only on the main thread once loading
	 * ends.
	 */
	private final HashMap<Integer, Bitmap> mThumbnails = new HashMap<Integer, Bitmap>();
	private ListView mList;
	private int mCardType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final MemoryOptimizationManager manager = MemoryOptimizationManager.getInstance(this);
		// Any state other than the video one shows images.
		mCardType = manager.getCurrentCardState();
		ArrayList<MemOptContentInfo> all = mCardType == MemoryOptimizationManager.CARD_STATE_MOVE_TO_VIDEO
				? manager.getVideoInfoList() : manager.getImageInfoList();
		if (all != null) {
			mCandidates.addAll(all);
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		mList = new ListView(this);
		mList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		mList.setAdapter(new CandidateAdapter());
		// A weight of 1 with zero height lets the list take all the space the button leaves.
		root.addView(mList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		Button done = new Button(this);
		done.setText(R.string.common_popup_confirm);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<MemOptContentInfo> selected = new ArrayList<MemOptContentInfo>();
				// Walks positions 0 to size-1, so the new target list keeps the list's order.
				for (int i = 0; i < mCandidates.size(); i++) {
					if (mList.isItemChecked(i)) {
						selected.add(mCandidates.get(i));
					}
				}
				manager.setTargetInfoList(selected);
				Intent refresh = new Intent(DashboardManager.BROADCAST_DASHBOARD_EVENT);
				refresh.putExtra(DashboardManager.DASHBOARD_EVENT, 1);
				LocalBroadcastManager.getInstance(MemoryOptimizationActivity.this).sendBroadcast(refresh);
				setResult(RESULT_OK);
				finish();
			}
		});
		root.addView(done, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(root);

		ArrayList<MemOptContentInfo> target = manager.getTargetInfoList();
		for (int i = 0; i < mCandidates.size(); i++) {
			// With no stored target every row starts checked. Otherwise only candidates whose id
			// is in the target are checked; for example, target ids {4, 9} over candidates 4, 7, 9
			// check rows 0 and 2.
			mList.setItemChecked(i, target == null || containsId(target, mCandidates.get(i).id));
		}
		loadThumbnails();
	}

	/**
	 * Returns true at the first entry with the same id; an empty list gives false.
	 */
	private static boolean containsId(ArrayList<MemOptContentInfo> infos, int id) {
		for (MemOptContentInfo info : infos) {
			if (info.id == id) {
				return true;
			}
		}
		return false;
	}

	private void loadThumbnails() {
		new AsyncTask<Void, Void, HashMap<Integer, Bitmap>>() {
			@Override
			protected HashMap<Integer, Bitmap> doInBackground(Void... params) {
				HashMap<Integer, Bitmap> thumbnails = new HashMap<Integer, Bitmap>();
				MemoryOptimizationManager manager = MemoryOptimizationManager.getInstance(MemoryOptimizationActivity.this);
				for (MemOptContentInfo info : mCandidates) {
					// Candidates whose thumbnail lookup returns null are left out, so their rows
					// show no image.
					Bitmap thumbnail = manager.getContentThumbnail(MemoryOptimizationActivity.this, mCardType, info.id, info.thumbOrientation, null);
					if (thumbnail != null) {
						thumbnails.put(info.id, thumbnail);
					}
				}
				return thumbnails;
			}

			@Override
			protected void onPostExecute(HashMap<Integer, Bitmap> thumbnails) {
				// Merging and refreshing on the main thread lets getView pick up the images; rows
				// drawn before this point show no thumbnail.
				mThumbnails.putAll(thumbnails);
				((BaseAdapter) mList.getAdapter()).notifyDataSetChanged();
			}
		}.execute();
	}

	private class CandidateAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mCandidates.size();
		}

		@Override
		public Object getItem(int position) {
			return mCandidates.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mCandidates.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a passed-in view is reused, and its text and drawable are both
			// reset below.
			CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
					: getLayoutInflater().inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
			MemOptContentInfo info = mCandidates.get(position);
			// A row reads as the title, two spaces, then the formatted size; a null title leaves
			// only the size.
			row.setText(info.title != null ? info.title + "  " + Formatter.formatFileSize(MemoryOptimizationActivity.this, info.size)
					: Formatter.formatFileSize(MemoryOptimizationActivity.this, info.size));
			Bitmap thumbnail = mThumbnails.get(info.id);
			// Passing null clears any drawable left over from a recycled row.
			row.setCompoundDrawablesWithIntrinsicBounds(thumbnail != null
					? new android.graphics.drawable.BitmapDrawable(getResources(), thumbnail) : null, null, null, null);
			return row;
		}
	}
}
