/*
 * Robolectric tests of the rows that WidgetService's factory gives widget id 1. Each test stocks
 * the in-memory bookmarks through HomeScreen and commits widget 1's settings. It then builds a
 * fresh factory and reads back titles, layouts or icons. Each helper call builds a new factory and
 * calls onDataSetChanged, so the rows reflect whatever was committed just before.
 */
package hr.eltavel.android.xbookmarks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;
import host.HomeScreen;

// =============================================================================
// The rows that WidgetService's factory lists for a widget's prefs.
@RunWith(RobolectricTestRunner.class)
public class BookmarkFactoryTest {

	// ---------------------------------------------------------------------------
	@Before
	public void setUp() {
		// Registers the bookmarks provider and the browser before any insert, since addBookmark
		// writes through that provider.
		HomeScreen.install();
	}

	// ---------------------------------------------------------------------------
	static RemoteViewsFactory factory() {
		Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1);
		// The id-1 intent makes the factory read widget1_prefs, the same file that
		// WidgetTest.prefs(1) writes.
		RemoteViewsFactory factory = Robolectric.setupService(WidgetService.class).onGetViewFactory(intent);
		// Loads the rows as a host does before asking for any; getCount and getViewAt are read
		// only after it.
		factory.onDataSetChanged();
		return factory;
	}

	// ---------------------------------------------------------------------------
	static String titles() {
		RemoteViewsFactory factory = factory();
		String titles = "";
		for (int i = 0; i < factory.getCount(); i++) {
			// Applying the RemoteViews inflates a real row, so its title TextView can be read.
			View row = factory.getViewAt(i).apply(RuntimeEnvironment.getApplication(), null);
			titles += ((TextView) row.findViewById(R.id.bookmark_title)).getText() + " ";
		}
		// Drops the trailing space, so rows b and c give "b c" and no rows give "".
		return titles.trim();
	}

	// ---------------------------------------------------------------------------
	static byte[] png(int size) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An actual PNG, so it decodes to a size-by-size bitmap; 64 is wider than every cap in the
		// row-size cases.
		Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------------------
	@Test
	public void historyRowsOnlyWithShowHistoryAndNeverWithoutUrl() {
		HomeScreen.addBookmark("Marked", "http://example.com/", 1, 0, 0, 0, null);
		// Bookmark flag 0 makes this a history entry; Folder below is bookmarked but has an empty
		// URL.
		HomeScreen.addBookmark("Visited", "http://example.org/", 0, 0, 0, 0, null);
		HomeScreen.addBookmark("Folder", "", 1, 0, 0, 0, null);
		assertEquals("Marked", titles());
		WidgetTest.prefs(1).edit().putBoolean("show_history", true).commit();
		// History now shows, while Folder still stays out for lacking a URL.
		assertEquals("Marked Visited", titles());
	}

	// ---------------------------------------------------------------------------
	@Test
	public void timeAndVisitKeysSortDescendingOthersAscending() {
		HomeScreen.addBookmark("b", "http://b/", 1, 5, 20, 10, null);
		HomeScreen.addBookmark("c", "http://c/", 1, 9, 10, 30, null);
		HomeScreen.addBookmark("a", "http://a/", 1, 1, 30, 20, null);
		// Traced: visits 9,5,1 give c b a; created 30,20,10 give a b c; date 30,20,10 give c a b;
		// title ascends to a b c; an empty key leaves the inserted order b c a.
		String[][] cases = {{"", "b c a"}, {"title", "a b c"}, {"visits", "c b a"}, {"created", "a b c"}, {"date", "c a b"}};
		for (String[] c : cases) {
			WidgetTest.prefs(1).edit().putString("sort", c[0]).commit();
			// The sort key is the failure message, so a failure names the key that broke.
			assertEquals(c[0], c[1], titles());
		}
	}

	// ---------------------------------------------------------------------------
	@Test
	public void rowSizePicksLayoutAndCapsFavicon() {
		HomeScreen.addBookmark("Large icon", "http://l/", 1, 0, 0, 0, png(64));
		HomeScreen.addBookmark("Small icon", "http://s/", 1, 0, 0, 0, png(16));
		HomeScreen.addBookmark("No icon", "http://n/", 1, 0, 0, 0, null);
		HomeScreen.addBookmark("Broken icon", "http://b/", 1, 0, 0, 0, "no image".getBytes());
		// Each case is the row_size value, the layout it picks, and the width the 64-pixel favicon
		// is scaled down to.
		Object[][] cases = {{"n", R.layout.row, 38}, {"s", R.layout.row_small, 30}, {"l", R.layout.row_large, 48}};
		for (Object[] c : cases) {
			WidgetTest.prefs(1).edit().putString("row_size", (String) c[0]).commit();
			RemoteViewsFactory factory = factory();
			assertEquals(c[1], factory.getViewAt(0).getLayoutId());
			assertEquals(c[2], icon(factory.getViewAt(0)).getIntrinsicWidth());
			// The 16-pixel favicon is not enlarged to any cap.
			assertEquals(16, icon(factory.getViewAt(1)).getIntrinsicHeight());
			// A null favicon and bytes that decode to nothing (install turns invalid image data
			// off) both fall back to no_favicon.
			assertEquals(R.drawable.no_favicon, shadowOf(icon(factory.getViewAt(2))).getCreatedFromResId());
			assertEquals(R.drawable.no_favicon, shadowOf(icon(factory.getViewAt(3))).getCreatedFromResId());
		}
	}

	// ---------------------------------------------------------------------------
	static Drawable icon(RemoteViews row) {
		// Inflates the row and returns the drawable set on its icon view, with the size the widget
		// gave it.
		return ((ImageView) row.apply(RuntimeEnvironment.getApplication(), null).findViewById(R.id.icon)).getDrawable();
	}

	// ---------------------------------------------------------------------------
	@Test
	public void noRowsShowsEmptyView() {
		// Nothing was inserted, so the bound list has no rows and the host shows its empty view.
		HomeScreen.place(1);
		assertEquals(View.VISIBLE, HomeScreen.list(1).getEmptyView().getVisibility());
	}
}
