package co.solvonix.quarara;

import app.quarara.core.DateFormats;
import app.quarara.core.Logger;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONObject;

// Manages session state and persistence for the quarara SDK.
public class SessionManager {


    // Application context for accessing SharedPreferences.
    public final Application application;

    /**
     * Both clear methods drop every pending callback and message on this handler.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    // Persisted device ID associated with the session.
    public String deviceId;
    // Persisted session ID.
    public String sessionId;
    // Persisted session identifier.
    public String sessionIdentifier;
    // Persisted user ID for the session.
    public long userId;
    // Persisted reference/description for the session.
    public String reference;


    /**
     * Constructs a SessionManager for the given application context.
     * @param application The application instance used for SharedPreferences access.
     */
    public SessionManager(Application application) {
        this.application = application;
        // Defaults to the current time in milliseconds. It is replaced by the persisted "user"
        // value if an active session loads.
        this.userId = System.currentTimeMillis();
        // Reads only the active-session JSON, not the separate keys written by saveSession.
        loadSession();
    }

    /**
     * Generates a UUID string for session identification.
     * @return A new UUID string.
     */
    public static String generateUuid() {
        // Builds a version-4-shaped string. Each digit is (time digit + random 0..15) % 16. Time
        // digits are taken lowest nibble first from the millisecond clock, then from nanoTime /
        // 1000 once that reaches 0.
        long start = System.currentTimeMillis();
        long lowBytes = System.nanoTime() / 1000;
        Random randomValue = new Random();
        StringBuilder uuid = new StringBuilder();
        // The '-' and '4' characters are copied as-is.
        for (char c : "xxxxxxxx-xxxx-4xxx-yxxx-xxxxxxxxxxxx".toCharArray()) {
            long rand = (start > 0
                    ? start % 16
                    : lowBytes % 16
            );
            if (start > 0) start /= 16;
            else lowBytes /= 16;
            // Example: time digit 7 plus random 12 gives (7 + 12) % 16 = 3.
            rand = (rand + randomValue.nextInt(16)) % 16;
            switch (c) {
                case 'x':
                    uuid.append(Long.toHexString(rand));
                    break;
                case 'y':
                    // Keeps the low two bits and sets bit 0x8, so this digit is always 8, 9, a or
                    // b. Example: rand 0xE gives (14 & 3) | 8 = 0xA.
                    uuid.append(Long.toHexString((rand & 0x3) | 0x8));
                    break;
                default:
                    uuid.append(c);
            }
        }
        return uuid.toString();
    }

    /**
     * Saves the session and device IDs and reference to persistent storage.
     * @param sessionID The session ID to save.
     * @param deviceID The device ID to save.
     * @param sessionIdentifier The session identifier to save.
     * @param reference The reference/description to save.
     */
    public void saveSession(String sessionID, String deviceID, String sessionIdentifier, String reference) {
        this.sessionId = sessionID;
        this.deviceId = deviceID;
        this.sessionIdentifier = sessionIdentifier;
        // A null or empty reference becomes "Visitor " plus the session ID.
        this.reference = TextUtils.isEmpty(reference) ? "Visitor " + sessionID : reference;
        SharedPreferences prefs = application.getSharedPreferences("SolvonixQuararaPrefs", Context.MODE_PRIVATE);
        // apply() writes in the background. The fields are set first, so the getters reflect the
        // new values at once.
        prefs.edit()
                .putString("_quarara_device_id", this.deviceId)
                .putString("_quarara_session_id", this.sessionId)
                .putString("_quarara_session_identifier", this.sessionIdentifier)
                .putString("_quarara_reference", this.reference)
                .apply();
    }

    /**
     * Saves the active session info as JSON for later retrieval.
     * @param meta The metadata to include in the session JSON.
     */
    public void saveActiveSession(JSONObject meta) {
        try{
            JSONObject json = new JSONObject();
            Date now = new Date();
            DateFormat dateFormat = DateFormats.utc;
            // This sets the zone on the shared DateFormats.utc instance, which affects every other
            // user of that formatter.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            json.put("activated_at", dateFormat.format(now));
            // A fresh UUID on every save, distinct from the session ID.
            json.put("id", generateUuid());
            json.put("region", SolvonixQuarara.getInstance().config.getRegion());
            json.put("sessionID", sessionId);
            json.put("user", userId);
            // JSONObject.put with a null value drops the key. A null meta or ID leaves that field
            // out, and loadSession will then fail on getString.
            json.put("info",meta);
            json.put("device_id",deviceId);
            json.put("session_identifier",sessionIdentifier);
            json.put("reference",reference);
            SharedPreferences prefs = application.getSharedPreferences("SolvonixQuararaPrefs", Context.MODE_PRIVATE);
            prefs.edit()
                    .putString("_quarara_active_session", json.toString())
                    .apply();
        }catch (Exception e) {
            // On any failure nothing is written and the previous active-session JSON stays as it
            // was.
            Logger.warn("SessionManager","Failed to save active session: " + e.getMessage());
        }
    }

    public void loadSession() {
        SharedPreferences prefs = application.getSharedPreferences("SolvonixQuararaPrefs", Context.MODE_PRIVATE);
        String sessionJson = prefs.getString("_quarara_active_session", null);
        if (sessionJson != null) {
            try {
                JSONObject json = new JSONObject(sessionJson);
                // getString and getLong throw on a missing key. Fields read before the failure
                // keep their new values, the rest keep their old ones.
                this.sessionId = json.getString("sessionID");
                this.deviceId = json.getString("device_id");
                this.sessionIdentifier = json.getString("session_identifier");
                this.reference = json.getString("reference");
                this.userId = json.getLong("user");
            }catch (Exception e) {
                Logger.warn("SessionManager","Failed to load session: " + e.getMessage());
            }
        }

    }

    public boolean hasActiveSession() {
        SharedPreferences prefs = application.getSharedPreferences("SolvonixQuararaPrefs", Context.MODE_PRIVATE);
        // Checks only that the key exists, not that its JSON is readable.
        return prefs.contains("_quarara_active_session");
    }

    // Clears the active session from persistent storage.
    public void clearSession() {
        SharedPreferences prefs = application.getSharedPreferences("SolvonixQuararaPrefs", Context.MODE_PRIVATE);
        prefs.edit().remove("_quarara_active_session").apply();
        handler.removeCallbacksAndMessages(null);
    }

    // Clears the session identifier and the active session from persistent storage.
    public void clearSessionWithSessionIdentifier() {
        // Only the identifier is blanked in memory. Device ID, session ID and reference stay both
        // in memory and in storage.
        this.sessionIdentifier = "";
        SharedPreferences prefs = application.getSharedPreferences("SolvonixQuararaPrefs", Context.MODE_PRIVATE);
        prefs.edit()
                .remove("_quarara_session_identifier")
                .remove("_quarara_active_session")
                .apply();
        handler.removeCallbacksAndMessages(null);
    }

    public void updateReference(String reference) {
        this.reference = reference;
        SharedPreferences prefs = application.getSharedPreferences("SolvonixQuararaPrefs", Context.MODE_PRIVATE);
        // All four keys are rewritten from the current fields, not just the reference. Unlike
        // saveSession, an empty reference is stored as given.
        prefs.edit()
                .putString("_quarara_device_id", this.deviceId)
                .putString("_quarara_session_id", this.sessionId)
                .putString("_quarara_session_identifier", this.sessionIdentifier)
                .putString("_quarara_reference", this.reference)
                .apply();
    }

    /**
     * Returns the persisted device ID.
     * @return The device ID string.
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Returns the persisted session ID.
     * @return The session ID string.
     */

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Returns the session identifier.
     *
     * @return The session identifier string.
     */
    public String getSessionIdentifier() {
        return sessionIdentifier;
    }

    /**
     * Returns the user ID for the session.
     *
     * @return The user ID as a long.
     */
    public long getUserId() {
        return userId;
    }

    /**
     * Returns the persisted reference/description for the session.
     * @return The reference string.
     */
    public String getReference() {
        return reference;
    }

    public String getActiveSessionJson() {
        SharedPreferences prefs = application.getSharedPreferences("SolvonixQuararaPrefs", Context.MODE_PRIVATE);
        // Returns "{}" when no active session is stored.
        return prefs.getString("_quarara_active_session", "{}");
    }
}
