package com.bridatix.asp.common.util;

import android.database.Cursor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * MIME types of files by their extension, and the document types that the app lists as documents.
 */
public class FileTypeHelper {

	/** The document types, each with its extensions (lower case, without the dot) and MIME types. */
	public enum DocumentType {
		/**
		 * Extensions and MIME types pair by index, so both arrays need the same length and order.
		 */
		MS_WORD(new String[] {"doc", "docx"}, new String[] {"application/msword",
				"application/vnd.openxmlformats-officedocument.wordprocessingml.document"}),
		PDF(new String[] {"pdf"}, new String[] {"application/pdf"}),
		MS_POWERPOINT(new String[] {"ppt", "pptx"}, new String[] {"application/vnd.ms-powerpoint",
				"application/vnd.openxmlformats-officedocument.presentationml.presentation"}),
		MS_EXCEL(new String[] {"xls", "xlsx"}, new String[] {"application/vnd.ms-excel",
				"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"});

		private final String[] mExtensions;
		private final String[] mMimeTypes;

		DocumentType(final String[] extensions, final String[] mimeTypes) {
			mExtensions = extensions;
			mMimeTypes = mimeTypes;
		}

		private String getMimeType(final String extension) {
			// A null extension isn't in the array and gives null.
			final int index = ArrayUtils.indexOf(mExtensions, extension);
			return index < 0 ? null : mMimeTypes[index];
		}
	}

	/** The MIME type for the file name's extension, or defaultMime when it has none or it is unknown. */
	public static String getMimeTypeForFile(final String fileName, final String defaultMime) {
		final String extension = getExtension(fileName);
		// A name without an extension, or a null name, gives the default.
		if (StringUtils.isEmpty(extension)) {
			return defaultMime;
		}
		// The document types are checked first, so their MIME types win over the platform's map.
		for (final DocumentType type : DocumentType.values()) {
			final String mime = type.getMimeType(extension);
			if (mime != null) {
				return mime;
			}
		}
		// MimeTypeMap expects the extension in lower case and without the dot, as getExtension
		// gives it.
		final String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		return mime == null ? defaultMime : mime;
	}

	public static String getMimeTypeForFile(final File file) {
		// null when the type is unknown.
		return getMimeTypeForFile(file.getName(), null);
	}

	/** The row's mime_type column of a MediaStore files row, else the type of its _data path. */
	public static String getMimeTypeForMedia(final Cursor cursor) {
		final String mime = CursorUtils.getString(cursor, "mime_type");
		// An empty mime_type counts as missing.
		if (StringUtils.isNotEmpty(mime)) {
			return mime;
		}
		final String path = CursorUtils.getString(cursor, "_data");
		// Without a _data path the result is null.
		return path == null ? null : getMimeTypeForFile(new File(path));
	}

	public static boolean isAspDocument(final String fileName) {
		// A name without an extension, or a null one, is not a document.
		return getAspDocumentExtensions().contains(getExtension(fileName));
	}

	public static boolean isAspDocumentOfType(final DocumentType type, final String fileName) {
		return type.getMimeType(getExtension(fileName)) != null;
	}

	/** The extensions of every document type, without the dot. */
	public static Collection<String> getAspDocumentExtensions() {
		final ArrayList<String> result = new ArrayList<String>();
		for (final DocumentType type : DocumentType.values()) {
			// A new list is built on each call, so callers may change it.
			for (final String extension : type.mExtensions) {
				result.add(extension);
			}
		}
		return result;
	}

	private static String getExtension(final String fileName) {
		// Locale.US makes the case folding independent of the device locale; in Turkish, for
		// example, "I" would not become "i".
		return StringUtils.lowerCase(FilenameUtils.getExtension(fileName), Locale.US);
	}
}
