/*
 * Every subclass screen gets the screen color behind both system bars, a right-to-left window and
 * light-bar icon flags. Once content is set, the content root is also forced right-to-left and its
 * fonts are restyled before the root is handed to a subclass hook.
 */
package ir.evrario.ui.designsystem;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;

import ir.evrario.R;
import ir.evrario.ui.SystemBarInsets;

/** Base activity that applies the design-system bar colors, RTL direction and typography to its content. */
public abstract class DesignSystemActivity extends ComponentActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setStatusBarColor(getColor(R.color.ds_color_screen));
    getWindow().setNavigationBarColor(getColor(R.color.ds_color_screen));
    View decorView = getWindow().getDecorView();
    decorView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    decorView.setTextDirection(View.TEXT_DIRECTION_RTL);
    // On API 26 and later the navigation bar also gets dark icons; earlier releases only accept
    // the light status-bar flag. The call below replaces all system UI flags with this value.
    int light = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
    decorView.setSystemUiVisibility(light);
  }

  @Override
  public void onContentChanged() {
    super.onContentChanged();
    // The platform calls this after each setContentView, so the styling and the hook run again for
    // every new content. When no content root is found, both are skipped.
    View content = findViewById(android.R.id.content);
    if (content != null) {
      content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
      content.setTextDirection(View.TEXT_DIRECTION_RTL);
      DesignSystemTypography.apply(content);
      SystemBarInsets.apply(this);
      onDesignSystemContentReady(content);
    }
  }

  /** Called after the content root has been styled. Subclasses may add their own controls. */
  protected void onDesignSystemContentReady(@NonNull View content) {}
}
