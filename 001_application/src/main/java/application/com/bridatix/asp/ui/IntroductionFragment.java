/*
 * Builds an introduction page in code as a centred white TextView. create stores the page index in
 * the arguments, and onCreateView reads it back to pick the matching text and background colour
 * from two parallel tables.
 */
package application.com.bridatix.asp.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.android.slinkcloud.R;

/**
 * One of the four pages of the introduction: its text on its colour.
 */
public class IntroductionFragment extends Fragment {

	private static final String ARG_POSITION = "position";
	/**
	 * TEXTS and COLORS are parallel: index i of each belongs to the same page. The index is
	 * clamped only against TEXTS, so COLORS must be at least as long.
	 */
	private static final int[] TEXTS = {R.string.intro_page_1, R.string.intro_page_2, R.string.intro_page_3, R.string.intro_page_4};
	private static final int[] COLORS = {R.color.intro_video_color1, R.color.intro_video_color2, R.color.intro_video_color3,
			R.color.intro_video_color4};

	public static Fragment create(int position) {
		IntroductionFragment fragment = new IntroductionFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_POSITION, position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// An out-of-range index is clamped rather than failing: -2 shows the first page and 7
		// shows the fourth.
		int position = Math.max(0, Math.min(getArguments().getInt(ARG_POSITION), TEXTS.length - 1));
		TextView page = new TextView(getActivity());
		page.setGravity(Gravity.CENTER);
		page.setTextSize(20);
		page.setTextColor(0xFFFFFFFF);
		page.setText(TEXTS[position]);
		page.setBackgroundColor(getResources().getColor(COLORS[position]));
		return page;
	}
}
