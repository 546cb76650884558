package app.quarara.core;

import java.util.Locale;
import java.util.TimeZone;

public abstract class TimeZoneInfo {

    // Return system time zone information as a string
    public static String describe() {
        TimeZone tz = TimeZone.getDefault();
        // Minutes at this instant, including daylight saving. For example, 330 gives "GMT+5:30",
        // because the sign counts toward the width of 2.
        int offset = tz.getOffset(System.currentTimeMillis()) / 60000;
        return String.format(
                        Locale.US,
                        "GMT%+02d:%02d",
                        offset / 60, Math.abs(offset % 60))
                + " ("
                + tz.getDisplayName()
                + "), "
                + tz.getID();
    }
}
