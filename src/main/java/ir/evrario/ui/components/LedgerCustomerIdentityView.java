/*
 * A customer header row laid out right to left: a tinted avatar image beside a vertical column
 * holding the name, phone and note text views. The three public methods restyle it in place:
 * setAppearance recolours the views, setWarmAppearance also resizes the avatar and swaps text
 * styles, and setAccountAppearance rebuilds the layout without the avatar. Each setter works on
 * the children built by the constructor, so later calls see the changes made by earlier ones.
 * setAccountAppearance depends on the phone and note views still sitting in the text column.
 */
package ir.evrario.ui.components;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.evrario.R;
import ir.evrario.ui.designsystem.DesignSystemTypography;

public final class LedgerCustomerIdentityView extends LinearLayout {
    private final TextView nameView;
    private final TextView phoneView;
    private final TextView noteView;
    private final ImageView avatarView;

    public LedgerCustomerIdentityView(Context context) {
        this(context, null);
    }

    public LedgerCustomerIdentityView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LedgerCustomerIdentityView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Forces right-to-left layout whatever the device locale, so the avatar, added first, sits
        // at the right edge with the text column to its left.
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setTextDirection(TEXT_DIRECTION_RTL);
        setPadding(DsViewUtils.dp(context, 12), DsViewUtils.dp(context, 10), DsViewUtils.dp(context, 12),
                DsViewUtils.dp(context, 10));

        avatarView = new ImageView(context);
        avatarView.setImageResource(R.drawable.sabt_ic_customer);
        avatarView.setColorFilter(context.getColor(R.color.ds_color_primary));
        avatarView.setBackgroundResource(R.drawable.ds_avatar_background);
        int avatarPadding = DsViewUtils.dp(context, 15);
        avatarView.setPadding(avatarPadding, avatarPadding, avatarPadding, avatarPadding);
        // The avatar is decorative, so screen readers skip it and read only the text views.
        avatarView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(avatarView, new LayoutParams(DsViewUtils.dp(context, 60), DsViewUtils.dp(context, 60)));

        // The text column is kept only as a local; setAccountAppearance recovers it later through
        // nameView.getParent().
        LinearLayout text = new LinearLayout(context);
        text.setOrientation(VERTICAL);
        nameView = DsViewUtils.text(context, R.style.TextAppearance_Ds_Section);
        nameView.setId(R.id.text_customer_name);
        nameView.setTypeface(DesignSystemTypography.bold(context));
        nameView.setGravity(Gravity.START);
        text.addView(nameView, matchWrap());
        phoneView = DsViewUtils.text(context, R.style.TextAppearance_Ds_Secondary);
        phoneView.setId(R.id.text_customer_phone);
        // Left-to-right direction keeps the digits and symbols of a phone number in their written
        // order inside the right-to-left row.
        phoneView.setTextDirection(TEXT_DIRECTION_LTR);
        phoneView.setGravity(Gravity.START);
        text.addView(phoneView, matchWrap());
        noteView = DsViewUtils.text(context, R.style.TextAppearance_Ds_Secondary);
        noteView.setId(R.id.text_customer_note);
        noteView.setGravity(Gravity.START);
        text.addView(noteView, matchWrap());
        // Zero width with weight 1 gives the column all the width left after the 60 dp avatar and
        // the 14 dp start margin.
        LayoutParams textParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        textParams.setMarginStart(DsViewUtils.dp(context, 14));
        addView(text, textParams);
    }

    /**
     * The three colour arguments are colour values, not resource ids, while avatarIcon and
     * avatarBackground are drawable resource ids; together they replace the defaults set in the
     * constructor, and phone and note share one secondary colour.
     */
    public void setAppearance(int nameColor, int secondaryColor, int avatarColor, int avatarBackground, int avatarIcon) {
        nameView.setTextColor(nameColor);
        phoneView.setTextColor(secondaryColor);
        noteView.setTextColor(secondaryColor);
        avatarView.setImageResource(avatarIcon);
        avatarView.setColorFilter(avatarColor);
        avatarView.setBackgroundResource(avatarBackground);
    }

    public void setWarmAppearance(int nameColor, int secondaryColor, int avatarColor, int avatarBackground, int avatarIcon) {
        setAppearance(nameColor, secondaryColor, avatarColor, avatarBackground, avatarIcon);
        // The avatar size comes from a dimension resource, and the existing layout params are
        // edited and set again so that the view requests the new size.
        int avatarSize = getResources().getDimensionPixelSize(R.dimen.account_avatar_size);
        LayoutParams avatarParams = (LayoutParams) avatarView.getLayoutParams();
        avatarParams.width = avatarSize;
        avatarParams.height = avatarSize;
        avatarView.setLayoutParams(avatarParams);
        int iconPadding = getResources().getDimensionPixelSize(R.dimen.ds_space_3);
        avatarView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        DesignSystemTypography.apply(nameView, R.style.TextAppearance_Account_Heading);
        DesignSystemTypography.apply(phoneView, R.style.TextAppearance_Account_Secondary);
        DesignSystemTypography.apply(noteView, R.style.TextAppearance_Account_Secondary);
        phoneView.setGravity(Gravity.START);
        // Dropping the font padding tightens the name and phone line boxes; the 4 dp top margin
        // below supplies the gap between them, and it is written into the phone view's existing
        // params in place.
        nameView.setIncludeFontPadding(false);
        phoneView.setIncludeFontPadding(false);
        ((LayoutParams) phoneView.getLayoutParams()).topMargin = DsViewUtils.dp(getContext(), 4);
        // Removes the outer padding so the enclosing layout controls the spacing.
        setPadding(0, 0, 0, 0);
    }

    /**
     * Moves the phone view into a labelled metadata column. This needs phoneView to still be a
     * direct child of the text column, because metadataColumn adds it to a new parent.
     */
    public void setAccountAppearance() {
        LinearLayout text = (LinearLayout) nameView.getParent();
        removeView(avatarView);
        text.removeView(phoneView);
        text.removeView(noteView);
        // The note is hidden and added back right after the name, ahead of the metadata and
        // information rows. It stays in the hierarchy, so its id still resolves, but it takes no
        // space.
        noteView.setVisibility(GONE);
        text.addView(noteView);
        ((LayoutParams) text.getLayoutParams()).setMarginStart(0);
        nameView.setGravity(Gravity.START);
        DesignSystemTypography.apply(nameView, R.style.TextAppearance_Ds_Title);

        // Two equal-weight columns in a right-to-left row: the phone column is on the right, and
        // the customer code column sits 16 dp to its left.
        LinearLayout meta = new LinearLayout(getContext());
        meta.setOrientation(HORIZONTAL);
        meta.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        meta.addView(metadataColumn(R.string.account_phone_label, phoneView), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView code = DsViewUtils.text(getContext(), R.style.TextAppearance_Ds_Secondary);
        code.setId(R.id.text_customer_code);
        code.setTextDirection(TEXT_DIRECTION_LTR);
        code.setGravity(Gravity.START);
        code.setSingleLine(true);
        // A middle ellipsis keeps both the start and the end of a long code visible on its single
        // line.
        code.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        LinearLayout codeColumn = metadataColumn(R.string.customer_code_label, code);
        LayoutParams codeParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        codeParams.setMarginStart(DsViewUtils.dp(getContext(), 16));
        meta.addView(codeColumn, codeParams);
        LayoutParams metaParams = matchWrap();
        metaParams.topMargin = DsViewUtils.dp(getContext(), 16);
        text.addView(meta, metaParams);

        // A clickable, focusable row with a trailing chevron and a 48 dp minimum height as its
        // touch target. No click listener is set here; it is reachable only through its id.
        TextView information = DsViewUtils.text(getContext(), R.style.TextAppearance_Ds_Secondary);
        information.setId(R.id.button_customer_information);
        information.setText(R.string.account_customer_information);
        information.setMinHeight(DsViewUtils.dp(getContext(), 48));
        information.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        information.setBackgroundResource(R.drawable.account_compact_control);
        information.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.sabt_ic_chevron_left, 0);
        information.setCompoundDrawablePadding(DsViewUtils.dp(getContext(), 8));
        information.setClickable(true);
        information.setFocusable(true);
        text.addView(information, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setPadding(0, DsViewUtils.dp(getContext(), 8), 0, 0);
    }

    /**
     * Builds a vertical column with a caption label over the given value view, 4 dp apart. The
     * value view is added to this new column, so it must have no parent when passed in.
     */
    private LinearLayout metadataColumn(int label, TextView value) {
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(VERTICAL);
        TextView labelView = DsViewUtils.text(getContext(), R.style.TextAppearance_Ds_Caption);
        labelView.setText(label);
        labelView.setGravity(Gravity.START);
        column.addView(labelView, matchWrap());
        value.setGravity(Gravity.START);
        LayoutParams valueParams = matchWrap();
        valueParams.topMargin = DsViewUtils.dp(getContext(), 4);
        column.addView(value, valueParams);
        return column;
    }

    /**
     * Returns a new params object on every call, because callers change margins on the returned
     * instance.
     */
    private static LayoutParams matchWrap() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }
}
