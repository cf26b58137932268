/*
 * Serves the app's log files to other apps through content URIs, for reading only. uri() turns a
 * log file into a URI whose last segment is the encoded file name. file() maps that segment back
 * to the log directory and rejects anything else. openFile() and query() both resolve through
 * file(); insert, delete and update always throw.
 */
package dev.daltavik.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Comparator;

public final class LogProvider extends ContentProvider {
	static final String AUTHORITY = "dev.daltavik.android.logs";

	// The log directory under the app's external files, created on demand
	static File dir(Context context) {
		File dir = new File(context.getExternalFilesDir(null), "logs");
		// A directory that already exists is kept as it is.
		dir.mkdirs();
		return dir;
	}

	// The newest log for the title, or the newest overall
	static File newest(Context context) {
		return newest(context, null);
	}

	/**
	 * With titleId "0100", "0100-a.log" matches but "01000-a.log" does not, because the dash is
	 * part of the prefix. Returns null when the directory can't be listed or has no match.
	 */
	static File newest(Context context, String titleId) {
		File[] logs = dir(context).listFiles((folder, name) -> name.endsWith(".log")
				&& (titleId == null || name.startsWith(titleId + "-")));
		if (logs == null || logs.length == 0)
			return null;
		return Arrays.stream(logs).max(Comparator.comparingLong(File::lastModified)).get();
	}

	static Uri uri(File log) {
		// Encoding keeps the name as one path segment, which file() reads back decoded through
		// getLastPathSegment().
		return Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(log.getName()));
	}

	private File file(Uri uri) throws FileNotFoundException {
		String name = uri.getLastPathSegment();
		// Only files that are in the log directory, never anything else
		if (name == null || name.contains("/") || !name.endsWith(".log"))
			throw new FileNotFoundException(String.valueOf(uri));

		File file = new File(dir(getContext()), name);
		if (!file.isFile())
			throw new FileNotFoundException(file.getPath());

		return file;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String requestedMode) throws FileNotFoundException {
		// Read only
		if (!"r".equals(requestedMode))
			throw new SecurityException("logs are read-only");

		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		File file;
		try {
			file = file(uri);
		} catch (FileNotFoundException e) {
			// Rejected or missing files give a null cursor, not an exception.
			return null;
		}

		MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME,
				OpenableColumns.SIZE});
		// SIZE is the length in bytes at the moment of the query.
		cursor.addRow(new Object[]{file.getName(), file.length()});
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "text/plain";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}
}
