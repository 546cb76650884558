package app.quarara.core;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

// JSON result callback (parsed JSONObject)
public interface JsonCallback {
  /**
   * json may be null, so implementations must handle a missing result.
   */
  void onResult(@Nullable JSONObject json) throws JSONException;
}
