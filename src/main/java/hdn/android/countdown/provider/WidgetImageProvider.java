/*
 * Serves registered image files under the "widget-images" path using the same hash-of-path ids and
 * in-process map as the images provider. getType answers "image/png" for single entries, file
 * registration accepts null, and paths can also be registered directly as strings. query builds
 * rows from the map, and openFile relies on openFileHelper to read the "_data" column back through
 * query.
 */
package hdn.android.countdown.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import de.greenrobot.common.hash.Murmur3A;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class WidgetImageProvider extends ContentProvider {

	/**
	 * The authority and path here must match the matcher entries below, or URIs built from this
	 * constant would not be recognised by query or getType.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://hdn.android.countdown/widget-images");

	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("hdn.android.countdown", "widget-images", 1);
		uriMatcher.addURI("hdn.android.countdown", "widget-images/#", 2);
	}

	/**
	 * Lives for the life of the process and is shared by every caller; entries are never removed
	 * except by the clear in onCreate.
	 */
	private static final ConcurrentHashMap<Long, String> pathsById = new ConcurrentHashMap<Long, String>();

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
			case 1:
				return "vnd.android.cursor.dir/hdn.android.countdown";
			case 2:
				// Every single entry is reported as PNG, whatever format the registered file
				// actually has.
				return "image/png";
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		// Runs when the provider starts, so anything registered before that point is dropped.
		pathsById.clear();
		return true;
	}

	/**
	 * Hashes the string's bytes in the platform default charset; equal paths give equal ids, so
	 * repeat registrations replace rather than add.
	 */
	private static long hashPath(String path) {
		Murmur3A murmurhash = new Murmur3A();
		murmurhash.update(path.getBytes());
		return murmurhash.getValue();
	}

	public static Uri getUriForFile(File file) {
		// A null file yields a null URI, so callers without an image get no URI instead of an
		// exception.
		if(file == null) {
			return null;
		}
		final Uri u;
		long hash = hashPath(file.getAbsolutePath());
		pathsById.put(hash, file.getAbsolutePath());
		u = ContentUris.withAppendedId(CONTENT_URI, hash);
		Log.d("WidgetImagesProvider", "getUriForFile: " + hash + " " + file.getAbsolutePath());

		return u;
	}

	/**
	 * The path is used exactly as given and is not made absolute, so "a/b.png" and its absolute
	 * form get different ids and separate entries.
	 */
	public static Uri getUriForFilePath(String path) {
		long hash = hashPath(path);
		pathsById.put(hash, path);
		Uri u = ContentUris.withAppendedId(CONTENT_URI, hash);
		Log.d("WidgetImagesProvider", "getUriForFile: " + hash + " " + path);
		return u;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Log.d("WidgetImagesProvider", "query(" + uri + ")");
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "image", "_data" });
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		switch (uriMatcher.match(uri)) {
			case 1:
				// Lists every registered entry in unspecified order; concurrent registrations may
				// or may not be included.
				Iterator<Long> iter = pathsById.keySet().iterator();
				while (iter.hasNext()) {
					long id = iter.next();
					addCursorRow(cursor, id, pathsById.get(id));
				}
				break;
			case 2:
				long id = ContentUris.parseId(uri);
				// An unknown id gives a row with a null "_data" value, which makes openFile fail
				// with FileNotFoundException.
				addCursorRow(cursor, id, pathsById.get(id));
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return cursor;
	}

	private void addCursorRow(MatrixCursor cursor, long id, String path) {
		cursor.addRow(new Object[] { new Long(id), ContentUris.withAppendedId(CONTENT_URI, id), path });
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		long id = ContentUris.parseId(uri);
		Log.d("WidgetImagesProvider", "openFile(" + uri + ", " + mode + ")");
		Log.d("WidgetImagesProvider", "file path: " + pathsById.get(id));
		// The file is resolved through this provider's own query, so only ids present in the map
		// can be opened.
		ParcelFileDescriptor fileDescriptor = super.openFileHelper(uri, mode);
		Log.d("WidgetImagesProvider", "fileDescriptor: " + fileDescriptor.toString());
		return fileDescriptor;
	}

}
