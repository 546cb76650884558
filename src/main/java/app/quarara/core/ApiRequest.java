package app.quarara.core;

import java.util.HashMap;

import okhttp3.HttpUrl;

import org.json.JSONObject;

/** ApiRequest - a JSON request that RequestSender POSTs */
public final class ApiRequest {
    public final HttpUrl url;
    public final String method = "POST";
    public final JSONObject body;
    public final HashMap<String, String> headers;

    public ApiRequest(HttpUrl url, JSONObject body, HashMap<String, String> headers) {
        this.url = url;
        this.body = body;
        this.headers = headers;
    }
}
