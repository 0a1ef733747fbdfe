/*
 * Resolves the launcher activity from the package manager, checks that it is the sale registration
 * screen, and clicks each bottom-navigation item to see which activity it starts and with what
 * extras or flags. Tab starts carry the root-entry marker, and the profile tab also clears the
 * task. The screen's own history button opens history as a plain stacked screen.
 */
package ir.evrario.ui.sale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import ir.evrario.R;
import ir.evrario.ui.customer.CustomerListActivity;
import ir.evrario.ui.history.ActivityHistoryActivity;
import ir.evrario.ui.navigation.RootNavigation;
import ir.evrario.ui.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The launcher screen and its bottom navigation. */
@RunWith(RobolectricTestRunner.class)
public class LauncherNavigationTest {
    @Test
    public void launcherShowsSaleScreenAndNavigationOpensEachDestination() throws Exception {
        // Setting the package limits resolution to this app's launcher entry.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(main, 0);
        assertEquals(SaleRegistrationActivity.class.getName(), launcher.activityInfo.name);
        // The activity is built from the resolved class name, so the test runs what the manifest
        // declares rather than a hard-coded class.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main)
                .setup().get();
        assertTrue(activity.findViewById(R.id.bottom_navigation).isShown());
        assertTrue(activity.findViewById(R.id.button_submit_sale).isShown());
        assertTrue(activity.findViewById(R.id.navigation_sale).isSelected());

        ShadowActivity shadow = shadowOf(activity);
        // The sale tab is the current screen, so tapping it starts nothing.
        activity.findViewById(R.id.navigation_sale).performClick();
        assertNull(shadow.getNextStartedActivity());
        activity.findViewById(R.id.navigation_history).performClick();
        Intent history = shadow.getNextStartedActivity();
        assertEquals(ActivityHistoryActivity.class.getName(), history.getComponent().getClassName());
        // History opened from the navigation bar carries the root-entry marker.
        assertTrue(history.getBooleanExtra(RootNavigation.EXTRA_ROOT_ENTRY, false));
        activity.findViewById(R.id.navigation_customers).performClick();
        assertEquals(CustomerListActivity.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.navigation_profile).performClick();
        Intent profile = shadow.getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), profile.getComponent().getClassName());
        // Only these two flags are masked out, so other flags on the intent don't affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                profile.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // The same destination opened from the screen's own button lacks the root marker, which is
        // what separates stacked from root navigation.
        activity.findViewById(R.id.button_open_history).performClick();
        Intent stacked = shadow.getNextStartedActivity();
        assertEquals(ActivityHistoryActivity.class.getName(), stacked.getComponent().getClassName());
        assertFalse(stacked.hasExtra(RootNavigation.EXTRA_ROOT_ENTRY));
    }
}
