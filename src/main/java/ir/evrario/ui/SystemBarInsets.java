/*
 * Installs an insets listener on the activity's content root; below API 35 it returns without
 * changing anything.
 */
package ir.evrario.ui;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/** Keeps activity content inside the system bars and above the keyboard on API 35 and later. */
public final class SystemBarInsets {
    private SystemBarInsets() { }

    public static void apply(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return;
        View content = activity.findViewById(android.R.id.content);
        content.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsets.Type.ime());
            // Left and right padding are kept; the bottom takes the larger inset, so a 48px bar
            // and an 800px keyboard give 800.
            view.setPadding(view.getPaddingLeft(), bars.top, view.getPaddingRight(),
                    Math.max(bars.bottom, ime.bottom));
            // Insets are returned unconsumed so child views still receive them.
            return insets;
        });
        // Requests a pass at once so the padding applies without waiting for an insets change.
        content.requestApplyInsets();
    }
}
