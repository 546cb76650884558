/*
 * Base class for a resource loaded from a REST endpoint. createSession posts the given params as
 * JSON, with license and resource headers, through RequestSender. handleResponse lets the subclass
 * absorb the reply through fillParams and then reports back on the main thread, passing the
 * resource itself as the result. getValue reads single entries from the data map that subclasses
 * fill.
 */
package app.quarara.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.json.JSONObject;

public abstract class RestResource
{
  public RestResource(@NonNull OkHttpClient httpClient)
  {
    this.httpClient = httpClient;
  }

  public final OkHttpClient httpClient;
  public final HashMap headers = new HashMap();
  /**
   * While this is null, getValue returns null for every key.
   */
  public Map data;

  public abstract void fillParams(@NonNull Map map);

  @Nullable
  public final Object getValue(@NonNull String key) {
    if (data == null) return null;

    Object result = null;
    // The type is fixed to String, so only the first branch below can match. A stored "abc" is
    // returned as is, while any other non-null value, such as the Integer 5, becomes null.
    final Class type = String.class;

    final Map map = data;
    if (map != null) {
      result = map.get(key);
    }

    if (result != null) {
      Object fixedResult = null;

      if (type.isInstance(result)) {
        fixedResult = result;
      } else if (type == double.class) {
        Double val = null;

        if (result instanceof Double) {
          val = ((Double) result);
        } else if (result instanceof Float) {
          float flt = (float) result;
          val = (double) flt;
        } else {
          Integer integerValue = null;

          if (result instanceof Integer) {
            integerValue = (Integer) result;
          } else if (result instanceof Long) {
            int lng = (int) (long) ((Long) result);
            integerValue = lng;
          }

          if (integerValue != null) {
            val = (double) integerValue;
          }
        }

        fixedResult = val;
      } else if (type == float.class) {
        Float fltValue = null;

        if (result instanceof Float) {
          fltValue = (Float) result;
        } else if (result instanceof Double) {
          double doubleValue = (double) result;
          fltValue = (float) doubleValue;
        } else {
          Integer integerValue = null;
          if (result instanceof Integer) {
            integerValue = (Integer) result;
          } else if (result instanceof Long) {
            int lng = (int) (long) ((Long) result);
            integerValue = lng;
          }

          if (integerValue != null) {
            fltValue = (float) integerValue;
          }
        }

        fixedResult =  fltValue;
      } else if (type == long.class) {
        Long lngValue = null;

        if (result instanceof Long) {
          lngValue = (Long) result;
        } else if (result instanceof Integer) {
          int intVal = (int) result;
          lngValue = (long) intVal;
        }

        fixedResult =  lngValue;
      } else if (type == int.class) {
        Integer intVal = null;

        if (result instanceof Integer) {
          intVal = (Integer) result;
        } else if (result instanceof Long) {
          int lng = (int) (long) ((Long) result);
          intVal = lng;
        }

        fixedResult =  intVal;
      }

      result = fixedResult;
    }

    return result;
  }

  public final void createSession(
      @NonNull final HashMap params,
      @NonNull final ErrorListener errorListener) {

    final HttpUrl url = HttpUrl.get("https://api-dev.acme.example/api/quarara/sessions");
    // The params map becomes the JSON request body, with one key per map entry.
    final JSONObject jsonObject = new JSONObject(params);

    // auth headers first, then the resource's own headers
    final HashMap requestHeaders = new HashMap();
    // putAll overwrites duplicate keys, so a header in this.headers replaces a license entry of
    // the same name.
    requestHeaders.putAll(new LicenseParams());
    requestHeaders.putAll(this.headers);

    ErrorListener resultHandler =
        (error, result) -> handleResponse(errorListener, error, (JSONObject) result);

    RequestSender op =
        new RequestSender(httpClient, resultHandler);
    // The method returns once the request is queued; errorListener is reached later through
    // handleResponse.
    op.enqueue(new ApiRequest(url, jsonObject, requestHeaders));
  }

  public final void handleResponse(
      @NonNull ErrorListener callback,
      @Nullable Error error,
      @Nullable JSONObject result) {
    // On error, fillParams is skipped and the listener gets a null result.
    if (error != null) {
      MainThread.deliver(callback, error, null);
      return;
    }

    // A null result with no error still reports success, leaving the resource's fields as they
    // were.
    if (result != null) {
      fillParams(JsonUtils.toMap(result));
    }
    
    // A ClassCastException raised while delivering this resource is logged and sent to the same
    // callback as an Error.
    try {
      MainThread.deliver(callback, null, this);
    } catch (ClassCastException e) {
      Logger.log("RestResource", "Type casting error: " + e.getMessage());
      MainThread.deliver(
          callback, new Error("Failed to cast response to resource type"), null);
    }
  }
}
