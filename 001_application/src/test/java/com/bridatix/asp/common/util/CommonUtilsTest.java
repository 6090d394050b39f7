/*
 * Unit checks for three helpers, run under Robolectric for Android's cursor class. They cover
 * IntVector's sorted-unique and plain modes, CursorUtils' defaults for absent columns, and
 * FileTypeHelper's extension-based document and MIME type checks.
 */
package com.bridatix.asp.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    @Test
    public void intVectorKeepsSortedUniqueValuesAndRemovesByValue() {
        // With these flags the vector keeps values sorted and drops duplicates, so inserting 7, 3,
        // 9, 3, 1, 7 leaves 1, 3, 7, 9.
        IntVector rows = new IntVector(2, 2, true, true);
        for (int row : new int[] {7, 3, 9, 3, 1, 7}) {
            rows.insert(row);
        }
        assertArrayEquals(new int[] {1, 3, 7, 9}, rows.toArray());
        rows.remove(1); // the value 1, not the element at index 1
        assertArrayEquals(new int[] {3, 7, 9}, rows.toArray());
        // find returns the index of a value, so in 3, 7, 9 the value 7 is at 1; an absent value
        // gives a negative number.
        assertEquals(1, rows.find(7));
        assertTrue(rows.find(4) < 0);

        // The copy starts as 3, 7, 9, and removing 7 from it leaves 3, 9. Removing those values
        // from rows then leaves only 7, which also shows the copy's change did not touch the
        // original.
        IntVector gone = new IntVector(rows);
        gone.remove(7);
        rows.remove(gone);
        assertArrayEquals(new int[] {7}, rows.toArray());

        // With both flags false, the vector keeps insertion order and duplicates.
        IntVector plain = new IntVector(2, 2, false, false);
        plain.insert(5);
        plain.insert(2);
        plain.insert(5);
        assertArrayEquals(new int[] {5, 2, 5}, plain.toArray());
    }

    @Test
    public void cursorUtilsGivesDefaultsForMissingColumnsUnlessAskedToThrow() {
        MatrixCursor cursor = new MatrixCursor(new String[] {"device_id", "title"});
        cursor.addRow(new Object[] {4, "a"});
        // The cursor must be on its row before any column is read.
        cursor.moveToFirst();
        assertEquals(4, CursorUtils.getInt(cursor, "device_id"));
        // An absent column reads as its type's default: 0, 0L, null and false, and isNull reports
        // true.
        assertEquals(0, CursorUtils.getInt(cursor, "missing"));
        assertEquals(0L, CursorUtils.getLong(cursor, "missing"));
        assertNull(CursorUtils.getString(cursor, "missing"));
        assertFalse(CursorUtils.getBoolean(cursor, "missing"));
        assertTrue(CursorUtils.isNull(cursor, "missing"));
        try {
            // The OrThrow variant instead rejects the absent column with IllegalArgumentException;
            // fail() catches a silent return.
            CursorUtils.getIntOrThrow(cursor, "missing");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void fileTypeHelperRecognisesDocumentTypesByExtension() {
        // Extensions match regardless of case, as DOCX here and PDF below show.
        assertTrue(FileTypeHelper.isAspDocumentOfType(FileTypeHelper.DocumentType.MS_WORD, "Report.DOCX"));
        assertTrue(FileTypeHelper.isAspDocumentOfType(FileTypeHelper.DocumentType.MS_EXCEL, "sheet.xls"));
        assertFalse(FileTypeHelper.isAspDocumentOfType(FileTypeHelper.DocumentType.PDF, "a.doc"));
        assertTrue(FileTypeHelper.isAspDocument("slides.pptx"));
        assertFalse(FileTypeHelper.isAspDocument("notes.txt"));
        // A bare pdf with no dot has no extension, so it is not a document.
        assertFalse(FileTypeHelper.isAspDocument("pdf"));
        assertTrue(FileTypeHelper.getAspDocumentExtensions().contains("pdf"));
        assertEquals("application/pdf", FileTypeHelper.getMimeTypeForFile("a.PDF", null));
        // With no extension, the given default comes back, here the empty string.
        assertEquals("", FileTypeHelper.getMimeTypeForFile("no_extension", ""));
    }
}
