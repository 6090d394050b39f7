package uicommon.com.bridatix.asp;

import com.bridatix.asp.common.datamodel.ASPFileSortType;

import platform.com.bridatix.asp.util.Common;

/**
 * Sort orders as the file lists query them and as a device asks another for a file listing
 * ("sort=" names an ASPFileSortType; the serving side turns it into a Common.SORT_* value).
 */
public class SortHelper {

	/** ORDER BY for a list by file type, then name. */
	public static final String fileTypeSortClause = "mime_type COLLATE LOCALIZED, _display_name COLLATE LOCALIZED, _id";

	private static final SortHelper INSTANCE = new SortHelper();

	public static SortHelper getInstance() {
		return INSTANCE;
	}

	/** The request's sort text for the sort type; null for none. */
	public String getStringFromSortType(ASPFileSortType sortType) {
		// name() and valueOf() are inverses: NAME_ASC goes out as "NAME_ASC" and comes back as
		// SORT_FILENAME_ASCENDING.
		return sortType == null ? null : sortType.name();
	}

	/** The Common.SORT_* value for a request's sort text; SORT_NATURAL for none or an unknown one. */
	public int getSortIntFromString(String sort) {
		ASPFileSortType sortType;
		try {
			// valueOf is case-sensitive and throws on unknown text, so "name_asc" falls to
			// SORT_NATURAL.
			sortType = sort == null ? null : ASPFileSortType.valueOf(sort);
		} catch (IllegalArgumentException e) {
			sortType = null;
		}
		if (sortType == null) {
			return Common.SORT_NATURAL;
		}
		switch (sortType) {
			case DATE_MODIFIED_ASC:
				return Common.SORT_DATEMODIFIED_ASCENDING;
			case DATE_MODIFIED_DESC:
				return Common.SORT_DATEMODIFIED_DESCENDING;
			case SIZE_ASC:
				return Common.SORT_SIZE_ASCENDING;
			case SIZE_DESC:
				return Common.SORT_SIZE_DESCENDING;
			case NAME_ASC:
				return Common.SORT_FILENAME_ASCENDING;
			case NAME_DESC:
				return Common.SORT_FILENAME_DESCENDING;
			case DURATION_ASC:
				return Common.SORT_DURATION_ASCENDING;
			case DURATION_DESC:
				return Common.SORT_DURATION_DESCENDING;
			// Also catches any ASPFileSortType constant added later without a case here.
			default:
				// Common has no descending type sort
				return Common.SORT_TYPE_ASCENDING;
		}
	}
}
