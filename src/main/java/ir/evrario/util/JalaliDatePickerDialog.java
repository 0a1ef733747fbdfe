/*
 * Shows a dialog with three NumberPicker wheels for picking a Jalali year, month and day no later
 * than today, and reports the confirmed day as epoch milliseconds. show fills the wheels from a
 * start timestamp. updateMonthLimit and updateDayLimit then cap the month and day ranges whenever
 * the year or month wheel moves, using the Jalali date of the moment the dialog opened.
 * JalaliDateUtils does every conversion between milliseconds and Jalali fields.
 */
package ir.evrario.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import ir.evrario.R;

public final class JalaliDatePickerDialog {
    /**
     * Lowest year on the year wheel; a start date in an earlier year is shown as this year
     * instead.
     */
    private static final int MIN_YEAR = 1200;

    private JalaliDatePickerDialog() {
    }

    /**
     * Builds, shows and returns the dialog. The listener is called only from the confirm button;
     * the cancel button has no listener of its own.
     */
    public static AlertDialog show(Activity activity,
                                   long initialEpochMillis,
                                   OnDateSelected listener) {
        long now = System.currentTimeMillis();
        // A start time after today is replaced by the current time, because the wheels cannot
        // reach a future day. A start later today still counts as today and is kept, since
        // isTodayOrPast compares calendar days only.
        long selectedEpoch = JalaliDateUtils.isTodayOrPast(initialEpochMillis)
                ? initialEpochMillis
                : now;
        // current is computed once, so the upper limits stay at the day the dialog opened for as
        // long as it is shown.
        JalaliDateUtils.JalaliDate current = JalaliDateUtils.fromEpochMillis(now);
        JalaliDateUtils.JalaliDate initial = JalaliDateUtils.fromEpochMillis(selectedEpoch);
        View content = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_jalali_date_picker, null);
        NumberPicker yearPicker = content.findViewById(R.id.picker_jalali_year);
        NumberPicker monthPicker = content.findViewById(R.id.picker_jalali_month);
        NumberPicker dayPicker = content.findViewById(R.id.picker_jalali_day);

        // The year wheel runs from MIN_YEAR to this Jalali year. Month and day start at their
        // widest ranges and are narrowed by the limit updates below.
        configurePicker(yearPicker, MIN_YEAR, current.year);
        configurePicker(monthPicker, 1, 12);
        configurePicker(dayPicker, 1, 31);
        // Values are set top-down because each cap depends on the wheels above it: the month cap
        // needs the year, and the day cap needs the year and month. Each value is clamped into the
        // range its wheel has at that point.
        yearPicker.setValue(Math.max(MIN_YEAR, initial.year));
        updateMonthLimit(yearPicker, monthPicker, current);
        monthPicker.setValue(Math.min(initial.month, monthPicker.getMaxValue()));
        updateDayLimit(yearPicker, monthPicker, dayPicker, current);
        dayPicker.setValue(Math.min(initial.day, dayPicker.getMaxValue()));

        // A new year can lower the month cap and so move the month, which is why the day cap is
        // recomputed after the month cap.
        yearPicker.setOnValueChangedListener((picker, oldValue, newValue) -> {
            updateMonthLimit(yearPicker, monthPicker, current);
            updateDayLimit(yearPicker, monthPicker, dayPicker, current);
        });
        monthPicker.setOnValueChangedListener((picker, oldValue, newValue) ->
                updateDayLimit(yearPicker, monthPicker, dayPicker, current));

        return new AlertDialog.Builder(activity)
                .setTitle(R.string.jalali_picker_title)
                .setView(content)
                .setPositiveButton(R.string.jalali_picker_confirm, (dialog, which) -> {
                    // selectedEpoch is the reference, so the result is the picked Jalali day with
                    // that timestamp's time of day in the default time zone.
                    long value = JalaliDateUtils.toEpochMillis(
                            yearPicker.getValue(),
                            monthPicker.getValue(),
                            dayPicker.getValue(),
                            selectedEpoch);
                    listener.onDateSelected(value);
                })
                .setNegativeButton(R.string.jalali_picker_cancel, null)
                .show();
    }

    /**
     * Turning off wrapping keeps a wheel from jumping from its maximum back to its minimum.
     * Blocking descendant focus stops the picker's inner text field from taking focus.
     */
    private static void configurePicker(NumberPicker picker, int min, int max) {
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setWrapSelectorWheel(false);
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    private static void updateMonthLimit(NumberPicker yearPicker,
                                         NumberPicker monthPicker,
                                         JalaliDateUtils.JalaliDate current) {
        // Only the current year is capped, at the current month. Example: today is 1403/05/10 and
        // the year wheel shows 1403, so maxMonth is 5 and a month of 8 drops to 5. Any earlier
        // year allows all 12 months.
        int maxMonth = yearPicker.getValue() == current.year ? current.month : 12;
        monthPicker.setMaxValue(maxMonth);
        if (monthPicker.getValue() > maxMonth) {
            monthPicker.setValue(maxMonth);
        }
    }

    private static void updateDayLimit(NumberPicker yearPicker,
                                       NumberPicker monthPicker,
                                       NumberPicker dayPicker,
                                       JalaliDateUtils.JalaliDate current) {
        int year = yearPicker.getValue();
        int month = monthPicker.getValue();
        // The day range follows the Jalali length of the selected month. Inside the current year
        // and month it is capped at today: with today 1403/05/10 and 1403/05 selected, maxDay is
        // 10.
        int maxDay = JalaliDateUtils.getMonthLength(year, month);
        if (year == current.year && month == current.month) {
            maxDay = Math.min(maxDay, current.day);
        }
        dayPicker.setMaxValue(maxDay);
        if (dayPicker.getValue() > maxDay) {
            dayPicker.setValue(maxDay);
        }
    }

    /**
     * Receives the confirmed day as epoch milliseconds, built in the device's default time zone.
     */
    public interface OnDateSelected {
        void onDateSelected(long epochMillis);
    }
}
