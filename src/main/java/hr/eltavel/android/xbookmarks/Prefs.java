/*
 * Settings screen for one placed widget: onBuildHeaders loads the header list from prefs_headers,
 * and PrefsFragment takes the widget id from the launching intent. It then points its preference
 * manager at that widget's own file before inflating R.xml.prefs.
 */
package hr.eltavel.android.xbookmarks;

import java.util.List;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

// =============================================================================
public class Prefs extends PreferenceActivity {

	// ---------------------------------------------------------------------------
	@Override
	public void onBuildHeaders(List<Header> target) {
		// Large screens list these headers; smaller ones open PrefsFragment straight away.
		loadHeadersFromResource(R.xml.prefs_headers, target);
	}


	// =============================================================================
	public static class PrefsFragment extends PreferenceFragment {

		// ---------------------------------------------------------------------------
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Edits the same "widget<id>_prefs" file that WidgetProvider and BookmarkFactory read.
			int appWidgetId = getActivity().getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// This must come before addPreferencesFromResource, because inflated preferences bind
			// to the manager's file; with no id extra the name falls back to "widget0_prefs".
			getPreferenceManager().setSharedPreferencesName("widget" + String.valueOf(appWidgetId) + "_prefs");
			addPreferencesFromResource(R.xml.prefs);
		}
	}
}
