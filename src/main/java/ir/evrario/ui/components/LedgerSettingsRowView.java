/*
 * Builds a settings row whose children come from a layout inflated into this view. The constructor
 * sets the row's own orientation, padding, touch feedback and focusability, then finds the icon,
 * title and summary by id. configure fills all three. setSummary hides an empty summary and
 * rebuilds the row's content description from the title and summary.
 */
package ir.evrario.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.evrario.R;
import ir.evrario.ui.designsystem.DesignSystemTypography;

/** RTL settings row with icon, title, optional summary and a combined content description. */
public final class LedgerSettingsRowView extends LinearLayout {
    private final ImageView icon;
    private final TextView title;
    private final TextView summary;

    public LedgerSettingsRowView(Context context) { this(context, null); }

    public LedgerSettingsRowView(Context context, AttributeSet attrs) {
        // This two-argument constructor calls super without a default style, unlike the other
        // components.
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.ds_touch_target));
        int vertical = getResources().getDimensionPixelSize(R.dimen.ds_space_2);
        setPadding(0, vertical, 0, vertical);
        setClickable(true);
        setFocusable(true);
        setBackgroundResource(R.drawable.settings_row_touch);
        // attachToRoot is true, so the inflated children become direct children of this row and
        // the findViewById lookups below work at once.
        LayoutInflater.from(context).inflate(R.layout.view_ledger_settings_row, this, true);
        icon = findViewById(R.id.settings_row_icon);
        title = findViewById(R.id.settings_row_title);
        summary = findViewById(R.id.settings_row_summary);
        title.setTypeface(DesignSystemTypography.bold(context));
    }

    public void configure(int iconRes, CharSequence titleText, CharSequence summaryText) {
        icon.setImageResource(iconRes);
        title.setText(titleText);
        setSummary(summaryText);
    }

    public void setSummary(CharSequence summaryText) {
        summary.setText(summaryText);
        // Both null and an empty string hide the summary.
        summary.setVisibility(summaryText == null || summaryText.length() == 0 ? GONE : VISIBLE);
        // The description is read back from the views. For example, title "Backup" with summary
        // "Daily" gives "Backup، Daily", and title "Backup" with no summary gives just "Backup".
        // configure sets the title first so the description uses the new title.
        setContentDescription(summary.getVisibility() == VISIBLE
            ? title.getText() + "، " + summary.getText() : title.getText());
    }
}
