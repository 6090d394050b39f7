/*
 * Splits a '|'-separated search filter into trimmed tokens and escapes '%', '_' and '\' with a
 * leading backslash, as used in SQL LIKE patterns. When allowSingleQuote is true it also doubles
 * each single quote. Tokens that end up empty are dropped, and getSearchString returns the
 * remaining array.
 */
package platform.com.bridatix.asp.util;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * The search filter is a string split by '|'.
 */

public class SearchQueryFilter {
	private final String[] rawFilter;

	private static final String DELIMITER = "\\|";
	
	public static int entire = 0;
	public static int albumId = 1;
	public static int artist = 2;
	public static int song = 3;
	public static int title = 4;
	

	public SearchQueryFilter(String filter, boolean allowSingleQuote) {
		ArrayList<String> al = new ArrayList<String>();
		if (StringUtils.isNotEmpty(filter)) {
			String[] tokens = filter.split(DELIMITER);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < tokens.length; ++i) {
				sb.delete(0, sb.length());
				String token = tokens[i].trim();
				for (int j = 0; j < token.length(); ++j) {
					char c = token.charAt(j);
					if (c == '%' || c == '\\' || c == '_') {
						sb.append('\\');
					} else if (c == '\'' && allowSingleQuote) {
						sb.append('\'');
					}
					sb.append(c);
				}
				// Blank tokens are skipped here, so "a| |%b" yields exactly two entries: "a" and
				// "\%b".
				if (sb.length() > 0) {
					al.add(sb.toString());
				}
			}
		}

		rawFilter = al.toArray(new String[al.size()]);
	}

	public String[] getSearchString() {
		return rawFilter;
	}
}
