/*
 * Content provider whose matcher maps the events and styles paths under the hdn.android.countdown
 * authority to codes 1 and 2. Every query, insert, update, delete and type lookup returns null or
 * 0, whatever the URI.
 */
package hdn.android.countdown;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class DataProvider extends ContentProvider {
	
	private static final UriMatcher uriMatcher;
	
	static {
		// NO_MATCH is the code given to the root, so a URI that matches no registered path also
		// yields NO_MATCH.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("hdn.android.countdown", "events", 1);
		uriMatcher.addURI("hdn.android.countdown", "styles", 2);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues uriValues) {
		return null;
	}

	@Override
	public boolean onCreate() {
		// Returning true tells the system the provider loaded successfully.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
