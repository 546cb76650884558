package app.quarara.core;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/** DateFormats - shared date formats */
public abstract class DateFormats {

    /**
     * UTC time as "yyyy-MM-dd HH:mm:ss", the form SessionExpiryTask parses.
     */
    public static final DateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    static {
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
}
