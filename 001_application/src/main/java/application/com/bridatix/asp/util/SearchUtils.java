/*
 * Builds the first and second text lines for search result rows from a media cursor, choosing
 * columns from the row's media_type and keyword_type values. Every column is read through
 * CursorUtils by name. Durations and playback positions are formatted by
 * getHourMinuteSecondsString. Dates go through the platform's locale date format.
 * canHighlightSecondLineForSearchResult follows the same keyword_type and media_type split to say
 * whether the second line may be highlighted.
 */
package application.com.bridatix.asp.util;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;

import com.bridatix.asp.common.util.CursorUtils;

import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class SearchUtils {

	public static String getFirstLineForSearchResults(Context context, Cursor cursor) {
		String result = null;

		int mediaType = CursorUtils.getInt(cursor, "media_type");
		if (mediaType == 2 || mediaType == 3) {
			//check title field for audio and video
			result = CursorUtils.getString(cursor, "title");
		}

		// Rows of other media types, and audio or video rows with an empty title, fall back to the
		// display name.
		if (StringUtils.isEmpty(result)) {
			result = CursorUtils.getString(cursor, "_display_name");
		}
		return result;
	}

	public static String getSecondLineForSearchAllResults(Context context, Cursor cursor) {
		String result;
		int mediaType = CursorUtils.getInt(cursor, "media_type");
		if (mediaType == 2) {
			result = CursorUtils.getString(cursor, "artist");
		} else if (mediaType == 3) {
			long duration = CursorUtils.getLong(cursor, "duration");
			result = getHourMinuteSecondsString(duration);
		} else {
			// date_added is read as seconds and multiplied by 1000 to get the milliseconds that
			// Date expects.
			long datetaken = CursorUtils.getLong(cursor, "date_added") * 1000;
			Date date = new Date(datetaken);
			result = DateFormat.getDateFormat(context).format(date);
		}
		return result;
	}

	public static String getSecondLineForSearchResults(Context context, Cursor cursor) {
		String result = "";

		int mediaType = CursorUtils.getInt(cursor, "media_type");

		int keywordTypeIndex = CursorUtils.getInt(cursor, "keyword_type");

		switch (keywordTypeIndex) {
			case 2: {
				StringBuilder geoLocationSb = new StringBuilder();
				// Empty location parts are skipped, so country "A", an empty province and locality
				// "C" give "A,C" with no doubled comma.
				for (int i = 0; i < GEO_LOCATION_SEARCHABLE_FIELDS.length; i++) {
					String tempString = CursorUtils.getString(cursor, GEO_LOCATION_SEARCHABLE_FIELDS[i]);
					if (StringUtils.isNotEmpty(tempString)) {
						if (geoLocationSb.length() > 0) {
							geoLocationSb.append(',');
						}
						geoLocationSb.append(tempString);
					}
				}
				result = geoLocationSb.toString();
			}
			break;
			case 3: {
				result = "/" + CursorUtils.getString(cursor, "bucket_display_name");
			}
			break;
			default: {
				// music and video get their own second line; everything else falls back to a date
				if (mediaType == 2) {
					result = CursorUtils.getString(cursor, "artist");
				} else if (mediaType == 3) {
					long bookmark = CursorUtils.getLong(cursor, "bookmark");
					long totalPlayTime = CursorUtils.getLong(cursor, "duration");

					// A zero duration leaves the result empty, so the video row falls through to
					// the date below.
					if (totalPlayTime > 0) {
						result = getHourMinuteSecondsString(bookmark) + " / "
								+ getHourMinuteSecondsString(totalPlayTime);
					}
				}

				// some extra handling since we have some extra fields we
				// COULD get from the cursor here
				if (StringUtils.isEmpty(result)) {
					long datetaken = CursorUtils.getLong(cursor, "datetaken");
					// datetaken is already in milliseconds; when it is 0 the date_added seconds
					// are scaled instead.
					if (datetaken == 0) {
						datetaken = CursorUtils.getLong(cursor, "date_added") * 1000;
					}

					Date date = new Date(datetaken);
					result = DateFormat.getDateFormat(context).format(date);
				}
			}
			break;

		} // end switch

		return result;
	}

	public static String getHourMinuteSecondsString(long duration) {
		StringBuilder builder = new StringBuilder();

		if (duration == 0) {
			builder.append("00:");
			builder.append("00:");
			builder.append("00");
		} else {
			// Example: 3725000 ms gives 1 hour, 2 minutes and 5 seconds, printed as "1:02:05";
			// hours are not zero-padded, unlike the "00:00:00" used for exactly 0, and 500 ms
			// prints as "0:00:00".
			long hours = duration / (60 * 60 * 1000);
			long minutes = (duration % (60 * 60 * 1000)) / (60 * 1000);
			long seconds = (duration % (60 * 1000)) / 1000;

			builder.append(String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds));
		}

		return builder.toString();
	}

	public static boolean canHighlightSecondLineForSearchResult(Cursor cursor) {
		boolean result = true;

		switch (CursorUtils.getInt(cursor, "keyword_type")) {
			case 2:
			case 3:
				result = true;
				break;
			// Outside keyword types 2 and 3, only media_type 2 rows, which show the artist, are
			// highlightable.
			default:
				result = CursorUtils.getInt(cursor, "media_type") == 2;
		}
		return result;
	}

	/**
	 * The order of these columns sets the order of the comma-joined location text, from country
	 * down to sub-locality.
	 */
	public static final String[] GEO_LOCATION_SEARCHABLE_FIELDS = {
			"geo_loc_country",
			"geo_loc_province",
			"geo_loc_locality",
			"geo_loc_sub_locality"
	};
}
