/*
 * Wires the shared header and bottom navigation bar of the top-level screens, and starts the
 * screen for a chosen destination. bind looks up the title, the history button and the four
 * navigation views on the given activity, marks the current destination as selected, and routes
 * each tap through open. open maps the destination to an activity class, lets a DraftOwner cancel
 * the move, and then restarts the task with that activity. On Android 13 and later, bind also
 * sends back presses on the customers and profile screens to the sale screen.
 */
package ir.evrario.ui.navigation;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ir.evrario.R;
import ir.evrario.ui.customer.CustomerListActivity;
import ir.evrario.ui.history.ActivityHistoryActivity;
import ir.evrario.ui.sale.SaleRegistrationActivity;
import ir.evrario.ui.settings.SettingsActivity;

/** Navigation between the top-level destinations. */
public final class RootNavigation {
    /**
     * Set to true only by open when the destination is HISTORY; openHistory starts the same screen
     * without it, so the receiving screen can tell the two entry paths apart.
     */
    public static final String EXTRA_ROOT_ENTRY = "root_history_entry";

    public enum Destination {
        SALE,
        HISTORY,
        CUSTOMERS,
        PROFILE
    }

    private RootNavigation() {
    }

    /**
     * The title and history button are null-checked and optional, but the four navigation views
     * are used directly, so a layout passed here must contain all four ids or bind throws
     * NullPointerException.
     */
    public static void bind(Activity activity, Destination current) {
        TextView title = activity.findViewById(R.id.text_root_title);
        if (title != null) {
            title.setText(titleResource(current));
        }
        View historyButton = activity.findViewById(R.id.button_open_history);
        if (historyButton != null) {
            historyButton.setOnClickListener(view -> openHistory(activity));
        }
        View sale = activity.findViewById(R.id.navigation_sale);
        View history = activity.findViewById(R.id.navigation_history);
        View customers = activity.findViewById(R.id.navigation_customers);
        View profile = activity.findViewById(R.id.navigation_profile);
        history.setSelected(current == Destination.HISTORY);
        sale.setSelected(current == Destination.SALE);
        customers.setSelected(current == Destination.CUSTOMERS);
        profile.setSelected(current == Destination.PROFILE);
        history.setOnClickListener(view -> open(activity, Destination.HISTORY));
        sale.setOnClickListener(view -> open(activity, Destination.SALE));
        customers.setOnClickListener(view -> open(activity, Destination.CUSTOMERS));
        profile.setOnClickListener(view -> open(activity, Destination.PROFILE));
        // Only CUSTOMERS and PROFILE get this callback; for example, back on the profile screen
        // calls open with SALE, which clears the task instead of leaving the app.
        if (current != Destination.SALE && current != Destination.HISTORY
                && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    () -> open(activity, Destination.SALE));
        }
    }

    /**
     * Unlike open, this keeps the current task and back stack, skips the DraftOwner check, and
     * with SINGLE_TOP reuses a history screen already on top.
     */
    public static void openHistory(Activity activity) {
        Intent intent = new Intent(activity, ActivityHistoryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    /**
     * Returns early when the activity is already an instance of the target class (subclasses count
     * too). NEW_TASK with CLEAR_TASK makes the new screen the only one in the task, and the zero
     * transition makes tab switches appear instant.
     */
    public static void open(Activity activity, Destination destination) {
        Class<? extends Activity> target = destinationActivity(destination);
        if (target.isInstance(activity)) {
            return;
        }
        if (activity instanceof DraftOwner
                && !((DraftOwner) activity).prepareRootNavigation()) {
            return;
        }
        Intent intent = new Intent(activity, target);
        if (destination == Destination.HISTORY) {
            intent.putExtra(EXTRA_ROOT_ENTRY, true);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Any destination not matched here, which includes SALE, falls back to the sale registration
     * screen; titleResource uses the same fallback.
     */
    private static Class<? extends Activity> destinationActivity(Destination destination) {
        if (destination == Destination.HISTORY) return ActivityHistoryActivity.class;
        if (destination == Destination.CUSTOMERS) return CustomerListActivity.class;
        if (destination == Destination.PROFILE) return SettingsActivity.class;
        return SaleRegistrationActivity.class;
    }

    private static int titleResource(Destination destination) {
        if (destination == Destination.HISTORY) return R.string.navigation_history;
        if (destination == Destination.CUSTOMERS) return R.string.customer_list_title;
        if (destination == Destination.PROFILE) return R.string.settings_title;
        return R.string.sale_registration_title;
    }

    /**
     * Asked by open before it leaves an implementing screen; returning false cancels the
     * navigation and leaves the user where they are.
     */
    public interface DraftOwner {
        boolean prepareRootNavigation();
    }
}
