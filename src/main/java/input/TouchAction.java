package input;

import android.view.MotionEvent;

public class TouchAction {
    /**
     * The event's action without its pointer index.
     */
    public static int getAction(MotionEvent event) {
        return event.getActionMasked();
    }
}
