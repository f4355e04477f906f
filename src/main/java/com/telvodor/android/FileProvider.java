package com.telvodor.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

/**
 * Read-only access for viewer apps to the files in the internal contact folders:
 * CONTENT_URI + "<customer id>/<file name>" opens "Contact Folders/<customer id>/<file name>" under
 * the app's files directory.
 */
public class FileProvider extends ContentProvider {
	public static final String CONTENT_URI = "content://com.telvodor.android.provider/";

	@Override
	public boolean onCreate() {
		return true;
	}

	private File getFile(Uri uri) throws FileNotFoundException {
		try {
			// The same folder as Globals.INTERNAL_DIRECTORY, which may not be set in this process.
			File root = new File(getContext().getFilesDir(), "Contact Folders");
			File file = new File(root, uri.getPath());

			// Only files inside the contact folders are served.
			if (file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) && file.isFile()) {
				return file;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		throw new FileNotFoundException(uri.toString());
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		String sExtension = "";
		String sPath = uri.getPath();

		if (sPath != null && sPath.lastIndexOf(".") > sPath.lastIndexOf("/")) {
			sExtension = sPath.substring(sPath.lastIndexOf(".") + 1);
		}
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(sExtension.toLowerCase(Locale.US));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
