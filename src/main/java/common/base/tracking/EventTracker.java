// Stand-in for the analytics service, which can't be had here: each event is written to the
// Android log instead of being sent.
package common.base.tracking;

import android.content.Context;
import android.util.Log;

public final class EventTracker {
    private static final String TAG = "EventTracker";

    private EventTracker() {
    }

    public static void logEvent(Context context, String category, String action) {
        Log.i(TAG, category + ": " + action);
    }
}
