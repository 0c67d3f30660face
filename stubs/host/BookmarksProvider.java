package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

// =============================================================================
// Stand-in for the browser's bookmarks provider (content://browser/bookmarks), which only a
// device's browser holds: one table in an in-memory SQLite database, with the columns that the
// widget reads, filters and sorts on. Registered for the authority "browser" by HomeScreen.
public class BookmarksProvider extends ContentProvider {

	private SQLiteDatabase db;

	// ---------------------------------------------------------------------------
	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table bookmarks (_id integer primary key, title text, url text, favicon blob,"
				+ " bookmark integer, created integer, date integer, visits integer)");
		return true;
	}

	// ---------------------------------------------------------------------------
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query("bookmarks", projection, selection, selectionArgs, null, null, sortOrder);
	}

	// ---------------------------------------------------------------------------
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert("bookmarks", null, values));
	}

	// ---------------------------------------------------------------------------
	@Override
	public String getType(Uri uri) {
		return null;
	}

	// ---------------------------------------------------------------------------
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	// ---------------------------------------------------------------------------
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
