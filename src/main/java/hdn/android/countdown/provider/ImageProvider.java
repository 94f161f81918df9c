/*
 * Maps image files to content URIs whose last segment is a hash of the file's absolute path, so
 * other apps and processes can read the files through this provider. The static registration
 * methods put hash-to-path entries into a process-wide map. query serves rows from that map with
 * the path in the "_data" column, and openFile hands the request to openFileHelper, which reads
 * that column back through query to open the file. onCreate empties the map, so only paths
 * registered after the provider starts in this process can be served. getUriForExternalUri first
 * copies an external image into app storage and records the resulting URI in the datastore's
 * background map.
 */
package hdn.android.countdown.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import de.greenrobot.common.hash.Murmur3A;

import hdn.android.countdown.CountdownApplication;
import hdn.android.countdown.R;
import hdn.android.countdown.util.CountdownUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class ImageProvider extends ContentProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://hdn.android.countdown/images");

	private static final UriMatcher uriMatcher;
	static {
		// Code 1 matches the whole collection and code 2 matches one entry; "#" only matches a
		// numeric last segment.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("hdn.android.countdown", "images", 1);
		uriMatcher.addURI("hdn.android.countdown", "images/#", 2);
	}

	/**
	 * Static and concurrent because the static registration calls and the provider callbacks can
	 * run on different threads.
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
		pathsById.clear();
		return true;
	}

	/**
	 * The same path always hashes to the same id, so registering a file again overwrites its entry
	 * instead of adding a second one. Two paths with equal hashes share one id, and the later put
	 * wins.
	 */
	private static long hashPath(String path) {
		Murmur3A murmurhash = new Murmur3A();
		murmurhash.update(path.getBytes());
		return murmurhash.getValue();
	}

	public static Uri getUriForFile(File file) {
		long hash = hashPath(file.getAbsolutePath());
		pathsById.put(hash, file.getAbsolutePath());
		Uri u = ContentUris.withAppendedId(CONTENT_URI, hash);
		Log.d("WidgetImagesProvider", "getUriForFile: " + hash + " " + file.getAbsolutePath());
		return u;
	}

	public static Uri getUriForExternalUri(Uri uri) throws IOException, InterruptedException {
		ContentResolver cr = CountdownApplication.getInstance().getContentResolver();
		// Opening and closing the stream first makes an unreadable URI fail with an exception
		// before any directory is created or any download starts.
		cr.openInputStream(uri).close();

		CountdownApplication app = CountdownApplication.getInstance();
		File dir = new File(app.getFilesDir(), app.getString(R.string.background_dir));
		if (!dir.exists()) {
			dir.mkdir();
		}
		String uriString = uri.toString();
		// The name is built from the source URI string plus its extension, so it is tied to that
		// source.
		String filename = CountdownUtils.createUniqueHash(uriString) + CountdownUtils.getExtension(uriString);
		File dest = new File(dir, filename);
		File downloadFile = CountdownUtils.downloadImageToFile(uriString, dest);
		Uri widgetUri = getUriForFile(downloadFile);

		// Records which provider URI was produced for this source URI, keyed by the original
		// string.
		app.getDatastore().getBackgroundMap().setProperty(uriString, widgetUri.toString());
		return widgetUri;
	}

	public static boolean isUriLocal(Uri uri) {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Log.d("WidgetImagesProvider", "query(" + uri + ")");
		// "_data" holds the file path that openFileHelper reads to open the file; "image" holds
		// the entry's own content URI.
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "image", "_data" });
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		switch (uriMatcher.match(uri)) {
			case 1:
				// ConcurrentHashMap iteration is weakly consistent, so entries registered during
				// the loop may or may not appear, and nothing is thrown. The row order is
				// unspecified.
				Iterator<Long> iter = pathsById.keySet().iterator();
				while (iter.hasNext()) {
					long id = iter.next();
					addCursorRow(cursor, id, pathsById.get(id));
				}
				break;
			case 2:
				// For an id that was never registered, get returns null and the row carries a null
				// path, so a later openFile on it fails with FileNotFoundException.
				long id = ContentUris.parseId(uri);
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
		// The id is used here only for logging; openFileHelper does its own lookup through query.
		long id = ContentUris.parseId(uri);
		Log.d("WidgetImagesProvider", "openFile(" + uri + ", " + mode + ")");
		Log.d("WidgetImagesProvider", "file path: " + pathsById.get(id));
		// openFileHelper queries this same URI, takes the single row's "_data" path and opens that
		// file in the requested mode.
		ParcelFileDescriptor fileDescriptor = super.openFileHelper(uri, mode);
		Log.d("WidgetImagesProvider", "fileDescriptor: " + fileDescriptor.toString());
		return fileDescriptor;
	}

}
