package application.com.bridatix.asp.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The words that the search field suggests while the user types: the earlier searches. A row put in
 * edit mode (a long press) shows a button that removes its word from the history.
 */
public class SearchWordListAdapter extends ArrayAdapter<String> {

	private final List<String> mWords;
	private int mEditPosition = -1;

	public SearchWordListAdapter(Context context, List<String> words) {
		super(context, R.layout.search_history_item, new ArrayList<String>(words));
		mWords = words;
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
		remove.setVisibility(position == mEditPosition ? View.VISIBLE : View.GONE);
		remove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWords.remove(word);
				remove(word);
				mEditPosition = -1;
			}
		});
		return row;
	}
}
