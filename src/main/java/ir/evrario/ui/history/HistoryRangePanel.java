/*
 * Shows a bottom-sheet calendar for choosing an inclusive day range and hands it to a Listener
 * when the user confirms. All state lives in start, end, editingStart and the displayed year and
 * month. Each tap on an endpoint, a day, an arrow or the year dialog changes that state and then
 * calls render, which rebuilds the whole body from scratch. draft() and the constructor's Bundle
 * argument use the same keys, so a draft taken from one panel can restore the same selection and
 * page in a new one. The confirm button fires the listener only when valid() holds.
 */
package ir.evrario.ui.history;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import ir.evrario.R;
import ir.evrario.ui.components.LedgerBottomPanel;
import ir.evrario.ui.designsystem.DesignSystemTypography;
import ir.evrario.ui.sale.SourceSaleStyle;
import ir.evrario.util.JalaliDateUtils;
import ir.evrario.util.PersianDigits;

import java.util.Calendar;

/** Bottom panel for picking an inclusive Jalali date range; calendar navigation can be saved as a draft. */
public final class HistoryRangePanel extends LedgerBottomPanel {
    /**
     * Receives the chosen range as day-start epoch millis; end is inclusive.
     */
    public interface Listener { void apply(long start, long end); }

    private final Listener listener;
    private final LinearLayout content;
    private final TextView description;
    private final TextView confirm;
    private final String[] months;
    private long start;
    private long end;
    /**
     * True while the next day tap sets start; a tap on the start day switches it to false.
     */
    private boolean editingStart = true;
    /**
     * The Jalali year and month currently paged, which can differ from the months holding start
     * and end.
     */
    private int year;
    private int month;
    private AlertDialog yearDialog;

    public HistoryRangePanel(Activity activity, long initialStart, long initialEnd,
                             Bundle draft, Listener listener) {
        super(activity, R.string.history_custom_period, true, 0.76f);
        this.start = initialStart; this.end = initialEnd; this.listener = listener;
        months = activity.getResources().getStringArray(R.array.jalali_month_names);
        JalaliDateUtils.JalaliDate initial = JalaliDateUtils.fromEpochMillis(initialStart);
        year = initial.year; month = initial.month;
        // Draft values replace the initial range and the paged month, and a missing key falls back
        // to the constructor's value.
        if (draft != null) { start = draft.getLong("start", initialStart); end = draft.getLong("end", initialEnd); editingStart = draft.getBoolean("editingStart", true); year = draft.getInt("year", year); month = draft.getInt("month", month); }
        content = body;
        description = label("", 13, 400); description.setTextColor(-10788498); footer.addView(description, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        confirm = action(R.string.history_apply_period, true);
        confirm.setTag("range-confirm");
        SourceSaleStyle.weight(confirm, 700);
        confirm.setMinHeight(dp(54));
        confirm.setTextSize(16.0f);
        footer.addView(confirm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Rechecks valid() at tap time because the current day may have changed since the last
        // render.
        confirm.setOnClickListener(v -> { if (valid()) { listener.apply(start, end); dismiss(); } });
        render();
    }

    /**
     * Keys must match those read in the constructor or a restored panel falls back to its initial
     * range.
     */
    public Bundle draft() { Bundle value = new Bundle(); value.putLong("start", start); value.putLong("end", end); value.putBoolean("editingStart", editingStart); value.putInt("year", year); value.putInt("month", month); return value; }

    @Override public void show() {
        // Styling runs after super.show() so the window's decor view holds the shown views.
        super.show();
        SourceSaleStyle.apply(getWindow().getDecorView());
        SourceSaleStyle.weight(panelTitle, 800);
    }

    private TextView label(CharSequence text, int size, int weight) {
        TextView view = new TextView(getContext()); view.setText(text); view.setTextSize(size);
        view.setTextColor(-15658216); view.setGravity(Gravity.CENTER);
        SourceSaleStyle.weight(view, weight); return view;
    }

    private boolean valid() {
        // The range may not end after the start of the current day, measured when called.
        long today = HistoryPeriod.midnight(System.currentTimeMillis());
        return start <= end && end <= today;
    }

    /**
     * Selects which endpoint the next day tap edits and pages the calendar to that endpoint's
     * month.
     */
    private void endpoint(boolean from) {
        editingStart = from;
        JalaliDateUtils.JalaliDate date = JalaliDateUtils.fromEpochMillis(from ? start : end);
        year = date.year; month = date.month;
        render();
    }

    private void render() {
        // Every call discards and rebuilds all body views, so no view holds state between renders.
        content.removeAllViews();
        LinearLayout endpoints = new LinearLayout(getContext());
        for (boolean from : new boolean[]{true, false}) {
            String title = getContext().getString(from ? R.string.history_range_from : R.string.history_range_to);
            SpannableString value = new SpannableString(title + "\n" + JalaliDateUtils.formatLong(from ? start : end, months));
            value.setSpan(new AbsoluteSizeSpan(12, true), 0, title.length(), 0);
            value.setSpan(SourceSaleStyle.span(getContext(), 400), 0, title.length(), 0);
            value.setSpan(new ForegroundColorSpan(-10788498), 0, title.length(), 0);
            TextView button = label(value, 15, 700);
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); button.setTag(from ? "range-from" : "range-to");
            button.setPadding(dp(14), dp(8), dp(14), dp(8)); button.setMinHeight(dp(64));
            button.setBackground(SourceSaleStyle.surface(getContext(), Color.WHITE,
                    editingStart == from ? -15658216 : -2762530, 14));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); params.setMargins(dp(4), dp(8), dp(4), dp(8));
            endpoints.addView(button, params); button.setOnClickListener(v -> endpoint(from));
        }
        content.addView(endpoints);

        LinearLayout navigation = new LinearLayout(getContext()); navigation.setGravity(Gravity.CENTER_VERTICAL);
        ImageButton previous = arrow(R.string.history_previous_month, true); previous.setTag("range-previous");
        navigation.addView(previous, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView monthLabel = label(PersianDigits.localize(months[this.month - 1] + " " + year), 16, 700);
        monthLabel.setTag("range-month-year");
        monthLabel.setContentDescription(getContext().getString(R.string.sale_calendar_year));
        monthLabel.setOnClickListener(v -> chooseYear());
        navigation.addView(monthLabel, new LinearLayout.LayoutParams(0, dp(48), 1));
        ImageButton next = arrow(R.string.history_next_month, false); next.setTag("range-next");
        navigation.addView(next, new LinearLayout.LayoutParams(dp(48), dp(48)));
        previous.setOnClickListener(v -> move(-1)); next.setOnClickListener(v -> move(1));
        JalaliDateUtils.JalaliDate today = JalaliDateUtils.fromEpochMillis(System.currentTimeMillis());
        // 1200 matches the year picker's minimum, so paging back stops at the first month of that
        // year.
        previous.setEnabled(year > 1200 || this.month > 1);
        // Next is disabled once the paged month reaches the current month, so later months cannot
        // be shown by paging.
        next.setEnabled(year < today.year || (year == today.year && this.month < today.month));
        next.setAlpha(next.isEnabled() ? 1f : 0.3f);
        content.addView(navigation);

        LinearLayout weekdays = new LinearLayout(getContext());
        for (String value : new String[]{"ش", "ی", "د", "س", "چ", "پ", "ج"}) {
            TextView day = label(value, 13, 500);
            day.setTextColor(value.equals("ج") ? -4971752 : -10788498);
            weekdays.addView(day, new LinearLayout.LayoutParams(0, dp(32), 1));
        }
        content.addView(weekdays);
        long now = System.currentTimeMillis();
        long todayStart = HistoryPeriod.midnight(now);
        long first = HistoryPeriod.midnight(JalaliDateUtils.toEpochMillis(year, this.month, 1, now));
        Calendar calendar = Calendar.getInstance(); calendar.setTimeInMillis(first);
        // Maps Calendar's Sunday=1 to Saturday=7 into a column index where Saturday is 0, matching
        // the weekday header order; for example a month starting Tuesday (3) gets offset 3.
        int offset = calendar.get(Calendar.DAY_OF_WEEK) % 7;
        int length = JalaliDateUtils.getMonthLength(year, this.month);
        // Ceiling division over leading blanks plus days; offset 3 and a 31-day month give
        // (3+31+6)/7 = 5 rows.
        int rows = (offset + length + 6) / 7;
        for (int row = 0; row < rows; row++) {
            LinearLayout line = new LinearLayout(getContext());
            for (int cell = 0; cell < 7; cell++) {
                // Cells before the first day and after the last give numbers outside 1..length and
                // stay blank; with offset 3, row 0 cell 3 is day 1.
                int number = row * 7 + cell - offset + 1;
                TextView day = label(number > 0 && number <= length ? PersianDigits.localize(String.valueOf(number)) : "", 15, 400);
                line.addView(day, new LinearLayout.LayoutParams(0, dp(48), 1));
                if (number <= 0 || number > length) continue;
                long dayTime = HistoryPeriod.midnight(JalaliDateUtils.toEpochMillis(year, this.month, number, now));
                boolean endpointSelected = dayTime == start || dayTime == end;
                day.setTag("range-day-" + number);
                day.setContentDescription(JalaliDateUtils.formatLong(dayTime, months));
                // Days after the start of the current day are disabled and drawn in a muted color
                // below.
                day.setEnabled(dayTime <= todayStart);
                if (endpointSelected) {
                    SourceSaleStyle.weight(day, 800);
                    day.setBackground(new InsetDrawable(SourceSaleStyle.surface(getContext(), -15658216, 0, 12), dp(3)));
                    day.setTextColor(Color.WHITE);
                } else if (dayTime > start && dayTime < end) {
                    day.setBackground(new InsetDrawable(SourceSaleStyle.surface(getContext(), -1644308, 0, 0), 0, dp(3), 0, dp(3)));
                } else if (dayTime == todayStart) {
                    day.setBackground(SourceSaleStyle.surface(getContext(), Color.WHITE, -15658216, 12));
                }
                if (!day.isEnabled()) day.setTextColor(-5196611);
                day.setOnClickListener(v -> {
                    // A tap in start mode sets start and moves to end mode; later taps only move
                    // end. Start and end are not reordered, so an end before start leaves the
                    // range invalid.
                    if (editingStart) { start = dayTime; editingStart = false; } else end = dayTime;
                    render();
                });
            }
            content.addView(line);
        }
        JalaliDateUtils.JalaliDate startDate = JalaliDateUtils.fromEpochMillis(start);
        JalaliDateUtils.JalaliDate endDate = JalaliDateUtils.fromEpochMillis(end);
        // When both endpoints fall in one month the label shows only day numbers and the month
        // name; otherwise it shows both full dates.
        String range = startDate.year == endDate.year && startDate.month == endDate.month
                ? PersianDigits.localize((startDate.day == endDate.day ? String.valueOf(startDate.day) : startDate.day + " تا " + endDate.day) + " " + months[startDate.month - 1])
                : JalaliDateUtils.format(start) + " تا " + JalaliDateUtils.format(end);
        confirm.setText("نمایش " + range);
        confirm.setEnabled(valid()); confirm.setAlpha(valid() ? 1f : 0.4f);
        if (!valid()) description.setText(R.string.history_range_invalid);
        else {
            Calendar counter = Calendar.getInstance(); counter.setTimeInMillis(start); int days = 0;
            // Counts calendar days inclusively by stepping Calendar one date at a time, so equal
            // start and end count 1.
            while (counter.getTimeInMillis() <= end) { days++; counter.add(Calendar.DATE, 1); }
            description.setText(getContext().getString(R.string.history_selected_days, PersianDigits.localize(String.valueOf(days))));
        }
        SourceSaleStyle.apply(content);
    }

    private ImageButton arrow(int description, boolean previous) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(R.drawable.sabt_ic_chevron_left);
        button.setRotation(previous ? 180f : 0f);
        button.setPadding(dp(14), dp(14), dp(14), dp(14)); button.setBackgroundResource(R.drawable.ds_flat_touch);
        button.setContentDescription(getContext().getString(description));
        return button;
    }

    /**
     * Lets the user jump to any year from 1200 to the current Jalali year.
     */
    private void chooseYear() {
        NumberPicker picker = new NumberPicker(getContext());
        int maxYear = JalaliDateUtils.fromEpochMillis(System.currentTimeMillis()).year;
        picker.setMinValue(1200);
        picker.setMaxValue(maxYear);
        picker.setValue(year);
        picker.setWrapSelectorWheel(false);
        yearDialog = new AlertDialog.Builder(getContext())
            .setTitle(R.string.sale_calendar_year)
            .setView(picker)
            .setPositiveButton(R.string.sale_item_done, (dialog, which) -> {
                year = picker.getValue();
                JalaliDateUtils.JalaliDate today = JalaliDateUtils.fromEpochMillis(System.currentTimeMillis());
                // Clamps the month when the current year is chosen, so a month after the current
                // one is never shown.
                if (year == today.year) month = Math.min(month, today.month);
                render();
            })
            .setNegativeButton(R.string.payment_cancel, null)
            .show();
        DesignSystemTypography.styleDialog(yearDialog);
    }

    @Override public void dismiss() {
        // Closes the year dialog with the panel so it is not left open once the panel is gone.
        if (yearDialog != null) yearDialog.dismiss();
        super.dismiss();
    }

    private void move(int delta) {
        // Wraps across year boundaries; month 12 plus 1 becomes month 1 of the next year.
        month += delta;
        if (month < 1) { month = 12; year--; }
        else if (month > 12) { month = 1; year++; }
        render();
    }
}
