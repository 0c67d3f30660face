/*
 * Supplies the rows of a widget's bookmark list. onDataSetChanged queries the browser bookmarks
 * provider into a cursor, using the widget's saved preferences, and getViewAt turns each cursor
 * row into a RemoteViews row with title, URL, favicon and a fill-in intent carrying the URL.
 * Preferences are read from a file named for the widget id, so each widget keeps its own settings.
 * The cursor is null until the first onDataSetChanged, is replaced on every later one and is
 * closed in onDestroy.
 */
package hr.eltavel.android.xbookmarks;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.Browser;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

// =============================================================================
public class BookmarkFactory implements RemoteViewsService.RemoteViewsFactory{

	private Context context;
	/**
	 * Owned by this factory: it is closed before each replacement and on destroy.
	 */
	private Cursor mCursor;
	private int appWidgetId;
	private String prefs_name;
	
	
	// ---------------------------------------------------------------------------
	public BookmarkFactory(Context context, Intent intent) {
	    this.context = context;
	    appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	    // For widget 7 this gives "widget7_prefs", the same name WidgetProvider builds, so both
	    // read one set of preferences.
	    prefs_name = "widget" + String.valueOf(appWidgetId) + "_prefs";
	    
	    
	}

	// ---------------------------------------------------------------------------
	@Override
	public int getCount() {
		// Zero before the first query or when the query returned no cursor.
		return mCursor!=null ? mCursor.getCount() : 0;
	}

	// ---------------------------------------------------------------------------
	@Override
	public long getItemId(int position) {
		// The id is the row's position in the current cursor.
		return position;
	}

	// ---------------------------------------------------------------------------
	@Override
	public RemoteViews getLoadingView() {
		return null;
	}

	// ---------------------------------------------------------------------------
	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews row = null;
		int maxIconSize = 32;
		
		
		// Row size picks one of three layouts and the largest favicon height that layout takes.
		String row_size = GFX.getPrefString(context, prefs_name, "row_size", "n");
		if (row_size.equals("n")) {
			row = new RemoteViews(context.getPackageName(), R.layout.row);
			maxIconSize = 38;
		}
	    
		if (row_size.equals("s")) {
			row = new RemoteViews(context.getPackageName(), R.layout.row_small);
			maxIconSize = 30;
		}
		
		if (row_size.equals("l")) {
			row = new RemoteViews(context.getPackageName(), R.layout.row_large);
			maxIconSize = 48;
		}
		
		
		String title = "";
		String url = "";
	    byte icon[] = null;
		
		// If the position is outside the cursor, the row shows an empty title and URL and the
		// fallback icon.
		if (mCursor.moveToPosition(position)) {
		    title = mCursor.getString(mCursor.getColumnIndex(Browser.BookmarkColumns.TITLE));
			url	= mCursor.getString(mCursor.getColumnIndex(Browser.BookmarkColumns.URL));
			icon = mCursor.getBlob(mCursor.getColumnIndex(Browser.BookmarkColumns.FAVICON));
			
		}

		row.setTextViewText(R.id.bookmark_title, title);
		row.setTextViewText(R.id.bookmark_url, url);
		
	
		// Bytes that don't decode as an image get the fallback icon too.
		Bitmap bm = (icon!=null) ? BitmapFactory.decodeByteArray(icon, 0, icon.length) : null;
		if (bm!=null) {
			// Only height is checked, and an oversized icon is squeezed to a square: a 64x64
			// favicon in a normal row becomes 38x38.
			if (bm.getHeight() > maxIconSize) bm = Bitmap.createScaledBitmap(bm, maxIconSize, maxIconSize, false);
			row.setImageViewBitmap(R.id.icon, bm);
		}
		else
			row.setImageViewResource(R.id.icon, R.drawable.no_favicon);
		
		

		
		

		Intent i = new Intent();
		Bundle extras = new Bundle();
		extras.putString(WidgetProvider.EXTRA_URL, url);
		i.putExtras(extras);
		
		// This is merged into the list's template PendingIntent set by WidgetProvider, so tapping
		// the row broadcasts ACTION_OPEN_URL with this URL.
		row.setOnClickFillInIntent(R.id.list_item, i);
		
	    return row;	
	}

	// ---------------------------------------------------------------------------
	@Override
	public int getViewTypeCount() {
		// One view type per row layout: normal, small and large.
		return 3;
	}

	// ---------------------------------------------------------------------------
	@Override
	public boolean hasStableIds() {
		return true;
	}

	// ---------------------------------------------------------------------------
	@Override
	public void onCreate() {
		
	}

	// ---------------------------------------------------------------------------
	@Override
	public void onDataSetChanged() {
	    if(mCursor != null) {
	    	mCursor.close();
	    }
	    
	    boolean show_history = GFX.getPrefBoolean(context, prefs_name, "show_history", false);
	    String  sort_key = GFX.getPrefString(context, prefs_name, "sort", "");
	    
	    String[] proj = new String[] {
	    		Browser.BookmarkColumns.TITLE, 
	    		Browser.BookmarkColumns.URL,
	    		Browser.BookmarkColumns.FAVICON
	    };
	    
	    String sel = Browser.BookmarkColumns.URL + " <> '' ";
	    // Without history, only rows flagged as bookmarks are kept; with it, visited pages with
	    // any non-empty URL appear too.
	    if (show_history==false) sel = sel + " and " + Browser.BookmarkColumns.BOOKMARK + " = 1";
	    
	    // Date and visit sorts run descending so the newest or most-visited entries come first;
	    // other keys, such as title, stay ascending, and an empty key leaves the provider's
	    // default order.
	    if (sort_key.equals(Browser.BookmarkColumns.CREATED) ||
	    		sort_key.equals(Browser.BookmarkColumns.DATE) ||
	    		sort_key.equals(Browser.BookmarkColumns.VISITS)) sort_key = sort_key + " desc";
	    if (sort_key.equals("")) sort_key = null;
	    
	    mCursor  = context.getContentResolver().query(Browser.BOOKMARKS_URI, 
			    		proj, 
			    		sel,
			    		null, 
			    		sort_key); 
	}

	// ---------------------------------------------------------------------------
	@Override
	public void onDestroy() {
		if(mCursor != null) {
	        mCursor.close();
	    }
	}

}
