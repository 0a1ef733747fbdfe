/*
 * A clickable right-to-left disclosure row that toggles a details section: a bold title with a
 * hidden helper line, and a chevron. setExpanded updates the title, icon and spoken description in
 * one of two modes. By default a down chevron rotates 180 degrees when open. After
 * setSaleReferenceNoteAppearance, a plus or minus icon with changing reference-note titles is used
 * instead. The appearance setters restyle the existing children, and setSaleAppearance also
 * inserts a note icon as the first child, which the reference-note setter hides.
 */
package ir.evrario.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.evrario.R;
import ir.evrario.ui.designsystem.DesignSystemTypography;

public final class LedgerDisclosureView extends LinearLayout {
    private final TextView titleView;
    private final TextView helperView;
    private final ImageView chevronView;
    /**
     * Once set, it switches setExpanded to the reference-note texts and plus/minus icons; no shown
     * method clears it.
     */
    private boolean referenceNote;
    /**
     * Guards setSaleAppearance so the note icon is inserted only once.
     */
    private boolean saleAppearance;

    public LedgerDisclosureView(Context context) {
        this(context, null);
    }

    public LedgerDisclosureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LedgerDisclosureView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setTextDirection(TEXT_DIRECTION_RTL);
        int horizontal = DsViewUtils.dp(context, 16);
        int vertical = DsViewUtils.dp(context, 10);
        setMinimumHeight(DsViewUtils.dp(context, 48));
        setPadding(horizontal, vertical, horizontal, vertical);
        setBackgroundResource(R.drawable.ds_surface_clickable);
        setClickable(true);
        setFocusable(true);

        LinearLayout text = new LinearLayout(context);
        text.setOrientation(VERTICAL);
        titleView = DsViewUtils.text(context, R.style.TextAppearance_Ds_Section);
        titleView.setTypeface(DesignSystemTypography.bold(context));
        titleView.setText(R.string.sale_more_details);
        text.addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        helperView = DsViewUtils.text(context, R.style.TextAppearance_Ds_Secondary);
        helperView.setText(R.string.sale_more_details_helper);
        helperView.setVisibility(GONE);
        LayoutParams helperParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        helperParams.topMargin = DsViewUtils.dp(context, 2);
        text.addView(helperView, helperParams);
        addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        chevronView = new ImageView(context);
        chevronView.setImageResource(R.drawable.sabt_ic_chevron_down);
        chevronView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        LayoutParams chevronParams = new LayoutParams(DsViewUtils.dp(context, 24), DsViewUtils.dp(context, 24));
        chevronParams.setMarginStart(DsViewUtils.dp(context, 12));
        addView(chevronView, chevronParams);
        // Sets the collapsed title and description, replacing the title assigned above.
        setExpanded(false);
    }

    public void setExpanded(boolean expanded) {
        if (referenceNote) {
            titleView.setText(expanded ? R.string.sale_receipt_note_open : R.string.sale_reference_note);
            chevronView.setImageResource(expanded
                    ? R.drawable.sale_item_minus : R.drawable.sabt_ic_add);
            // In this mode the icon swap shows the state, so any 180 degree rotation left from the
            // default mode is cleared.
            chevronView.setRotation(0f);
            // The description repeats the visible title, which already names the current state.
            setContentDescription(titleView.getText());
            return;
        }
        titleView.setText(R.string.sale_optional_details);
        // In default mode the title stays fixed and only the chevron turns; the description names
        // the action, more details or fewer details.
        chevronView.setRotation(expanded ? 180f : 0f);
        setContentDescription(getContext().getString(expanded
                ? R.string.sale_less_details : R.string.sale_more_details));
    }

    /**
     * Applies the warm styling first and then overrides its background and title style. The note
     * icon inserted at index 0 ends up at the right, start edge of the right-to-left row, before
     * the text.
     */
    public void setSaleAppearance() {
        if (saleAppearance) return;
        saleAppearance = true;
        setWarmAppearance();
        setBackgroundResource(R.drawable.ds_sale_clickable_card);
        DesignSystemTypography.apply(titleView, R.style.TextAppearance_Ds_Warm_Body);
        ImageView noteIcon = new ImageView(getContext());
        noteIcon.setImageResource(R.drawable.sabt_ic_note);
        noteIcon.setColorFilter(getContext().getColor(R.color.ds_color_text_primary));
        noteIcon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        LayoutParams iconParams = new LayoutParams(
                DsViewUtils.dp(getContext(), 24), DsViewUtils.dp(getContext(), 24));
        iconParams.setMarginEnd(DsViewUtils.dp(getContext(), 12));
        addView(noteIcon, 0, iconParams);
    }

    public void setSaleReferenceNoteAppearance() {
        referenceNote = true;
        titleView.setText(R.string.sale_reference_note);
        titleView.setTextSize(14f);
        titleView.setTextColor(getContext().getColor(R.color.ds_color_text_secondary));
        titleView.setTypeface(DesignSystemTypography.bold(getContext()));
        setBackgroundResource(R.drawable.ds_flat_touch);
        setPadding(0, 0, 0, 0);
        // Hides the note icon that setSaleAppearance may have put at index 0. The chevron check
        // stops a repeated call from hiding the chevron, which this method itself moves to index 0
        // below.
        if (getChildAt(0) instanceof ImageView && getChildAt(0) != chevronView) {
            getChildAt(0).setVisibility(GONE);
        }
        // Removing and adding again at index 0 moves the chevron before the text, shrunk to 18 dp
        // with a 6 dp end gap.
        removeView(chevronView);
        LayoutParams chevronParams = new LayoutParams(
                DsViewUtils.dp(getContext(), 18), DsViewUtils.dp(getContext(), 18));
        chevronParams.setMarginEnd(DsViewUtils.dp(getContext(), 6));
        addView(chevronView, 0, chevronParams);
        // Reapplies the collapsed state, which now takes the reference-note branch because the
        // flag is set.
        setExpanded(false);
    }

    /**
     * Restyles the existing background, title, helper and chevron tint in place without changing
     * the layout.
     */
    public void setWarmAppearance() {
        setBackgroundResource(R.drawable.ds_warm_clickable_card);
        DesignSystemTypography.apply(titleView, R.style.TextAppearance_Ds_Warm_Heading);
        DesignSystemTypography.apply(helperView, R.style.TextAppearance_Ds_Warm_Secondary);
        chevronView.setColorFilter(getContext().getColor(R.color.ds_color_warm_muted));
    }
}
