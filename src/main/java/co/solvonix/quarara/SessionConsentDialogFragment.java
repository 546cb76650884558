/*
 * Shows a card dialog that asks the user to let an agent use the app, with Reject and Accept
 * buttons that act on the current session of the SolvonixQuarara singleton. A main-thread timer
 * starts whenever the fragment starts; if it fires while the dialog is still showing, it asks the
 * session to time out and closes the dialog. Accept, Reject and view teardown each cancel that
 * timer. Every path first checks that a session exists, so with no session the dialog simply
 * closes.
 */
package co.solvonix.quarara;

import app.quarara.core.Logger;
import app.quarara.core.SessionController;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

public class SessionConsentDialogFragment extends BaseConsentDialogFragment {
    private static final String TAG = "SessionConsentDialog";

    /**
     * Bound to the main looper, so the timeout task runs on the UI thread, where the dialog may be
     * dismissed.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept so the pending task can be removed later, and set back to null once it has been
     * cancelled.
     */
    public Runnable autoDismissTask;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = requireActivity();
        // Together with the builder's setCancelable(false), this stops back presses and outside
        // taps from closing the dialog, so it can only end through a button or the timeout.
        setCancelable(false);

        ViewGroup layout = createCardLayout(activity);

        // Message
        String message = getString(R.string.an_agent_would_like_to_temporarily_use_this_app_with_you_do_you_want_to_allow_this);
        TextView tv = new TextView(activity);
        tv.setText(message);
        tv.setTextSize(18);
        tv.setTextColor(Color.BLACK);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, 0, 0, 20);
        layout.addView(tv);

        // Buttons
        String rejectText = getString(R.string.reject);
        String acceptText = getString(R.string.accept);

        // reject: transparent with red text and red border
        int rejectTextColor = ContextCompat.getColor(activity, R.color.colorRed);
        GradientDrawable rejectBg = new GradientDrawable();
        rejectBg.setCornerRadius(18f);
        rejectBg.setStroke(5, ContextCompat.getColor(activity, R.color.colorRed));
        rejectBg.setColor(Color.TRANSPARENT);
        Button rejectBtn = createButton(activity, rejectText, rejectTextColor, rejectBg, this::onReject);

        // accept: blue bg with white text
        int acceptTextColor = Color.WHITE;
        GradientDrawable acceptBg = new GradientDrawable();
        acceptBg.setColor(ContextCompat.getColor(activity, R.color.colorBlue));
        acceptBg.setCornerRadius(18f);
        Button acceptBtn = createButton(activity, acceptText, acceptTextColor, acceptBg, this::onAccept);

        // Add button row
        layout.addView(createButtonRow(activity, rejectBtn, acceptBtn));

        return new AlertDialog.Builder(activity)
                .setView(layout)
                .setCancelable(false)
                .create();
    }


    @Override
    public void onStart() {
        super.onStart();
        // The timer starts each time the fragment starts, replacing one still pending, so it counts
        // from when the dialog is on screen, not from when it was created.
        scheduleAutoDismiss();
    }

    public void show(Activity activity) {
        Logger.info(TAG, "Displaying SessionConsentDialogFragment with tag: solvonix-quarara-consent-prompt");
        showDialog(activity, "solvonix-quarara-consent-prompt");
    }

    @Override
    public void onDestroyView() {
        cancelAutoDismiss();
        super.onDestroyView();
    }

    /**
     * Any earlier task is removed before a new one is posted, so at most one timer is pending. The
     * delay is 88 * 1000 = 88,000 ms, or 88 seconds.
     */
    public final void scheduleAutoDismiss() {
        handler.removeCallbacks(autoDismissTask);
        autoDismissTask = this::autoDismiss;
        handler.postDelayed(autoDismissTask, 88 * 1000L);
    }

    public final void cancelAutoDismiss() {
        // The removal is posted rather than done at once, so it runs on a later turn of the main
        // loop, after the current click or teardown work has finished.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (autoDismissTask != null) {
                handler.removeCallbacks(autoDismissTask);
                autoDismissTask = null;
            }
        });
    }

    public final void autoDismiss() {
        // The task can fire after the fragment has been detached or the dialog closed, and in that
        // case it does nothing.
        if (isAdded() && getDialog() != null && getDialog().isShowing()) {
            SessionController session = SolvonixQuarara.getInstance().session;
            if (session != null) {
                session.requestTimeout();
            }
            // The timer can fire after the activity has saved its state, where a plain dismiss()
            // would throw, so the state-loss variant is used here.
            dismissAllowingStateLoss();
            Logger.warn(TAG, "Consent dialog auto-dismissed after timeout.");
        }
    }


    public final void onAccept(View v) {
        Logger.info(TAG, "User accepted session consent.");
        SessionController session = SolvonixQuarara.getInstance().session;
        // Activation happens at most once. An already active session is left alone. The steps run
        // in this order: mark ACTIVE, tell the listeners (the overlay and the screen stream start),
        // acknowledge, send device info, shut down the executor.
        if (session != null && !session.isActive()) {
            // The !isActive() guard sends a second Accept on an already active session straight to
            // closing the dialog.
            session.state = Constants.SessionState.ACTIVE;
            // Runs after the state is set to ACTIVE and is handed the session's own data.
            session.fillParams(session.data);
            session.sendAcknowledge();
            session.sendDeviceInfo();
            session.shutdownExecutor();
        }
        cancelAutoDismiss();
        dismiss();
    }

    public final void onReject(View v) {
        Logger.info(TAG, "User rejected session consent.");
        SessionController session = SolvonixQuarara.getInstance().session;
        if (session != null) {
            // Only a live session is rejected, and the dialog closes either way.
            session.rejectSession();
        }
        cancelAutoDismiss();
        dismiss();
    }
}
