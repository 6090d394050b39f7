/*
 * Backs an Android cursor with a loaded file browser for one folder on one device. Setup resolves
 * the device's file provider, parses the sort string and acquires a browser reference from
 * ASPFileBrowserManager; close() hands that reference back. Moving to a row outside the current
 * CursorWindow calls fillWindow for the new position. The protected helpers turn an ASPFile into
 * column values (localized name, MIME type, flags, icon id) and write them to the window, storing
 * null for missing values.
 */
package platform.com.bridatix.asp.datamodel;

import android.content.Context;
import android.content.res.Resources;
import android.database.AbstractWindowedCursor;
import android.database.CursorWindow;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileProvider;
import com.bridatix.asp.common.datamodel.ASPFileSortType;
import com.bridatix.asp.common.datamodel.ASPFileSpecialType;
import com.bridatix.asp.common.util.FileTypeHelper;
import com.samsung.android.slinkcloud.R;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

import platform.com.bridatix.asp.datamodel.filebrowser.ASPFileBrowserManager;
import platform.com.bridatix.asp.datamodel.filebrowser.ASPFileProviderFactory;
import platform.com.bridatix.asp.datamodel.filebrowser.CachedFileProvider;

import uicommon.com.bridatix.asp.util.Log;

public abstract class BaseASPFileBrowserCrossProcessCursor extends AbstractWindowedCursor {
  private static final boolean ALLOW_PC_ROOT_IN_MYFILES2 = true;

  protected long mDeviceId;
  protected ASPFileProvider mProvider;
  protected String mRemoteFolderId;
  protected ASPFileSortType mSortType;
  protected String mFilter;
  protected Resources mResources;

  /**
   * Only the first selection argument is kept; close() adds it to the selection to build the key
   * used to release the browser.
   */
  protected String mFirstArg = null;
  protected String mSelection;

  // mFileBrowserRef == a unique token to maintain the uniqueness of the specific file browser.
  protected ASPFileBrowserManager.ASPFileBrowserReference mFileBrowserRef;

  // This is set to true iff this Cursor adds a ref on this FileBrowserCursor
  protected boolean mReleaseRefOnClose = false;

  // Multi (chained) sorting techniques
  protected boolean mMultiSort = false;
  /**
   * Holds the whole comma-separated sort request only when it names more than one column,
   * otherwise null, and is passed to the manager when the browser is loaded.
   */
  protected String mStrOriginalSortRequest = null;

  /**
   * Delegates with isFileList2 false and no selection, so the provider is never switched to
   * non-blocking mode on this path.
   */
  protected BaseASPFileBrowserCrossProcessCursor(final Context context, final long deviceId, final String remoteFolderId, final String sortType, final String filter) throws InterruptedException, IOException {
    initFinalVariables(context, deviceId, remoteFolderId, sortType, filter, false, null, null);
  }

  protected BaseASPFileBrowserCrossProcessCursor(final Context context, final long deviceId, final String remoteFolderId,
                                                 final String sortType, final String filter, final boolean isFileList2, final String selection, final String[] selectionArgs) throws InterruptedException, IOException {
    initFinalVariables(context, deviceId, remoteFolderId, sortType, filter, isFileList2, selection, selectionArgs);
  }

  protected void initFinalVariables(final Context context, final long deviceId, final String remoteFolderId,
                                    final String sortType, final String filter, final boolean isFileList2, final String selection, final String[] selectionArgs) throws InterruptedException, IOException {
    mResources = context.getResources();
    mDeviceId = deviceId;
    mRemoteFolderId = remoteFolderId;
    DeviceSLPF device = DataModelSLPF.getInstance().getDeviceById(deviceId);
    mProvider = ASPFileProviderFactory.getFileProviderForDevice(context, device);
    // Must run before getLoadedFileBrowser3, which receives the mStrOriginalSortRequest this call
    // sets.
    checkMultiSortOption(sortType);
    mSortType = getASPFileSortType(sortType);
    mFilter = filter;
    mSelection = selection;
    if (selectionArgs != null && selectionArgs.length > 0)
      mFirstArg = selectionArgs[0];

    try {
      // Only the file-list-2 path with a cached provider switches the provider to non-blocking
      // browsing; other providers are used as they are.
      if (isFileList2 && mProvider instanceof CachedFileProvider) {
        CachedFileProvider newProvider = (CachedFileProvider) mProvider;
        newProvider.setNonBlockingBrowser();
      }

      mFileBrowserRef = ASPFileBrowserManager.getInstance().
              getLoadedFileBrowser3(mProvider, remoteFolderId, mSortType, filter, isFileList2, selection, selectionArgs, mStrOriginalSortRequest);
      // Set only after the browser reference is obtained; if loading throws, the flag stays false
      // and close() releases nothing.
      mReleaseRefOnClose = true;
    } catch (InterruptedException e) {
      throw e;
    } catch (IOException e) {
      throw e;
    }
  }

  /**
   * Checks the value of sortStr and determines if it is multi-value.
   *
   * @return true if sortStr is a multi-value sort
   */
  protected boolean checkMultiSortOption(final String sortStr) {
    boolean isMultiSort = true;
    // StringUtils.split returns null for a null input, so a missing sort string counts as a single
    // sort. "name ASC,date DESC" splits into two parts and is treated as a multi-sort.
    String[] multiSort = StringUtils.split(sortStr, ',');
    if (multiSort != null && multiSort.length > 1) {
      mStrOriginalSortRequest = sortStr;
      Log.i("CFB", "Cursor: mStrOriginalSortRequest=" + mStrOriginalSortRequest);
      mMultiSort = true;
    } else {
      mStrOriginalSortRequest = null;
      isMultiSort = false;
    }
    return isMultiSort;
  }

  /**
   * Returns the ASPFileSortType represented by the passed-in sortStr. If sortStr represents a multi-column sort,
   * This function returns the sort based upon the first column only.
   */
  protected static ASPFileSortType getASPFileSortType(final String sortStr) {
    ASPFileSortType sortType = null;

    if (StringUtils.isEmpty(sortStr)) {
      sortType = ASPFileSortType.DATE_MODIFIED_DESC;
    } else {
      // Is it a multi-sort value, if so, just use the first one.
      String strTemp = sortStr;
      String[] strs = StringUtils.split(sortStr, ',');
      // strs cannot be null here because empty and null inputs took the branch above.
      if (strs.length > 1) {
        strTemp = strs[0];
      }

      // An unrecognized column string gives null, which then falls back to the same
      // DATE_MODIFIED_DESC default as an empty input.
      sortType = ASPFileSortType.getSortTypeFromCursorSortOrder(strTemp);
      if (sortType == null) {
        sortType = ASPFileSortType.DATE_MODIFIED_DESC;
      }
    }

    return sortType;
  }

  @Override
  public boolean onMove(final int oldPosition, final int newPosition) {
    // Refills only when the target lies outside [start, start + numRows). With start 0 and 50
    // rows, position 49 is served from the window and position 50 triggers fillWindow.
    if ((mWindow == null) || (newPosition < mWindow.getStartPosition()) ||
            (newPosition >= (mWindow.getStartPosition() + mWindow.getNumRows()))) {
      fillWindow(newPosition, mWindow);
    }

    return true;
  }

  protected boolean addStringToWindow(final String value, final int rowNum, final int idx) {
    // A null value becomes a SQL NULL cell; the CursorWindow put result is returned unchanged.
    return (value != null) ? mWindow.putString(value, rowNum, idx) : mWindow.putNull(rowNum, idx);
  }

  protected boolean addLongToWindow(final Long value, final int rowNum, final int idx) {
    return (value != null) ? mWindow.putLong(value, rowNum, idx) : mWindow.putNull(rowNum, idx);
  }

  protected ASPFileSpecialType getFileSpecialType(final ASPFile asp) {
    ASPFileSpecialType out = null;
    if (asp != null) {
      final String specialTypeName = asp.getSpecialDirectoryType();
      if (StringUtils.isNotEmpty(specialTypeName)) {
        try {
          // valueOf throws on a name that is not an enum constant; the exception is swallowed and
          // the method returns null.
          out = ASPFileSpecialType.valueOf(specialTypeName);
        } catch (Exception e) {
        }
      }
    }
    return out;
  }

  protected String getStorageGatewayId(final ASPFile asp) throws FileNotFoundException {
    String out = null;
    if (asp != null) {
      out = mProvider.getStorageGatewayFileId(asp);
    }
    return out;
  }

  protected Long getHomeSyncFlags(final ASPFile asp) {
    Long out = null;
    if (asp != null) {
      // Secure is checked first, so a file that is both secure and personal reports 1. A null file
      // gives null rather than 0.
      if (asp.isSecure()) {
        out = 1l;
      } else if (asp.isPersonal()) {
        out = 2l;
      } else {
        out = 0l;
      }
    }
    return out;
  }

  protected String getLocalizedFileName(final ASPFile asp) {
    return getLocalizedFileName(asp, getFileSpecialType(asp));
  }

  protected String getLocalizedFileName(final ASPFile asp, final ASPFileSpecialType fileSpecialType) {
    String out = null;
    if (asp != null) {
      out = asp.getName();

      // Only the five special types listed get a resource string; any other special type keeps the
      // file's own name.
      if (fileSpecialType != null) {
        int resId = -1;

        switch (fileSpecialType) {
          case EXTERNAL_STORAGE:
            resId = R.string.file_sdcard_root;
            break;
          case INTERNAL_STORAGE:
            resId = R.string.file_device_root;
            break;
          case HOMESYNC_PERSONAL:
            resId = R.string.homesync_others_personal;
            break;
          case HOMESYNC_PRIVATE:
            resId = R.string.homesync_others_encrypted;
            break;
          case HOMESYNC_SHARED:
            resId = R.string.homesync_others_shared;
            break;
        }

        if (resId != -1) {
          out = mResources.getString(resId);
        }
      }
    }
    return out;
  }

  protected Long getCannedIconIdForFile(final ASPFile asp) {
    return getCannedIconIdForFile(asp, getFileSpecialType(asp));
  }

  /**
   * The same icon id is returned for external, internal and private HomeSync types; every other
   * type, and a null file, gives null.
   */
  protected Long getCannedIconIdForFile(final ASPFile asp, final ASPFileSpecialType fileSpecialType) {
    Long out = null;
    if ((asp != null) && (fileSpecialType != null)) {
      switch (fileSpecialType) {
        case EXTERNAL_STORAGE:
          out = 2130837777L;
          break;
        case INTERNAL_STORAGE:
          out = 2130837777L;
          break;
        case HOMESYNC_PRIVATE:
          out = 2130837777L;
          break;
      }
    }
    return out;
  }

  protected String getMimeTypeForFile(final ASPFile asp) {
    // Directories get the fixed document-directory MIME type; files take the type FileTypeHelper
    // derives from the name.
    return ((asp != null) ? (asp.isDirectory() ? "vnd.android.document/directory" : FileTypeHelper.getMimeTypeForFile(
            asp.getName(), null)) : null);
  }

  @Override
  public void close() {
    super.close();
    // The flag is cleared before releasing, so a second close() does not release the browser
    // again.
    if (mReleaseRefOnClose) {
      mReleaseRefOnClose = false;

      String strSelection = mSelection;
      // Rebuilds the selection key as the selection and the first argument joined by "&", e.g.
      // "folder=?" and "42" give "folder=?&42".
      if (mFirstArg != null)
        strSelection = strSelection + "&" + mFirstArg;

      ASPFileBrowserManager.getInstance().releaseLoadedFileBrowser(mFileBrowserRef, mDeviceId, mRemoteFolderId, mSortType, mFilter, strSelection);
      mFileBrowserRef = null;
    }
  }

  /**
   * Reuses the existing window after clearing it, and creates one only on the first fill.
   */
  protected void clearOrCreateWindow2(final String name) {
    if (mWindow == null) {
      mWindow = new CursorWindow(name);
    } else {
      mWindow.clear();
    }
  }

}
