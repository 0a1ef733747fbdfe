/*
 * Finds the activity the package declares as its launcher, starts it through Robolectric and
 * prints the text of every shown view, so the first screen can be read from the test output. It
 * asserts nothing.
 */
package ir.evrario;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app's launcher screen and prints the texts it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(main, 0);
        // The resolved class name is loaded and narrowed to Activity so Robolectric can build it
        // with the same launcher intent.
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name)
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, main).setup().get();
        // Twenty rounds of a 50 ms sleep followed by idling the main looper give the screen's
        // background work about a second of real time to post its results before the texts are
        // read.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        System.out.println("== " + launcher.activityInfo.name + " ==");
        print(activity.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first, in child order. isShown is false when the view or any
     * ancestor is hidden, so a hidden view skips its whole subtree.
     */
    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty EditText prints its hint instead, so empty fields still show what they ask
            // for. Blank texts print nothing, and line breaks become spaces so each view stays on
            // one output line.
            CharSequence shown = text.getText().length() == 0 && text instanceof EditText
                    ? text.getHint() : text.getText();
            if (shown != null && shown.toString().trim().length() > 0) {
                System.out.println(shown.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
