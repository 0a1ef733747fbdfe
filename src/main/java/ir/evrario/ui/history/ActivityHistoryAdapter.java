/*
 * Shows sale and payment history rows, where replace sets the rows and two mode flags that steer
 * both the view type and the row text. Types 0 and 1 are single payment and sale cards, while
 * types 2 and 3 wrap the card under a day header. Grouping compares each row's businessDate with
 * its neighbours, so rows from the same day must be adjacent. toUiModel turns each row into a
 * TransactionRowUiModel for LedgerTransactionRowView, and a tap on a card is passed to the
 * listener together with the row bound to it.
 */
package ir.evrario.ui.history;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.BidiFormatter;
import android.text.TextDirectionHeuristics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ir.evrario.R;
import ir.evrario.ui.components.LedgerTransactionRowView;
import ir.evrario.ui.components.TransactionRowUiModel;
import ir.evrario.ui.payment.ReceiptMethodText;
import ir.evrario.ui.sale.SourceSaleStyle;
import ir.evrario.util.JalaliDateUtils;
import ir.evrario.util.MoneyUtils;
import ir.evrario.util.PersianDigits;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** List adapter for sale and payment history rows, optionally grouped under day headers. */
final class ActivityHistoryAdapter extends BaseAdapter {

  interface OnRowClickListener { void onRowClick(@NonNull ActivityHistoryRow row); }

  /**
   * Owned by the adapter; replace clears it and copies the caller's elements in, so later changes
   * to the caller's list object do not reach it.
   */
  private final ArrayList<ActivityHistoryRow> rows = new ArrayList<>();
  private final Context context;
  private final OnRowClickListener clickListener;
  /**
   * Both flags change only through replace, so every replace call resets them along with the rows.
   */
  private boolean invoiceOnly;
  private boolean receiptsOnly;

  ActivityHistoryAdapter(@NonNull Context context, @NonNull OnRowClickListener clickListener) {
    this.context = context;
    this.clickListener = clickListener;
  }

  void replace(@Nullable List<ActivityHistoryRow> replacement) {
    replace(replacement, false);
  }

  void replace(@Nullable List<ActivityHistoryRow> replacement, boolean invoiceOnlySale) {
    replace(replacement, invoiceOnlySale, false);
  }

  void replace(@Nullable List<ActivityHistoryRow> replacement, boolean invoiceOnlySale,
      boolean receiptsOnlyPayment) {
    invoiceOnly = invoiceOnlySale;
    receiptsOnly = receiptsOnlyPayment;
    rows.clear();
    if (replacement != null) rows.addAll(replacement);
    // Every view is rebuilt after this, because view types and text depend on the flags as well as
    // the rows.
    notifyDataSetChanged();
  }

  @Override public int getCount() { return rows.size(); }
  @Override public ActivityHistoryRow getItem(int position) { return rows.get(position); }
  /**
   * hasStableIds returns true, so the list relies on stableId staying the same for the same row
   * across replacements.
   */
  @Override public long getItemId(int position) { return getItem(position).stableId(); }
  /**
   * Rows that are not actionable are disabled, and because areAllItemsEnabled returns false the
   * list asks for each position.
   */
  @Override public boolean isEnabled(int position) { return getItem(position).isActionable(); }
  @Override public boolean areAllItemsEnabled() { return false; }
  @Override public boolean hasStableIds() { return true; }

  @Override public int getViewTypeCount() { return 4; }
  /**
   * Example: a payment gives 3 when receiptsOnly is set and 0 otherwise, and a sale gives 2 when
   * invoiceOnly is set and 1 otherwise. With both flags set, sales give 2 and payments give 3.
   */
  @Override public int getItemViewType(int position) {
    ActivityHistoryRow row = getItem(position);
    if (row.type == ActivityHistoryRow.Type.PAYMENT) return receiptsOnly ? 3 : 0;
    return invoiceOnly ? 2 : 1;
  }

  @NonNull @Override public View getView(int position, @Nullable View convertView,
      @NonNull ViewGroup parent) {
    final ActivityHistoryRow row = getItem(position);
    View view;
    LedgerTransactionRowView record;
    // The list reuses views only within one view type. A GroupedRow of type 2 therefore keeps its
    // invoice presentation and one of type 3 keeps its receipt presentation, even though the
    // presentation is fixed at construction.
    if (getItemViewType(position) >= 2) {
      GroupedRow grouped = convertView instanceof GroupedRow
          ? (GroupedRow) convertView : new GroupedRow(context, receiptsOnly);
      view = grouped;
      // Example: with dates Mon, Mon, Tue, position 0 is first but not last, position 1 is last
      // only, and position 2 is both first and last.
      boolean firstInDay = position == 0
          || !sameDay(rows.get(position - 1).businessDate, row.businessDate);
      boolean lastInDay = position == rows.size() - 1
          || !sameDay(rows.get(position + 1).businessDate, row.businessDate);
      // In receipts-only mode the header stays hidden even for the first row of a day, but its
      // text is still set below.
      grouped.day.setVisibility(firstInDay && !receiptsOnly ? View.VISIBLE : View.GONE);
      Calendar dayCalendar = Calendar.getInstance();
      dayCalendar.setTimeInMillis(row.businessDate);
      // Calendar.DAY_OF_WEEK runs from SUNDAY as 1 to SATURDAY as 7, so subtracting one indexes
      // these seven entries starting from the Sunday entry.
      String[] weekdays = {"یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه", "شنبه"};
      // A prefix is added when businessDate falls on the same day as the device clock.
      grouped.day.setText((sameDay(System.currentTimeMillis(), row.businessDate) ? "امروز، " : "")
          + weekdays[dayCalendar.get(Calendar.DAY_OF_WEEK) - 1] + " "
          + JalaliDateUtils.formatLong(row.businessDate, context.getResources()
          .getStringArray(R.array.jalali_month_names)));
      record = grouped.record;
      // Middle rows of a day get square corners, so the cards of one day join into one block.
      record.setBackground(surface(firstInDay, lastInDay));
    } else {
      // Type 0 always holds payments and type 1 always holds sales, so a reused view already has
      // the presentation that matches the row.
      record = convertView instanceof LedgerTransactionRowView
          ? (LedgerTransactionRowView) convertView
          : new LedgerTransactionRowView(context, row.type == ActivityHistoryRow.Type.SALE
          ? LedgerTransactionRowView.Presentation.INVOICE_HISTORY
          : LedgerTransactionRowView.Presentation.STANDARD);
      view = record;
      // Plain payment cards keep the background of the row view itself.
      if (row.type == ActivityHistoryRow.Type.SALE) record.setBackground(surface(true, true));
    }
    // Sales and receipts-only rows get 16dp side and 8dp vertical padding, while plain payment
    // rows keep their own padding.
    if (row.type == ActivityHistoryRow.Type.SALE || receiptsOnly)
      record.setPadding(dp(16), dp(8), dp(16), dp(8));
    record.bind(toUiModel(row));
    record.setTag(row);
    // The listener is replaced on every bind, so a reused view reports the row it currently shows
    // rather than an earlier one.
    record.setOnRowClickListener(ignored -> {
      if (clickListener != null) clickListener.onRowClick(row);
    });
    return view;
  }

  /**
   * Uses the default time zone from Calendar.getInstance. Comparing era, year and day of year
   * counts two times as the same day only when they fall on the same calendar date.
   */
  private boolean sameDay(long leftEpochMillis, long rightEpochMillis) {
    Calendar left = Calendar.getInstance();
    Calendar right = Calendar.getInstance();
    left.setTimeInMillis(leftEpochMillis);
    right.setTimeInMillis(rightEpochMillis);
    return left.get(Calendar.ERA) == right.get(Calendar.ERA)
        && left.get(Calendar.YEAR) == right.get(Calendar.YEAR)
        && left.get(Calendar.DAY_OF_YEAR) == right.get(Calendar.DAY_OF_YEAR);
  }

  /** Card surface with a ripple; only the first and last rows of a day get rounded corners. */
  private Drawable surface(boolean firstInDay, boolean lastInDay) {
    android.graphics.drawable.GradientDrawable card =
        new android.graphics.drawable.GradientDrawable();
    card.setColor(context.getColor(R.color.ds_color_surface));
    float maximum = dp(18);
    // GradientDrawable reads the radii as x/y pairs for top-left, top-right, bottom-right and
    // bottom-left. The first four values therefore round the top edge and the last four round the
    // bottom edge.
    card.setCornerRadii(new float[] {
        firstInDay ? maximum : 0, firstInDay ? maximum : 0, firstInDay ? maximum : 0,
        firstInDay ? maximum : 0, lastInDay ? maximum : 0, lastInDay ? maximum : 0,
        lastInDay ? maximum : 0, lastInDay ? maximum : 0 });
    // The stroke is half a dp but at least one pixel. Density 1.5 gives round(0.75) = 1, and
    // density 3 gives round(1.5) = 2.
    int strokeWidth = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density * .5f));
    card.setStroke(strokeWidth, context.getColor(R.color.ds_color_divider));
    return new android.graphics.drawable.RippleDrawable(
        context.getColorStateList(R.color.ds_color_ripple), card, null);
  }

  /**
   * Example: 16 at density 2.75 gives round(44.0) = 44 pixels.
   */
  private int dp(int value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  /** Day header above a transaction record. */
  private static final class GroupedRow extends LinearLayout {
    final TextView day;
    final LedgerTransactionRowView record;
    GroupedRow(@NonNull Context context, boolean receipt) {
      super(context);
      setOrientation(VERTICAL);
      setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
      day = new TextView(context);
      day.setTextSize(14);
      SourceSaleStyle.weight(day, 700);
      day.setTextColor(context.getColor(R.color.ds_color_text_secondary));
      day.setGravity(Gravity.START);
      // The horizontal padding is 4 raw pixels, not scaled by density, while the top and bottom
      // padding are 12dp and 8dp.
      day.setPadding(4, Math.round(getResources().getDisplayMetrics().density * 12),
          4, Math.round(getResources().getDisplayMetrics().density * 8));
      addView(day, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      record = new LedgerTransactionRowView(context, receipt
          ? LedgerTransactionRowView.Presentation.RECEIPT_HISTORY
          : LedgerTransactionRowView.Presentation.INVOICE_HISTORY);
      addView(record, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
  }

  private TransactionRowUiModel invoiceUiModel(@NonNull ActivityHistoryRow row) {
    // Cancellation takes precedence over any status, and a missing status shows as UNAVAILABLE. As
    // a result, PARTIAL can only be reached with a non-null invoiceStatus, which the remainingRial
    // read below needs.
    SaleHistoryStatus.State state = row.cancelled ? SaleHistoryStatus.State.CANCELLED
        : row.invoiceStatus == null ? SaleHistoryStatus.State.UNAVAILABLE
        : row.invoiceStatus.state;
    // Any state not named here, including PARTIAL, first gets the unavailable text. For PARTIAL
    // that text is replaced on the next statement.
    String stateText = context.getString(state == SaleHistoryStatus.State.CANCELLED
        ? R.string.sales_row_cancelled
        : state == SaleHistoryStatus.State.SETTLED ? R.string.sales_row_settled
        : state == SaleHistoryStatus.State.UNPAID ? R.string.sales_row_unpaid
        : R.string.sales_row_unavailable);
    if (state == SaleHistoryStatus.State.PARTIAL) stateText = context.getString(
        R.string.sales_row_partial, money(row.invoiceStatus.remainingRial));
    String itemCountText = PersianDigits.localize(Long.toString(row.itemCount));
    // The invoice number is wrapped as a left-to-right run inside right-to-left text, so its
    // digits keep their order next to Persian words.
    final String invoiceText = row.invoiceNumber == null
        ? context.getString(R.string.sales_row_no_number, itemCountText)
        : context.getString(R.string.sales_row_metadata,
            BidiFormatter.getInstance(true).unicodeWrap(
                PersianDigits.localize(row.invoiceNumber), TextDirectionHeuristics.LTR), itemCountText);
    // Locale.ROOT keeps the formatted time in ASCII digits before PersianDigits localizes it. A
    // createdAt of zero or less leaves out the time and its separator.
    String reference = row.createdAt <= 0 ? invoiceText
        : PersianDigits.localize(new SimpleDateFormat("HH:mm", Locale.ROOT)
            .format(new Date(row.createdAt))) + " · " + invoiceText;
    // In invoice-only mode the date is left out here, because the grouped day header already shows
    // it.
    if (!invoiceOnly) reference += " · " + JalaliDateUtils.format(row.businessDate);
    return TransactionRowUiModel.builder(row.stableId(), TransactionRowUiModel.Type.SALE)
        .typeLabel(context.getString(R.string.history_sale_type))
        .dateText(JalaliDateUtils.format(row.businessDate)).customerText(row.customerName)
        .referenceText(reference).amountText(money(row.amountRial)).balanceLabel(stateText)
        .balanceTone(state == SaleHistoryStatus.State.PARTIAL
            || state == SaleHistoryStatus.State.UNPAID
            ? TransactionRowUiModel.BalanceTone.DEBT
            : TransactionRowUiModel.BalanceTone.NEUTRAL)
        .cancelled(row.cancelled).actionable(row.isActionable()).build();
  }

  /**
   * Removes the first-found " ریال" unit text, isolates the number between U+2066 and U+2069 as a
   * left-to-right run, and then appends the unit outside that run. This keeps digit separators
   * from being reordered in right-to-left text.
   */
  private String money(long amount) {
    return "\u2066" + MoneyUtils.formatRial(amount).replace(" ریال", "") + "\u2069 ریال";
  }

  /**
   * Sales return through invoiceUiModel, so the rest of this method builds payment rows.
   */
  private TransactionRowUiModel toUiModel(@NonNull ActivityHistoryRow row) {
    if (row.type == ActivityHistoryRow.Type.SALE) return invoiceUiModel(row);
    boolean sale = row.type == ActivityHistoryRow.Type.SALE;
    String invoice = "";
    if (sale && row.invoiceNumber != null)
      invoice = context.getString(R.string.history_invoice_reference,
          PersianDigits.localize(row.invoiceNumber));
    else if (!sale && row.linkedInvoiceNumber != null)
      invoice = context.getString(R.string.history_payment_linked_invoice,
          PersianDigits.localize(row.linkedInvoiceNumber));
    String methodText = row.paymentMethod == null ? ""
        : ReceiptMethodText.label(context, row.paymentMethod);
    String metadata = invoice;
    // In receipts-only mode the metadata becomes the optional time, the method label when present,
    // and then either the linked invoice number or a fixed label when no invoice is linked.
    if (receiptsOnly) {
      String time = row.createdAt <= 0 ? ""
          : PersianDigits.localize(new SimpleDateFormat("HH:mm", Locale.ROOT)
              .format(new Date(row.createdAt))) + " · ";
      metadata = time + methodText + (methodText.isEmpty() ? "" : " · ")
          + (row.linkedInvoiceNumber == null ? "علی‌الحساب"
          : "همراه فاکتور " + PersianDigits.localize(row.linkedInvoiceNumber));
    }
    // Payment amounts use MoneyUtils.formatRial directly, not the isolated format that sale rows
    // get from money.
    return TransactionRowUiModel.builder(
            row.stableId(), sale ? TransactionRowUiModel.Type.SALE : TransactionRowUiModel.Type.PAYMENT)
        .typeLabel(context.getString(row.cancelled ? R.string.history_cancelled_sale_type
            : sale ? R.string.history_sale_type : R.string.history_payment_type))
        .dateText(JalaliDateUtils.format(row.businessDate))
        .amountText(MoneyUtils.formatRial(row.amountRial))
        .customerText(row.customerName + (receiptsOnly && row.linkedSaleId == null ? "  مستقل" : ""))
        .referenceText(metadata)
        .noteText(sale ? "" : row.paymentMethod == null ? row.note
            : ReceiptMethodText.label(context, row.paymentMethod)
              + (row.note == null ? "" : " · " + row.note))
        .cancelled(row.cancelled).actionable(row.isActionable()).build();
  }
}
