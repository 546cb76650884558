/*
 * Drives a granted session through the events an agent causes: consent on selection, acceptance
 * with the overlay, rejection and timeout, ending from the overlay, server events and participants
 * leaving. It also covers the code dialog, stored session data and a near expiry. Each test starts
 * from grantedSession, or from start and grant, and sends events through an Agent. It then checks
 * the session's fields and the messages the SDK put on the hub, taken with sent in the order the
 * SDK sends them.
 */
package co.solvonix.quarara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import app.quarara.core.ConsentDialogPresenter;
import app.quarara.core.DateFormats;
import app.quarara.core.AgentDisconnectTask;
import app.quarara.core.SessionContext;
import app.quarara.core.SessionController;
import app.quarara.core.SessionExpiryTask;

import java.time.Duration;
import java.util.Date;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SessionLifecycleTest extends SdkTestBase {

    @Test
    public void anAgentsSelectionAsksForConsentAndASecondIsAnsweredInProgress() throws Exception {
        final Agent agent = grantedSession(false);

        final SessionConsentDialogFragment dialog = select(agent);
        assertNotNull(sdk.sessionContext);
        assertTrue(dialog.requireDialog().isShowing());
        assertSame(activity, dialog.getActivity());

        // A second selection while the first agent's consent is still pending is answered with
        // session-request-inprogress naming the new agent.
        agent.send("session-selected", "agentID", "agent-2");
        assertEquals("agent-2", data(sent("session-request-inprogress")).getString("agentID"));
    }

    @Test
    public void acceptStartsTheSessionAndShowsTheOverlay() throws Exception {
        final Agent agent = grantedSession(false);
        final SessionController session = sdk.session;
        accept(agent);

        assertEquals(Constants.SessionState.ACTIVE, session.state);
        // The acknowledgement goes to group domain, while device-info goes to the group named by
        // the code; sent must take them in this order.
        assertEquals("domain", sent("session-acknowledge").getString(0));
        assertEquals("123456", sent("device-info").getString(0));
        // The replay executor is cleared once the session is active.
        assertNull(session.autoInitiateExecutor);
        final ConsentDialogPresenter presenter = sdk.sessionContext.consentPresenter;
        assertNull(presenter.consentDialog);
        assertSame(activity.findViewById(android.R.id.content), presenter.overlayView.getParent());
        assertNotNull(find(presenter.overlayView, "Sharing this screen"));

        // Building another activity moves the same overlay view into the new content view, so the
        // overlay follows the resumed activity.
        final FragmentActivity next = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        assertSame(next.findViewById(android.R.id.content), presenter.overlayView.getParent());

        // Once ACTIVE, a further selection gets session-inprogress rather than the
        // session-request-inprogress sent while authorizing.
        agent.send("session-selected", "agentID", "agent-2");
        assertEquals("agent-2", data(sent("session-inprogress")).getString("agentID"));
    }

    @Test
    public void rejectOrNoAnswerWithin88SecondsReturnsToPending() throws Exception {
        final Agent agent = grantedSession(false);
        final SessionController session = sdk.session;

        // Reject sends session-rejected, returns the session to PENDING and clears the dialog
        // reference, so select can open a new dialog.
        click(window(select(agent)), "Reject");
        sent("session-rejected");
        assertEquals(Constants.SessionState.PENDING, session.state);
        assertNull(sdk.sessionContext.consentPresenter.consentDialog);

        final SessionConsentDialogFragment dialog = select(agent);
        // idleFor advances the main looper's clock by 88 seconds and runs whatever falls due, so
        // the consent timeout fires without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(88));
        idle();
        sent("session-request-timeout");
        assertEquals(Constants.SessionState.PENDING, session.state);
        // The timed-out dialog is removed from its fragment manager.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void endingFromTheOverlayTearsTheSessionDownAndResumesReplay() throws Exception {
        // With masking on, the end of the session must also leave redactedViews empty.
        accept(grantedSession(true));
        final SessionController session = sdk.session;
        final SessionContext context = sdk.sessionContext;
        final ConsentDialogPresenter presenter = context.consentPresenter;
        // A one-element array lets the anonymous listener count calls. It must read 1 at the end,
        // which shows that ending fires sessionDidEnd exactly once.
        final int[] ends = new int[1];
        session.listeners.add(new SolvonixQuarara.Delegate() {
            @Override
            public void sessionDidUpdate(SessionController session) {
            }

            @Override
            public void sessionDidEnd(SessionController session) {
                ends[0]++;
            }
        });

        click(presenter.overlayView, "Stop");
        // Cancel only dismisses the end dialog; the session stays active.
        click(window(presenter.endConsentDialog), "Cancel");
        assertFalse(presenter.endConsentDialog.isAdded());
        assertTrue(session.isActive());

        click(presenter.overlayView, "Stop");
        click(window(presenter.endConsentDialog), "End now");
        // After End now, the SDK sends session-stop and releases the context, overlay, end dialog,
        // redactions, activity registry and stored active session. It keeps the notification
        // socket, so replay-session to group domain resumes.
        sent("session-stop");
        assertEquals(Constants.SessionState.ENDED, session.state);
        assertEquals(1, ends[0]);
        assertNull(sdk.sessionContext);
        assertNull(presenter.overlayView);
        assertNull(presenter.endConsentDialog);
        assertTrue(context.redactionManager.redactedViews.isEmpty());
        assertTrue(context.activityRegistry.stopped);
        assertNull(context.activityRegistry.scheduler);
        assertFalse(session.sessionManager.hasActiveSession());
        assertTrue(session.notificationSocket.connected);
        assertEquals("domain", sent("replay-session").getString(0));
    }

    @Test
    public void serverEvents() throws Exception {
        final Agent agent = grantedSession(false);
        final SessionController session = sdk.session;

        // The reference arrives with a leading space and markup. config.reference receives the
        // plain text, while sessionManager keeps the string exactly as sent.
        agent.send("reference-updated", "reference", " <b>Desk 7</b>");
        await(() -> "Desk 7".equals(sdk.config.reference), "the new reference");
        assertEquals(" <b>Desk 7</b>", session.sessionManager.getReference());

        select(agent);
        // The agent cancelling the request returns the authorizing session to PENDING.
        agent.send("session-request-cancelled", "agentID", "agent-1");
        await(() -> session.state == Constants.SessionState.PENDING, "PENDING");

        // check-availability-guest and session-reconnect each make the SDK acknowledge, send
        // device info and record the named guest in the stored active session.
        agent.send("check-availability-guest", "guest", "guest-1");
        sent("session-acknowledge");
        sent("device-info");
        assertTrue(session.sessionManager.getActiveSessionJson().contains("guest-1"));
        agent.send("session-reconnect", "guest", "guest-2");
        sent("session-acknowledge");
        sent("device-info");
        assertTrue(session.sessionManager.getActiveSessionJson().contains("guest-2"));
        assertNull(session.autoInitiateExecutor);

        agent.send("session-stop", "agentID", "agent-1");
        await(() -> session.state == Constants.SessionState.ENDED, "ENDED");
        // The pause gives the SDK time to send anything further. Then every message still in the
        // hub's queue is checked, so that no session-stop came from the SDK itself. Messages
        // already taken by sent are no longer in the queue.
        Thread.sleep(300);
        for (JSONObject invocation : standIns.hub.invocations) {
            final JSONArray arguments = invocation.getJSONArray("arguments");
            assertFalse(arguments.getString(2).contains("session-stop") && !"agent".equals(arguments.getString(1)));
        }
    }

    @Test
    public void theGuestLeavingEndsTheSessionAndTheAgentLeavingEndsItUnlessItComesBack() throws Exception {
        final Agent agent = grantedSession(false);
        final SessionController session = sdk.session;
        accept(agent);
        // isAgent marks which participant is the agent; the other connection becomes
        // guestConnectionId.
        agent.send("participant-joined", participant("agent-1", true));
        agent.send("participant-joined", participant("guest-1", false));
        await(() -> "guest-1".equals(session.guestConnectionId), "the guest");

        // The agent's disconnect starts a grace timer instead of ending the session, and rejoining
        // with the same connection id clears the timer.
        agent.send("disconnected", "connectionId", "agent-1");
        await(() -> session.disconnectTimer != null, "the grace period");
        agent.send("participant-joined", participant("agent-1", true));
        await(() -> session.disconnectTimer == null, "the agent back");

        // The guest's disconnect ends the session at once and sends session-stop.
        agent.send("disconnected", "connectionId", "guest-1");
        sent("session-stop");
        assertEquals(Constants.SessionState.ENDED, session.state);

        // Clears the guest recorded in the first round, so the next round starts with none.
        session.guestConnectionId = "";
        accept(agent);
        agent.send("disconnected", "connectionId", "agent-1");
        await(() -> session.disconnectTimer != null, "the grace period");
        assertTrue(session.isActive());
        // Running the task directly stands in for the grace period running out, without waiting on
        // disconnectTimer; it ends the still-active session.
        new AgentDisconnectTask(session).run();
        idle();
        assertEquals(Constants.SessionState.ENDED, session.state);
    }

    private static JSONObject participant(String connectionId, boolean agent) throws Exception {
        return new JSONObject().put("sessionID", "123456").put("connectionId", connectionId).put("isAgent", agent);
    }

    @Test
    public void theSessionCodeShowsUntilTheRequestIsCancelled() throws Exception {
        // Auto-initiate starts off. The flag is then set directly on config to choose getCode's
        // branch.
        start(false, false);
        showScreen();
        // With auto-initiate on, getCode keeps the current session.
        sdk.config.autoInitiate = true;
        final SessionController first = sdk.session;
        sdk.getCode();
        idle();
        assertSame(first, sdk.session);
        sdk.config.autoInitiate = false;

        // A second call before the first session is attached starts no other.
        sdk.getCode();
        sdk.getCode();
        idle();
        final SessionController session = sdk.session;
        assertTrue(session != first);
        // Only one sessions request goes out for the two calls: the second takeRequest finds
        // nothing within half a second.
        assertNotNull(standIns.api.server.takeRequest(10, TimeUnit.SECONDS));
        assertNull(standIns.api.server.takeRequest(500, TimeUnit.MILLISECONDS));
        // The sessions API refuses it, and the session is torn down; attached and granted, it shows its code.
        await(() -> sdk.sessionContext == null, "the refused session torn down");
        // Once the refused session is attached again and granted, the code dialog shows 123456 as
        // 123-456.
        sdk.attachSession(session);
        grant(session);
        final ConsentDialogPresenter presenter = sdk.sessionContext.consentPresenter;
        assertNotNull(find(window(presenter.codeConsentDialog), "123-456"));

        // While AUTHORIZING, getCode also keeps the session. The state is then set back so the
        // cancel below acts on a PENDING session.
        session.state = Constants.SessionState.AUTHORIZING;
        sdk.getCode();
        idle();
        assertSame(session, sdk.session);
        session.state = Constants.SessionState.PENDING;

        // Cancel request closes and clears the socket, the session's data, the code dialog and
        // sdk.sessionContext, and leaves the state PENDING.
        click(window(presenter.codeConsentDialog), "Cancel request");
        await(() -> session.notificationSocket == null, "the socket closed");
        assertEquals(Constants.SessionState.PENDING, session.state);
        assertNull(session.data);
        assertNull(presenter.codeConsentDialog);
        assertNull(sdk.sessionContext);
    }

    @Test
    public void theSessionIsStoredAndRestored() throws Exception {
        start(true, false);
        // Both SessionManager instances are built on the same application, so the second reads
        // back what the first saved.
        final SessionManager manager = new SessionManager(application);
        // An empty reference is stored as Visitor followed by the code.
        manager.saveSession("123456", "device-1", "sid-1", "");
        assertEquals("Visitor 123456", manager.getReference());
        manager.saveActiveSession(new JSONObject().put("agentID", "agent-1"));
        final JSONObject stored = new JSONObject(manager.getActiveSessionJson());
        // activated_at holds a date and time to the second, region holds us, and the saved object
        // sits under info.
        assertTrue(stored.getString("activated_at").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("us", stored.getString("region"));
        assertEquals("agent-1", stored.getJSONObject("info").getString("agentID"));
        // updateReference writes _quarara_reference in SolvonixQuararaPrefs, yet getReference on a
        // new instance still returns the reference saved with the session.
        manager.updateReference("Desk 7");

        final SessionManager restored = new SessionManager(application);
        assertEquals("123456", restored.getSessionId());
        assertEquals("device-1", restored.getDeviceId());
        assertEquals("sid-1", restored.getSessionIdentifier());
        assertEquals("Visitor 123456", restored.getReference());
        // The user id is read back unchanged, not generated again.
        assertEquals(manager.getUserId(), restored.getUserId());
        assertEquals("Desk 7", application.getSharedPreferences("SolvonixQuararaPrefs", 0).getString("_quarara_reference", null));

        // Clearing by identifier empties the identifier and drops the active session; clearSession
        // afterwards leaves the stored active session as {}.
        restored.clearSessionWithSessionIdentifier();
        assertEquals("", restored.getSessionIdentifier());
        assertFalse(restored.hasActiveSession());
        manager.saveActiveSession(new JSONObject());
        manager.clearSession();
        assertEquals("{}", manager.getActiveSessionJson());
    }

    @Test
    public void aSessionCloseToExpiryIsResetAndRequestedAgain() throws Exception {
        final SessionController session = start(true, false);
        grant(session);
        // Kept so the test can show that the reset cancels this timer.
        final Timer first = session.expiryTimer;
        // The default Visitor reference is set so the test can check that the new request sends it
        // as an empty string.
        sdk.config.reference = "Visitor 123456";
        // An expiry two minutes ahead, in the UTC format the expiry uses, counts as close. It
        // makes handleResponse reset the session and request a new one.
        final String soon = DateFormats.utc.format(new Date(System.currentTimeMillis() + 2 * 60_000));
        session.handleResponse((error, result) -> session.onSessionRequestComplete(null, error, session), null,
                new JSONObject().put("code", "123456").put("sessionId", "sid-1").put("token", "token-1").put("expireAt", soon));

        final RecordedRequest request = standIns.api.server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull(request);
        final JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("", body.getString("reference"));
        assertFalse(body.has("sessionId"));
        assertNull(session.notificationSocket);
        assertEquals(Constants.SessionState.PENDING, session.state);
        // java.util.Timer throws IllegalStateException from schedule once it is cancelled, which
        // is how the cancellation is observed.
        assertThrows(IllegalStateException.class, () -> first.schedule(new AgentDisconnectTask(session), 1000));

        // An expiry that does not parse stops the checks.
        session.expiryTimer = new Timer();
        // Running the task with an expiry that does not parse cancels expiryTimer, as the
        // following schedule shows.
        new SessionExpiryTask(session, "tomorrow").run();
        assertThrows(IllegalStateException.class, () -> session.expiryTimer.schedule(new AgentDisconnectTask(session), 1000));
    }
}
