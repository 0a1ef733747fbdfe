/*
 * Builds a right-to-left header bar in code, with three parts in order: an icon button, a weighted
 * title that fills the remaining width, and a second icon button that stays hidden until an icon
 * is supplied. The three-argument constructor creates the children and then reads optional XML
 * attributes for the title, the back button's visibility and the action icon. The public setters
 * change those same child views directly afterwards. The action button's visibility follows
 * whether its icon is null, so clearAction hides it.
 */
package ir.evrario.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.evrario.R;
import ir.evrario.ui.designsystem.DesignSystemTypography;

/** Compact RTL page header with back button, title and optional action. */
public final class LedgerPageHeaderView extends LinearLayout {
    private final ImageButton backButton;
    private final ImageButton actionButton;
    private final TextView titleView;

    public LedgerPageHeaderView(Context context) {
        this(context, null);
    }

    public LedgerPageHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LedgerPageHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Fixing the direction to RTL keeps the back button at the right edge and the action
        // button at the left, whatever the device locale.
        setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.ds_control_height));

        backButton = iconButton(context);
        backButton.setImageResource(R.drawable.sabt_ic_arrow_right);
        backButton.setContentDescription(context.getString(R.string.action_back));
        addView(backButton);

        titleView = DsViewUtils.text(context, R.style.TextAppearance_Ds_Title);
        titleView.setTypeface(DesignSystemTypography.bold(context));
        titleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        titleView.setMaxLines(2);
        // Width 0 with weight 1 lets the title take all the space the two fixed-size buttons
        // leave. A long title wraps to at most two lines instead of pushing the action button out.
        LayoutParams titleParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        titleParams.setMarginStart(DsViewUtils.dp(context, 8));
        titleParams.setMarginEnd(DsViewUtils.dp(context, 8));
        addView(titleView, titleParams);

        actionButton = iconButton(context);
        // GONE takes no space, so the title grows into this slot until setAction supplies an icon.
        actionButton.setVisibility(GONE);
        addView(actionButton);

        // attrs is null only when the view is created from code. That path hides the back button
        // explicitly, matching the XML default below.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.LedgerPageHeaderView, defStyle, 0);
            titleView.setText(a.getText(R.styleable.LedgerPageHeaderView_dsHeaderTitle));
            // The back button stays hidden unless the layout sets dsHeaderShowBack to true.
            setBackVisible(a.getBoolean(R.styleable.LedgerPageHeaderView_dsHeaderShowBack, false));
            Drawable action = a.getDrawable(R.styleable.LedgerPageHeaderView_dsHeaderActionIcon);
            CharSequence actionDescription = a.getText(
                R.styleable.LedgerPageHeaderView_dsHeaderActionContentDescription);
            // All values are copied to locals before recycling. An icon from XML gets no click
            // listener, and attaching one later means calling setAction again with the icon.
            a.recycle();
            if (action != null) setAction(action, actionDescription, null);
        } else {
            setBackVisible(false);
        }
    }

    public void setTitle(CharSequence title) { titleView.setText(title); }
    public CharSequence getTitle() { return titleView.getText(); }
    /**
     * Replaces the text-primary tint that iconButton gives both buttons, so the title and icons
     * share one color.
     */
    public void setForegroundColor(int color) {
        titleView.setTextColor(color);
        backButton.setColorFilter(color);
        actionButton.setColorFilter(color);
    }
    public void setTitleAppearance(int styleRes) {
        DesignSystemTypography.apply(titleView, styleRes);
    }
    public void setBackVisible(boolean visible) {
        backButton.setVisibility(visible ? VISIBLE : GONE);
    }
    public void setOnBackClickListener(OnClickListener listener) {
        backButton.setOnClickListener(listener);
    }
    public void setBackButtonId(int id) { backButton.setId(id); }
    public void setActionButtonId(int id) { actionButton.setId(id); }
    /**
     * A null icon hides the button but still applies the description and listener. clearAction
     * passes three nulls, so it also removes the listener.
     */
    public void setAction(Drawable icon, CharSequence description,
        OnClickListener clickListener) {
        actionButton.setImageDrawable(icon);
        actionButton.setContentDescription(description);
        actionButton.setOnClickListener(clickListener);
        actionButton.setVisibility(icon == null ? GONE : VISIBLE);
    }
    public void clearAction() { setAction(null, null, null); }

    /**
     * Each button is a square of the touch-target size with 12dp padding on every side, and
     * CENTER_INSIDE scales the icon into what remains. Because the button carries LinearLayout
     * params, addView without params keeps this size.
     */
    private static ImageButton iconButton(Context context) {
        ImageButton button = new ImageButton(context);
        int touch = context.getResources().getDimensionPixelSize(R.dimen.ds_touch_target);
        button.setLayoutParams(new LayoutParams(touch, touch));
        button.setMinimumWidth(touch);
        button.setMinimumHeight(touch);
        button.setPadding(DsViewUtils.dp(context, 12), DsViewUtils.dp(context, 12),
            DsViewUtils.dp(context, 12), DsViewUtils.dp(context, 12));
        button.setBackgroundColor(context.getColor(android.R.color.transparent));
        button.setColorFilter(context.getColor(R.color.ds_color_text_primary));
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return button;
    }
}
