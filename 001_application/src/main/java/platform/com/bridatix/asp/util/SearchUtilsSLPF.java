/*
 * Builds the two text lines and the highlight flag for one search-result row, reading columns from
 * the cursor's current position. The first line prefers the title for media types 2 and 3 and
 * falls back to the display name. The second line is chosen by keyword_type: joined geo-location
 * fields, a folder path, or details for the media type, with a date and time as the last resort.
 * canHighlightSecondLineForSearchResult switches on the same keyword_type values, so the two
 * methods should change together.
 */
package platform.com.bridatix.asp.util;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;

import com.bridatix.asp.common.util.CursorUtils;

import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class SearchUtilsSLPF {
	public static final String[] GEO_LOCATION_SEARCHABLE_FIELDS = new String[] {
		   "geo_loc_country",
		   "geo_loc_province",
		   "geo_loc_locality",
		   "geo_loc_sub_locality"
		};
	
	public static String getFirstLineForSearchResults(Context context, Cursor cursor) {
		int mediaType = CursorUtils.getInt(cursor, "media_type");
		String firstLine = null;
        // 2 = audio, 3 = video
        if (mediaType == 2 || mediaType == 3) {
        	firstLine = CursorUtils.getString(cursor, "title");
        }
        if (StringUtils.isEmpty(firstLine)) {
        	firstLine = CursorUtils.getString(cursor, "_display_name");
        }
        
        return firstLine;
	}
	
	public static String getSecondLineForSearchResults(Context context, Cursor cursor) {
		String secondLine = "";
		int mediaType = CursorUtils.getInt(cursor, "media_type");
		int keywordType = CursorUtils.getInt(cursor, "keyword_type");
        switch(keywordType) {
        case 2: { // geo location keyword
			StringBuilder secondLineBuilder = new StringBuilder();
			// Non-empty geo fields are joined in array order with a bare comma, so country "A" and
			// locality "C" with empty province and sub-locality give "A,C".
			for (int i = 0; i < GEO_LOCATION_SEARCHABLE_FIELDS.length; ++i) {
				String next = CursorUtils.getString(cursor, GEO_LOCATION_SEARCHABLE_FIELDS[i]);
				if (StringUtils.isNotEmpty(next)) {
					if (secondLineBuilder.length() > 0) {
						secondLineBuilder.append(',');
					}
					secondLineBuilder.append(next);
				}
			}
			secondLine = secondLineBuilder.toString();
			break;
		}
		case 3: { // folder keyword
			// The result is always prefixed with "/", even when the bucket name is empty.
			secondLine = "/" + CursorUtils.getString(cursor, "bucket_display_name");
			break;
		}
		
		default: {
			if (mediaType == 2) {
				secondLine = CursorUtils.getString(cursor, "artist") + " - " + CursorUtils.getString(cursor, "album");
			} else if (mediaType == 3) {
				long bookmark = CursorUtils.getLong(cursor, "bookmark");
				long duration = CursorUtils.getLong(cursor, "duration");
				if (duration > 0) {
					// Shows playback position against length, e.g. "0:01:05 / 1:30:00". A zero
					// bookmark prints as "00:00:00", and a zero duration leaves the line empty so
					// the date fallback below applies.
					secondLine = getHourMinuteSecondsString(bookmark) + " / " + getHourMinuteSecondsString(duration);
				}
			}
			
			if (StringUtils.isEmpty(secondLine)) {
				long creationDate = CursorUtils.getLong(cursor, "datetaken");
				if (creationDate == 0) {
					// date_added is multiplied by 1000 so that it is on the same millisecond scale
					// as datetaken before it is wrapped in a Date.
					creationDate = CursorUtils.getLong(cursor, "date_added") * 1000;
				}
				Date creationDateAsDate = new Date(creationDate);
				secondLine = DateFormat.getDateFormat(context).format(creationDateAsDate) + " " + DateFormat.getTimeFormat(context).format(creationDateAsDate);				
			}
			
			break;
        }}
        
        return secondLine;
	}
	
	/**
	 * True for keyword types 2 and 3, and otherwise only for media type 2, which is the branch
	 * that builds an artist-album line.
	 */
	public static boolean canHighlightSecondLineForSearchResult(Cursor cursor) {
		boolean result = false;
		int keywordType = CursorUtils.getInt(cursor, "keyword_type");
        switch(keywordType) {
        case 2: {
        	result = true;
			break;
		}
		
		case 3: {
        	result = true;
			break;
		}
		
		default: {
			int mediaType = CursorUtils.getInt(cursor, "media_type");
			if (mediaType == 2) {
				result = true;
			}
			break;
        }}
        
        return result;
	}
	
	/**
	 * Hours are not wrapped at 24. For example, 3,723,000 ms gives 1 hour, (123,000)/60,000 = 2
	 * minutes and 3,000/1,000 = 3 seconds, so the result is "1:02:03".
	 */
	public static String getHourMinuteSecondsString(long miliseconds) {
		if (miliseconds == 0) return "00:00:00";

		long hours = miliseconds/1000/60/60;
		long minutes = (miliseconds % (1000*60*60))/1000/60;
		long seconds = ((miliseconds % (1000*60*60)) % (1000*60))/1000;

		return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
	}}
