package application.com.bridatix.asp.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The words that the search field suggests while the user types: the earlier searches that begin with
 * the typed letters, read from the history that the activity holds as it is now. A row put in edit mode
 * (a long press) shows a button that removes its word from the history.
 */
public class SearchWordListAdapter extends ArrayAdapter<String> {

	private final List<String> mWords;
	private int mEditPosition = -1;

	public SearchWordListAdapter(Context context, List<String> words) {
		// The adapter shows a copy of the words, while mWords stays the activity's full history,
		// so each filtering starts from every word and not from the last filtered list.
		super(context, R.layout.search_history_item, new ArrayList<String>(words));
		mWords = words;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence prefix) {
				final List<String> found = new ArrayList<String>();
				// A null prefix becomes "", which every word starts with, so all words are
				// suggested; the match ignores case.
				final String start = prefix == null ? "" : prefix.toString().toLowerCase();
				// Filtering runs on a worker thread while the remove button can change mWords, so
				// it walks a copy.
				for (String word : new ArrayList<String>(mWords)) {
					if (word.toLowerCase().startsWith(start)) {
						found.add(word);
					}
				}
				final FilterResults results = new FilterResults();
				results.values = found;
				results.count = found.size();
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence prefix, FilterResults results) {
				// clear and addAll would each notify; notifying is held back so the list view is
				// told once.
				setNotifyOnChange(false);
				clear();
				addAll((List<String>) results.values);
				notifyDataSetChanged();
			}
		};
	}

	public void setEditMode(int position) {
		mEditPosition = position;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(R.layout.search_history_item, parent, false);
		final String word = getItem(position);
		((TextView) row.findViewById(R.id.search_history_item_text)).setText(word);
		ImageButton remove = (ImageButton) row.findViewById(R.id.search_history_item_cancel);
		// Only the row in edit mode shows the button; -1 shows it on none. GONE also resets a
		// recycled row that had it visible.
		remove.setVisibility(position == mEditPosition ? View.VISIBLE : View.GONE);
		// Rows are recycled, so the listener is set on each bind and holds this row's word.
		remove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The word leaves both the shared history and the list shown now.
				mWords.remove(word);
				remove(word);
				mEditPosition = -1;
			}
		});
		return row;
	}
}
