package cell411.ui.base;

import android.app.Application;

/**
 * Shorter name for Application.ActivityLifecycleCallbacks; it adds no methods.
 */
public interface AALC extends Application.ActivityLifecycleCallbacks {
}
