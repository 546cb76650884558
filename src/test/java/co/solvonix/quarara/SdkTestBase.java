/*
 * Prepares a Robolectric host for SDK tests and gives them helpers that drive the SDK the way an
 * agent would. Before each test, setUpHost clears the fields of the shared SolvonixQuarara
 * instance and ActivityWatcher's static lists, marks the device online and starts the init
 * provider. After each test, tearDownHost stops the session's socket, executor and expiry timer.
 * Tests call start, showScreen and grant in that order, or grantedSession for all three, and talk
 * to the session through an Agent connected to standIns.hub. Main-looper work runs only inside
 * idle, so await, click and sent idle on every pass while they poll.
 */
package co.solvonix.quarara;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.quarara.core.SessionController;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.AndroidKeyStoreProvider;
import standin.HubStandIn;
import standin.StandIns;

/**
 * The host's part for the tests: the stand-ins, the provider's start, a screen with a text field,
 * and an agent that speaks to the SDK through the hub stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected final SolvonixQuarara sdk = SolvonixQuarara.getInstance();
    protected StandIns standIns;
    protected Application application;
    protected FragmentActivity activity;
    protected EditText field;

    @Before
    public void setUpHost() throws Exception {
        // Created first because its client() is handed to the SDK below and tearDownHost closes
        // it.
        standIns = new StandIns();
        // Installed before the init provider starts below, so it is in place for anything the SDK
        // does during startup.
        AndroidKeyStoreProvider.install();
        application = RuntimeEnvironment.getApplication();
        // Clearing these four fields puts the shared instance back in the uninitialized state, so
        // a config, session or context left by an earlier test cannot carry into this one, and
        // initialize runs again.
        sdk.config = null;
        sdk.session = null;
        sdk.sessionContext = null;
        sdk.initialized = false;
        // Routes the SDK's HTTP traffic through the client from standIns; the tests read what was
        // sent from its api and hub servers.
        sdk.httpClient = standIns.client();
        // ActivityWatcher keeps static state, so activities from an earlier test would otherwise
        // still count as alive or current.
        ActivityWatcher.observers.clear();
        ActivityWatcher.activities.clear();
        ActivityWatcher.current = null;
        // The device is online.
        final ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        final NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // The provider starts last so it sees the reset singleton and the cleared watcher. Its
        // authority is built for the id com.example.host; the provider refuses one built from the
        // test package's own name, as StartTest shows.
        startProvider(providerInfo("com.example.host"));
    }

    @After
    public void tearDownHost() throws Exception {
        // Stops what the session may have running in the background, so no socket, executor thread
        // or timer from this test runs into the next. When no session was started, nothing is
        // stopped.
        final SessionController session = sdk.session;
        if (session != null) {
            session.disconnectSocket();
            session.shutdownExecutor();
            session.expiryTimer.cancel();
        }
        standIns.close();
    }

    /** The provider as the manifest declares it, the authority given the host's application id. */
    protected ProviderInfo providerInfo(String applicationId) throws Exception {
        // Only the first provider in the package's manifest is read, so the SDK's init provider is
        // expected at index 0.
        final ProviderInfo declared = application.getPackageManager()
                .getPackageInfo(application.getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS)
                .providers[0];
        // The copy is the one changed, so the declared entry is left as the package manager
        // returned it.
        final ProviderInfo info = new ProviderInfo(declared);
        // The package-name prefix of the declared authority is swapped for the given id. With
        // package P and authority P.x, the id com.example.host gives com.example.host.x. This cut
        // is only right if the authority starts with the package name.
        info.authority = applicationId + declared.authority.substring(application.getPackageName().length());
        return info;
    }

    protected void startProvider(ProviderInfo info) {
        Robolectric.buildContentProvider(SolvonixQuararaInitProvider.class).create(info);
    }

    protected void showScreen() {
        // setup() takes the activity through create, start and resume, so ActivityWatcher records
        // it as the current activity.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final LinearLayout layout = new LinearLayout(activity);
        field = new EditText(activity);
        field.setText("secret text");
        field.setTextSize(30);
        // Below the overlay's banner.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(200, 80);
        params.topMargin = 150;
        layout.addView(field, params);
        activity.setContentView(layout);
        // Runs the layout and lifecycle work that Robolectric holds on the main looper until it is
        // idled.
        idle();
    }

    protected SessionController start(boolean autoInitiate, boolean maskInputs) {
        sdk.initialize(new QuararaConfig.Builder()
                .setLicense("test-key")
                .setAutoInitiate(autoInitiate)
                .setMaskAllInputFields(maskInputs)
                .build());
        // initialize may post work to the main looper; idling before reading sdk.session makes
        // sure that work has run.
        idle();
        return sdk.session;
    }

    /** What the sessions service answers for a granted session, handed past the licence check. */
    protected void grant(SessionController session, String expireAt) throws Exception {
        // The code 123456 and the sessionId sid-1 are the values Agent puts in sessionID and in
        // the group name, so agent events reach this session.
        final JSONObject answer = new JSONObject()
                .put("code", "123456")
                .put("sessionId", "sid-1")
                .put("token", "token-1")
                .put("expireAt", expireAt);
        // handleResponse fills the session from the answer and calls the callback. The callback
        // hands the result to onSessionRequestComplete, which opens the notification socket
        // awaited below.
        session.handleResponse(
                (error, result) -> session.onSessionRequestComplete(null, error, (SessionController) result),
                null, answer);
        // The socket connects on OkHttp's threads, so this polls rather than checking once.
        await(() -> session.notificationSocket != null && session.notificationSocket.connected, "the socket connected");
        idle();
    }

    protected void grant(SessionController session) throws Exception {
        // The expiry is set far ahead so the expiry checks leave the session alone;
        // aSessionCloseToExpiryIsResetAndRequestedAgain passes a near expiry instead.
        grant(session, "2999-01-01 00:00:00");
    }

    /** A session granted, with auto-initiate on, on a screen with a text field, and an agent on the hub. */
    protected Agent grantedSession(boolean maskInputs) throws Exception {
        final SessionController session = start(true, maskInputs);
        showScreen();
        grant(session);
        return new Agent();
    }

    protected static void idle() {
        // Runs the tasks already due on the main looper without moving its clock. Delayed tasks
        // need idleFor, as the 88-second consent timeout test uses.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void await(BooleanSupplier condition, String what) {
        // Polls for up to 10 seconds of wall time and idles before each check, because results
        // from socket and HTTP threads can arrive as posted main-looper work. A condition that is
        // already true returns after one idle.
        final long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** Clicks the view that shows this text. */
    protected static void click(View root, String text) {
        final View view = find(root, text);
        if (view == null) fail("Nothing shows " + text);
        view.performClick();
        idle();
    }

    protected static View find(View view, String text) {
        // Searches depth first, parent before children, and returns the first match. contentEquals
        // compares characters, so styled text matches too. Returns null when nothing under view
        // shows exactly this text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static View window(DialogFragment dialog) {
        return dialog.requireDialog().getWindow().getDecorView();
    }

    /** An agent selects the session; the consent dialog comes up. */
    protected SessionConsentDialogFragment select(Agent agent) throws Exception {
        agent.send("session-selected", "agentID", "agent-1");
        // Waits for both the state and the dialog, because callers use the returned dialog at
        // once.
        await(() -> sdk.session.state == Constants.SessionState.AUTHORIZING
                && sdk.sessionContext.consentPresenter.consentDialog != null, "the consent dialog");
        return sdk.sessionContext.consentPresenter.consentDialog;
    }

    protected void accept(Agent agent) throws Exception {
        // Fails inside select's await if no consent dialog appears, and inside click if the dialog
        // has no Accept text.
        click(window(select(agent)), "Accept");
    }

    /** The next message the SDK (not the agent) sent through the hub with this event: [group, sender, message]. */
    protected JSONArray sent(String event) throws Exception {
        // Every invocation polled here is removed from the hub's queue, whether it matches or not,
        // so calls must follow the SDK's sending order. Example: sent("device-info") followed by
        // sent("session-acknowledge") fails if the acknowledgement was sent first.
        final long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            idle();
            final JSONObject invocation = standIns.hub.invocations.poll(10, TimeUnit.MILLISECONDS);
            if (invocation != null) {
                final JSONArray arguments = invocation.getJSONArray("arguments");
                // Messages whose sender at index 1 is agent are the Agent's own and are skipped.
                // The event is read from the JSON string at index 2.
                if (!"agent".equals(arguments.getString(1))
                        && event.equals(new JSONObject(arguments.getString(2)).getString("event"))) return arguments;
            }
        }
        throw new AssertionError("The SDK did not send " + event);
    }

    protected static JSONObject data(JSONArray sent) throws Exception {
        // Index 2 holds the message as a JSON string, so it is parsed again before its data object
        // is read.
        return new JSONObject(sent.getString(2)).getJSONObject("data");
    }

    /** Another connection to the hub, which sends events to the session and receives its frames. */
    protected final class Agent extends WebSocketListener {
        /**
         * Binary frames arrive on OkHttp's reader thread; the blocking queue lets a test take them
         * from its own thread.
         */
        public final BlockingQueue<ByteString> frames = new LinkedBlockingQueue<>();
        /**
         * Released by the first text message, which is expected to be the hub's handshake reply.
         */
        public final CountDownLatch handshake = new CountDownLatch(1);
        public final WebSocket socket;

        public Agent() throws Exception {
            // A separate OkHttpClient, so the agent's connection does not depend on the SDK's
            // httpClient.
            socket = new OkHttpClient().newWebSocket(
                    new Request.Builder().url(standIns.hub.server.url("/hub?access_token=agent")).build(), this);
            // In SignalR's JSON protocol, the handshake is the first record and ends with the
            // record separator; invocations can only follow it.
            socket.send("{\"protocol\":\"json\",\"version\":1}" + HubStandIn.SEPARATOR);
            // Blocks for up to 10 seconds for the handshake reply before the agent sends anything.
            handshake.await(10, TimeUnit.SECONDS);
        }

        public void send(JSONObject message) throws Exception {
            // Type 1 is a SignalR invocation. SendMessageToGroup targets group sid-1, the
            // sessionId from grant, with agent as the sender; sent uses that sender to tell these
            // messages from the SDK's.
            socket.send(new JSONObject()
                    .put("type", 1)
                    .put("target", "SendMessageToGroup")
                    .put("arguments", new JSONArray().put("sid-1").put("agent").put(message.toString()))
                    + HubStandIn.SEPARATOR);
        }

        public void send(String event, JSONObject data) throws Exception {
            send(new JSONObject().put("event", event).put("data", data));
        }

        /** An event for the granted session's code. */
        public void send(String event, String key, String value) throws Exception {
            // 123456 is the code grant gives the session, so the SDK treats the event as addressed
            // to it.
            send(event, new JSONObject().put("sessionID", "123456").put(key, value));
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // Any text message counts, so only the first one after connecting affects the latch.
            handshake.countDown();
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            frames.add(bytes);
        }
    }
}
