/*
 * Gives sale screens shared styling helpers. Typefaces are loaded from assets by weight and
 * cached. Text views are tagged with their weight, so apply can re-font a whole view tree later.
 * There are also helpers for line height, formatted amounts with a restyled suffix, bare numbers,
 * rounded backgrounds and dp conversion.
 */
package ir.evrario.ui.sale;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.MetricAffectingSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.evrario.R;
import ir.evrario.util.MoneyUtils;

import java.util.HashMap;
import java.util.Map;

public final class SourceSaleStyle {
    /**
     * One Typeface per weight is kept for the life of the process; access goes through the
     * synchronized face method.
     */
    private static final Map<Integer, Typeface> faces = new HashMap<>();

    private SourceSaleStyle() {}

    /**
     * Any weight passed must have a matching asset named after it, since createFromAsset throws
     * when the font file is missing.
     */
    public static synchronized Typeface face(Context context, int weight) {
        Typeface existing = faces.get(weight);
        if (existing == null) {
            existing = Typeface.createFromAsset(
                    context.getAssets(),
                    "fonts/sale_reference_" + weight + ".ttf"
            );
            faces.put(weight, existing);
        }
        return existing;
    }

    public static MetricAffectingSpan span(Context context, int weight) {
        Typeface typeface = face(context, weight);
        // The typeface is resolved once at creation; setting it in both measure and draw state
        // keeps measured and drawn widths equal.
        return new MetricAffectingSpan() {
            @Override public void updateDrawState(TextPaint paint) { paint.setTypeface(typeface); }
            @Override public void updateMeasureState(TextPaint paint) { paint.setTypeface(typeface); }
        };
    }

    public static void weight(TextView view, int weight) {
        // The tag lets apply reuse this exact weight instead of inferring it from the bold flag.
        view.setTag(R.id.tag_source_font_weight, weight);
        view.setTypeface(face(view.getContext(), weight));
        view.setIncludeFontPadding(false);
        view.setLetterSpacing(0f);
    }

    /**
     * Walks the view tree recursively. Each TextView takes its tagged weight, or else 700 if its
     * typeface is bold and 400 otherwise, and one exact grey text color is remapped. Because
     * weight tags the view, running apply again keeps the same weights.
     */
    public static void apply(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            Object tagged = text.getTag(R.id.tag_source_font_weight);
            if (text.getCurrentTextColor() == 0xff656b76) {
                text.setTextColor(0xff5b616e);
            }
            int weight = tagged instanceof Integer
                    ? (Integer) tagged
                    : text.getTypeface() != null && text.getTypeface().isBold() ? 700 : 400;
            weight(text, weight);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                apply(group.getChildAt(index));
            }
        }
    }

    public static void lineHeight(TextView view, float sp) {
        Paint.FontMetrics metrics = view.getPaint().getFontMetrics();
        float natural = metrics.descent - metrics.ascent;
        // Adds the gap between the target height and the font's natural height: 20sp at
        // scaledDensity 2 is 40px, and a natural 34px gives 6px extra; a smaller target gives a
        // negative add. It reads the current paint, so set typeface and size first.
        view.setLineSpacing(sp * view.getResources().getDisplayMetrics().scaledDensity - natural, 1f);
    }

    public static CharSequence rial(Context context, long rial, int suffixSp, int suffixWeight) {
        String text = MoneyUtils.formatRial(rial);
        SpannableString spannable = new SpannableString(text);
        // Only the first occurrence of the four-character suffix gets both spans, with the size in
        // dp because the second argument is true; without a match the text is returned unstyled.
        int suffix = spannable.toString().indexOf("\u0631\u06cc\u0627\u0644");
        if (suffix >= 0) {
            spannable.setSpan(
                    new AbsoluteSizeSpan(suffixSp, true),
                    suffix,
                    suffix + 4,
                    0
            );
            spannable.setSpan(span(context, suffixWeight), suffix, suffix + 4, 0);
        }
        return spannable;
    }

    public static String number(long rial) {
        // The suffix with its leading space is removed first, then any bare suffix, then edge
        // whitespace is trimmed.
        return MoneyUtils.formatRial(rial).replace(" \u0631\u06cc\u0627\u0644", "").replace("\u0631\u06cc\u0627\u0644", "").trim();
    }

    public static GradientDrawable surface(Context context, int fill, int stroke, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radiusDp));
        // A stroke value of 0 means no border, so a fully transparent stroke color cannot be
        // requested; the border is 1dp wide.
        if (stroke != 0) {
            drawable.setStroke(dp(context, 1), stroke);
        }
        return drawable;
    }

    public static int dp(Context context, int value) {
        // Rounds to the nearest pixel, so 16dp at density 2.75 gives 44px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
