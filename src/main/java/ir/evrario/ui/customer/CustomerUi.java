/*
 * Styling helpers for customer screens that share one activity's resources. The regular and bold
 * fonts are loaded once per instance. `typography` and `navigation` walk a view tree and restyle
 * each text or icon, and `plusIcon` attaches a tinted add icon to a button.
 */
package ir.evrario.ui.customer;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ir.evrario.R;

final class CustomerUi {
    private final Activity activity;
    private final Typeface regular;
    private final Typeface bold;

    CustomerUi(Activity activity) {
        this.activity = activity;
        regular = Typeface.createFromAsset(activity.getAssets(), "fonts/estedad_regular.ttf");
        bold = Typeface.createFromAsset(activity.getAssets(), "fonts/estedad_bold.ttf");
    }

    /**
     * Recurses through the whole tree; text that is bold now gets the bold font and all other text
     * gets the regular one.
     */
    void typography(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTypeface(text.getTypeface() != null && text.getTypeface().isBold() ? bold : regular);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) typography(group.getChildAt(i));
        }
    }

    void navigation(View view) {
        // The selected state comes first so it wins; the empty state set matches everything else.
        int[][] states = {{android.R.attr.state_selected}, {}};
        int[] colors = {activity.getColor(R.color.sale_entry_teal), activity.getColor(R.color.sale_entry_secondary)};
        ColorStateList list = new ColorStateList(states, colors);
        // A TextView or ImageView is styled and not searched further; only other groups are walked
        // into.
        if (view instanceof TextView) ((TextView) view).setTextColor(list);
        else if (view instanceof ImageView) ((ImageView) view).setImageTintList(list);
        else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) navigation(group.getChildAt(i));
        }
    }

    void plusIcon(Button button) {
        // Mutating first keeps the tint from reaching other users of the same drawable.
        Drawable drawable = activity.getDrawable(R.drawable.sabt_ic_add).mutate();
        drawable.setTint(activity.getColor(R.color.sale_entry_teal));
        // 22 dp in pixels; bounds must be set before a compound drawable is used.
        int size = (int) (22 * activity.getResources().getDisplayMetrics().density);
        drawable.setBounds(0, 0, size, size);
        // The relative start slot puts the icon on the correct side in right-to-left layouts.
        button.setCompoundDrawablesRelative(drawable, null, null, null);
    }
}
