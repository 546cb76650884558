package co.solvonix.quarara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.quarara.core.CodedError;
import app.quarara.core.Logger;
import app.quarara.core.SessionController;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;

public class SessionRequestTest extends SdkTestBase {

    @Test
    public void initializeRefusesAnEmptyLicenceThenSetsUpTheController() {
        assertThrows(IllegalArgumentException.class, () -> sdk.initialize(new QuararaConfig.Builder().build()));
        assertNull(sdk.config);

        final SessionController session = start(true, false);
        assertTrue(sdk.initialized);
        assertTrue(Logger.enabled);
        assertNotNull(session);
        assertEquals(Constants.SessionState.PENDING, session.state);
    }

    @Test
    public void sessionRequestCarriesTheLicenceAndDeviceDataAndARefusalIsACodedError() throws Exception {
        final SessionController session = start(true, false);
        final AtomicReference<Error> answer = new AtomicReference<>();
        session.startSession((error, result) -> answer.set(error));

        final RecordedRequest request = standIns.api.server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("test-key", request.getHeader("licensekey"));
        final JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals(SessionController.getDeviceId(application), body.getString("deviceId"));
        assertEquals(application.getPackageName(), body.getString("appID"));
        assertEquals("Android", body.getString("platform"));
        assertFalse(body.has("sessionId"));

        await(() -> answer.get() != null, "the answer");
        final CodedError error = (CodedError) answer.get();
        assertEquals(403, error.code);
        assertEquals("License key is not valid", error.getMessage());
    }
}
