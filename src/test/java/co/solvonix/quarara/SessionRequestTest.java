/*
 * Checks initialize's licence check and setup, and the session request the controller posts to the
 * sessions API, whose refusal becomes a coded error. It also checks how RequestSender and
 * handleResponse turn answers that are not JSON, empty, or that cannot be delivered into errors.
 * Requests are read from standIns.api.server, or from a MockWebServer of the test's own when the
 * answers must be chosen.
 */
package co.solvonix.quarara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.quarara.core.ApiRequest;
import app.quarara.core.CodedError;
import app.quarara.core.Logger;
import app.quarara.core.RequestSender;
import app.quarara.core.SessionController;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;

public class SessionRequestTest extends SdkTestBase {

    @Test
    public void initializeRefusesAnEmptyLicenceThenSetsUpTheController() {
        // A config with no licence is refused before anything is stored, so sdk.config stays null.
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
        // The callback keeps only the error. The request runs off the test thread, so it is
        // checked through takeRequest and await.
        session.startSession((error, result) -> answer.set(error));

        final RecordedRequest request = standIns.api.server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("test-key", request.getHeader("licensekey"));
        final JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals(SessionController.getDeviceId(application), body.getString("deviceId"));
        assertEquals(application.getPackageName(), body.getString("appID"));
        assertEquals("Android", body.getString("platform"));
        // A first request carries no sessionId.
        assertFalse(body.has("sessionId"));

        await(() -> answer.get() != null, "the answer");
        final CodedError error = (CodedError) answer.get();
        // The sessions API's refusal reaches the callback as a CodedError with the HTTP status and
        // the service's message.
        assertEquals(403, error.code);
        assertEquals("License key is not valid", error.getMessage());
    }

    @Test
    public void answersThatAreNotJsonOrCannotBeDeliveredBecomeErrors() throws Exception {
        start(true, false);
        final MockWebServer server = new MockWebServer();
        // Three answers in order: a 502 whose body is not JSON, a 400 JSON body with no message,
        // and an empty 204.
        server.enqueue(new MockResponse().setResponseCode(502).setBody("<html>Bad gateway</html>"));
        server.enqueue(new MockResponse().setResponseCode(400).setBody("{}"));
        server.enqueue(new MockResponse().setResponseCode(204));
        final Object[] answer = new Object[2];
        final RequestSender sender = new RequestSender(new OkHttpClient(), (error, result) -> {
            answer[0] = error;
            answer[1] = result;
        });
        final ApiRequest request = new ApiRequest(server.url("/"), null, new HashMap<>());

        // Each answer is asserted right after its call, so sendRequest delivers to the callback
        // before it returns. A body that is not JSON gives a plain Error, not a CodedError.
        sender.sendRequest(request);
        assertEquals(Error.class, answer[0].getClass());
        sender.sendRequest(request);
        // A JSON error body without a message becomes a CodedError reading Unknown error, with the
        // status as its code.
        assertEquals("Unknown error", ((CodedError) answer[0]).getMessage());
        assertEquals(400, ((CodedError) answer[0]).code);
        sender.sendRequest(request);
        // An answer with no content gives neither an error nor a result.
        assertNull(answer[0]);
        assertNull(answer[1]);
        // takeRequest returns the first recorded request; built with null as ApiRequest's second
        // argument, it carried no body bytes.
        assertEquals(0, server.takeRequest().getBodySize());
        server.shutdown();

        final SessionController session = sdk.session;
        // The callback throws on success. handleResponse catches this and calls it again with an
        // error, and that second call does not throw. The session's values were already filled
        // from the answer, as getValue shows.
        session.handleResponse((error, result) -> {
            answer[0] = error;
            if (error == null) throw new ClassCastException();
        }, null, new JSONObject().put("code", "123456"));
        assertEquals("Failed to cast response to resource type", ((Error) answer[0]).getMessage());
        assertEquals("123456", session.getValue("code"));
    }
}
