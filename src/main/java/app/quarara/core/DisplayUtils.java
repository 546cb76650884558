package app.quarara.core;

import android.util.DisplayMetrics;
import android.view.Display;

/** DisplayUtils - Display-related utility functions */
public abstract class DisplayUtils {
    // Get real metrics for a display, including system decoration areas such as the nav bar
    public static DisplayMetrics getRealMetrics(Display display) {
        // Returns a new object on every call, so callers may modify it.
        DisplayMetrics dm = new DisplayMetrics();
        display.getRealMetrics(dm);
        return dm;
    }
}
