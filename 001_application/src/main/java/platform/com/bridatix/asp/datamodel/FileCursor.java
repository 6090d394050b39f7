package platform.com.bridatix.asp.datamodel;

import android.database.MatrixCursor;
import android.provider.OpenableColumns;

import java.io.File;

/**
 * One row describing a file that the provider serves: its name and size.
 */
public class FileCursor extends MatrixCursor {
    private static final String[] COLUMNS = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    public FileCursor(File file) {
        super(COLUMNS, 1);
        // The size is the file's length at construction. File.length() gives 0 for a file that
        // does not exist.
        addRow(new Object[] {file.getName(), file.length()});
    }
}
