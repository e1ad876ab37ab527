/*
 * Forwards touches to a list of child TouchDelegates: the first one that accepts ACTION_DOWN
 * becomes active and receives the rest of that gesture's MOVE, UP and CANCEL events. Nothing is
 * forwarded until setEnabled(true), and clearDelegates drops both the list and any active
 * delegate.
 */
package inc.com.youbo.invocationsquotidiennes.main.view;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * A TouchDelegate that groups two or more children TouchDelegates and "delegates" the events to them.
 */
class TouchDelegateComposite extends TouchDelegate {
    private static final Rect EMPTY_RECT = new Rect();

    final private ArrayList<TouchDelegate> delegates = new ArrayList<>();

    /**
     * False by default, so every event returns false until setEnabled(true) is called.
     */
    private boolean enabled;
    private TouchDelegate activeDelegate;

    TouchDelegateComposite(View view) {
        // The base class gets an empty rect, so its own bounds never matter; this class's
        // onTouchEvent does all the routing.
        super(EMPTY_RECT, view);
    }

    void addDelegate(@NonNull TouchDelegate delegate) {
        delegates.add(delegate);
    }

    void clearDelegates() {
        delegates.clear();
        activeDelegate = null;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (!enabled) {
            return false;
        }

        TouchDelegate delegate = null;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // the first delegate that accepts the touch becomes the active one

                for (int i = 0; i < delegates.size(); i++) {
                    TouchDelegate item = delegates.get(i);
                    // Delegates are tried in the order they were added, and the ones after the
                    // accepting delegate never see this down event.
                    if (item.onTouchEvent(event)) {
                        activeDelegate = item;
                        return true;
                    }
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                delegate = activeDelegate;
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                delegate = activeDelegate;
                // Cleared so the next gesture has to pick its delegate again on ACTION_DOWN.
                activeDelegate = null;
            }
        }

        // Other actions, such as secondary pointer events, leave delegate null and return false.
        return delegate != null && delegate.onTouchEvent(event);
    }
}
