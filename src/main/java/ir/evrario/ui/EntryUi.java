/*
 * Restyles views and alert dialogs for the entry screens. It loads a regular and a bold font from
 * assets once per instance, then walks a view tree, swapping each TextView's typeface while
 * keeping its boldness. dialog() forces right-to-left layout on the dialog window, restyles its
 * whole view tree, right-aligns the platform title and recolors the positive and negative buttons.
 */
package ir.evrario.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import ir.evrario.R;

/** Applies the entry fonts, colors and right-to-left layout to popups. */
public final class EntryUi {
    private final android.app.Activity activity;
    private final Typeface regular;
    private final Typeface bold;

    public EntryUi(android.app.Activity activity) {
        this.activity = activity;
        regular = Typeface.createFromAsset(activity.getAssets(), "fonts/estedad_regular.ttf");
        bold = Typeface.createFromAsset(activity.getAssets(), "fonts/estedad_bold.ttf");
    }

    public void typography(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Boldness is read from the current typeface, so a bold style maps to the bold asset
            // and everything else, including a null typeface, maps to regular.
            text.setTypeface(text.getTypeface() != null && text.getTypeface().isBold()
                    ? bold : regular);
        }
        // NumberPicker.setTextColor exists only from API 29, hence the version check.
        if (view instanceof NumberPicker && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ((NumberPicker) view).setTextColor(activity.getColor(R.color.sale_entry_ink));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                typography(group.getChildAt(index));
            }
        }
    }

    public void dialog(AlertDialog dialog) {
        dialog(dialog, R.color.sale_entry_teal);
    }

    public void dialog(AlertDialog dialog, int primaryColor) {
        if (dialog.getWindow() != null) {
            View decor = dialog.getWindow().getDecorView();
            decor.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            decor.setTextDirection(View.TEXT_DIRECTION_RTL);
            typography(decor);
            // The title view is looked up by the platform's internal id name; getIdentifier
            // returns 0 when it is absent, and title styling is then skipped.
            int titleId = activity.getResources().getIdentifier("alertTitle", "id", "android");
            TextView title = titleId == 0 ? null : dialog.findViewById(titleId);
            if (title != null) {
                title.setGravity(Gravity.RIGHT);
                title.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            }
        }
        // getButton returns null until the dialog has been shown, so this method must be called
        // after show().
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(activity.getColor(primaryColor));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(activity.getColor(R.color.sale_entry_secondary));
    }
}
