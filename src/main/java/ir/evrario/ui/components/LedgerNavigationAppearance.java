/*
 * Styles navigation views and tints them by selected state, recursing through view groups. Four
 * known item ids get the sale background, a minimum height and 4-unit vertical padding. A TextView
 * gets a tinted text color, an ImageView gets a tinted image, and a ViewGroup passes the call on
 * to each child without tinting itself.
 */
package ir.evrario.ui.components;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ir.evrario.R;

/** Applies compact navigation item styling and a selected-state tint. */
public final class LedgerNavigationAppearance {
    /**
     * Private constructor: the class holds only static methods.
     */
    private LedgerNavigationAppearance() {
    }

    /** Styles known navigation items and tints text and icons, recursing into child views. */
    public static void applyCompact(View item) {
        if (item.getId() == R.id.navigation_sale
                || item.getId() == R.id.navigation_customers
                || item.getId() == R.id.navigation_profile
                || item.getId() == R.id.navigation_history) {
            item.setBackgroundResource(R.drawable.ds_sale_navigation_item);
            item.setMinimumHeight(item.getResources()
                    .getDimensionPixelSize(R.dimen.ds_sale_navigation_height));
            item.setPadding(item.getPaddingLeft(), DsViewUtils.dp(item.getContext(), 4),
                    item.getPaddingRight(), DsViewUtils.dp(item.getContext(), 4));
        }
        // ColorStateList uses the first matching state set, so selected views get warm ink, and
        // the empty set catches all remaining views with the muted color.
        int[][] states = {{android.R.attr.state_selected}, {}};
        int[] colors = {
                item.getContext().getColor(R.color.ds_color_warm_ink),
                item.getContext().getColor(R.color.ds_color_warm_muted)};
        ColorStateList tint = new ColorStateList(states, colors);
        if (item instanceof TextView) {
            ((TextView) item).setTextColor(tint);
        } else if (item instanceof ImageView) {
            ((ImageView) item).setImageTintList(tint);
        } else if (item instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) item;
            for (int index = 0; index < group.getChildCount(); index++) {
                applyCompact(group.getChildAt(index));
            }
        }
    }
}
