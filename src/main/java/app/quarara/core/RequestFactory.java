/*
 * Supplies the HTTP request used to open the WebSocket connection.
 */
package app.quarara.core;

import okhttp3.Request;

public interface RequestFactory {
    Request createRequest();
}
