package co.solvonix.quarara;

/**
 * It has one abstract method, so a lambda can implement it.
 */
public interface ScreenShareOverlayView$OnStopClickListener {
    void onStopClicked();
}
