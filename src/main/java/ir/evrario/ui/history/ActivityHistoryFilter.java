package ir.evrario.ui.history;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/** Filters history rows by the selected row type. */
public final class ActivityHistoryFilter {

  public enum Selection { ALL, SALES, PAYMENTS }

  private ActivityHistoryFilter() {}

  /** Returns the matching rows in their original order; a null source gives an empty list. */
  @NonNull
  public static List<ActivityHistoryRow> apply(@Nullable List<ActivityHistoryRow> source,
                                               @NonNull Selection selection) {
    // A new list is always returned, and the source is never modified.
    ArrayList<ActivityHistoryRow> visible = new ArrayList<>();
    if (source == null) return visible;
    for (ActivityHistoryRow row : source) {
      // && binds tighter than ||, so each clause pairs a selection with its row type. Under SALES
      // or PAYMENTS, rows of the other type are dropped.
      if (selection == Selection.ALL
          || selection == Selection.SALES && row.type == ActivityHistoryRow.Type.SALE
          || selection == Selection.PAYMENTS && row.type == ActivityHistoryRow.Type.PAYMENT) {
        visible.add(row);
      }
    }
    return visible;
  }
}
