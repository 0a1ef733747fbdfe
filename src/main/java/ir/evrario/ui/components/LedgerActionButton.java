/*
 * A Button that draws one tinted icon at its start. When centering is requested, it moves the icon
 * and label together to the middle by raising the start and end padding. setActionIcon adds the
 * icon and clearActionIcon removes it. Padding is recomputed after each layout and each text
 * change, because both the width and the label size feed the calculation.
 */
package ir.evrario.ui.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

import ir.evrario.R;

/** Keeps a compact action drawable attached to its label while allowing the whole
 *  icon-plus-label group to center horizontally when space permits. */
public final class LedgerActionButton extends Button {
    private Drawable actionIcon;
    private int baseStart;
    private int baseEnd;
    private int gap;
    private boolean centered;

    public LedgerActionButton(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    public void setActionIcon(int drawable, boolean groupCentered) {
        // Base padding is captured only while no icon is set, so repeated calls do not mistake
        // added centering padding for the original; clearActionIcon restores it.
        if (actionIcon == null) {
            baseStart = getPaddingStart();
            baseEnd = getPaddingEnd();
        }
        gap = DsViewUtils.dp(getContext(), 8);
        centered = groupCentered;
        // mutate() keeps the tint from reaching other users of the same drawable; tinting with the
        // text colors makes the icon follow the label's state colors.
        actionIcon = getContext().getDrawable(drawable).mutate();
        actionIcon.setTintList(getTextColors());
        int size = getResources().getDimensionPixelSize(R.dimen.ds_icon);
        actionIcon.setBounds(0, 0, size, size);
        setCompoundDrawablesRelative(actionIcon, null, null, null);
        setCompoundDrawablePadding(gap);
        setGravity((groupCentered ? Gravity.CENTER_HORIZONTAL : Gravity.START)
                | Gravity.CENTER_VERTICAL);
        updateGroupPadding();
    }

    public void clearActionIcon() {
        if (actionIcon == null) return;
        actionIcon = null;
        setCompoundDrawablesRelative(null, null, null, null);
        setCompoundDrawablePadding(0);
        setPaddingRelative(baseStart, getPaddingTop(), baseEnd, getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateGroupPadding();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int count) {
        super.onTextChanged(text, start, before, count);
        updateGroupPadding();
    }

    private void updateGroupPadding() {
        // Before the first layout the width is 0 and nothing is computed; onLayout calls again
        // once the width is known.
        if (actionIcon == null || getWidth() == 0) return;
        int start = baseStart;
        int end = baseEnd;
        if (centered) {
            int textWidth = (int) Math.ceil(Layout.getDesiredWidth(getText(), getPaint()));
            int contentWidth = actionIcon.getBounds().width() + gap + textWidth;
            // Example: width 300, icon 24, gap 8 and text 100 give content 132 and extra 84, so
            // both sides become 84 unless the base padding is larger.
            int extra = Math.max(0, (getWidth() - contentWidth) / 2);
            start = Math.max(baseStart, extra);
            end = Math.max(baseEnd, extra);
        }
        // Skipping unchanged values avoids a redundant padding update on every layout pass.
        if (getPaddingStart() != start || getPaddingEnd() != end) {
            setPaddingRelative(start, getPaddingTop(), end, getPaddingBottom());
        }
    }
}
