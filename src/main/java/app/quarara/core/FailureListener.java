/*
 * Contract notified with a connection error and the HTTP response, if any.
 */
package app.quarara.core;

import okhttp3.Response;

public interface FailureListener {
    void onError(Throwable t, Response response);
}
