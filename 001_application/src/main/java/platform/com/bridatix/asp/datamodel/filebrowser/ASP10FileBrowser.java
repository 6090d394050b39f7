/*
 * Pages a remote device's directory listing into a local cache in windows of up to 100 entries,
 * fetched by JSON GET requests, and handles selection and deletion over those entries. init resets
 * state under stateLock and loads the first window, and getFile loads further windows on demand,
 * each request resuming after the name of the last cached entry. Each response updates the shared
 * count, directory revision, absolute path and parent entry; a revision change after the first
 * window destroys the browser and invalidates observers. Deletion posts the selected names, or the
 * unselected ones when more than half are selected, and then notifies the registered
 * DataSetObservers. Those observers also hear of completed transfers through a local broadcast
 * receiver.
 */
package platform.com.bridatix.asp.datamodel.filebrowser;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPFileException;
import com.bridatix.asp.common.datamodel.ASPFileSelectionHelper;
import com.bridatix.asp.common.datamodel.ASPFileSortType;
import com.bridatix.asp.common.datamodel.ASPFileSpecialType;
import com.bridatix.asp.common.util.AspLogLevels;
import com.samsung.android.sdk.slinkcloud.CloudGatewayDevicePhysicalType;
import com.samsung.android.slinkcloud.R;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import platform.com.bridatix.asp.datamodel.DeviceSLPF;
import platform.com.bridatix.asp.datamodel.call.GetASP10FileBrowserErrorCodeCallHandler;
import platform.com.bridatix.asp.datamodel.filebrowser.ASP10File.ASP10FileSystemType;
import platform.com.bridatix.asp.framework.IASPApplication2;
import platform.com.bridatix.asp.framework.ServiceLocatorSLPF;
import platform.com.bridatix.asp.util.AspCommonUtils;

import uicommon.com.bridatix.asp.SortHelper;
import uicommon.com.bridatix.asp.util.Log;
import uicommon.com.bridatix.asp.util.WeakReferencingBroadcastReceiver;

public class ASP10FileBrowser implements ASPFileBrowser<ASP10File> {
	private static final String TAG = "mfl_ASP10FileBrowser";
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_GENERAL;

	/**
	 * Sent as maxItems on each request, and used by getFile to estimate how many windows it takes
	 * to reach a requested index.
	 */
	private static final int BATCH_SIZE = 100;

	/**
	 * When true and the sort is by name, init builds a collator, and checkAlphaSortCurrentLocale
	 * re-sorts the cache locally once it is fully loaded.
	 */
	private boolean applyFileSortAfterFullyLoaded;

	/**
	 * Entries in server order as windows arrive. The last entry's name is where the next request
	 * resumes, and cache positions are the indexes used by the selection helper.
	 */
	private final List<ASP10File> fileCache = new ArrayList<>();
	private final DeviceSLPF device;
	private ASPFileSortType fileSortType;
	private String filter;

	/**
	 * Use {@link #stateLock} to access the {@link #fileCache}'s count,
	 * selectionHelper, dirRevision, currentDir, and destroyed fields.
	 */
	private final Lock stateLock = new ReentrantLock();

	private final Context context;

	private ASP10FileBrowserBroadcastReceiver changeBroadcastReceiver;

	/**
	 * Entry total reported by the server, lowered by one when the parent is counted. getFile and
	 * addToFileListJson treat it as the valid index range.
	 */
	private int count;

	/**
	 * Updated in place by every window with the server's uri, name, special type and parent.
	 */
	private ASP10File currentDirectory;
	private ASP10File parentDirectory;

	private final Set<DataSetObserver> dataSetObservers = new HashSet<>();
	/**
	 * Revision adopted from the first window. A later window with a different value means the
	 * listing changed under the cache.
	 */
	private long dirRevision;
	private boolean destroyed;
	private ASPFileSelectionHelper selectionHelper;
	/**
	 * True only while init loads its first window, so that window's revision is adopted instead of
	 * compared.
	 */
	private boolean initializing = false;
	/**
	 * Null until a window arrives. The server's root yields "" before the PC or SPC prefix is
	 * added.
	 */
	private String currentDirectoryAbsolutePath;

	/**
	 * Non-null only when init enabled after-load name sorting. Each new entry then gets a
	 * collation key from it.
	 */
	private Collator collator;

	private static final String MYCOMPUTER = "mycomputer";

	/**
	 * Orders directories before files. Among entries of the same kind, those with a special type
	 * come first and two special ones compare equal; the rest compare by collation key, and a
	 * missing key sorts first. For example, a directory "b" precedes a file "a", and with
	 * SECONDARY strength "Readme" and "readme" compare equal.
	 */
	static private int compareFileCollation(ASP10File lhs, ASP10File rhs) {
		int result = -1;

		// directories first, then sort by name
		boolean lIsDir = lhs.isDirectory();
		boolean rIsDir = rhs.isDirectory();
		if (lIsDir && !rIsDir) {
			result = -1;
		} else if (!lIsDir && rIsDir) {
			result = 1;
		} else {
			ASPFileSpecialType leftSpecialType = lhs.getSpecialType();
			ASPFileSpecialType rightSpecialType = rhs.getSpecialType();
			if (leftSpecialType != null && rightSpecialType != null) {
				result = 0;
			} else if (leftSpecialType != null) {
				//already have result == -1
			} else if (rightSpecialType != null) {
				result = 1;
			} else {
				CollationKey l = lhs.getCollationKey();
				CollationKey r = rhs.getCollationKey();

				if (l == null && r == null) {
					result = 0;
				} else if (l == null) { //R not null
					result = -1; //null sorts to the top
				} else if (r == null) { //L not null
					result = 1;
				} else {
					result = l.compareTo(r);
				}
			}
		}
		return result;
	}

	final private static Comparator<ASP10File> NAME_ASC_COMPARATOR = new Comparator<ASP10File>() {
		@Override
		public int compare(ASP10File lhs, ASP10File rhs) {
			return compareFileCollation(lhs, rhs);
		}
	};

	/**
	 * Swapping the arguments reverses every rule, so directories and special entries also end up
	 * after the others, not just names in reverse.
	 */
	final private static Comparator<ASP10File> NAME_DESC_COMPARATOR = new Comparator<ASP10File>() {
		@Override
		public int compare(ASP10File lhs, ASP10File rhs) {
			// reverse order from name_asc_comparator
			return compareFileCollation(rhs, lhs);
		}
	};

	public ASP10FileBrowser(final DeviceSLPF device, final Context context) {
		this.device = device;
		this.context = context;
	}

	/**
	 * Reverses getStorageGatewayFileId. It decodes URL-safe Base64 and splits at the first "::"
	 * into file system type and uri; an unknown type prefix falls back to ASP_DEVICE, and with no
	 * separator only the uri is set. For example, "ASP_DEVICE::abc" gives type ASP_DEVICE and uri
	 * "abc". "ROOT" maps to the mycomputer uri, except on SPC devices, where it returns null, as
	 * an empty id also does.
	 */
	public static ASP10File getFileFromStorageGatewayId(DeviceSLPF device, String storageGatewayId) {

		ASP10File ret = null;

		if (!StringUtils.isEmpty(storageGatewayId)) {
			String decodedId;
			if ("ROOT".equals(storageGatewayId)) {
				if (device.getDevicePhysicalType() == CloudGatewayDevicePhysicalType.SPC) {
					return ret;
				}
				decodedId = MYCOMPUTER;
			} else {
				decodedId = new String(Base64.decode(storageGatewayId, Base64.URL_SAFE | Base64.NO_WRAP));
			}
			int parsePos = decodedId.indexOf("::");
			ret = new ASP10File();
			if (parsePos >= 0) {
				ASP10FileSystemType fileSystemType = null;
				try {
					fileSystemType = ASP10FileSystemType.valueOf(decodedId.substring(0, parsePos));

				} catch (Exception ignored) {
					fileSystemType = ASP10FileSystemType.ASP_DEVICE;
				}
				ret.setFileSystemType(fileSystemType);
				ret.setUri(decodedId.substring(parsePos + 2));
			} else {
				ret.setUri(decodedId);
			}
		}
		return ret;
	}

	/**
	 * Builds "TYPE::uri", with a missing type defaulting to ASP_DEVICE, and encodes it as
	 * unwrapped URL-safe Base64 so it round-trips through getFileFromStorageGatewayId.
	 */
	public static String getStorageGatewayFileId(ASP10File file) {
		ASP10FileSystemType fileSystemType = file.getFileSystemType();
		if (fileSystemType == null) {
			fileSystemType = ASP10FileSystemType.ASP_DEVICE;
		}
		String encodeString = fileSystemType.toString() + "::" + file.getUri();
		return Base64.encodeToString(encodeString.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
	}

	public void setApplyFileSortAfterLoad(boolean applyFileSortAfterLoad) {
		applyFileSortAfterFullyLoaded = applyFileSortAfterLoad;
	}

	/**
	 * Blocking call to retrieve the first window (or initialize the root).
	 *
	 * @param directory Directory to get files, null to use the root
	 * @param fileSortType For the directory
	 * @param filter will be applied to file names
	 * @param forceReload not used
	 * @throws InterruptedException If interrupted while blocking
	 * @throws IOException on failure to load
	 */
	@Override
	public void init(ASP10File directory, ASPFileSortType fileSortType, String filter, boolean forceReload) throws InterruptedException, IOException {
		// The lock is held across the whole reset and first load, so the window loading in getFile
		// and deleteSelectedFiles waits until the new directory's state is consistent.
		stateLock.lockInterruptibly();
		try {

			// A null directory becomes a root placeholder with no uri. On SPC devices it is marked
			// HOMESYNC_FAKE_ROOT, so getNextWindow builds the bucket entries locally instead of
			// querying.
			if (directory == null) {
				directory = new ASP10File();
				directory.setDirectory(true);
				parentDirectory = null;

				if (device.getDevicePhysicalType() == CloudGatewayDevicePhysicalType.SPC) {
					directory.setFileSystemType(ASP10FileSystemType.HOMESYNC_FAKE_ROOT);
				}

			} else {
				parentDirectory = directory.getParentDir();
			}
			currentDirectory = directory;
			this.fileSortType = fileSortType;
			this.filter = filter;
			// Clearing matters because getNextWindow resumes after the last cached name; a stale
			// entry would make the first request start mid-listing.
			fileCache.clear();

			if (applyFileSortAfterFullyLoaded && isAlphaSort()) {
				collator = Collator.getInstance(Locale.getDefault());
				collator.setStrength(Collator.SECONDARY); //case insensitive
			} else {
				collator = null;
			}
			currentDirectoryAbsolutePath = null;
			destroyed = false;
			selectionHelper = null;
			// The next window creates a fresh selection helper sized to the new count.
			dirRevision = 0;
			initializing = true;
			getNextWindow();
			initializing = false;
			// Registered once and kept across later init calls until destroy unregisters it.
			if (changeBroadcastReceiver == null) {
				//We want to be notified when the files are transfered
				changeBroadcastReceiver = new ASP10FileBrowserBroadcastReceiver(this);
				IntentFilter intentFilter = new IntentFilter(
						"com.bridatix.asp.filetransfer.FileTransferManager.TRANSFER_COMPLETED");
				LocalBroadcastManager.getInstance(context).registerReceiver(changeBroadcastReceiver, intentFilter);
			}
		} finally {
			stateLock.unlock();
		}
	}

	/**
	 * Builds three directory entries, pairing each file system type by index with a special type,
	 * and names them with getHomeSyncBucketPath. No request is made. count is set to match, and
	 * parentDirectory is cleared because this list is the top level; no selection helper is
	 * created here.
	 */
	private void initializeFakeHomeSyncRoot() {
		fileCache.clear();
		ASP10FileSystemType[] fileSystems = new ASP10FileSystemType[]{
				ASP10FileSystemType.ASP_DEVICE,
				ASP10FileSystemType.HOMESYNC_DEVICE_PERSONAL,
				ASP10FileSystemType.HOMESYNC_DEVICE_SECURED
		};

		ASPFileSpecialType[] encodeNames = new ASPFileSpecialType[]{
				ASPFileSpecialType.HOMESYNC_SHARED,
				ASPFileSpecialType.HOMESYNC_PERSONAL,
				ASPFileSpecialType.HOMESYNC_PRIVATE
		};

		for (int i = 0, len = fileSystems.length; i < len; i++) {
			ASP10File temp = new ASP10File();
			temp.setDirectory(true);
			temp.setFileSystemType(fileSystems[i]);
			temp.setName(getHomeSyncBucketPath(fileSystems[i]));
			temp.setParentDir(currentDirectory);
			temp.setSpecialType(encodeNames[i]);
			fileCache.add(temp);
		}

		parentDirectory = null;
		count = fileSystems.length;
	}

	/**
	 * Blocking call to retrieve the next window of files from the ASP 1.0 device.
	 *
	 * @throws InterruptedException If interrupted while loading
	 * @throws IOException on failure to load
	 */
	private void getNextWindow() throws InterruptedException, IOException {
		// Precondition: init must have set currentDirectory.
		if (currentDirectory == null) {
			throw new IllegalStateException("This file browser was never initialized");
		}

		if ((device.getDevicePhysicalType() == CloudGatewayDevicePhysicalType.SPC) && (currentDirectory.getFileSystemType() == ASP10FileSystemType.HOMESYNC_FAKE_ROOT)) {
			initializeFakeHomeSyncRoot();

		} else {

			// The query carries a "_" timestamp to defeat caching, the sort string, an optional
			// URL-encoded search, maxItems and isPersonal. Later windows append fileName: with 100
			// entries cached, the name of entry 99 asks for the batch after it.
			final String dirUri = StringUtils.defaultString(currentDirectory.getUri());
			final String sort = StringUtils.defaultString(SortHelper.getInstance().getStringFromSortType(fileSortType));
			String filter = StringUtils.defaultString(this.filter);
			if (filter.length() > 0) {
				try {
					filter = URLEncoder.encode(filter, "UTF-8");
				} catch (UnsupportedEncodingException ignore) {
				}
			}

			final StringBuffer path = new StringBuffer(getPathRoot() +
					dirUri + "?_=" + System.currentTimeMillis() +
					"&sort=" + sort +
					(StringUtils.isEmpty(filter) ? "" : "&search=" + filter) +
					"&maxItems=" + BATCH_SIZE + "&isPersonal=" + Boolean.toString(currentDirectory.getFileSystemType() == ASP10FileSystemType.HOMESYNC_DEVICE_PERSONAL));

			ASP10File lastFile = null;
			if (!fileCache.isEmpty()) {
				lastFile = fileCache.get(fileCache.size() - 1);
			}
			if (lastFile != null) {
				try {
					path.append("&fileName=" + URLEncoder.encode(lastFile.getName(), "UTF-8"));
				} catch (UnsupportedEncodingException ignore) {
				}
			}
			try {
				final JSONObject json = AspCommonUtils.executeJSONGetRequest(device, path.toString());
				if (LOG_LEVEL.value() <= Log.VERBOSE) {
					Log.v(TAG, "Got json response: " + json);
				}
				if (null != json) {
					// A missing or negative totalCount means failure. checkForErrorCodes may throw
					// a coded ASPFileException first; otherwise an IOException carries the result
					// text. The catch at the end wraps either one in an IOException.
					final int count = json.optInt("totalCount", -1);
					if (count < 0) {
						checkForErrorCodes(json);
						throw new IOException("getNextWindow: result: " + json.optString("result", ""));
					}
					this.count = count;

					final long dirRevision = json.optLong("dirRevision", 0);
					if (initializing) {
						this.dirRevision = dirRevision;
					} else if (dirRevision != this.dirRevision) {
						if (LOG_LEVEL.value() <= Log.DEBUG) {
							Log.d(TAG, "::getNextWindow:Got json response: dirRevision: " + dirRevision + " != " + this.dirRevision);
						}
						destroy();
						for (final DataSetObserver observer : dataSetObservers) {
							observer.onInvalidated();
						}
						return;
					}

					// Created once per init with the server's count. A ".." entry later replaces
					// it with one sized to the reduced count.
					if (selectionHelper == null) {
						selectionHelper = new ASPFileSelectionHelper(count);
					}

					// "path" is required, since getString throws when it is absent. It is either
					// URL-safe Base64 or the literal mycomputer for the root, which yields an
					// empty absolute path.
					final String b64AbsolutePath = json.getString("path");
					if (StringUtils.equals(MYCOMPUTER, b64AbsolutePath)) {
						currentDirectoryAbsolutePath = "";
					} else {
						currentDirectoryAbsolutePath = new String(Base64.decode(b64AbsolutePath, Base64.URL_SAFE), "UTF-8");
					}
					currentDirectory.setUri(b64AbsolutePath);
					// The name is the last path segment. When that is empty, it falls back to the
					// full path with its trailing backslash removed.
					currentDirectory.setName(FilenameUtils.getName(currentDirectoryAbsolutePath));
					if (StringUtils.isEmpty(currentDirectory.getName())) {
						currentDirectory.setName(FilenameUtils.getFullPathNoEndSeparator(currentDirectoryAbsolutePath));
						currentDirectory.setName(StringUtils.removeEnd(currentDirectory.getName(), "\\"));
					}

					ASPFileSpecialType specialType = null;
					String special = json.optString("special");

					// An unrecognised special string leaves specialType null instead of failing
					// the window.
					if (StringUtils.isNotEmpty(special)) {
						try {
							specialType = ASPFileSpecialType.valueOf(special);

						} catch (Exception ignored) {
						}
					}

					currentDirectory.setSpecialType(specialType);


					// PC paths get the localized My PC label and a backslash in front. SPC paths
					// get the bucket name in front, with a "/" inserted only when missing: a
					// personal bucket with "docs" or "/docs" both give "personal/docs".
					if (device.getDevicePhysicalType() == CloudGatewayDevicePhysicalType.PC) {
						currentDirectoryAbsolutePath = getMyPCString() + "\\" + currentDirectoryAbsolutePath;
						if (StringUtils.isEmpty(currentDirectory.getName())) {
							currentDirectory.setName(getMyPCString());
						}

					} else if (device.getDevicePhysicalType() == CloudGatewayDevicePhysicalType.SPC) {
						String bucket = getHomeSyncBucketPath(currentDirectory.getFileSystemType());
						String startingSlash = "/";

						if (StringUtils.startsWith(currentDirectoryAbsolutePath, startingSlash)) {
							startingSlash = "";
						}

						if (StringUtils.isNotEmpty(bucket)) {
							currentDirectoryAbsolutePath = bucket + startingSlash + currentDirectoryAbsolutePath;
						}
					}

					JSONArray fileArray = json.optJSONArray("files");
					if (fileArray == null) {
						// The list may arrive under either key. Both are tried so that either form
						// is read.
						fileArray = json.optJSONArray("file"); //this can happen
					}

					// Kept only for the debug log range below.
					final int fileArrayOriginalLen = fileCache.size();
					for (int i = 0; i < fileArray.length(); ++i) {
						JSONObject cur = fileArray.getJSONObject(i);
						String name = cur.optString("name");
						String uri = cur.optString("uri");

						specialType = null;
						special = cur.optString("special");
						if (StringUtils.isNotEmpty(special)) {
							try {
								specialType = ASPFileSpecialType.valueOf(special);

							} catch (Exception ignored) {
							}
						}

						// A ".." first entry becomes parentDirectory and is not cached. count
						// drops by one and the selection helper is recreated with that count,
						// which clears earlier selections. On PC, a ".." whose uri equals the
						// current one marks the top of a drive, so the parent becomes the
						// mycomputer root with the localized label.
						if (i == 0 && "..".equals(name)) {
							parentDirectory = new ASP10File();
							parentDirectory.setDirectory(true);
							parentDirectory.setUri(uri);
							parentDirectory.setName(name);
							parentDirectory.setSpecialType(specialType);
							if ((device.getDevicePhysicalType() == CloudGatewayDevicePhysicalType.PC)
									&& StringUtils.equals(uri, currentDirectory.getUri())) {
								parentDirectory.setUri(MYCOMPUTER);
								parentDirectory.setName(getMyPCString());
							}
							parentDirectory.setFileSystemType(currentDirectory.getFileSystemType());
							--this.count;
							selectionHelper = new ASPFileSelectionHelper(this.count);
						} else {
							// Without a ".." entry, the count still includes the parent unless searching.
							if (i == 0 && StringUtils.isEmpty(filter) && parentDirectory != null &&
									!ASP10FileSystemType.HOMESYNC_FAKE_ROOT.equals(parentDirectory.getFileSystemType())) {
								--this.count;
							}

							// Each entry inherits the current directory's file system type and
							// becomes its child.
							final ASP10File file = new ASP10File();
							file.setFileSystemType(currentDirectory.getFileSystemType());
							if (cur.optBoolean("isDirectory", false)) {
								file.setDirectory(true);
							}
							file.setParentDir(currentDirectory);
							file.setLength(cur.optLong("fileSize", 0));
							file.setName(name);
							if (collator != null) {
								file.setCollationKey(collator.getCollationKey(name));
							}
							file.setUri(uri);
							// modified arrives in seconds and is stored in milliseconds, so 90
							// becomes 90000.
							file.setLastModified(cur.optLong("modified", 0) * 1000);
							file.setSpecialType(specialType);
							fileCache.add(file);
							if (file.isDirectory()) {
								// Directory flags are keyed by cache position, which is the same
								// index callers select by.
								selectionHelper.setIsDirectory(fileCache.size() - 1);
							}
						}
					}

					// An SPC directory with no server parent gets the fake root as parent, so
					// navigating up returns to the bucket list.
					if ((device.getDevicePhysicalType() == CloudGatewayDevicePhysicalType.SPC) && (parentDirectory == null)) {
						//if were at the root
						parentDirectory = new ASP10File();
						parentDirectory.setFileSystemType(ASP10FileSystemType.HOMESYNC_FAKE_ROOT);
						parentDirectory.setDirectory(true);
					}

					currentDirectory.setParentDir(parentDirectory);

					if (LOG_LEVEL.value() <= Log.DEBUG) {
						Log.d(TAG, "getNextWindow: "
								+ fileArrayOriginalLen + '-' + fileCache.size() + " of " + this.count
								+ ", dir: " + currentDirectory
								+ ", parent: " + parentDirectory
								+ ", sort: " + sort
								+ (lastFile != null ? ", from: " + lastFile.getName() : ""));
					}
					// Sorting only once every entry is cached keeps the last cached name a valid
					// resume point while windows are still loading.
					if (fileCache.size() == getCount()) {
						checkAlphaSortCurrentLocale();
					}
				}
			} catch (final InterruptedIOException iioe) {
				// The interrupt flag is restored before the exception is converted, so callers up
				// the stack still see the thread as interrupted.
				Thread.currentThread().interrupt();
				throw new InterruptedException(iioe.getMessage());
			} catch (final Exception e) {
				throw new IOException("Trouble fetching next ASP10 window", e);
			}

			// Reached only after a successful window, so a failure leaves the code set by
			// checkForErrorCodes in place.
			GetASP10FileBrowserErrorCodeCallHandler.resetErrorCode();
		}
	}

	/**
	 * The secured file system has its own endpoint; every other type uses the files endpoint.
	 */
	protected String getPathRoot() {
		String pathRoot;
		switch (currentDirectory.getFileSystemType()) {
			case HOMESYNC_DEVICE_SECURED:
				pathRoot = "/api/pCloud/device/secured/";
				break;
			default:
				pathRoot = "/api/pCloud/device/files/";
		}
		return pathRoot;
	}

	/**
	 * resultDetail is checked first and maps to error code 2. The listed result values map to code
	 * 1. Any other value returns normally, and the caller throws a plain IOException.
	 */
	private void checkForErrorCodes(JSONObject json) throws ASPFileException {
		String result = json.optString("result", "");
		String resultDetail = json.optString("resultDetail", "");

		//if the resultDetail is set, then it will override the 'result' value
		if (StringUtils.isNotEmpty(resultDetail) && resultDetail.equals("-705343")) {
			GetASP10FileBrowserErrorCodeCallHandler.setErrorCode(2);
			throw new ASPFileException("getNextWindow: result: " + resultDetail, 2);
		}

		if (result.equals("-705342") || result.equals("-405343") || result.equals("-405344")) {
			GetASP10FileBrowserErrorCodeCallHandler.setErrorCode(1);
			throw new ASPFileException("getNextWindow: result: " + result, 1);
		}
	}

	private String getMyPCString() {
		return ServiceLocatorSLPF.get(IASPApplication2.class).getResources().getString(R.string.mycomputer);
	}

	/**
	 * These bucket names serve both as the fake root entry names and as SPC path prefixes. Null or
	 * any other type gives "".
	 */
	private String getHomeSyncBucketPath(ASP10FileSystemType fileSystemType) {
		String result = "";

		if (fileSystemType != null) {
			switch (fileSystemType) {
				case HOMESYNC_DEVICE_SECURED:
					result = "secured";
					break;
				case ASP_DEVICE:
					result = "shared";
					break;
				case HOMESYNC_DEVICE_PERSONAL:
					result = "personal";
					break;
				default:
					result = "";
					break;
			}
		}

		return result;
	}

	@Override
	public void destroy() {
		destroyed = true;
		if (changeBroadcastReceiver != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(changeBroadcastReceiver);
			changeBroadcastReceiver = null;
		}
	}

	@Override
	public ASP10File getCurrentDirectory() {
		return currentDirectory;
	}

	@Override
	public String getCurrentDirectoryAbsolutePath() {
		return currentDirectoryAbsolutePath;
	}

	/**
	 * @return null if currentDirectory is the root
	 */
	@Override
	public ASP10File getParentDirectory() {
		return parentDirectory;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public ASP10File getFile(final int index) throws InterruptedException, IOException {

		ASP10File f = null;

		if (index < getCount()) {
			if (index < fileCache.size()) {
				f = fileCache.get(index);
			} else {
				stateLock.lockInterruptibly();
				int windows = ((index - fileCache.size()) / BATCH_SIZE) + 1;
				if (LOG_LEVEL.value() <= Log.DEBUG) {
					Log.d(TAG, "::getFile: not in cache: " + index + ", " + fileCache.size() + '/' + count + ", windows: " + windows);
				}

				int cnt = 0;
				try {
					do {
						// The cache is rechecked on each pass because another thread may have
						// loaded windows while this one waited for the lock.
						if (index < fileCache.size()) {
							return fileCache.get(index);
						}
						if (destroyed) {
							throw new InterruptedException("ASP10FileBrowser destroyed");
						}
						getNextWindow();
					} while (++cnt <= windows);
					if (LOG_LEVEL.value() <= Log.DEBUG) {
						Log.d(TAG, "::getFile: file doesn't exist! " + index + ", " + fileCache.size() + '/' + count);
					}
				} finally {
					stateLock.unlock();
				}
			}
		}

		return f;
	}

	private boolean isAlphaSort() {
		return (fileSortType == ASPFileSortType.NAME_ASC) || (fileSortType == ASPFileSortType.NAME_DESC);
	}

	/**
	 * Re-sorts the whole cache in place with the comparator matching the sort direction.
	 */
	private void checkAlphaSortCurrentLocale() {
		if (applyFileSortAfterFullyLoaded && this.isAlphaSort()) {
			Comparator<ASP10File> comp;
			if (fileSortType == ASPFileSortType.NAME_ASC) {
				comp = NAME_ASC_COMPARATOR;
			} else {
				comp = NAME_DESC_COMPARATOR;
			}
			Collections.sort(fileCache, comp);
		}
	}

	@Override
	public ASP10File getFileNonBlocking(int index) {
		// Never loads, so it is safe to call from code that must not block. An uncached index
		// gives null.
		return index < fileCache.size() ? fileCache.get(index) : null;
	}

	@Override
	public void setSelected(int index, boolean selected) {
		// Requires a window to have created selectionHelper; this method and isSelected do not
		// check for null.
		selectionHelper.setSelected(index, selected);
	}

	@Override
	public boolean isSelected(int index) {
		return selectionHelper.isSelected(index);
	}

	@Override
	public void selectAll() {
		if (selectionHelper != null) {
			selectionHelper.selectAll();
		}
	}

	@Override
	public void deselectAll() {
		if (selectionHelper != null) {
			selectionHelper.deselectAll();
		}
	}

	@Override
	public boolean isAllSelected() {
		return selectionHelper != null ? selectionHelper.isAllSelected() : false;
	}

	@Override
	public void registerDataSetObserver(final DataSetObserver observer) {
		// The set already ignores duplicates; null observers are dropped here.
		if (observer != null && !dataSetObservers.contains(observer)) {
			dataSetObservers.add(observer);
		}
	}

	@Override
	public void unregisterDataSetObserver(final DataSetObserver observer) {
		dataSetObservers.remove(observer);
	}

	@Override
	public String toString() {
		return "ASP10FileBrowser: curDir: " + getCurrentDirectory() + ", parent: " + getParentDirectory() + ", full path: " + getCurrentDirectoryAbsolutePath();
	}

	@Override
	public Iterator<Integer> getSelectedFileIndexes() {
		if (selectionHelper == null) {
			return Collections.<Integer>emptySet().iterator();
		}
		final Iterator<Integer> selectedFileIndexes = selectionHelper.getSelectedFileIndexes();
		return new Iterator<Integer>() {
			@Override
			public boolean hasNext() {
				return selectedFileIndexes.hasNext();
			}

			@Override
			public Integer next() {
				return selectedFileIndexes.next();
			}

			@Override
			public void remove() {
				selectedFileIndexes.remove();
			}
		};
	}

	/**
	 * Deletes all files that are currently selected.
	 *
	 * @return the files that failed to be deleted (on the ASP10 side), or null if none failed
	 */
	public ArrayList<ASP10File> deleteSelectedFiles() throws InterruptedException {
		// The lock is held while collecting, sorting ascending and sending. addToFileListJson may
		// load windows through getFile, which the reentrant lock allows.
		stateLock.lockInterruptibly();
		try {

			if (selectionHelper == null) {
				return null;
			}

			// get the list of all selected file indices (need to synchronize if loading next window!)
			ArrayList<Integer> selected = new ArrayList<>(50);
			Iterator<Integer> it = selectionHelper.getSelectedFileIndexes();
			while (it.hasNext()) {
				selected.add(it.next());
			}
			Collections.sort(selected);

			return sendDeleteRequest(selected);

		} finally {
			stateLock.unlock();
		}
	}

	/**
	 * Builds an INCLUDE or EXCLUDE request. Any failure while building it, including failed window
	 * loads, counts as a failed send. A "FAIL" result reads numOfUndeleted. On failure it reports
	 * the first numOfUndeleted selected indexes in ascending order, or all of them when the number
	 * is unknown, keeping only entries that are cached.
	 */
	private ArrayList<ASP10File> sendDeleteRequest(ArrayList<Integer> selected) {
		ArrayList<ASP10File> failedFiles = null;

		if (selected.size() == 0) {
			return null;
		} else {
			boolean sendFailed = false;

			// try to send the request and look at the response to see if it succeeded
			int numFailedToDelete = -1;
			JSONObject request = null;
			try {
				request = new JSONObject();

				// may be faster to invert the selection and send EXCLUDE instead
				boolean exclude = (selected.size()) > (getCount() / 2);
				request.put("status", exclude ? "EXCLUDE" : "INCLUDE");
				final JSONArray fileList = new JSONArray();
				this.addToFileListJson(fileList, selected, exclude);
				request.put("items", fileList);
				request.put("path", currentDirectory.getUri());
				request.put("isPersonal", (currentDirectory.getFileSystemType() == ASP10FileSystemType.HOMESYNC_DEVICE_PERSONAL));

				if (device.isDevicePhysicalType(CloudGatewayDevicePhysicalType.PC)) {
					request.put("inRecycleBin", true);
				}

			} catch (Exception e) {
				sendFailed = true;
				request = null;
			}

			if (request != null) {
				try {
					final JSONObject response = AspCommonUtils.executeJSONPostRequest(device, getDeletePathRoot(), request);
					if (LOG_LEVEL.value() <= Log.VERBOSE) {
						Log.v(TAG, "::sendDeleteRequest: Got json response: " + response);
					}
					if ("FAIL".equalsIgnoreCase(response.optString("result", "OK"))) {
						sendFailed = true;
						numFailedToDelete = response.optInt("numOfUndeleted", -1);
					}
				} catch (Exception e) {
					sendFailed = true;
					Log.e(TAG, "Error deleting files.", e);
				}
			}

			// if we failed, collect the selected files that were not deleted
			if (sendFailed) {
				failedFiles = new ArrayList<>(selected.size());
				for (int i = 0; i < selected.size(); i++) {
					// Stops after numFailedToDelete entries when the server gave that number; -1
					// keeps every selected entry.
					if ((numFailedToDelete >= 0) && (i >= numFailedToDelete)) break;
					ASP10File f = getFileNonBlocking(selected.get(i));
					if (f != null) failedFiles.add(f);
				}
			}
		}

		// An empty list is turned into null so callers see null for "none failed".
		if ((failedFiles != null) && (failedFiles.size() == 0)) {
			failedFiles = null;
		}

		for (DataSetObserver observer : dataSetObservers) {
			// we must invalidate the files we've already reported as any index >= the lowest selected is now invalid
			if (failedFiles == null) { //deleting everything
				observer.onChanged(); //the files after the ones we delete shift up.  Changes!
			} else {
				observer.onInvalidated();
			}
		}
		return failedFiles;
	}

	protected String getDeletePathRoot() {
		String pathRoot;
		if (currentDirectory.getFileSystemType() == ASP10FileSystemType.HOMESYNC_DEVICE_SECURED) {
			pathRoot = "/api/pCloud/device/secured/delete";
		} else {
			pathRoot = "/api/pCloud/device/files/delete";
		}
		return pathRoot;
	}

	/**
	 * Loads the file objects for the selected files and adds their names to the list.
	 * Note: it's up to the caller to synchronize (expected to be called while
	 * blocked by stateLock.)
	 *
	 * @param fileList receives the file names
	 * @param selected sorted indexes of the selected files
	 * @param allExcept true to include everything except what's specified in "selected"
	 * @throws InterruptedException if interrupted while loading files
	 * @throws IOException on failure to load files
	 */
	private void addToFileListJson(final JSONArray fileList, ArrayList<Integer> selected, final boolean allExcept) throws InterruptedException, IOException {

		// Merge walk over the sorted selection. With count 5 and selected [1,3], it gives [0,2,4]:
		// 0 and 2 are added, 1 and 3 are skipped, the loop ends when the selection is used up, and
		// the tail loop adds 4.
		if (allExcept) {
			// create a list of what's to NOT delete
			ArrayList<Integer> except = new ArrayList<Integer>(this.getCount() - selected.size());
			int i = 0;
			for (int p = 0; (i < this.getCount()) && (p < selected.size()); i++) {
				if (i == selected.get(p)) {
					++p; //just increment past the copy...
					continue;
				}
				except.add(i); //not selected
			}

			for (; i < this.getCount(); i++) except.add(i);
			selected = except;
		}

		//add names from the highest index to the lowest
		for (int i = selected.size() - 1; i >= 0; i--) {
			// getFile may block to load windows for indexes that are not yet cached. A null result
			// is skipped.
			final ASP10File curr = getFile(selected.get(i));
			if (curr != null) {
				fileList.put(curr.getName());
			}
		}
	}

	/**
	 * Turns TRANSFER_COMPLETED broadcasts into onChanged calls on the browser's observers. It does
	 * so only when the intent's device id matches this browser's device; a missing extra reads as
	 * 0.
	 */
	private static class ASP10FileBrowserBroadcastReceiver extends WeakReferencingBroadcastReceiver<ASP10FileBrowser> {

		public ASP10FileBrowserBroadcastReceiver(ASP10FileBrowser fileBrowser) {
			super(fileBrowser);
		}

		@Override
		protected void onReceive(Context context, Intent intent, ASP10FileBrowser fileBrowser) {
			String action = intent.getAction();
			if (action.equals("com.bridatix.asp.filetransfer.FileTransferManager.TRANSFER_COMPLETED")) {
				int deviceId = intent.getIntExtra("com.bridatix.asp.filetransfer.FileTransferManager.TRANSFER_COMPLETE_DEVICE_ID", 0);
				if (deviceId == fileBrowser.device.getId()) {
					for (DataSetObserver currentObserver : fileBrowser.dataSetObservers) {
						currentObserver.onChanged();
					}
				}
			}
		}
	}
}
