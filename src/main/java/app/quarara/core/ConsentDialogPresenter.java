package app.quarara.core;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.LifecycleObserver;

import co.solvonix.quarara.ActivityWatcher;
import co.solvonix.quarara.SolvonixQuarara;
import co.solvonix.quarara.Constants;
import co.solvonix.quarara.ScreenShareOverlay;
import co.solvonix.quarara.SessionCodeConsentDialogFragment;
import co.solvonix.quarara.SessionConsentDialogFragment;
import co.solvonix.quarara.SessionEndConsentDialogFragment;

/**
 * Keeps at most one instance of each dialog and one overlay, driven by session state changes and
 * by changes of the current activity.
 */
public final class ConsentDialogPresenter extends SessionComponent implements SessionListener, ActivityWatcher.Observer, LifecycleObserver {
    // Screen share overlay view (appears on top of content for active sessions)
    public ScreenShareOverlay overlayView;

    // Session consent dialog fragment (for user consent before session starts)
    public SessionConsentDialogFragment consentDialog;

    // Session code consent dialog fragment (shown while a session code is pending)
    public SessionCodeConsentDialogFragment codeConsentDialog;

    // Session end consent dialog fragment (for confirming session end during active sessions)
    public SessionEndConsentDialogFragment endConsentDialog;

    public ConsentDialogPresenter(Application application, SessionController session) {
        super(application, session);
        session.listeners.add(this);
        this.sessionDidUpdate(session);
        // Activity changes are needed so the dialogs and overlay can be shown in whichever
        // activity is currently in front.
        ActivityWatcher.observers.add(this);
    }

    /**
     * Called when session state changes (AUTHORIZING, PENDING, ACTIVE, ENDED).
     * Updates UI elements (dialogs, overlays) to reflect the current session state.
     */
    @Override
    public final void sessionDidUpdate(SessionController controller) {
        if (controller.state == Constants.SessionState.AUTHORIZING) {
            Activity current = ActivityWatcher.getCurrentActivity();
            // The null check keeps this to one consent dialog per authorization. With no activity
            // available, showing waits for the next activity change.
            if (current != null && this.consentDialog == null) {
                this.consentDialog = new SessionConsentDialogFragment();
                this.consentDialog.show(current);
            }
        } else if (this.consentDialog != null && this.consentDialog.isAdded()) {
            // Clearing the field lets the next authorization show a new dialog.
            this.consentDialog.dismiss();
            this.consentDialog = null;
        }
        this.updateCodeConsentDialog(controller);
        // While the session is active, each update recreates the overlay on the current activity.
        if (controller.isActive() && ActivityWatcher.getCurrentActivity() != null) {
            this.attachOverlay(ActivityWatcher.getCurrentActivity());
        } else {
            this.detachOverlay();
        }
    }

    /**
     * Called when session ends. Cleans up any open dialogs or overlays.
     */
    @Override
    public final void sessionDidEnd(SessionController controller) {
        this.detachOverlay();
        if (this.consentDialog != null && this.consentDialog.isAdded()) {
            this.consentDialog.dismiss();
            this.consentDialog = null;
        }
        // The code dialog stays open through AUTHORIZING and PENDING and is only closed for later
        // states.
        if (controller.state != Constants.SessionState.AUTHORIZING &&
                controller.state != Constants.SessionState.PENDING &&
                this.codeConsentDialog != null &&
                this.codeConsentDialog.isAdded()) {
            this.codeConsentDialog.dismiss();
            this.codeConsentDialog = null;
        }
        if (controller.state == Constants.SessionState.ENDED &&
                this.endConsentDialog != null &&
                this.endConsentDialog.isAdded()) {
            this.endConsentDialog.dismiss();
            this.endConsentDialog = null;
            this.detachOverlay();
        }
    }

    /**
     * Called when user switches between activities during an active session.
     * Re-attaches the overlay view to the activity and updates consent dialogs.
     */
    @Override
    public final void onActivityChanged(Activity next, Activity previous) {
        if (this.session.isActive() && next != null) {
            this.attachOverlay(next);
        }
        if (this.session.state == Constants.SessionState.AUTHORIZING) {
            Activity active = ActivityWatcher.getCurrentActivity();
            if (active != null && this.consentDialog == null) {
                this.consentDialog = new SessionConsentDialogFragment();
                this.consentDialog.show(active);
            }
        } else if (this.consentDialog != null && this.consentDialog.isAdded()) {
            this.consentDialog.dismiss();
            this.consentDialog = null;
        }
        this.updateCodeConsentDialog(this.session);
    }

    /**
     * Manages the session code consent dialog based on session state.
     * Shows the dialog when:
     * - Session is PENDING
     * - Auto-initiate is disabled
     * - A session code is available
     * Dismisses the dialog when:
     * - Session is neither AUTHORIZING nor PENDING
     */
    public final void updateCodeConsentDialog(SessionController controller) {
        if (controller.state == Constants.SessionState.PENDING &&
                !SolvonixQuarara.getInstance().config.isAutoInitiate() &&
                !TextUtils.isEmpty((String) controller.getValue("code"))) {
            Activity activity = ActivityWatcher.getCurrentActivity();
            // Only one code dialog at a time. With no activity, the next update or activity change
            // tries again.
            if (this.codeConsentDialog != null || activity == null) {
                return;
            }
            this.codeConsentDialog = new SessionCodeConsentDialogFragment();
            this.codeConsentDialog.show(activity);
        } else if (controller.state != Constants.SessionState.AUTHORIZING &&
                controller.state != Constants.SessionState.PENDING &&
                this.codeConsentDialog != null &&
                this.codeConsentDialog.isAdded()) {
            this.codeConsentDialog.dismiss();
            this.codeConsentDialog = null;
        }
    }

    /**
     * Attaches the screen share overlay to the given activity.
     * The overlay is shown on top of the activity content and its stop action opens the end consent dialog.
     * Handles window insets to ensure the overlay respects the system bars.
     */
    public final void attachOverlay(Activity activity) {
        // The old overlay is removed before a new one is made, so only one overlay is ever
        // attached.
        if (this.overlayView != null && this.overlayView.getParent() != null) {
            ((ViewGroup) this.overlayView.getParent()).removeView(this.overlayView);
        }

        this.overlayView = new ScreenShareOverlay(activity);
        this.overlayView.stopListener = this::showEndConsentDialog;
        ViewGroup root = activity.findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            // The overlay is pushed below the system bars. For example, a top inset of 63 px gives
            // topMargin 63.
            int top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
            if (this.overlayView != null) {
                // This cast needs the overlay to be a child of the FrameLayout content root.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.overlayView.getLayoutParams();
                params.topMargin = top;
                this.overlayView.setLayoutParams(params);
            }
            return insets;
        });
        ViewCompat.requestApplyInsets(root);
        if (this.overlayView.getParent() == null) {
            root.addView(this.overlayView);
        }
        this.overlayView.setVisibility(View.VISIBLE);
    }


    /**
     * Hides and removes the screen share overlay from the view hierarchy.
     * Cleans up by removing it from its parent container and setting the reference to null.
     */
    public final void detachOverlay() {
        if (this.overlayView != null) {
            this.overlayView.setVisibility(View.GONE);
            // A detached overlay has no parent, and removeView is skipped for it.
            if (this.overlayView.getParent() != null) {
                ((ViewGroup) this.overlayView.getParent()).removeView(this.overlayView);
            }

            this.overlayView = null;
        }
    }

    /**
     * Shows the end consent dialog when user wants to stop the co-browsing session.
     * This dialog confirms whether the user actually wants to end the session.
     */
    public final void showEndConsentDialog() {
        Activity current = ActivityWatcher.getCurrentActivity();
        // Without a current activity the stop request is ignored.
        if (current != null) {
            this.endConsentDialog = new SessionEndConsentDialogFragment();
            this.endConsentDialog.show(current);
        }
    }
}
