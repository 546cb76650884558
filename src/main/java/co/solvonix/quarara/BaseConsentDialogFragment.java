package co.solvonix.quarara;

import app.quarara.core.Logger;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Abstract base class for implementing consent dialog fragments in an Android app.
 * Provides utility methods for creating and displaying dialogs that handle user consent.
 */
public abstract class BaseConsentDialogFragment extends DialogFragment {

    /**
     * Displays the dialog fragment using the provided activity and dialog tag.
     * Ensures that the activity is a FragmentActivity to use FragmentManager features.
     *
     * @param activity The activity from which the dialog is shown.
     * @param tag      The tag used to identify the dialog.
     */
    public final void showDialog(final Activity activity, final String tag) {
        // Other activities have no support FragmentManager, so nothing is shown and only a warning
        // is logged.
        if (!(activity instanceof FragmentActivity)) {
            Logger.warn("BaseConsentDialogFragment", "Host must be a FragmentActivity.");
            return;
        }

        final FragmentActivity fragmentActivity = (FragmentActivity) activity;
        final FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Any fragment already holding this tag is removed in the same transaction that adds the
        // new one. This leaves at most one dialog per tag.
        final Fragment existingDialog = fragmentManager.findFragmentByTag(tag);
        if (existingDialog != null) {
            Logger.debug("BaseConsentDialogFragment", "Removing existing dialog with tag: " + tag);
            transaction.remove(existingDialog);
        }

        Logger.debug("BaseConsentDialogFragment", "Showing dialog with tag: " + tag);
        // This adds the dialog to the transaction and commits it.
        show(transaction, tag);
    }

    /**
     * Creates a stylized button with customizable text, color, and background.
     *
     * @param activity   The activity used to create the button's context.
     * @param title      The text to display on the button.
     * @param textColor  The color of the button text.
     * @param background The background for the button.
     * @param listener   The click listener for the button.
     * @return A configured Button instance with the provided attributes.
     */
    public static Button createButton(final FragmentActivity activity, final String title, final int textColor, final GradientDrawable background, final View.OnClickListener listener) {
        final Button button = new Button(activity);
        button.setText(title);
        button.setAllCaps(false);
        // With one argument the text size is in sp. The padding below is in raw pixels, not dp.
        button.setTextSize(16);
        button.setTextColor(textColor);
        button.setBackground(background);
        button.setIncludeFontPadding(false); // Remove extra padding above and below the text
        button.setPadding(50, 10, 50, 10); // Apply custom padding
        button.setOnClickListener(listener);

        return button;
    }

    /**
     * Creates a horizontal row layout containing the provided views (typically buttons).
     *
     * @param activity The activity used to create the layout's context.
     * @param views    The views to be included in the row.
     * @return A LinearLayout containing the provided views in a horizontal arrangement.
     */
    public static LinearLayout createButtonRow(final FragmentActivity activity, final View... views) {
        final LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);

        final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        rowParams.setMargins(0, 20, 0, 0);
        row.setLayoutParams(rowParams);

        // Only the first view gets a 24 px end margin, which separates it from the next view. With
        // a single view the margin simply trails it. The other views keep the layout params they
        // already have.
        for (int i = 0; i < views.length; i++) {
            if (i == 0) {
                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                );
                params.setMarginEnd(24);
                views[i].setLayoutParams(params);
            }

            row.addView(views[i]);
        }

        return row;
    }

    /**
     * Creates a styled card layout with rounded corners and padding.
     *
     * @param activity The activity used to create the card layout.
     * @return A LinearLayout styled as a card with padding and rounded corners.
     */
    public static LinearLayout createCardLayout(final FragmentActivity activity) {
        final LinearLayout cardLayout = new LinearLayout(activity);
        cardLayout.setOrientation(LinearLayout.VERTICAL);
        // Padding and corner radius are raw pixel values and do not scale with screen density.
        cardLayout.setPadding(48, 48, 48, 48);

        final GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(Color.WHITE);
        cardBackground.setCornerRadius(24);
        cardLayout.setBackground(cardBackground);

        cardLayout.setGravity(Gravity.CENTER);
        return cardLayout;
    }

    /**
     * Lifecycle method for when the fragment is first created. Retains the fragment
     * instance on configuration changes.
     *
     * @param savedInstanceState Saved state from a previous instance of this fragment.
     */
    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance survives configuration changes, so the dialog is not rebuilt from a
        // fresh fragment.
        setRetainInstance(true);
        Logger.debug("BaseConsentDialogFragment", "Dialog created: " + getClass().getSimpleName());
    }

    /**
     * Lifecycle method for when the fragment's view is being destroyed. Clears the
     * dismiss message of a retained dialog.
     */
    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // Clearing the dismiss message keeps a retained dialog from being dismissed when its
            // view is torn down for a configuration change.
            getDialog().setDismissMessage(null);
        }
        Logger.debug("BaseConsentDialogFragment", "Dialog destroyed: " + getClass().getSimpleName());
        super.onDestroyView();
    }

    /**
     * Handles a click by dismissing the dialog.
     *
     * @param view The view that was clicked.
     */
    public void onCancelClicked(View view) {
        // This only closes the dialog. It does not end any session.
        dismiss();
    }
}
