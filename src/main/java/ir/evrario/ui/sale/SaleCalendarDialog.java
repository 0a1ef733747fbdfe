/*
 * Shows a bottom panel where the user picks a sale date on the Jalali calendar, limited to today
 * or earlier, and hands the chosen epoch to Selection when confirm is tapped. Three presets, the
 * previous and next arrows, the year picker and the day buttons each change the shared state and
 * then call render. That state is selection, the picked instant, plus year and monthNumber, the
 * month on screen, which can differ from the picked day's month. render rebuilds the confirm
 * label, the preset highlight, the month header and the whole day grid from that state each time.
 */
package ir.evrario.ui.sale;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import ir.evrario.R;
import ir.evrario.ui.components.LedgerActionButton;
import ir.evrario.ui.components.LedgerBottomPanel;
import ir.evrario.ui.designsystem.DesignSystemTypography;
import ir.evrario.util.JalaliDateUtils;
import ir.evrario.util.PersianDigits;

import java.util.Calendar;

/** Jalali sales-calendar bottom sheet with today, yesterday and day-before presets. */
public final class SaleCalendarDialog extends LedgerBottomPanel {
    /**
     * Called with the selected epoch millis when the confirm button is tapped.
     */
    public interface Selection { void selected(long epoch); }
    /**
     * now is read once at construction, so the presets and the "today" limit stay fixed while the
     * panel is open. reference is the initial value when that is today or earlier, and otherwise
     * now.
     */
    private final long now; private final long reference;
    /**
     * selection is the picked instant, while year and monthNumber are only the month being shown.
     * Browsing with the arrows changes the shown month without changing the selection.
     */
    private final JalaliDateUtils.JalaliDate today; private long selection; private int year; private int monthNumber;
    private final Button[] presets = new Button[3]; private final Button month; private final ImageButton next;
    private final LinearLayout grid; private AlertDialog yearDialog;
    private final LedgerActionButton confirm; private final Activity activity;

    /**
     * Same as the four-argument constructor, using the default reference-date title.
     */
    public SaleCalendarDialog(Activity activity, long initial, Selection listener) {
        this(activity, initial, listener, R.string.sale_reference_date_title);
    }

    public SaleCalendarDialog(Activity activity, long initial, Selection listener, int title) {
        super(activity, title, true, .70f);
        // A future initial value is replaced by now. For example, if initial is tomorrow, both
        // reference and selection become now.
        this.activity = activity; now = System.currentTimeMillis(); reference = JalaliDateUtils.isTodayOrPast(initial) ? initial : now; selection = reference;
        today = JalaliDateUtils.fromEpochMillis(now); JalaliDateUtils.JalaliDate d = JalaliDateUtils.fromEpochMillis(selection); year = d.year; monthNumber = d.month;
        LinearLayout shortcuts = new LinearLayout(activity); shortcuts.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        int[] labels = {R.string.sale_date_today, R.string.sale_reference_yesterday, R.string.sale_reference_day_before};
        int[] ids = {R.id.sale_calendar_today, R.id.sale_calendar_yesterday, R.id.sale_calendar_day_before};
        for (int i = 0; i < presets.length; i++) {
            // Each preset's index doubles as the number of days back: 0 is today, 1 is yesterday
            // and 2 is the day before. The index is copied to a final local so the lambda can
            // capture it.
            Button preset = action(labels[i], false); preset.setId(ids[i]); preset.setTextSize(14f); preset.setPadding(dp(12), 0, dp(12), 0); final int days = i;
            // A preset also jumps the shown month to the preset date's month. So on the first day
            // of a month, "yesterday" flips the grid back to the previous month.
            preset.setOnClickListener(v -> { JalaliDateUtils.JalaliDate date = JalaliDateUtils.fromEpochMillis(selection = SaleDatePresentation.daysBefore(now, days)); year = date.year; monthNumber = date.month; render(); });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            // Equal weights split the row width evenly, and only buttons after the first get a
            // start margin.
            if (i > 0) params.setMarginStart(dp(8)); shortcuts.addView(preset, params); presets[i] = preset;
        }
        body.addView(shortcuts); gap(body, 12);

        LinearLayout header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL);
        ImageButton previous = arrow(R.drawable.sabt_ic_arrow_right, R.string.sale_calendar_previous); previous.setOnClickListener(v -> move(-1));
        header.addView(previous, new LinearLayout.LayoutParams(dp(48), dp(48)));
        month = new Button(activity); month.setId(R.id.sale_calendar_month); month.setAllCaps(false);
        month.setStateListAnimator(null); month.setElevation(0f);
        // Tapping the month label opens the year picker instead of stepping month by month.
        month.setTextSize(16); month.setTypeface(DesignSystemTypography.bold(activity)); month.setBackgroundResource(R.drawable.ds_flat_touch); month.setOnClickListener(v -> chooseYear());
        header.addView(month, new LinearLayout.LayoutParams(0, dp(48), 1f));
        next = arrow(R.drawable.sabt_ic_chevron_left, R.string.sale_calendar_next); next.setOnClickListener(v -> move(1));
        header.addView(next, new LinearLayout.LayoutParams(dp(48), dp(48))); body.addView(header);
        grid = new LinearLayout(activity); grid.setId(R.id.sale_calendar_grid); grid.setOrientation(LinearLayout.VERTICAL); body.addView(grid);
        confirm = action(R.string.sale_item_done, true); confirm.setId(R.id.sale_calendar_confirm); confirm.setMinHeight(dp(54));
        // The listener receives the current selection before the panel is dismissed.
        confirm.setOnClickListener(v -> { listener.selected(selection); dismiss(); });
        // render runs last because it needs month, next, grid and confirm to be assigned already.
        footer.addView(confirm, new LinearLayout.LayoutParams(-1, -2)); fitPanelToContent(); render();
    }

    /**
     * Hides any keyboard raised by the activity's focused view before showing. The window is then
     * set to keep the soft input hidden.
     */
    @Override public void show() {
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            InputMethodManager input = (InputMethodManager) activity.getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            if (input != null) input.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
        super.show();
        if (getWindow() != null) getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * The 14dp padding on each side leaves the icon centred inside the 48dp square the header
     * gives it.
     */
    private ImageButton arrow(int drawable, int description) { ImageButton b = new ImageButton(getContext()); b.setImageResource(drawable); b.setContentDescription(getContext().getString(description)); b.setPadding(dp(14), dp(14), dp(14), dp(14)); b.setBackgroundResource(R.drawable.ds_flat_touch); return b; }
    /**
     * Steps the shown month by delta and wraps across year ends, for example 1402/1 with -1
     * becomes 1401/12. The step is refused below year 1200 or past today's month, and the
     * selection itself is never changed.
     */
    private void move(int delta) {
        int nextYear = year;
        int nextMonth = monthNumber + delta;
        if (nextMonth == 0) { nextYear--; nextMonth = 12; }
        if (nextMonth == 13) { nextYear++; nextMonth = 1; }
        // For example, with today at 1403/5 and 1403/5 on screen, +1 gives 1403/6, which is later
        // than today's month, so nothing changes.
        if (nextYear < 1200 || nextYear > today.year || nextYear == today.year && nextMonth > today.month) return;
        year = nextYear; monthNumber = nextMonth; render();
    }
    /**
     * Offers years from 1200 up to today's year without wrapping. On confirm, picking the current
     * year clamps the month to today's month, so showing month 9 and picking this year while today
     * is month 5 gives month 5.
     */
    private void chooseYear() {
        NumberPicker picker = new NumberPicker(activity); picker.setMinValue(1200); picker.setMaxValue(today.year); picker.setValue(year); picker.setWrapSelectorWheel(false);
        // The dialog is kept in yearDialog so dismiss can close it together with this panel.
        DesignSystemTypography.styleDialog(yearDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.sale_calendar_year).setView(picker)
                .setPositiveButton(R.string.sale_item_done, (d, w) -> { year = picker.getValue(); if (year == today.year) monthNumber = Math.min(monthNumber, today.month); render(); })
                .setNegativeButton(R.string.payment_cancel, null).show());
    }
    /**
     * Closes an open year picker first, so it does not stay on screen after the panel goes away.
     */
    @Override public void dismiss() { if (yearDialog != null) yearDialog.dismiss(); super.dismiss(); }
    private void render() {
        String[] monthNames = getContext().getResources().getStringArray(R.array.jalali_month_names);
        JalaliDateUtils.JalaliDate picked = JalaliDateUtils.fromEpochMillis(selection);
        // The confirm button's label carries the full selected date, so the user sees what will be
        // sent.
        confirm.setText(getContext().getString(R.string.sale_reference_confirm_date,
                SaleDatePresentation.fullDate(selection, monthNames)));
        for (int i = 0; i < presets.length; i++) {
            // Comparing formatted dates rather than raw millis marks a preset active for the same
            // calendar day whatever the time of day.
            boolean active = JalaliDateUtils.format(selection).equals(JalaliDateUtils.format(SaleDatePresentation.daysBefore(now, i)));
            presets[i].setSelected(active); presets[i].setBackgroundResource(R.drawable.sale_calendar_preset);
            presets[i].setTextColor(getContext().getColor(active ? R.color.ds_color_surface : R.color.ds_color_text_primary));
        }
        month.setText(getContext().getString(R.string.sale_calendar_month_label, monthNames[monthNumber - 1], PersianDigits.localize(Integer.toString(year))));
        // Next is enabled while the shown month is before today's month. For example, 1402/12 with
        // today at 1403/1 passes because of the earlier year.
        next.setEnabled(year < today.year || monthNumber < today.month);
        next.setAlpha(next.isEnabled() ? 1f : .35f);
        // The grid is cleared and rebuilt on every render, which also drops the click listeners of
        // the previous day buttons.
        grid.removeAllViews();
        LinearLayout row = new LinearLayout(getContext());
        String[] weekdayNames = getContext().getResources().getStringArray(R.array.sale_weekdays);
        // These content descriptions line up index by index with weekdayNames, columns 0 to 6.
        String[] weekdayAccessibility = {"شنبه", "یکشنبه", "دوشنبه", "سه\u200cشنبه", "چهارشنبه", "پنجشنبه", "جمعه"};
        for (int i = 0; i < 7; i++) {
            TextView weekday = text(R.style.TextAppearance_Ds_Warm_Caption, weekdayNames[i]);
            weekday.setContentDescription(weekdayAccessibility[i]);
            weekday.setGravity(Gravity.CENTER);
            // The last column, index 6, gets the error colour here and in the day cells below.
            weekday.setTextColor(getContext().getColor(i == 6
                    ? R.color.ds_color_error : R.color.ds_color_text_secondary));
            row.addView(weekday, new LinearLayout.LayoutParams(0, dp(32), 1f));
        }
        grid.addView(row);
        // Positions a Calendar on day 1 of the shown month, to learn which weekday the month
        // starts on.
        Calendar cal = Calendar.getInstance(); cal.setTimeInMillis(JalaliDateUtils.toEpochMillis(year, monthNumber, 1, reference));
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so % 7 puts Saturday in column 0 and
        // Friday in column 6. The row count rounds (offset + last) up to whole weeks, for example
        // offset 3 and 31 days gives 40 / 7 = 5 rows.
        int offset = cal.get(Calendar.DAY_OF_WEEK) % 7; int last = JalaliDateUtils.getMonthLength(year, monthNumber);
        for (int r = 0; r < (offset + last + 6) / 7; r++) {
            row = new LinearLayout(getContext());
            for (int c = 0; c < 7; c++) {
                // Maps a cell to its day of month. With offset 3, cell r0 c3 is day 1, and the
                // three cells before it come out at 0 or below.
                int day = r * 7 + c - offset + 1; Button b = new Button(getContext()); b.setAllCaps(false); b.setStateListAnimator(null); b.setElevation(0f); b.setTextSize(14f); b.setMinWidth(0); b.setMinimumWidth(0); b.setMinHeight(dp(48)); b.setPadding(0, 0, 0, 0);
                // INVISIBLE rather than GONE keeps the empty cells' space, so the later columns
                // stay under the right weekday.
                if (day < 1 || day > last) b.setVisibility(View.INVISIBLE);
                else { long dayDate = JalaliDateUtils.toEpochMillis(year, monthNumber, day, reference); b.setText(PersianDigits.localize(Integer.toString(day))); b.setTag("calendar-day-" + day); b.setContentDescription(JalaliDateUtils.format(dayDate)); b.setEnabled(JalaliDateUtils.isTodayOrPast(dayDate)); boolean active = picked.year == year && picked.month == monthNumber && picked.day == day; b.setSelected(active); b.setBackgroundResource(active ? R.drawable.ds_warm_primary_button : R.drawable.ds_flat_touch); b.setTextColor(getContext().getColor(active ? R.color.ds_color_surface : c == 6 ? R.color.ds_color_error : R.color.ds_color_text_primary)); b.setAlpha(b.isEnabled() ? 1f : .30f); b.setOnClickListener(v -> { selection = dayDate; render(); }); }
                row.addView(b, new LinearLayout.LayoutParams(0, dp(48), 1f));
            }
            grid.addView(row);
        }
        // Typography is applied after every rebuild because the grid's children are all new views.
        DesignSystemTypography.applyCompact(grid);
        DesignSystemTypography.apply(month);
    }
}
