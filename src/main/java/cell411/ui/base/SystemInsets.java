/*
 * Pads the activity's content view by the system-bar insets each time insets are dispatched, and
 * requests a dispatch at once so the padding appears without waiting.
 */
package cell411.ui.base;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Keeps an activity's content clear of the system bars (pads it by their insets).
 */
public final class SystemInsets {
  private SystemInsets() {
  }

  public static void apply(Activity activity) {
    View content = activity.findViewById(android.R.id.content);
    ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
      view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      // Returning CONSUMED stops the content's child views from padding for the same bars a second
      // time.
      return WindowInsetsCompat.CONSUMED;
    });
    ViewCompat.requestApplyInsets(content);
  }
}
