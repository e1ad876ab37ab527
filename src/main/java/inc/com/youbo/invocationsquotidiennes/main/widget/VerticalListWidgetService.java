/*
 * Builds a VerticalListRemoteViewsFactory on the application context for each bound intent,
 * handing it the intent so it can read the extras.
 */
package inc.com.youbo.invocationsquotidiennes.main.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class VerticalListWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new VerticalListRemoteViewsFactory(this.getApplicationContext(), intent);
    }
}
