package ir.evrario.ui;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

/** Routes the system Back gesture and key of a screen to its own handler. */
public final class BackNavigation {
    private BackNavigation() {
    }

    /**
     * The callback follows the activity's lifecycle: it is added when the screen starts, after
     * any Back callback RootNavigation.bind registered in onCreate, so Back reaches this handler.
     */
    public static void register(ComponentActivity activity, Runnable onBack) {
        activity.getOnBackPressedDispatcher().addCallback(activity, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBack.run();
            }
        });
    }
}
