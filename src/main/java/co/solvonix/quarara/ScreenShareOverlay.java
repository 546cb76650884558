/*
 * Draws a small pill-shaped "sharing this screen" banner that sits at the top center of its frame
 * and holds an icon, a label and a red Stop text that works as a button. The layout is built once
 * in the constructor, and the banner starts hidden, so whoever owns it must make it visible and
 * set stopListener to react to the Stop tap.
 */
package co.solvonix.quarara;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public final class ScreenShareOverlay extends FrameLayout {
    /**
     * Read when Stop is tapped, not when the view is built, so it can be set or replaced at any
     * time after construction.
     */
    public OnStopClickListener stopListener;

    public interface OnStopClickListener {
        void onStopClicked();
    }

    public ScreenShareOverlay(Context context) {
        super(context);
        buildLayout(context);
    }

    /**
     * Sizes passed as plain ints (padding, margins, the 48 by 48 icon, corner radius, stroke) are
     * raw pixels, while setTextSize(16) is in scaled pixels.
     */
    public final void buildLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(24, 16, 24, 16);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        // Background
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(24);
        bg.setColor(Color.WHITE);
        bg.setStroke(2, Color.LTGRAY);
        layout.setBackground(bg);

        // Icon
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.quarara_share_screen_icon);
        layout.addView(icon, new LinearLayout.LayoutParams(48, 48));

        // Text
        TextView text = new TextView(context);
        text.setText(R.string.sharing_this_screen);
        text.setTextColor(Color.BLACK);
        text.setTextSize(16);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(24, 0, 24, 0);
        layout.addView(text, textParams);

        // Stop button (TextView styled as button)
        TextView stopBtn = new TextView(context);
        stopBtn.setText(R.string.stop);
        stopBtn.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
        stopBtn.setTextSize(16);
        stopBtn.setOnClickListener(v -> {
            // With no listener set, a tap does nothing.
            if (stopListener != null) stopListener.onStopClicked();
        });
        layout.addView(stopBtn);

        // Add to overlay
        addView(layout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL
        ));

        // Hidden as GONE, so it takes no space in the parent until it is shown.
        setVisibility(GONE);
    }

}
