/*
 * Callback handed the clicked View plus a String about the click.
 */
package cell411.ui.widget;

import android.view.View;

public interface OpaqueAreaClickListener {
    void onOpaqueAreaClicked(View view, String click);
}
