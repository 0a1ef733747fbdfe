/*
 * Replaces the covered text with a pill badge: the same text at 60% size, weight 700, in grey,
 * over a light rounded rectangle with 10dp padding on each side. Both the size report and the
 * drawing derive their paint from labelPaint, so the width reserved in the line matches the width
 * drawn.
 */
package ir.evrario.ui.sale;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

final class SourceCancelledBadge extends ReplacementSpan {
    private final Context context;
    SourceCancelledBadge(Context context) { this.context = context; }
    private Paint labelPaint(Paint base) {
        // Copies the base paint so the surrounding text's paint is not changed.
        Paint paint = new Paint(base);
        paint.setTypeface(SourceSaleStyle.face(context, 700));
        paint.setTextSize(base.getTextSize() * .6f);
        paint.setColor(0xff4a505c);
        return paint;
    }
    @Override public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Text width plus 20dp matches the two 10dp paddings in draw; fm is left untouched, so the
        // badge does not change the line's height.
        return Math.round(labelPaint(paint).measureText(text, start, end) + SourceSaleStyle.dp(context, 20));
    }
    @Override public void draw(
            Canvas canvas,
            CharSequence text,
            int start,
            int end,
            float x,
            int top,
            int y,
            int bottom,
            Paint paint
    ) {
        Paint label = labelPaint(paint);
        float horizontalPadding = SourceSaleStyle.dp(context, 10);
        float width = label.measureText(text, start, end) + horizontalPadding * 2;
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(0xffe6e8ec);
        float radius = SourceSaleStyle.dp(context, 10);
        // The pill spans the label's ascent to descent around baseline y, widened 1dp above and
        // below, with 10dp corner radius.
        canvas.drawRoundRect(
                x,
                y + label.ascent() - SourceSaleStyle.dp(context, 1),
                x + width,
                y + label.descent() + SourceSaleStyle.dp(context, 1),
                radius,
                radius,
                fill
        );
        canvas.drawText(text, start, end, x + horizontalPadding, y, label);
    }
}
