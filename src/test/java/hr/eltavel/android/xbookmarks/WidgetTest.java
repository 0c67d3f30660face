/*
 * Robolectric tests that place widgets through HomeScreen, which acts as the launcher. It binds
 * ids, broadcasts APPWIDGET_UPDATE, applies the RemoteViews and binds the list to WidgetService.
 * It then clicks views and reports the activity started. setUp stocks two bookmarks and one
 * history entry, so a widget lists two rows by default and three with show_history.
 */
package hr.eltavel.android.xbookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceActivity;
import android.widget.ImageView;
import android.widget.TextView;
import host.HomeScreen;

// =============================================================================
// The widget as the home screen places it and its taps.
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	// ---------------------------------------------------------------------------
	@Before
	public void setUp() {
		HomeScreen.install();
		HomeScreen.addBookmark("Debian", "http://www.debian.org/", 1, 40, 1, 2, null);
		HomeScreen.addBookmark("Example", "http://example.com/", 1, 1, 3, 4, null);
		// Bookmark flag 0: listed only when show_history is set.
		HomeScreen.addBookmark("Visited", "http://example.org/", 0, 3, 5, 6, null);
	}

	// ---------------------------------------------------------------------------
	static SharedPreferences prefs(int appWidgetId) {
		// The same name PrefsFragment builds from the widget id, so reads and writes here match
		// what the settings screen edits.
		return RuntimeEnvironment.getApplication().getSharedPreferences("widget" + appWidgetId + "_prefs", Context.MODE_PRIVATE);
	}

	// ---------------------------------------------------------------------------
	static String title(int appWidgetId) {
		return ((TextView) HomeScreen.view(appWidgetId).findViewById(R.id.title)).getText().toString();
	}

	// ---------------------------------------------------------------------------
	@Test
	public void placedWidgetTitleFollowsItsOwnShowHistory() {
		// Written before placing, so widget 2's first update already reads it; widget 1's file
		// stays empty.
		prefs(2).edit().putBoolean("show_history", true).commit();
		HomeScreen.place(1);
		HomeScreen.place(2);
		assertEquals("Bookmarks", title(1));
		assertEquals("History", title(2));
		// The browser's icon is scaled to the refresh icon's width.
		int width = RuntimeEnvironment.getApplication().getDrawable(R.drawable.ic_action_refresh).getIntrinsicWidth();
		assertEquals(width, ((ImageView) HomeScreen.view(1).findViewById(R.id.btn_browser)).getDrawable().getIntrinsicWidth());
	}

	// ---------------------------------------------------------------------------
	@Test
	public void tappedRowOpensItsUrlInNewTask() {
		HomeScreen.addBookmark("Bookmarklet", "javascript:void(0)", 1, 0, 7, 8, null);
		HomeScreen.place(1);
		// Row 1 is Example: the default order keeps Debian, Example and Bookmarklet as inserted,
		// and Visited is history.
		Intent started = HomeScreen.tap(1, R.id.bookmark_list, 1);
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://example.com/", started.getDataString());
		// An exact match, so NEW_TASK is the only flag set on the started intent.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
		// A URL that no installed app opens starts nothing.
		assertNull(HomeScreen.tap(1, R.id.bookmark_list, 2));
	}

	// ---------------------------------------------------------------------------
	@Test
	public void browserButtonStartsDefaultBrowser() {
		HomeScreen.place(1);
		Intent started = HomeScreen.tap(1, R.id.btn_browser, 0);
		assertEquals(Intent.ACTION_MAIN, started.getAction());
		// The browser is started by its component name, not by resolving a URL.
		assertEquals(HomeScreen.BROWSER, started.getComponent());
	}

	// ---------------------------------------------------------------------------
	@Test
	public void withoutBrowserButtonShowsLauncherIconAndStartsNothing() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(HomeScreen.BROWSER);
		HomeScreen.place(1);
		Bitmap icon = ((BitmapDrawable) ((ImageView) HomeScreen.view(1).findViewById(R.id.btn_browser)).getDrawable()).getBitmap();
		// The button's bitmap traces back through the scaled copy to ic_launcher.
		assertEquals(R.drawable.ic_launcher, shadowOf(shadowOf(icon).getCreatedFromBitmap()).getCreatedFromResId());
		// install turned on checkActivities, so an intent nothing resolves starts no activity and
		// the tap returns null.
		assertNull(HomeScreen.tap(1, R.id.btn_browser, 0));
	}

	// ---------------------------------------------------------------------------
	@Test
	public void refreshShowsChangedTitleAndRows() {
		HomeScreen.place(1);
		prefs(1).edit().putBoolean("show_history", true).commit();
		// Committing after placing doesn't reach the bound list, which still holds the two
		// bookmarks.
		assertEquals(2, HomeScreen.list(1).getChildCount());
		HomeScreen.tap(1, R.id.btn_refresh, 0);
		assertEquals("History", title(1));
		// After refresh, both the title and the rows follow the new setting.
		assertEquals(3, HomeScreen.list(1).getChildCount());
	}

	// ---------------------------------------------------------------------------
	@Test
	public void settingsEditOnlyThatWidgetsFile() {
		HomeScreen.place(1);
		HomeScreen.place(2);
		Intent started = HomeScreen.tap(1, R.id.btn_prefs, 0);
		// On a normal-size screen the intent opens PrefsFragment directly.
		assertEquals(Prefs.PrefsFragment.class.getName(), started.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
		HomeScreen.setPref(Robolectric.buildActivity(Prefs.class, started).setup().get(), "sort", "visits");
		assertEquals("visits", prefs(1).getString("sort", ""));
		// Widget 2, placed too, gets no sort key, so each widget's settings stay separate.
		assertFalse(prefs(2).contains("sort"));
	}

	// ---------------------------------------------------------------------------
	@Test
	@Config(qualifiers = "xlarge")
	public void settingsOnXlargeScreenShowHeaders() {
		HomeScreen.place(3);
		Intent started = HomeScreen.tap(3, R.id.btn_prefs, 0);
		// On xlarge no fragment is named, so Prefs lists the headers that onBuildHeaders loads.
		assertFalse(started.hasExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
		PreferenceActivity prefs = Robolectric.buildActivity(Prefs.class, started).setup().get();
		assertTrue(prefs.hasHeaders());
		// setPref searches every PreferenceFragment the activity holds, and the value still lands
		// in widget3_prefs through the intent's id.
		HomeScreen.setPref(prefs, "show_history", "true");
		assertTrue(prefs(3).getBoolean("show_history", false));
	}
}
