/*
 * Three spinners share one selection callback. It reads all three positions at once, turns them
 * into a media type, a date and an optional place, and calls the listener only when that triple
 * differs from the last one kept in the fields. The place spinner starts with a single "anywhere"
 * entry, and a background query appends the photos' distinct localities. resetFilters sets the
 * fields and spinners back together, so later callbacks are compared against the reset values.
 */
package application.com.bridatix.asp.ui;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.samsung.android.sdk.slinkcloud.CloudGatewayMediaStore;
import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * The filter bar of the search screen: media type, how recent, and where a photo was taken (the
 * places that the photos know). The listener hears every change that the user makes.
 */
public class SearchAllContentFilterFragment extends Fragment implements AdapterView.OnItemSelectedListener {

	public interface FilterListener {
		/**
		 * @param mediaType SearchAllContentsActivity.ALL, or PHOTO to DOCUMENT
		 * @param date -1 for any time, else 0 (a year) to 5 (today)
		 */
		void onFilterChanged(int mediaType, int date, Set<String> locations, boolean isFilterSelected);
	}

	private FilterListener mFilterListener;
	private Spinner mMediaTypeSpinner;
	private Spinner mDateSpinner;
	private Spinner mLocationSpinner;
	private int mMediaType = SearchAllContentsActivity.ALL;
	/**
	 * mDate -1 and a null mLocation equal what position 0 of the date and place spinners yields.
	 */
	private int mDate = -1;
	private String mLocation = null;

	public void setFilterListener(FilterListener listener) {
		mFilterListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.search_all_content_filter, container, false);
		mMediaTypeSpinner = setUpSpinner(view, R.id.search_filter_media_type,
				ArrayAdapter.createFromResource(getActivity(), R.array.search_filter_media_types, android.R.layout.simple_spinner_item));
		mDateSpinner = setUpSpinner(view, R.id.search_filter_date,
				ArrayAdapter.createFromResource(getActivity(), R.array.search_filter_dates, android.R.layout.simple_spinner_item));
		final ArrayAdapter<CharSequence> locations = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item);
		// Position 0 is always the "anywhere" entry, so a place position above 0 is a real
		// locality.
		locations.add(getString(R.string.search_filter_anywhere));
		mLocationSpinner = setUpSpinner(view, R.id.search_filter_location, locations);
		loadLocations(locations);
		return view;
	}

	private Spinner setUpSpinner(View view, int id, ArrayAdapter<CharSequence> adapter) {
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spinner = (Spinner) view.findViewById(id);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(this);
		return spinner;
	}

	/** The localities of the photos, in alphabetical order. */
	private void loadLocations(final ArrayAdapter<CharSequence> locations) {
		final android.content.ContentResolver resolver = getActivity().getContentResolver();
		new AsyncTask<Void, Void, ArrayList<String>>() {
			@Override
			protected ArrayList<String> doInBackground(Void... params) {
				TreeSet<String> places = new TreeSet<String>();
				// Only rows with a non-empty locality are read. The TreeSet drops duplicates and
				// sorts, so Paris, Lyon, Paris gives Lyon, Paris.
				Cursor cursor = resolver.query(CloudGatewayMediaStore.Images.Media.CONTENT_URI, new String[] {"geo_loc_locality"},
						"geo_loc_locality IS NOT NULL AND geo_loc_locality != ?", new String[] {""}, null);
				// A null cursor yields an empty list, which leaves only the "anywhere" entry.
				if (cursor != null) {
					while (cursor.moveToNext()) {
						places.add(cursor.getString(0));
					}
					cursor.close();
				}
				return new ArrayList<String>(places);
			}

			@Override
			protected void onPostExecute(ArrayList<String> places) {
				// Appended after position 0 on the main thread; the adapter's addAll notifies the
				// spinner.
				locations.addAll(places);
			}
		}.execute();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Each spinner position is shifted down by one, so the first entry maps to -1 and position
		// 3 of the date spinner gives 2.
		int mediaType = mMediaTypeSpinner.getSelectedItemPosition() - 1;
		int date = mDateSpinner.getSelectedItemPosition() - 1;
		int locationPosition = mLocationSpinner.getSelectedItemPosition();
		String location = locationPosition > 0 ? mLocationSpinner.getSelectedItem().toString() : null;
		// Spinners also report the selections that the code makes, which change nothing.
		if (mediaType == mMediaType && date == mDate && (location == null ? mLocation == null : location.equals(mLocation))) {
			return;
		}
		mMediaType = mediaType;
		mDate = date;
		mLocation = location;
		if (mFilterListener != null) {
			// An empty set, not null, means no place filter.
			Set<String> locations = location != null ? Collections.singleton(location) : new HashSet<String>();
			// The last argument is true when any of the three filters is narrowed; for example,
			// date 0 alone gives true, and all first entries give false.
			mFilterListener.onFilterChanged(mediaType, date, locations, mediaType >= 0 || date >= 0 || location != null);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/** Back to all contents, any time, anywhere, without telling the listener. */
	public void resetFilters() {
		mMediaType = SearchAllContentsActivity.ALL;
		mDate = -1;
		mLocation = null;
		// Before onCreateView the spinners are null, and only the fields are reset.
		if (mMediaTypeSpinner != null) {
			mMediaTypeSpinner.setSelection(0);
			mDateSpinner.setSelection(0);
			mLocationSpinner.setSelection(0);
		}
	}
}
