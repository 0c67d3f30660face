/*
 * Builds and handles the home-screen widget. onUpdate assembles each widget's RemoteViews: the
 * bookmark list bound to WidgetService, three buttons whose PendingIntents broadcast actions back
 * here with the widget id, a click template that list rows fill in with a URL, a browser icon, and
 * a title chosen by the show_history preference. onReceive dispatches those actions: opening a
 * URL, starting the browser, refreshing, or opening Prefs for that widget. A refresh marks the
 * list data changed, which makes the factory requery, and then reruns onUpdate for that one
 * widget.
 */
package hr.eltavel.android.xbookmarks;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceActivity;
import android.widget.RemoteViews;

// =============================================================================
public class WidgetProvider extends AppWidgetProvider {

	/**
	 * Action strings are matched with equals in onReceive, so each must be distinct; EXTRA_URL is
	 * the key the factory's fill-in intents use for the bookmark URL.
	 */
	public static final String ACTION_LAUNCH_BROWSER = "hr.eltavel.android.xbookmarks.LAUNCH_BROWSER";
	public static final String ACTION_SET_PREFS 	 = "hr.eltavel.android.xbookmarks.PREFERENCES";
	public static final String ACTION_OPEN_URL		 = "hr.eltavel.android.xbookmarks.BOOKMARK_CLICK";
	public static final String ACTION_REFRESH		 = "hr.eltavel.android.xbookmarks.REFRESH";
	public static final String EXTRA_URL		 	 = "hr.eltavel.android.xbookmarks.BOOKMARK_URL";
	
	// ---------------------------------------------------------------------------
	@Override
	    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
	        final int N = appWidgetIds.length;
	        
	        for (int i = 0; i < N; i++) {
	        	
	        
	    	
	    		int appWidgetId = appWidgetIds[i];
	    		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);

		
			    // ----------------------------------------------------------------------------
	        	// Bookmark collection
			    Intent svcIntent = new Intent(context, WidgetService.class);
			    svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
    			// Setting the intent's own URI as its data makes the intents for different widgets
    			// unequal, so the framework binds a separate list adapter, and thus a separate
    			// factory with its own widget id, to each widget.
    			svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
    			
    		    setRemoteAdapter(appWidgetId, remoteViews, svcIntent);
	    	    remoteViews.setEmptyView(R.id.bookmark_list, R.id.empty_view);
    	     
	        	// ----------------------------------------------------------------------------
	    		// Buttons
	    		remoteViews.setOnClickPendingIntent(R.id.btn_browser, GFX.buildPendingIntent(context, ACTION_LAUNCH_BROWSER, appWidgetId));
	    		remoteViews.setOnClickPendingIntent(R.id.btn_refresh, GFX.buildPendingIntent(context, ACTION_REFRESH, appWidgetId));
	    		remoteViews.setOnClickPendingIntent(R.id.btn_prefs, GFX.buildPendingIntent(context, ACTION_SET_PREFS, appWidgetId));
	    
			    
			    
    		    // ----------------------------------------------------------------------------
			    // Bookmarks
			    Intent clickIntent = new Intent(context, WidgetProvider.class);
			    clickIntent.setAction(ACTION_OPEN_URL);
			    clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			    // All widgets use request code 0 here, so this unique data URI is what keeps one
			    // widget's template from replacing another's.
			    clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));
			    
			    PendingIntent clickPI = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			    remoteViews.setPendingIntentTemplate(R.id.bookmark_list, clickPI);
	    
				
			    // ----------------------------------------------------------------------------
	        	// Default browser icon
	    		PackageManager pm = context.getPackageManager();
	    		
			    Intent homeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.test_url)));
			    ActivityInfo af = homeIntent.resolveActivityInfo(pm, 0);
			    
			    Drawable appIcon = null;
			    try {
					// Looks up the app that handles the URL in the test_url string so its icon can
					// go on the browser button.
					if (af != null) appIcon = pm.getApplicationIcon(af.packageName);
				} catch (PackageManager.NameNotFoundException e) {}

			    // If no browser resolves or its icon can't be found, the app's own launcher icon
			    // is used instead.
			    if (appIcon == null) appIcon = context.getResources().getDrawable(R.drawable.ic_launcher);
			    
			    if (appIcon!=null) {
			    	// Scaled to the refresh icon's width so the browser button matches the other
			    	// buttons, whatever the source icon's size.
			    	int iconSize = context.getResources().getDrawable(R.drawable.ic_action_refresh).getIntrinsicWidth();
			    	Bitmap bm = GFX.drawableToBitmap(appIcon);
			    	bm = Bitmap.createScaledBitmap(bm, iconSize, iconSize, false);
			    	remoteViews.setImageViewBitmap(R.id.btn_browser, bm);
			    }
		    
		    
			    // ----------------------------------------------------------------------------
			    // Widget title & etc
			    String prefs_name = "widget" + String.valueOf(appWidgetId) + "_prefs";
			    boolean show_history = GFX.getPrefBoolean(context, prefs_name, "show_history", false);
			    // The title follows the same show_history flag the factory uses, choosing between
			    // the bookmarks and history titles.
			    remoteViews.setTextViewText(R.id.title, context.getText(show_history ? R.string.widget_title_history :  R.string.widget_title_bookmarks).toString());
			    
			    
			    
		    	// ----------------------------------------------------------------------------
			    // Update widget
		    	appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
		    	
		    	
		    	
	        }
	     
	        super.onUpdate(context, appWidgetManager, appWidgetIds);
	    	
	    	
	    }

	 
		// ---------------------------------------------------------------------------
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        
	        // Broadcasts without a widget id, including the framework's own, yield the invalid id
	        // here.
	        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	        String action = intent.getAction();
	        
	        // ----------------------------------------------------------------------------
	    	// Handle ACTION_OPEN_URL
	    	if (action.equals(WidgetProvider.ACTION_OPEN_URL)) {
	    		String sUrl = intent.getStringExtra(WidgetProvider.EXTRA_URL);
	    		Intent i = new Intent(Intent.ACTION_VIEW);
	    		i.setData(Uri.parse(sUrl));
	    		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

	    		// A URL that no installed app opens, such as a javascript: bookmarklet, starts nothing.
	    		try {
	    			context.startActivity(i);
	    		} catch (ActivityNotFoundException e) {}
	    	}
	    	
	    	// ----------------------------------------------------------------------------
	    	// Handle LAUNCH_BROWSER
	    	if (action.equals(WidgetProvider.ACTION_LAUNCH_BROWSER)) {
	    	    GFX.launchDefaultBrowser(context);
	    	}
	    	
	    	// ----------------------------------------------------------------------------
	    	// Handle REFRESH
	    	if (action.equals(WidgetProvider.ACTION_REFRESH)) {
	    	    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	    	    // Makes the factory run onDataSetChanged and requery, picking up changed
	    	    // preferences or bookmarks.
	    	    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.bookmark_list);
	    	    
	    	    int[] appWidgetIds = {appWidgetId};
	    	    // Rebuilds this widget's views as well, since the title and browser icon are set
	    	    // only in onUpdate.
	    	    onUpdate(context, appWidgetManager, appWidgetIds);
	    	}
	        
	        // ----------------------------------------------------------------------------
	    	// Handle PREFERENCES
	    	if (action.equals(WidgetProvider.ACTION_SET_PREFS)) {
	    		
	    		Intent i = new Intent(context, Prefs.class);
	    		
	    		// On screens below extra-large, Prefs opens straight on its fragment with no
	    		// header list.
	    		if (GFX.isOnLargeScreen(context) == false) {
	    			i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, Prefs.PrefsFragment.class.getName());
	    			i.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
	    	    }
	    		
	    		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	    		// NEW_TASK is required to start an activity from a receiver's context.
	    		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		context.startActivity(i);
	    	}
	    	
	        // The base class turns the standard widget broadcasts, such as updates, into calls to
	        // onUpdate and the other callbacks; the custom actions above pass through it too.
	        super.onReceive(context, intent);
	    }
	    
	    
	    // ---------------------------------------------------------------------------
	    @SuppressLint("NewApi")
		private void setRemoteAdapter(int appWidgetId, RemoteViews remoteViews, Intent svcIntent) {
	        // From Ice Cream Sandwich on, the adapter call without a widget id is used; earlier
	        // releases need the form that takes the id.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	            remoteViews.setRemoteAdapter(R.id.bookmark_list, svcIntent);
	        } else {
	            remoteViews.setRemoteAdapter(appWidgetId, R.id.bookmark_list, svcIntent);
	        }
	    }
	
}
