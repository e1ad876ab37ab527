/*
 * Builds a ViewFlipperRemoteViewsFactory on the application context for each intent DailyAppWidget
 * binds to the flipper, passing the intent on for its extras.
 */
package inc.com.youbo.invocationsquotidiennes.main.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class ViewFlipperWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ViewFlipperRemoteViewsFactory(this.getApplicationContext(), intent);
    }
}
