/*
 * Package-private helpers for the design-system components. dp() converts density-independent
 * pixels to rounded pixels, so 8 at density 2.75 gives 22, and text() builds a right-to-left
 * TextView.
 */
package ir.evrario.ui.components;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import ir.evrario.ui.designsystem.DesignSystemTypography;

final class DsViewUtils {
    private DsViewUtils() { }

    static int dp(Context context, int value) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    static TextView text(Context context, int appearance) {
        TextView view = new TextView(context);
        view.setTextAppearance(context, appearance);
        // Set after the appearance so the regular font replaces any typeface the style applied.
        view.setTypeface(DesignSystemTypography.regular(context));
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        return view;
    }
}
