/*
 * Sort choices for file lists, each paired with an ORDER BY string for a content-provider cursor
 * query, using column names such as _size and mime_type with an optional DESC suffix. A static
 * lookup maps such a string back to its constant, and DATE_MODIFIED_DESC is the default.
 */
package com.bridatix.asp.common.datamodel;

public enum ASPFileSortType {
    DATE_MODIFIED_ASC("last_modified"),
    DATE_MODIFIED_DESC("last_modified DESC"),
    SIZE_ASC("_size"),
    SIZE_DESC("_size DESC"),
    NAME_ASC("_display_name"),
    NAME_DESC("_display_name DESC"),
    TYPE_ASC("mime_type"),
    TYPE_DESC("mime_type DESC"),
    /**
     * Duration sorts have no cursor order, so getCursorSortOrder returns null for them and the
     * reverse lookup never yields them.
     */
    DURATION_ASC(null),
    DURATION_DESC(null);

    private final String cursorSortOrder;

    private ASPFileSortType(final String cursorSortOrder) {
        this.cursorSortOrder = cursorSortOrder;
    }


    public String getCursorSortOrder() {
        return cursorSortOrder;
    }

    public static ASPFileSortType getSortTypeFromCursorSortOrder(final String cursorSortOrder) {
        if (cursorSortOrder == null) {
            return null;
        }

        for (final ASPFileSortType fileSortType : values()) {
            // Matching ignores case, so "_size desc" gives SIZE_DESC; an unknown string gives
            // null.
            if (cursorSortOrder.equalsIgnoreCase(fileSortType.cursorSortOrder)) {
                return fileSortType;
            }
        }

        return null;
    }

    public static ASPFileSortType getDefaultSortType() {
        return DATE_MODIFIED_DESC;
    }
}
