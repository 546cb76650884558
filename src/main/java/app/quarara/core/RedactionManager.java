/*
 * Hides text inputs in screen captures by keeping one black drawable per EditText and putting it
 * into the view's overlay only around a frame capture. Layout changes, focus changes, activity
 * changes and session updates all call refreshRedactions. That method keeps the tracked activities
 * in step with ActivityWatcher, walks each decor view for EditText fields, and adds or drops
 * entries in redactedViews. As a FrameSource, canCapture refreshes, then sizes and attaches every
 * mask, and the masks stay on screen until deliverFrame detaches them. Ending the session removes
 * all masks and empties the map.
 */
package app.quarara.core;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import co.solvonix.quarara.ActivityWatcher;
import co.solvonix.quarara.SolvonixQuarara;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public final class RedactionManager
  extends SessionComponent
  implements SessionListener, FrameSource, ActivityWatcher.Observer
{
  /**
   * Created under SharedLock.lock. sessionDidUpdate, sessionDidEnd, canCapture and deliverFrame
   * each throw ClassCastException whenever it holds any element.
   */
  public final ArrayList observers;
  /**
   * Activities whose decor view tree currently carries the three listeners below; startMonitoring
   * and stopMonitoring keep this set and the attached listeners in step.
   */
  public final HashSet<Activity> monitoredActivities = new HashSet<>();
  /**
   * Maps each masked input to its mask. A mask is created hidden and sits in the view's overlay
   * only from canCapture until deliverFrame.
   */
  public final HashMap<View, Drawable> redactedViews;

  public RedactionManager(@NonNull Application application, @NonNull SessionController sessionController)
  {
    super(application, sessionController);
    synchronized (SharedLock.lock)
    {
      observers = new ArrayList();
    }
    redactedViews = new HashMap<>();

    // ----- layout trigger -----
    globalLayoutListener = () -> {
      Log.v("QuararaIO", "Global layout changed");
      refreshRedactions();
    };

    // ----- focus triggers -----
    windowFocusListener = hasFocus -> {
      Log.v("QuararaIO", "Window focus changed");
      refreshRedactions();
    };

    globalFocusListener = (oldFocus, newFocus) -> {
      Log.v("QuararaIO", "Global window focus changed");
      refreshRedactions();
    };

    Log.v("QuararaIO", "Initializing redaction for activities: " +
        ActivityWatcher.getAliveActivities());
    // The listener fields must be assigned before this loop, because startMonitoring attaches them
    // to each activity's view tree.
    for (Activity alive : ActivityWatcher.getAliveActivities()) {
      startMonitoring(alive);
    }

    // Registering before the first sessionDidUpdate call means later session changes reach this
    // manager too.
    sessionController.listeners.add(this);
    sessionDidUpdate(sessionController);
    ActivityWatcher.observers.add(this);

    refreshRedactions();
  }

  public final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
  public final ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener;
  public final ViewTreeObserver.OnGlobalFocusChangeListener globalFocusListener;

  // ---------------- helpers ----------------------------------------------

  public void startMonitoring(@Nullable Activity activity) {
    // Null and already tracked activities are ignored, so the repeated calls from
    // refreshRedactions attach nothing twice.
    if (activity == null || monitoredActivities.contains(activity)) return;

    Log.v("QuararaIO", "Monitoring activity: " + activity);
    monitoredActivities.add(activity);
    final ViewTreeObserver observer = activity.getWindow().getDecorView().getViewTreeObserver();
    // Removing each listener before adding it leaves exactly one copy on the tree, even if an
    // earlier call attached it.
    observer.removeOnGlobalLayoutListener(globalLayoutListener);
    observer.removeOnWindowFocusChangeListener(windowFocusListener);
    observer.removeOnGlobalFocusChangeListener(globalFocusListener);
    observer.addOnGlobalLayoutListener(globalLayoutListener);
    observer.addOnWindowFocusChangeListener(windowFocusListener);
    observer.addOnGlobalFocusChangeListener(globalFocusListener);
  }

  public void stopMonitoring(@Nullable Activity activity) {
    if (activity == null || !monitoredActivities.contains(activity)) return;

    Log.v("QuararaIO", "Stopping monitoring for activity: " + activity);
    monitoredActivities.remove(activity);
    final ViewTreeObserver observer = activity.getWindow().getDecorView().getViewTreeObserver();
    observer.removeOnGlobalLayoutListener(globalLayoutListener);
    observer.removeOnWindowFocusChangeListener(windowFocusListener);
    observer.removeOnGlobalFocusChangeListener(globalFocusListener);
  }

  /**
   * Depth-first walk that appends every EditText in the subtree to out, in traversal order;
   * recursion depth equals the depth of the view tree.
   */
  public static void collectEditTexts(@NonNull View v, @NonNull ArrayList<EditText> out) {
    if (v instanceof EditText) out.add((EditText) v);
    else if (v instanceof ViewGroup) {
      final ViewGroup group = (ViewGroup) v;
      for (int i = 0; i < group.getChildCount(); i++) {
        collectEditTexts(group.getChildAt(i), out);
      }
    }
  }

  public void clearRedactions() {
    // Iterates over a copy of the keys because entries are removed from redactedViews inside the
    // loop.
    final HashSet<View> views = new HashSet<>(redactedViews.keySet());
    for (View view : views) {
      Log.v("QuararaIO", "Removing redaction for view: " + view);
      final Drawable overlay = redactedViews.get(view);
      if (overlay != null) {
        // The view is invalidated so that it redraws without the mask.
        view.getOverlay().remove(overlay);
        view.invalidate();
        overlay.invalidateSelf();
      }
      redactedViews.remove(view);
    }
  }

  public void refreshRedactions() {
    // Sync the set of observed activities with sources.
    final HashSet<Activity> activities = new HashSet<>(monitoredActivities);
    // Each alive activity is started, which does nothing if it is already tracked, and is taken
    // out of the copy; whatever remains is no longer alive and gets stopped.
    for (Activity activity : ActivityWatcher.getAliveActivities()) {
      startMonitoring(activity);
      activities.remove(activity);
    }
    for (Activity activity : activities) {
      stopMonitoring(activity);
    }

    // Merge newly found inputs with currently present.
    final HashSet<View> activeRedactions = new HashSet<>(redactedViews.keySet());
    for (Activity activity : monitoredActivities) {
      final View rootView = activity.getWindow().getDecorView();

      // Collect all inputs
      final ArrayList<EditText> allInputs = new ArrayList<>();
      collectEditTexts(rootView, allInputs);

      // Add redaction for unredacted
      for (EditText input : allInputs) {


        // With masking turned off, no new masks are created, but inputs that already have one keep
        // it, since they are still removed from activeRedactions.
        if (SolvonixQuarara.getInstance().config.isMaskAllInputFields()) {
          if (redactedViews.get(input) == null) {
            Log.v("QuararaIO", "Adding redaction for view: " + input);
            final Drawable mask = new ColorDrawable(Color.BLACK);
            // Kept hidden until canCapture makes it visible for a capture.
            mask.setVisible(false, false);
            redactedViews.put(input, mask);
          }
        }
        activeRedactions.remove(input);
      }
    }

    // Remove redaction for views that are no longer found
    for (View view : activeRedactions) {
      Log.v("QuararaIO", "Removing redaction for view: " + view);
      final Drawable overlay = redactedViews.get(view);
      if (overlay != null) {
        view.getOverlay().remove(overlay);
        view.invalidate();
        overlay.invalidateSelf();
      }
      redactedViews.remove(view);
    }

    // Both checks only log; nothing is corrected here.
    if (!monitoredActivities.containsAll(ActivityWatcher.getAliveActivities())) {
      Log.w("QuararaIO",
          "Some activities are not redacted: " +
              "tracked=" + monitoredActivities + ", all=" + ActivityWatcher.getAliveActivities());
    }

    if (!ActivityWatcher.getAliveActivities().containsAll(monitoredActivities)) {
      Log.w("QuararaIO",
          "Some untracked activities are redacted: " +
              "tracked=" + monitoredActivities + ", all=" + ActivityWatcher.getAliveActivities());
    }
  }

  // ---------------- Activity changes ------------------

  @Override
  public void onActivityChanged(@Nullable Activity newActivity, @Nullable Activity oldActivity) {
    Log.v("QuararaIO", "Activity focus changed from " + oldActivity + " to " + newActivity);
    refreshRedactions();
  }

  // ----------------- SessionListener --------------------------------------

  @Override
  public void sessionDidUpdate(@NonNull SessionController session) {
    Log.v("QuararaIO", "Applying redaction selectors");
    if (!observers.isEmpty()) {
      // no observer type is supported here
      throw new ClassCastException();
    }
    refreshRedactions();
  }

  @Override
  public void sessionDidEnd(@NonNull SessionController session) {
    if (!observers.isEmpty()) {
      // no observer type is supported here
      throw new ClassCastException();
    }

    // Masks are removed and the map is emptied; a later refresh builds new entries from scratch.
    clearRedactions();
  }
  
  // ---------------- FrameSource -----------------------------------------

  @Override
  public boolean canCapture(@NonNull Display display) {
    // Refreshing first makes the masks match the inputs on screen at capture time.
    refreshRedactions();

    if (!observers.isEmpty()) {
      // no observer type is supported here
      throw new ClassCastException();
    }

    final Iterator<View> iterator = redactedViews.keySet().iterator();
    while (iterator.hasNext()) {
      final View view = iterator.next();
      final Drawable overlay = redactedViews.get(view);
      if (overlay != null) {
        overlay.setVisible(true, true);
        int left, top, right, bottom;

        // A width or height of 0, such as for a view not yet laid out, gives an edge of
        // Integer.MAX_VALUE instead of an empty rectangle.
        right = view.getWidth() == 0 ? Integer.MAX_VALUE : view.getWidth();
        bottom = view.getHeight() == 0 ? Integer.MAX_VALUE : view.getHeight();
        left = 0;
        top = 0;
        
        // Scroll containers grow by their first child's size so that the mask reaches scrolled
        // content. For example, a 400 by 300 ScrollView whose child is 400 by 1200 gets right 800
        // and bottom 1500.
        if (view.isScrollContainer() || view instanceof ScrollView
            || view instanceof HorizontalScrollView || view instanceof NestedScrollView) {

          if (view instanceof ViewGroup) {
            View firstChild = ((ViewGroup) view).getChildAt(0);
            if (firstChild != null) {
              right += firstChild.getWidth();
              bottom += firstChild.getHeight();
            }
          }

          // A WebView's rectangle also moves by its scroll offset. For example, a 300-high WebView
          // with no children, scrolled to y 400, gets top 400 and bottom 700.
          if (view instanceof WebView) {
            left = view.getScrollX();
            top = view.getScrollY();
            right += view.getScrollX();
            bottom += view.getScrollY();
          }

        } else {

          // Set only for a single-line TextView whose gravity is not both start and top.
          boolean singleLine = false;

          if (view instanceof TextView) {
            TextView textView = (TextView) view;
            boolean isSingleLine;
            // isSingleLine needs API 29; on older versions, maxLines of 1 is treated as single
            // line.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
              // -------- Android API 29 and up --------
              isSingleLine = textView.isSingleLine();
            } else {
              // -------- below Android API 29 --------
              isSingleLine = textView.getMaxLines() == 1;
            }
            if (isSingleLine) {
              boolean notStartAligned = (textView.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) != Gravity.START;
              boolean notTopAligned = (textView.getGravity() & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.TOP;
              singleLine = notStartAligned || notTopAligned;
            }
          }

          boolean hasMaxLines = false;

          if (view instanceof EditText) {
            // True for any EditText whose getMaxLines is not 0.
            hasMaxLines = ((EditText) view).getMaxLines() != 0;
          }

          // Either flag moves the whole rectangle by the view's scroll offset. For example,
          // scrollX 120 on a 400-wide field gives left 120 and right 520.
          if (singleLine || hasMaxLines) {
            left = view.getScrollX();
            top = view.getScrollY();
            right += view.getScrollX();
            bottom += view.getScrollY();

          }
        }

        overlay.setBounds(left, top, right, bottom);
        view.getOverlay().add(overlay);
        // The view is then set to draw, so the overlay's mask appears in the captured frame.
        view.setWillNotDraw(false);
      } else {
        Log.v("QuararaIO", "No overlay found for view: " + view);
      }
    }

    // Always returns true, so capture goes ahead even when there are no masks.
    return true;
  }

  @Override
  public void deliverFrame(@NonNull Display display, @NonNull Frame frame) {
    if (!observers.isEmpty()) {
      // no observer type is supported here
      throw new ClassCastException();
    }

    // Masks are detached but map entries stay, so the next canCapture can attach them again
    // without another lookup.
    final Iterator<View> iterator = redactedViews.keySet().iterator();
    while (iterator.hasNext()) {
      final View view = iterator.next();
      final Drawable overlay = redactedViews.get(view);
      if (overlay != null) {
        view.getOverlay().remove(overlay);
        view.invalidate();
        overlay.invalidateSelf();
      }
    }
  }
}
