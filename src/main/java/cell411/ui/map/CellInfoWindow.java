package cell411.ui.map;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cell411.model.XPublicCell;

import com.melnedor.cell411.R;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

/**
 * Info window that appears when you tap a Cell on the map. Shows the marker's
 * title and sub-description and a couple quick-action buttons that
 * delegate up via {@link Listener}.
 */
public class CellInfoWindow extends InfoWindow {

    /**
     * Receives the bubble's button taps. The same cell passed to the constructor is handed to both
     * callbacks.
     */
    public interface Listener {
        /** "Join" tapped from the bubble — the bubble is closed first. */
        void onJoinCell(XPublicCell cell);
        /** Tapped "view cell" — the bubble is closed first. */
        void onViewCell(XPublicCell cell);
    }

    private final XPublicCell mCell;
    private final boolean mInCell;
    private final Listener mListener;

    public CellInfoWindow(int layoutResId, MapView mapView,
                          XPublicCell cell, boolean inCell, Listener listener) {
        super(layoutResId, mapView);
        mCell = cell;
        mInCell = inCell;
        mListener = listener;
    }

    @Override
    public void onOpen(Object item) {
        // With no inflated view there is nothing to bind, so neither button gets a click handler.
        if (mView == null) return;
        // If the item is not a Marker, the title and sub-description keep whatever text the layout
        // already holds.
        Marker marker = (item instanceof Marker) ? (Marker) item : null;

        TextView title   = mView.findViewById(R.id.mapInfoTitle);
        TextView sub     = mView.findViewById(R.id.mapInfoSub);
        if (title != null && marker != null) title.setText(marker.getTitle());
        if (sub != null && marker != null) sub.setText(marker.getSubDescription());

        ImageButton join = mView.findViewById(R.id.mapInfoJoin);
        if (join != null) {
            // Hide "join" if we're already in the cell.
            join.setVisibility(mInCell ? View.GONE : View.VISIBLE);
            join.setOnClickListener(v -> {
                // If mListener is null, a tap only closes the bubble.
                close();
                if (mListener != null) mListener.onJoinCell(mCell);
            });
        }
        ImageButton eye = mView.findViewById(R.id.mapInfoView);
        if (eye != null) {
            eye.setOnClickListener(v -> {
                close();
                if (mListener != null) mListener.onViewCell(mCell);
            });
        }
    }

    /**
     * There is nothing to release here. The click handlers stay on the views, and the next onOpen
     * replaces them.
     */
    @Override
    public void onClose() {
    }
}
