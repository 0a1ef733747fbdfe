/*
 * A horizontal bar of two LedgerActionButtons, payment then sale, each with zero width and weight
 * 1 so they split the remaining width evenly. The constructor builds the default look;
 * setAppearance, setWarmAppearance and setAccountSourceAppearance then restyle backgrounds, text
 * colours, padding and icons in place. setAccountSourceAppearance turns on a flag that makes
 * measuring drop a button's icon when its label would not fit, and restore it when it does.
 * Callers attach behaviour through the two click-listener setters.
 */
package ir.evrario.ui.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import ir.evrario.R;
import ir.evrario.ui.designsystem.DesignSystemTypography;
import ir.evrario.ui.sale.SourceSaleStyle;

/** Two equal-width payment and sale action buttons. */
public final class LedgerStickyActionsView extends LinearLayout {
    /**
     * Both buttons are built by action() as LedgerActionButton instances.
     * setAccountSourceAppearance and onMeasure depend on that when they cast them.
     */
    private final Button paymentButton;
    private final Button saleButton;

    /**
     * Set only by setAccountSourceAppearance and never cleared. For example, a 400px width at
     * density 2 with 16dp padding gives half = (400 − 32 − 32 − 24) / 2 = 156px. A 120px label
     * needs 120 + 104 = 224px, which is more than half, so its icon is cleared.
     */
    private boolean accountSource;

    public LedgerStickyActionsView(Context context) {
        this(context, null);
    }

    public LedgerStickyActionsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LedgerStickyActionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 20dp of padding on both sides and 8dp above and below.
        setPadding(DsViewUtils.dp(context, 20), DsViewUtils.dp(context, 8), DsViewUtils.dp(context, 20), DsViewUtils.dp(context, 8));
        setBackgroundColor(context.getColor(R.color.ds_color_screen));

        paymentButton = action(
                context,
                R.id.button_register_payment,
                R.string.customer_new_payment,
                R.drawable.sabt_ic_receive_payment,
                R.drawable.ds_action_payment,
                R.color.ds_color_surface
        );

        saleButton = action(
                context,
                R.id.button_back_home,
                R.string.customer_new_sale,
                R.drawable.sabt_ic_sale,
                R.drawable.ds_action_sale_outline,
                R.color.ds_color_sale
        );
        // Only the sale button is flattened. The payment button keeps the 1dp elevation from
        // action().
        saleButton.setElevation(0f);

        // With zero width and equal weights, LinearLayout gives each button half of the width left
        // after padding and margins.
        LayoutParams paymentParams = new LayoutParams(
                0,
                getResources().getDimensionPixelSize(R.dimen.ds_control_height),
                1f
        );
        // Together with the sale button's 6dp start margin, this makes the 12dp gap that onMeasure
        // subtracts.
        paymentParams.setMarginEnd(DsViewUtils.dp(context, 6));
        addView(paymentButton, paymentParams);

        LayoutParams saleParams = new LayoutParams(
                0,
                getResources().getDimensionPixelSize(R.dimen.ds_control_height),
                1f
        );
        saleParams.setMarginStart(DsViewUtils.dp(context, 6));
        addView(saleButton, saleParams);
    }

    public void setOnSaleClickListener(OnClickListener listener) {
        saleButton.setOnClickListener(listener);
    }

    public void setOnPaymentClickListener(OnClickListener listener) {
        paymentButton.setOnClickListener(listener);
    }

    public void setAppearance(
            int surfaceRes,
            int paymentBackgroundRes,
            int paymentTextRes,
            int saleBackgroundRes,
            int saleTextRes
    ) {
        setBackgroundColor(getContext().getColor(surfaceRes));
        restyle(paymentButton, paymentBackgroundRes, paymentTextRes);
        restyle(saleButton, saleBackgroundRes, saleTextRes);
    }

    /**
     * After delegating to setAppearance, this switches both heights to wrap content and applies
     * the account text appearance. It removes elevation and press animation, sets ds_space_4
     * horizontal padding and 12dp vertical padding for the bar. Text colours are set again after
     * the text appearance, and each start icon is replaced with the given one tinted to its text
     * colour.
     */
    public void setWarmAppearance(int surfaceRes,int paymentBackgroundRes,int paymentTextRes,int saleBackgroundRes,int saleTextRes,int paymentIcon,int saleIcon){setAppearance(surfaceRes,paymentBackgroundRes,paymentTextRes,saleBackgroundRes,saleTextRes);getResources().getDimensionPixelSize(R.dimen.account_action_height);paymentButton.getLayoutParams().height=ViewGroup.LayoutParams.WRAP_CONTENT;saleButton.getLayoutParams().height=ViewGroup.LayoutParams.WRAP_CONTENT;for(Button b:new Button[]{paymentButton,saleButton}){DesignSystemTypography.apply(b,R.style.TextAppearance_Account_Body);b.setElevation(0f);b.setStateListAnimator(null);b.setPadding(getResources().getDimensionPixelSize(R.dimen.ds_space_4),0,getResources().getDimensionPixelSize(R.dimen.ds_space_4),0);}setPadding(DsViewUtils.dp(getContext(),20),DsViewUtils.dp(getContext(),12),DsViewUtils.dp(getContext(),20),DsViewUtils.dp(getContext(),12));paymentButton.setTextColor(getContext().getColor(paymentTextRes));saleButton.setTextColor(getContext().getColor(saleTextRes));setIcon(paymentButton,paymentIcon,paymentTextRes);setIcon(saleButton,saleIcon,saleTextRes);}
    /**
     * Fixed colours and icons, 52dp minimum height, 16sp text at weight 800 and 10dp/8dp padding.
     * Setting accountSource first makes every later measure pass fit the icons against half the
     * width.
     */
    public void setAccountSourceAppearance(){accountSource=true;setAppearance(R.color.ds_color_surface,R.drawable.ds_action_payment,R.color.ds_color_surface,R.drawable.account_source_order,R.color.ds_color_text_primary);setPadding(DsViewUtils.dp(getContext(),16),DsViewUtils.dp(getContext(),12),DsViewUtils.dp(getContext(),16),DsViewUtils.dp(getContext(),12));for(Button b:new Button[]{paymentButton,saleButton}){b.getLayoutParams().height=LayoutParams.WRAP_CONTENT;b.setMinHeight(DsViewUtils.dp(getContext(),52));b.setTextSize(16);SourceSaleStyle.weight(b,800);b.setPadding(DsViewUtils.dp(getContext(),10),DsViewUtils.dp(getContext(),8),DsViewUtils.dp(getContext(),10),DsViewUtils.dp(getContext(),8));b.setElevation(0);b.setStateListAnimator(null);}setIcon(paymentButton,R.drawable.account_source_receive,R.color.ds_color_surface);setIcon(saleButton,R.drawable.account_source_add,R.color.ds_color_text_primary);((LedgerActionButton)paymentButton).setActionIcon(R.drawable.account_source_receive,true);((LedgerActionButton)saleButton).setActionIcon(R.drawable.account_source_add,true);}

    // Drops the icon of a button whose label would not fit beside it in half the width
    @Override protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){if(accountSource){int half=(MeasureSpec.getSize(widthMeasureSpec)-getPaddingLeft()-getPaddingRight()-DsViewUtils.dp(getContext(),12))/2;LedgerActionButton[] buttons={(LedgerActionButton)paymentButton,(LedgerActionButton)saleButton};int[] icons={R.drawable.account_source_receive,R.drawable.account_source_add};for(int i=0;i<2;i++){LedgerActionButton b=buttons[i];float need=Layout.getDesiredWidth(b.getText(),b.getPaint())+DsViewUtils.dp(getContext(),52);if(need>half)b.clearActionIcon();else if(b.getCompoundDrawablesRelative()[0]==null)b.setActionIcon(icons[i],true);}}super.onMeasure(widthMeasureSpec,heightMeasureSpec);}

    /**
     * Clearing the background tint keeps the drawable's own colours. Only the start compound
     * drawable is tinted, and it is mutated first so the tint stays on this button.
     */
    private void restyle(Button button, int backgroundRes, int textRes) {
        button.setBackgroundResource(backgroundRes);
        button.setBackgroundTintList(null);
        int color = getContext().getColor(textRes);
        button.setTextColor(color);
        Drawable drawable = button.getCompoundDrawablesRelative()[0];
        if (drawable != null) drawable.mutate().setTint(color);
    }

    /**
     * The icon is mutated before tinting so other users of the same drawable keep their colour. It
     * is sized square to account_icon and replaces any existing start icon.
     */
    private void setIcon(Button button,int drawable,int tint){Drawable icon=getContext().getDrawable(drawable).mutate();icon.setTint(getContext().getColor(tint));int size=getResources().getDimensionPixelSize(R.dimen.account_icon);icon.setBounds(0,0,size,size);button.setCompoundDrawablesRelative(icon,null,null,null);}
    private static Button action(
            Context context,
            int id,
            int label,
            int icon,
            int background,
            int textColor
    ) {
        // Created as a LedgerActionButton but returned as a Button, so the casts elsewhere rely on
        // this line.
        Button button = new LedgerActionButton(context, null);
        button.setId(id);
        button.setText(label);
        button.setTextColor(context.getColor(textColor));
        button.setTextSize(14);
        button.setTypeface(DesignSystemTypography.bold(context));
        button.setAllCaps(false);
        button.setBackgroundResource(background);
        button.setBackgroundTintList(null);
        button.setElevation(DsViewUtils.dp(context, 1));
        button.setGravity(Gravity.CENTER);
        int horizontal = DsViewUtils.dp(context, 20);
        button.setPadding(horizontal, 0, horizontal, 0);
        button.setSingleLine(false);
        // Text may wrap to several lines, with a 48dp minimum height when the fixed control height
        // is replaced by wrap content.
        button.setMinHeight(DsViewUtils.dp(context, 48));

        Drawable drawable = context.getDrawable(icon).mutate();
        drawable.setTint(context.getColor(textColor));
        // A 22dp square icon, tinted to the text colour and placed at the start with 8dp to the
        // label.
        int iconSize = DsViewUtils.dp(context, 22);
        drawable.setBounds(0, 0, iconSize, iconSize);
        button.setCompoundDrawablePadding(DsViewUtils.dp(context, 8));
        button.setCompoundDrawablesRelative(drawable, null, null, null);
        return button;
    }
}
