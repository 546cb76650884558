package standin;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Both server stand-ins, and the OkHttpClient that a run or a test hands the SDK through
 * SolvonixQuarara.httpClient: it sends the requests for the two hosts the SDK names to the
 * stand-ins on their loopback ports.
 */
public final class StandIns implements AutoCloseable {
    /** MockWebServer logs every connection and request; kept here so that its level stays. */
    static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    static {
        SERVER_LOG.setLevel(Level.WARNING);
    }

    public final SessionsApiStandIn api = new SessionsApiStandIn();
    public final HubStandIn hub = new HubStandIn();

    public StandIns() throws IOException {}

    public OkHttpClient client() {
        return new OkHttpClient.Builder().addInterceptor(chain -> {
            final Request request = chain.request();
            final MockWebServer target = request.url().host().equals("api-dev.acme.example") ? api.server
                    : request.url().host().equals("notify.example") ? hub.server : null;
            if (target == null) return chain.proceed(request);
            final HttpUrl url = request.url().newBuilder()
                    .scheme("http").host(target.getHostName()).port(target.getPort()).build();
            return chain.proceed(request.newBuilder().url(url).build());
        }).build();
    }

    @Override
    public void close() throws IOException {
        hub.server.shutdown();
        api.server.shutdown();
    }
}
