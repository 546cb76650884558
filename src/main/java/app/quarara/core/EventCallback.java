/*
 * Contract for receiving an event's payload as a map of fields.
 */
package app.quarara.core;

import java.util.Map;

public interface EventCallback {
    void onEvent(Map data);
}
