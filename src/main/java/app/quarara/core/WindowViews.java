package app.quarara.core;

import android.os.Build;
import android.view.View;
import android.view.inspector.WindowInspector;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** WindowViews - get the list of root views of all app windows */
public abstract class WindowViews {
    /**
     * Returns the root views of every window in this process. Before Android Q, any failure is
     * logged and gives an empty list, never null.
     */
    public static List getWindowViews() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Older releases only expose the window views through WindowManagerGlobal's private field
            try {
                Class cls = Class.forName("android.view.WindowManagerGlobal");
                Object invoke = cls.getMethod("getInstance").invoke(null);
                Field declaredField = cls.getDeclaredField("mViews");
                declaredField.setAccessible(true);
                Object obj = declaredField.get(invoke);
                // The private field is a List on some releases and an array on others. Any other
                // type gives an empty list.
                return obj instanceof List
                        ? (List) obj
                        : obj instanceof View[]
                                ? Arrays.asList((View[]) obj)
                                : new ArrayList();
            } catch (Exception e) {
                Logger.error("Windows", "Failed to obtain the list of app windows  " + e);
                return new ArrayList();
            }
        }
        // From Android Q the public inspector API replaces the reflection.
        return WindowInspector.getGlobalWindowViews();
    }
}
