package host;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPackageManager;

import android.app.Activity;
import android.app.Fragment;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.provider.Browser;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;
import hr.eltavel.android.xbookmarks.Prefs;
import hr.eltavel.android.xbookmarks.R;
import hr.eltavel.android.xbookmarks.WidgetProvider;
import hr.eltavel.android.xbookmarks.WidgetService;

// =============================================================================
// Stand-in for the home screen that hosts the widget, and the start of the app here. Under
// Robolectric it does the host's part: it registers the browser's bookmarks (BookmarksProvider)
// and a default browser, places one widget, binds its list as a launcher binds it and prints what
// the widget shows, then performs the taps given and prints the intent that each one starts:
//   mvn -q test -Dtest=HomeScreen -Dbookmarks=stubs/bookmarks.tsv -Dtaps="row:0 settings sort=visits refresh"
// A bookmarks line holds title, url, bookmark (0 or 1), visits, created, date and optionally a
// favicon file, tab-separated. Plain `mvn test` leaves this class out by its name.
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

	public static final ComponentName BROWSER = new ComponentName("org.example.browser", "org.example.browser.Browser");

	private Intent settings;
	private Activity prefs;


	// =============================================================================
	// The launcher's side of AppWidgetManager (robolectric.properties loads it): each update is
	// applied in a host view, whose list is bound to its RemoteViewsService once, as a launcher
	// binds it, and queried again when the app notifies the list's data as changed.
	@Implements(AppWidgetManager.class)
	public static class Host extends ShadowAppWidgetManager {

		private final Map<Integer, RemoteViewsFactory> lists = new HashMap<>();

		// ---------------------------------------------------------------------------
		@Override
		@Implementation
		protected void updateAppWidget(int appWidgetId, RemoteViews views) {
			setAlwaysRecreateViewsDuringUpdate(true);
			super.updateAppWidget(appWidgetId, views);
			ListView list = getViewFor(appWidgetId).findViewById(R.id.bookmark_list);
			if (!lists.containsKey(appWidgetId)) {
				Intent intent = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
				RemoteViewsFactory factory = Robolectric.buildService(WidgetService.class, intent).create().get().onGetViewFactory(intent);
				factory.onCreate();
				factory.onDataSetChanged();
				lists.put(appWidgetId, factory);
			}
			list.setAdapter(new Rows(lists.get(appWidgetId)));
		}

		// ---------------------------------------------------------------------------
		@Implementation
		protected void notifyAppWidgetViewDataChanged(int appWidgetId, int viewId) {
			lists.get(appWidgetId).onDataSetChanged();
			((BaseAdapter) ((ListView) getViewFor(appWidgetId).findViewById(viewId)).getAdapter()).notifyDataSetChanged();
		}
	}


	// =============================================================================
	// The rows of a bound list, as a launcher shows a collection's items.
	static class Rows extends BaseAdapter {

		private final RemoteViewsFactory factory;

		// ---------------------------------------------------------------------------
		Rows(RemoteViewsFactory factory) {
			this.factory = factory;
		}

		// ---------------------------------------------------------------------------
		@Override
		public int getCount() {
			return factory.getCount();
		}

		// ---------------------------------------------------------------------------
		@Override
		public Object getItem(int position) {
			return null;
		}

		// ---------------------------------------------------------------------------
		@Override
		public long getItemId(int position) {
			return factory.getItemId(position);
		}

		// ---------------------------------------------------------------------------
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RemoteViews row = factory.getViewAt(position);
			row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
			return row.apply(parent.getContext(), parent);
		}
	}


	// ---------------------------------------------------------------------------
	// Registers the bookmarks provider and a default browser: an activity for http VIEW intents,
	// with a launcher entry. As on a phone, bytes that are no image decode to null, and an activity
	// that nothing resolves isn't started.
	public static void install() {
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Robolectric.setupContentProvider(BookmarksProvider.class, "browser");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		ShadowPackageManager pm = shadowOf(context().getPackageManager());
		pm.addActivityIfNotPresent(BROWSER);
		pm.addIntentFilterForActivity(BROWSER, filter);
		pm.addIntentFilterForActivity(BROWSER, main);
	}

	// ---------------------------------------------------------------------------
	public static void addBookmark(String title, String url, int bookmark, int visits, long created, long date, byte[] favicon) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("url", url);
		values.put("bookmark", bookmark);
		values.put("visits", visits);
		values.put("created", created);
		values.put("date", date);
		values.put("favicon", favicon);
		context().getContentResolver().insert(Browser.BOOKMARKS_URI, values);
	}

	// ---------------------------------------------------------------------------
	// Binds the widget id to WidgetProvider and sends it APPWIDGET_UPDATE, as a launcher does.
	public static void place(int appWidgetId) {
		shadowOf(AppWidgetManager.getInstance(context())).bindAppWidgetId(appWidgetId, new ComponentName(context(), WidgetProvider.class));
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
		context().sendBroadcast(update);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---------------------------------------------------------------------------
	public static View view(int appWidgetId) {
		return shadowOf(AppWidgetManager.getInstance(context())).getViewFor(appWidgetId);
	}

	// ---------------------------------------------------------------------------
	// The widget's list, laid out tall enough to hold every row.
	public static ListView list(int appWidgetId) {
		ListView list = view(appWidgetId).findViewById(R.id.bookmark_list);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 100000);
		return list;
	}

	// ---------------------------------------------------------------------------
	// Taps a button, or a row (its fill-in merged into the list's click template), and returns the
	// activity that the tap started, or null.
	public static Intent tap(int appWidgetId, int viewId, int row) {
		if (viewId == R.id.bookmark_list) {
			ListView list = list(appWidgetId);
			list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		}
		else view(appWidgetId).findViewById(viewId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	// ---------------------------------------------------------------------------
	// Sets a setting on the Prefs screen, as a person would: checks a box or picks a list entry.
	public static void setPref(Activity prefs, String key, String value) {
		for (Fragment f : prefs.getFragmentManager().getFragments()) {
			if (!(f instanceof PreferenceFragment)) continue;
			Preference pref = ((PreferenceFragment) f).findPreference(key);
			if (pref instanceof TwoStatePreference) ((TwoStatePreference) pref).setChecked(Boolean.parseBoolean(value));
			else ((ListPreference) pref).setValue(value);
		}
	}

	// ---------------------------------------------------------------------------
	// The title, then each row's title, URL and icon, or the empty view's text.
	public static String show(int appWidgetId) {
		StringBuilder out = new StringBuilder(((TextView) view(appWidgetId).findViewById(R.id.title)).getText() + "\n");
		ListView list = list(appWidgetId);
		if (list.getEmptyView().getVisibility() == View.VISIBLE)
			out.append("  (").append(((TextView) list.getEmptyView()).getText()).append(")\n");
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			Drawable icon = ((ImageView) row.findViewById(R.id.icon)).getDrawable();
			out.append("  ").append(((TextView) row.findViewById(R.id.bookmark_title)).getText())
				.append(" | ").append(((TextView) row.findViewById(R.id.bookmark_url)).getText())
				.append(" | ").append(shadowOf(icon).getCreatedFromResId() == R.drawable.no_favicon ? "no_favicon"
					: "icon " + icon.getIntrinsicWidth() + "x" + icon.getIntrinsicHeight()).append("\n");
		}
		return out.toString();
	}

	// ---------------------------------------------------------------------------
	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}


	// ---------------------------------------------------------------------------
	@Test
	public void run() throws Exception {
		install();
		File file = new File(System.getProperty("bookmarks", "stubs/bookmarks.tsv"));
		for (String line : Files.readAllLines(file.toPath())) {
			String[] f = line.split("\t");
			if (f.length < 6) continue;
			byte[] favicon = f.length > 6 ? Files.readAllBytes(new File(file.getParentFile(), f[6]).toPath()) : null;
			addBookmark(f[0], f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]), Long.parseLong(f[4]), Long.parseLong(f[5]), favicon);
		}
		place(1);
		System.out.print(show(1));

		for (String t : System.getProperty("taps", "").trim().split("\\s+")) {
			if (t.isEmpty()) continue;
			System.out.println("> " + t);
			if (t.contains("=")) {
				if (prefs == null) prefs = Robolectric.buildActivity(Prefs.class, settings).setup().get();
				setPref(prefs, t.substring(0, t.indexOf('=')), t.substring(t.indexOf('=') + 1));
				continue;
			}
			int viewId = t.equals("browser") ? R.id.btn_browser : t.equals("refresh") ? R.id.btn_refresh
					: t.equals("settings") ? R.id.btn_prefs : R.id.bookmark_list;
			Intent started = tap(1, viewId, viewId == R.id.bookmark_list ? Integer.parseInt(t.substring(4)) : 0);
			if (started != null) System.out.println("started: " + started.toUri(0));
			if (viewId == R.id.btn_prefs) {
				settings = started;
				prefs = null;
			}
			System.out.print(show(1));
		}
	}
}
