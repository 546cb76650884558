/*
 * Runs ApiRequest calls and turns each outcome into an error/JSON pair for an ErrorListener.
 * enqueue puts the work on the shared single-thread executor, so queued requests run one at a time
 * in the order they were submitted. sendRequest builds an OkHttp request from the url, headers,
 * method and JSON body, executes it synchronously, and passes the result to MainThread.deliver.
 */
package app.quarara.core;

import android.util.Pair;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

import org.json.JSONObject;

/**
 * Sends ApiRequests with OkHttp and delivers each result to its callback on the main thread.
 */
public final class RequestSender {

    public final ErrorListener callback;
    public final OkHttpClient client;

    public RequestSender(OkHttpClient client, ErrorListener callback) {
        this.client = client;
        this.callback = callback;
    }

    public final void enqueue(ApiRequest apiRequest) {
        AsyncExecutor.executor.execute(() -> sendRequest(apiRequest));
    }

    public final void sendRequest(ApiRequest apiRequest) {
        Pair apiResult = null;
        try {
            Request.Builder requestBuilder = new Request.Builder().url(apiRequest.url);

            for (Map.Entry<String, String> entry : apiRequest.headers.entrySet()) {
                requestBuilder.header(entry.getKey(), entry.getValue());
            }

            RequestBody body = null;
            if (HttpMethod.permitsRequestBody(apiRequest.method)) {
                if (apiRequest.body != null) {
                    body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), apiRequest.body.toString());
                } else {
                    // OkHttp requires methods such as POST to carry a body, so an empty one is
                    // used when the request has none; GET and HEAD keep a null body.
                    body = RequestBody.create(null, new byte[0]);
                }
            }

            requestBuilder.method(apiRequest.method, body);

            // try-with-resources closes the response even when JSON parsing throws.
            try (Response response = client.newCall(requestBuilder.build()).execute()) {
                int responseCode = response.code();
                String responseStr = (response.body() != null) ? response.body().string() : "";

                // A 204 yields a (null, null) pair, so the listener gets neither an error nor
                // JSON.
                if (responseCode == 204 || response.body() == null) {
                    apiResult = new Pair(null, null);
                } else {
                    // A body that is not a JSON object throws here and reaches the catch below as
                    // a plain Error.
                    JSONObject responseObj = new JSONObject(responseStr);
                    // The parsed body travels with the CodedError; e.g. a 404 with {"message":"x"}
                    // gives CodedError(404, "x") plus that object.
                    if (responseCode >= 400) {
                        String errorMessage = responseObj.optString("message", "Unknown error");
                        CodedError error = new CodedError(responseCode, errorMessage);
                        apiResult = new Pair(error, responseObj);
                    } else {
                        apiResult = new Pair(null, responseObj);
                    }
                }
            }
        } catch (Exception e) {
            // Network, timeout and parse failures all become an Error carrying the exception
            // message, with no JSON.
            apiResult = new Pair(new Error(e.getMessage()), null);
        }

        // With no listener the result is dropped.
        if (this.callback != null) {
            MainThread.deliver(callback, (Error) apiResult.first, (JSONObject) apiResult.second);
        }
    }
}
