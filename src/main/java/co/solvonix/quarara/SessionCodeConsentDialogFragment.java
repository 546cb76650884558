package co.solvonix.quarara;

import app.quarara.core.Logger;
import app.quarara.core.SessionController;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

/**
 * Dialog fragment for displaying and handling consent for sharing a session code.
 * Extends {@link BaseConsentDialogFragment} to provide reusable consent dialog functionality.
 */
public class SessionCodeConsentDialogFragment extends BaseConsentDialogFragment {

    /**
     * Creates the dialog instance. This method constructs the dialog UI,
     * including text, buttons, and layout, and sets up user interactions.
     *
     * @param savedInstanceState Saved state from a previous configuration, if any.
     * @return A Dialog instance configured with the appropriate UI and behaviors.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Logger.debug("SessionCodeConsentDialog", "Creating session code consent dialog");
        // Together with the AlertDialog flag below, this stops back press and outside taps from
        // closing the dialog. Only the cancel button closes it.
        setCancelable(false);

        // The session is read once here, and the cancel button acts on this one even if the SDK's
        // session is replaced later.
        final SessionController session = SolvonixQuarara.getInstance().session;

        String sessionCode = "";
        if (session != null && !TextUtils.isEmpty((String) session.getValue("code"))) {
            String code = (String) session.getValue("code");
            // The first six characters are shown as "123-456" for "123456". Characters after the
            // sixth are dropped. A shorter code shows an empty label.
            if (code.length() >= 6) {
                sessionCode = code.substring(0, 3) + "-" + code.substring(3, 6);
            }
        }

        final FragmentActivity activity = requireActivity();
        final LinearLayout cardLayout = createCardLayout(activity);

        final String title = getString(R.string.please_share_below_code_with_agent);
        final TextView titleTextView = new TextView(activity);
        titleTextView.setText(title);
        titleTextView.setTextSize(18); 
        titleTextView.setTextColor(Color.BLACK);
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setPadding(0, 0, 0, 20);
        cardLayout.addView(titleTextView);

        final TextView numberTextView = new TextView(activity);
        numberTextView.setText(sessionCode);
        numberTextView.setTextSize(34); 
        numberTextView.setTypeface(null, Typeface.BOLD);
        numberTextView.setTextColor(ContextCompat.getColor(activity, R.color.colorBlue));
        numberTextView.setGravity(Gravity.CENTER);
        numberTextView.setPadding(0, 0, 0, 10);
        cardLayout.addView(numberTextView);

        final String cancelText = getString(R.string.cancel_request);
        final int textColor = Color.WHITE;
        int backgroundColor = ContextCompat.getColor(activity, R.color.colorBlue);
        final GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setColor(backgroundColor);
        int cornerRadius = 18;
        buttonBackground.setCornerRadius(cornerRadius);
        // Cancel ends the session before dismissing. With no session, it only closes the dialog.
        final Button cancelButton = createButton(activity, cancelText, textColor, buttonBackground, (v) -> {
            Logger.debug("SessionCodeConsentDialog", "User canceled session code sharing.");
            if (session != null) {
                session.dispatchEndSession(false);
            }
            dismiss();
        });
        final LinearLayout buttonRow = createButtonRow(activity, cancelButton);
        cardLayout.addView(buttonRow);

        return new AlertDialog.Builder(activity)
                .setView(cardLayout)
                .setCancelable(false) // Ensure dialog is non-cancelable
                .create();
    }

    /**
     * Displays the consent dialog using the parent class's showDialog method.
     *
     * @param activity The activity from which the dialog is shown.
     */
    public void show(Activity activity) {
        Logger.debug("SessionCodeConsentDialog", "Displaying SessionCodeConsentDialogFragment with tag: " + TAG);
        // Because the tag is fixed, showing this again replaces any session-code dialog that is
        // already open.
        showDialog(activity, TAG);
    }

    // Unique identifier for the dialog
    private static final String TAG = "solvonix-quarara-session-code-consent-prompt";

}
