package standin;

import java.io.IOException;
import java.net.InetAddress;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the sessions API that RestResource.createSession POSTs to, on a loopback port.
 * That service is where the licence key is checked, so this one refuses every session request:
 * 401 without a licensekey header, 403 with one, each with a JSON {"message": ...}. The requests
 * it got are in server.takeRequest().
 */
public final class SessionsApiStandIn {
    public static final String PATH = "/api/quarara/sessions";

    public final MockWebServer server = new MockWebServer();

    public SessionsApiStandIn() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!"POST".equals(request.getMethod()) || !PATH.equals(request.getRequestUrl().encodedPath())) {
                    return error(404, "Not found");
                }
                final String license = request.getHeader("licensekey");
                return license == null || license.isEmpty()
                        ? error(401, "License key is missing")
                        : error(403, "License key is not valid");
            }
        });
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    static MockResponse error(int code, String message) {
        return new MockResponse()
                .setResponseCode(code)
                .setHeader("Content-Type", "application/json")
                .setBody("{\"message\":\"" + message + "\"}");
    }
}
