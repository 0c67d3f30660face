/*
 * Gives each list binding a new BookmarkFactory built with the application context and the binding
 * intent, which carries the widget id.
 */
package hr.eltavel.android.xbookmarks;

import android.content.Intent;
import android.widget.RemoteViewsService;

// =============================================================================
public class WidgetService extends RemoteViewsService {

	// ---------------------------------------------------------------------------
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new BookmarkFactory(this.getApplicationContext(), intent);
	}

}
