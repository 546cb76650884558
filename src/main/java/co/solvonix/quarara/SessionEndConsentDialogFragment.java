/*
 * Shows a card dialog that asks the user to confirm ending the current session, with a Cancel
 * button and an End now button. End now looks up the session of the SolvonixQuarara singleton when
 * tapped and, if one exists, dispatches the end of the session before closing the dialog. Cancel
 * is routed to onCancelClicked. Both the fragment and the built dialog are non-cancelable, so the
 * user has to pick one of the two buttons.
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
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

public class SessionEndConsentDialogFragment extends BaseConsentDialogFragment {
    private static final String TAG = "SessionEndConsentDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = requireActivity();
        // Without this, back presses and outside taps would close the dialog and skip both
        // handlers.
        setCancelable(false);

        ViewGroup layout = createCardLayout(activity);

        // Message
        String message = getString(R.string.are_you_sure_you_want_to_end_the_session);
        TextView tv = new TextView(activity);
        tv.setText(message);
        tv.setTextSize(18);
        tv.setTextColor(Color.BLACK);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, 0, 0, 20);
        layout.addView(tv);

        // Buttons
        String cancelText = getString(R.string.cancel);
        String endText = getString(R.string.end_now);

        // cancel: transparent with red text and red border
        int cancelTextColor = ContextCompat.getColor(activity, R.color.colorRed);
        GradientDrawable cancelBg = new GradientDrawable();
        cancelBg.setCornerRadius(18f);
        cancelBg.setStroke(5, ContextCompat.getColor(activity, R.color.colorRed));
        cancelBg.setColor(Color.TRANSPARENT);
        // Cancel leaves the session untouched and goes through onCancelClicked.
        Button cancelBtn = createButton(activity, cancelText, cancelTextColor, cancelBg, this::onCancelClicked);

        // end now: blue bg with white text
        int endTextColor = Color.WHITE;
        GradientDrawable endBg = new GradientDrawable();
        endBg.setColor(ContextCompat.getColor(activity, R.color.colorBlue));
        endBg.setCornerRadius(18f);
        // End now is the only button here that changes the session.
        Button endBtn = createButton(activity, endText, endTextColor, endBg, this::onConfirm);

        // Add button row
        layout.addView(createButtonRow(activity, cancelBtn, endBtn));

        return new AlertDialog.Builder(activity)
                .setView(layout)
                .setCancelable(false)
                .create();
    }

    /**
     * The fixed tag names this prompt among the fragments that showDialog places.
     */
    public void show(Activity activity) {
        Logger.info(TAG, "Displaying SessionEndConsentDialogFragment with tag: solvonix-quarara-end-consent-prompt");
        showDialog(activity, "solvonix-quarara-end-consent-prompt");
    }

    public final void onConfirm(View view) {
        Logger.info(TAG, "User confirmed end of session.");
        SessionController session = SolvonixQuarara.getInstance().session;
        if (session != null) {
            // The true flag is passed on every confirm, and with no session nothing is dispatched.
            session.dispatchEndSession(true);
        }
        // Plain dismiss() is used because this only runs from a click while the dialog is showing.
        dismiss();
    }
}
