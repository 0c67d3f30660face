/*
 * Static helpers shared by the widget provider and the list factory: reading per-widget
 * SharedPreferences, building the broadcast PendingIntents behind the widget's buttons, turning a
 * drawable into a bitmap, starting the default browser, checking for an extra-large screen and
 * writing debug log lines.
 */
package hr.eltavel.android.xbookmarks;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

// =============================================================================
public class GFX {

	
	// ---------------------------------------------------------------------------
	public static PendingIntent buildPendingIntent(Context context, String action, int appWidgetId) {
		Intent intent = new Intent();
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.setAction(action);
		// The widget id is the request code because PendingIntents that differ only in extras
		// count as the same; without it every widget's button would share one intent, and
		// FLAG_UPDATE_CURRENT would overwrite its id.
		return PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	
	// ---------------------------------------------------------------------------
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;

		// A BitmapDrawable hands back its own bitmap; any other drawable is drawn at its intrinsic
		// size onto a new ARGB_8888 bitmap.
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}
	
	
	
	// ---------------------------------------------------------------------------
	public static void launchDefaultBrowser(Context context) {
		PackageManager pm = context.getPackageManager();
		// The default browser is the activity that resolves a plain web URL. It is then started
		// through its main entry rather than that URL. With no browser, nothing is started.
		ActivityInfo af = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com")).resolveActivityInfo(pm, 0);		
		if (af == null) return;
		Intent launchIntent = new Intent(Intent.ACTION_MAIN);
		launchIntent.setClassName(af.packageName, af.name);
		// NEW_TASK is needed because the context may be a receiver rather than an activity.
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(launchIntent);
	}
	
	
	// ---------------------------------------------------------------------------
	public static boolean getPrefBoolean(Context context, String prefName, String prefKey, boolean defValue) {
		// MODE_PRIVATE keeps the file to this app; a missing key returns defValue.
		SharedPreferences sharedPrefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		return sharedPrefs.getBoolean(prefKey, defValue);
	}
	
	// ---------------------------------------------------------------------------
	public static String getPrefString(Context context, String prefName, String prefKey, String defValue) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		return sharedPrefs.getString(prefKey, defValue);
	}
	
	
	// ---------------------------------------------------------------------------
	public static Boolean isOnLargeScreen(Context context) {	
		int screenLayout = context.getResources().getConfiguration().screenLayout;
		// Only the extra-large size bucket passes; normal and large screens return false.
		if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE) return true;
		else return false;
	} 
	
	
	
	// ---------------------------------------------------------------------------
	public static void xLog(String msg) {
		// Debug-level entries under one fixed tag.
		Log.d("XBookmarks", msg);
	}
}
