package ir.evrario.ui.designsystem;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import ir.evrario.R;

/** Vazirmatn typography helpers applied to inflated view trees and dialogs. */
public final class DesignSystemTypography {

  /**
   * These fields are volatile so the unsynchronized first read in double-checked locking never
   * sees a partly built Typeface.
   */
  private static volatile Typeface regular;
  private static volatile Typeface bold;

  private DesignSystemTypography() {}

  @NonNull
  public static Typeface regular(@NonNull Context context) {
    if (regular == null) {
      synchronized (DesignSystemTypography.class) {
        if (regular == null) {
          // If the asset fails to load, the sans-serif fallback is cached instead, so the asset is
          // never retried.
          regular = load(context, "fonts/vazirmatn_regular.ttf", Typeface.NORMAL);
        }
      }
    }
    return regular;
  }

  @NonNull
  public static Typeface bold(@NonNull Context context) {
    if (bold == null) {
      synchronized (DesignSystemTypography.class) {
        if (bold == null) {
          // The bold face is derived from regular, so it shares regular's fallback when the asset
          // is unavailable. The nested regular() call re-enters the same lock.
          bold = Typeface.create(regular(context), Typeface.BOLD);
        }
      }
    }
    return bold;
  }

  /** Recursively applies Vazir to the existing view tree while preserving each widget's own emphasis. */
  public static void apply(@Nullable View view) {
    if (view == null) return;
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      // Only boldness carries over from the widget's current face. Any other style it had is
      // replaced.
      Typeface face = text.getTypeface() != null && text.getTypeface().isBold()
          ? bold(view.getContext())
          : regular(view.getContext());
      text.setTypeface(face);
      // Persian text is drawn without letter spacing.
      text.setLetterSpacing(0f);
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) apply(group.getChildAt(i));
    }
  }

  /** Applies a text appearance and then the Vazir family to one text widget. */
  public static void apply(@Nullable TextView text, @StyleRes int textAppearance) {
    if (text == null) return;
    // The appearance may set its own typeface, so the family is applied afterwards, keeping the
    // appearance's boldness.
    text.setTextAppearance(textAppearance);
    apply(text);
  }

  /** Restyles a live AlertDialog for the app palette; the positive button defaults to the primary color. */
  public static void styleDialog(@Nullable AlertDialog dialog) {
    styleDialog(dialog, R.color.ds_color_primary);
  }

  /** Dialog chrome styling with one deliberate positive-button action color. */
  public static void styleDialog(@Nullable AlertDialog dialog,
                                 @ColorRes int positiveButtonColor) {
    // With no window there is nothing to style. A missing title or button is skipped on its own.
    if (dialog == null || dialog.getWindow() == null) return;
    View content = dialog.getWindow().getDecorView();
    content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    content.setTextDirection(View.TEXT_DIRECTION_RTL);
    apply(content);

    // The platform title is looked up by name. An id of 0 means it was not found, so findViewById
    // is not called with it.
    int titleId = dialog.getContext().getResources().getIdentifier("alertTitle", "id", "android");
    TextView title = titleId == 0 ? null : dialog.findViewById(titleId);
    if (title != null) {
      // Right-align the platform title.
      title.setGravity(Gravity.RIGHT);
      // GRAVITY alignment makes the absolute RIGHT gravity take effect, so the title stays
      // right-aligned whatever the text direction.
      title.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
    }
    if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
          dialog.getContext().getColor(positiveButtonColor));
    }
    if (dialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
      dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
          dialog.getContext().getColor(R.color.ds_color_text_secondary));
    }
  }

  /**
   * Applies the typography and pads every text view so shaped Persian glyphs are not clipped
   * by tight wrap-content bounds.
   */
  public static void applyCompact(@Nullable View view) {
    apply(view);
    protectTextBounds(view);
  }

  private static void protectTextBounds(@Nullable View view) {
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      // Include font padding and keep at least the edge inset on both horizontal sides.
      text.setIncludeFontPadding(true);
      // Padding is only raised to the inset, never lowered, so repeated calls give the same
      // result.
      int inset = view.getResources().getDimensionPixelSize(R.dimen.ds_sale_text_edge_inset);
      text.setPaddingRelative(Math.max(inset, text.getPaddingStart()),
          text.getPaddingTop(), Math.max(inset, text.getPaddingEnd()), text.getPaddingBottom());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        protectTextBounds(group.getChildAt(i));
      }
    }
  }

  /** Returns the formatted amount with the rial unit drawn smaller. */
  @NonNull
  public static CharSequence compactAmount(@Nullable CharSequence formatted) {
    if (formatted == null) return "";
    SpannableString span = new SpannableString(formatted);
    String unit = "ریال";
    String value = formatted.toString();
    // Only the first occurrence of the unit is shrunk. In "1,200 ریال" the span covers the unit's
    // four characters at 70% size.
    int start = value.indexOf(unit);
    if (start >= 0) span.setSpan(new RelativeSizeSpan(0.70f), start, start + unit.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    return span;
  }

  /** Applies the compact amount sizing, then colors the rial unit secondary and sets it in the
      regular face. */
  @NonNull
  public static CharSequence compactAmount(@NonNull Context context,
                                           @Nullable CharSequence formatted) {
    // Copying the compact result keeps its size span, then the same first occurrence of the unit
    // gets the color and face.
    SpannableString span = new SpannableString(compactAmount(formatted));
    String unitText = "ریال";
    String value = span.toString();
    int start = value.indexOf(unitText);
    if (start >= 0) {
      span.setSpan(new ForegroundColorSpan(
          context.getColor(R.color.ds_color_text_secondary)), start, start + unitText.length(),
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      // Draw and measure only the unit in the regular face.
      final android.graphics.Typeface face = regular(context);
      // A MetricAffectingSpan is used so measuring uses the regular face as well as drawing.
      // Otherwise the measured width would follow the widget's face, for example bold.
      span.setSpan(new android.text.style.MetricAffectingSpan() {
        @Override public void updateDrawState(android.text.TextPaint paint) {
          paint.setTypeface(face);
        }
        @Override public void updateMeasureState(android.text.TextPaint paint) {
          paint.setTypeface(face);
        }
      }, start, start + unitText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return span;
  }

  private static Typeface load(Context context, String assetPath, int fallbackStyle) {
    try {
      // If the asset is missing or unreadable, createFromAsset throws, and the caller gets a
      // platform sans-serif face instead.
      return Typeface.createFromAsset(context.getApplicationContext().getAssets(), assetPath);
    } catch (RuntimeException ignored) {
      return Typeface.create("sans-serif", fallbackStyle);
    }
  }
}
