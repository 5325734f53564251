/*
 * Shows an osmdroid map of public cells, the user's alerts and an optional patrol ring around the
 * user's position. Cells appear as coverage polygons or circles with tappable pins, and alerts as
 * badge markers. onViewCreated configures osmdroid, builds the map and its fixed overlays, and
 * subscribes to the audience-alerts relation. Each relation change or resume runs loadOverlays on
 * the executor, which queries cells, alerts and memberships, then posts drawOverlays to the main
 * thread. drawOverlays removes the overlays it drew before, draws again from scratch and caches
 * the lists, so mode toggles and selections can redraw without querying. Location fixes redraw
 * only the patrol ring.
 */
package cell411.ui.map;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cell411.enums.RequestType;
import cell411.logic.LiveQueryService;
import cell411.logic.MyObserver;
import cell411.logic.rel.Rel;
import cell411.model.XAlert;
import cell411.model.XPublicCell;
import cell411.model.XUser;
import cell411.ui.alert.AlertDetailFragment;
import cell411.ui.base.BaseApp;
import cell411.ui.base.FragmentFactory;
import cell411.ui.base.ModelBaseFragment;
import cell411.ui.cell.CellLabels;
import cell411.ui.widget.ProblemTypeInfo;
import cell411.utils.collect.ValueObserver;
import cell411.utils.concurrent.ThreadUtil;

import com.parse.ParseQuery;
import com.parse.model.ParseGeoPoint;
import com.parse.model.ParseObject;
import com.melnedor.cell411.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.CopyrightOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class MapBrowseFragment extends ModelBaseFragment {
    /**
     * App-preference key for the radius mode, written by toggleRadiusMode and read in
     * onViewCreated; the stored value is MODE_ALL (every cell shows its ring) or MODE_SELECTED
     * (only the selected cell does).
     */
    private static final String PREF_RADIUS_MODE = "radiusMode";
    private static final String MODE_ALL = "all";
    private static final String MODE_SELECTED = "selected";
    /**
     * Radius and segment count used for cells that have neither usable area bounds nor a positive
     * radius; such rings get the fainter legacy colours and a thinner stroke.
     */
    private static final double LEGACY_METERS = 80467.2;
    private static final int LEGACY_SEGMENTS = 96;
    private static final int COLOR_COVERAGE_STROKE = Color.rgb(33, 150, 243);
    /**
     * The low alpha keeps fills translucent, so overlapping coverage areas and the tiles beneath
     * stay visible.
     */
    private static final int COLOR_COVERAGE_FILL = Color.argb(36, 33, 150, 243);
    private static final int COLOR_LEGACY_STROKE = Color.argb(140, 130, 130, 130);
    private static final int COLOR_LEGACY_FILL = Color.argb(20, 100, 100, 100);

    /**
     * One factory is shared by every alert marker; each tap overwrites its object id just before
     * pushing it.
     */
    final FragmentFactory mAlertDetailFactory =
            FragmentFactory.fromClass(AlertDetailFragment.class);
    private MapView mMap;
    private final List<Overlay> mDataOverlays = new ArrayList<>();
    private ImageView mFabPatrol;
    private ImageView mFabRadiusMode;
    /**
     * Tracked apart from mDataOverlays so drawPatrolRing can replace the ring alone on each
     * location fix.
     */
    private Polygon mPatrolRing;
    private MyLocationNewOverlay mMyLocation;
    private ValueObserver<Location> mFixObserver;
    private Rel mAlertsRel;
    private MyObserver mAlertsObserver;
    private boolean mPatrolOn;
    private String mRadiusMode = MODE_ALL;
    /**
     * Survives redraws; showRingFor uses it in selected mode, and drawCell uses it to find the
     * marker whose bubble should reopen.
     */
    private String mSelectedCellId;
    /**
     * Lists from the last draw: the fallback when a query fails and the source for redrawData.
     * Null until the first draw.
     */
    private List<XPublicCell> mLastCells;
    private List<XAlert> mLastAlerts;
    /**
     * Reset at the start of each drawOverlays and set again by drawCell for the selected cell's
     * new marker.
     */
    private Marker mSelectedMarker;
    /**
     * Replaced whole by loadOverlays on the executor instead of being mutated, so drawCell on main
     * reads either the old set or the complete new one.
     */
    private Set<String> mMemberCellIds = new HashSet<>();
    private Overlay mTapCloser;

    /**
     * Callbacks capture the map that existed when they were registered; this returns true only
     * while that same map is still current and the view is attached, so callbacks that arrive
     * after onDestroyView (mMap null) or after the view was rebuilt (a different MapView) do
     * nothing.
     */
    private boolean ownsMap(MapView map) {
        return map != null && mMap == map && isAdded() && getView() != null;
    }

    private void observeFixes() {
        // Removing any earlier observer first keeps repeated onResume calls from registering it
        // twice.
        stopObservingFixes();
        MapView map = mMap;
        // Fixes may arrive off the main thread; the observer hops to main and redraws only the
        // patrol ring, and only while resumed with patrol mode on.
        mFixObserver = (newValue, oldValue) -> ThreadUtil.onMain(() -> {
            if (!ownsMap(map) || !isResumed()) return;
            if (mPatrolOn) {
                drawPatrolRing();
                map.invalidate();
            }
        });
        BaseApp.req().getLocationService().addObserver(mFixObserver);
    }

    /**
     * Safe to call repeatedly; it does nothing once the observer has been removed.
     */
    private void stopObservingFixes() {
        if (mFixObserver != null) {
            BaseApp.req().getLocationService().removeObserver(mFixObserver);
            mFixObserver = null;
        }
    }

    public MapBrowseFragment() {
        super(R.layout.fragment_map_browse);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context ctx = view.getContext();

        IConfigurationProvider cfg = Configuration.getInstance();
        // osmdroid settings are loaded from a private preferences file, and the package name is
        // used as the user agent for tile requests.
        cfg.load(ctx, ctx.getSharedPreferences("osmdroid_cfg", Context.MODE_PRIVATE));
        cfg.setUserAgentValue(ctx.getPackageName());
        cfg.setOsmdroidBasePath(new File(ctx.getFilesDir(), "osmdroid"));
        // getExternalFilesDir returns null when shared storage is unavailable; the tile cache then
        // keeps osmdroid's default location.
        File tileCache = ctx.getExternalFilesDir("osmdroid");
        if (tileCache != null) cfg.setOsmdroidTileCache(tileCache);

        mMap = view.findViewById(R.id.map_view);
        mMap.setTileSource(TileSourceFactory.MAPNIK);
        mMap.setMultiTouchControls(true);
        mMap.getZoomController().activate();
        CopyrightOverlay copyright = new CopyrightOverlay(ctx);
        copyright.setAlignBottom(true);
        mMap.getOverlays().add(copyright);

        mMyLocation = new MyLocationNewOverlay(new GpsMyLocationProvider(ctx), mMap);
        mMap.getOverlays().add(mMyLocation);

        // Created here but added by drawOverlays at index 0. It returns false, so the tap is not
        // consumed after it closes bubbles and clears the selection.
        mTapCloser = new Overlay() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e, MapView m) {
                InfoWindow.closeAllInfoWindowsOn(m);
                deselectCell();
                return false;
            }
        };


        // Without a cached location the map opens zoomed out at level 4; with one it centres there
        // at level 13.
        mMap.getController().setZoom(4.0);
        ParseGeoPoint me = BaseApp.req().getLocationService().getParseGeoPoint();
        if (me != null) {
            mMap.getController().setCenter(toGeo(me));
            mMap.getController().setZoom(13.0);
        }

        view.findViewById(R.id.img_map_recenter).setOnClickListener(this::recenter);

        mFabPatrol = view.findViewById(R.id.img_map_patrol);
        mFabPatrol.setOnClickListener(this::togglePatrol);
        // Patrol state starts from the value saved on the user, so the button tint and ring match
        // what other screens set.
        mPatrolOn = XUser.reqCurrentUser().getPatrolMode();
        updatePatrolFab();

        mFabRadiusMode = view.findViewById(R.id.img_map_radius_mode);
        mFabRadiusMode.setOnClickListener(this::toggleRadiusMode);
        mRadiusMode = BaseApp.req().getAppPrefs().getString(PREF_RADIUS_MODE, MODE_ALL);
        updateRadiusFab();

        mAlertsRel = LiveQueryService.req().getRelationWatcher().getAudienceAlerts();
        MapView map = mMap;
        // The relation may notify on any thread: the ownership check runs on main, then the
        // blocking queries move to the executor.
        mAlertsObserver = (observable, arg) -> ThreadUtil.onMain(() -> {
            if (ownsMap(map)) ThreadUtil.onExec(() -> {loadOverlays(map);});
        });
        mAlertsRel.addObserver(mAlertsObserver);
    }

    @Override
    public void onDestroyView() {
        // Teardown order: observers are removed first so no callback reaches a half-torn-down map,
        // bubbles are closed before the map detaches, and nulling mMap makes ownsMap reject any
        // load still in flight.
        stopObservingFixes();
        if (mAlertsRel != null && mAlertsObserver != null)
            mAlertsRel.deleteObserver(mAlertsObserver);
        mAlertsRel = null;
        mAlertsObserver = null;
        if (mMyLocation != null) mMyLocation.disableMyLocation();
        if (mMap != null) {
            InfoWindow.closeAllInfoWindowsOn(mMap);
            mMap.onDetach();
        }
        mMap = null;
        mMyLocation = null;
        mPatrolRing = null;
        mSelectedMarker = null;
        mTapCloser = null;
        mFabPatrol = null;
        mFabRadiusMode = null;
        // The tracked overlays belonged to the detached map, so the list is emptied for the next
        // view.
        mDataOverlays.clear();
        super.onDestroyView();
    }

    private void recenter(View ignored) {
        // The overlay's live fix is preferred and the LocationService cache is the fallback; with
        // neither, a dialog explains what is needed.
        GeoPoint target = mMyLocation != null ? mMyLocation.getMyLocation() : null;
        if (target == null) {
            ParseGeoPoint me = BaseApp.req().getLocationService().getParseGeoPoint();
            if (me != null) target = toGeo(me);
        }
        if (target == null) {
            showAlertDialog("Location unavailable",
                    "Enable Location and allow location access, then wait for a GPS fix.");
            return;
        }
        mMap.getController().animateTo(target);
        mMap.getController().setZoom(15.0);
        // The ring is redrawn because its centre is taken from the current fix.
        drawPatrolRing();
    }

    /**
     * Runs on the executor because the queries block. Each query fails on its own: a failed query
     * keeps the previously drawn list, or the previous membership set, without stopping the others.
     * Drawing is posted to main and happens only if the same map is still attached.
     */
    private void loadOverlays(MapView map) {
        // Fresh lists on each run, so the draw posted to main gets lists no other run writes to.
        List<XPublicCell> cells = new ArrayList<>();
        List<XAlert> alerts = new ArrayList<>();
        // Up to 500 public cells, newest first.
        try {
            ParseQuery<XPublicCell> q = XPublicCell.q();
            q.setLimit(500);
            q.include("owner");
            q.orderByDescending("createdAt");
            cells.addAll(q.find());
        } catch (Exception ignored) {
            // Before the first successful draw mLastCells is null and a failure leaves the list
            // empty.
            if (mLastCells != null) cells.addAll(mLastCells);
        }
        // Alerts I own plus alerts I should see as my audience.
        try {
            XUser user = XUser.reqCurrentUser();
            ParseQuery<XAlert> owned = ParseQuery.getQuery(XAlert.class);
            owned.whereEqualTo("owner", user);
            ParseQuery<XAlert> audience = ParseQuery.getQuery(XAlert.class);
            audience.whereEqualTo("audience", user);
            // Owned and audience alerts are merged by one OR query: the 50 newest with their
            // owners included.
            alerts.addAll(ParseQuery.or(owned, audience).include("owner").
                    orderByDescending("createdAt").
                    setLimit(50).
                    find());
        } catch (Exception ignored) {
            if (mLastAlerts != null) alerts.addAll(mLastAlerts);
        }
        // Cells I belong to; drives the membership state of the info bubble.
        try {
            XUser user = XUser.reqCurrentUser();
            if (user != null) {
                ParseQuery<XPublicCell> q = XPublicCell.q();
                q.whereEqualTo("members", user);
                q.setLimit(100);
                Set<String> ids = new HashSet<>();
                for (XPublicCell cell : q.find()) {
                    if (cell.getObjectId() != null) ids.add(cell.getObjectId());
                }
                // If the membership query throws, the previous set stays in place and the cells
                // and alerts are still drawn.
                mMemberCellIds = ids;
            }
        } catch (Exception ignored) {
        }
        ThreadUtil.onMain(() -> {
            if (ownsMap(map)) drawOverlays(cells, alerts);
        });
    }

    /**
     * Rebuilds every data overlay from the given lists. Cells are drawn first, then alerts, then
     * the patrol ring, so later overlays draw above earlier ones and get taps before them.
     */
    private void drawOverlays(List<XPublicCell> cells, List<XAlert> alerts) {
        if (mMap == null) return;
        mLastCells = cells;
        mLastAlerts = alerts;
        // drawCell sets it again if the selected cell is still in the list; otherwise it stays
        // null.
        mSelectedMarker = null;
        for (Overlay overlay : mDataOverlays) mMap.getOverlays().remove(overlay);
        mDataOverlays.clear();
        ParseGeoPoint me = BaseApp.req().getLocationService().getParseGeoPoint();
        // Fan indexes are computed for the whole list before drawing, because a pin's offset
        // depends on how many co-located cells come before it.
        int[] fan = fanPositions(cells);
        for (int i = 0; i < cells.size(); i++) drawCell(cells.get(i), me, fan[i]);
        for (XAlert alert : alerts) drawAlert(alert);
        drawPatrolRing();
        android.util.Log.i("Cell411", "overlays: cells=" + cells.size() + " alerts=" + alerts.size() + " mode=" + mRadiusMode);
        // Removing before adding keeps a single copy, always first in the overlay list: taps go
        // to overlays last-added first, so it sees only the taps that no pin consumed.
        mMap.getOverlays().remove(mTapCloser);
        mMap.getOverlays().add(0, mTapCloser);
        mMap.invalidate();
    }

    // Cells whose coords (nearly) coincide draw their circles concentric but their pins on top of
    // each other. Group co-located cells (within ~200 m) and spread the pins on a golden-angle
    // spiral around the shared point so every cell stays individually tappable.
    private static final double CLUSTER_DEG = 0.002;
    private static final double FAN_METERS = 260.0;
    private static final double GOLDEN_ANGLE = 2.3999632297;

    /**
     * Union-find over all pairs: two cells whose locations differ by under CLUSTER_DEG in plain
     * degrees join one group, so the reach in longitude covers fewer metres away from the equator.
     * Each cell then gets its order of appearance within its group. Example: cells A, B, C where
     * only A and C coincide give indexes 0, 0, 1, so only C's pin moves. Cells without a location
     * stay in their own group with index 0. The pair loop is quadratic, about 125,000 checks for
     * 500 cells.
     */
    private static int[] fanPositions(List<XPublicCell> cells) {
        int n = cells.size();
        int[] root = new int[n];
        for (int i = 0; i < n; i++) root[i] = i;
        for (int i = 0; i < n; i++) {
            ParseGeoPoint a = cells.get(i).getLocation();
            if (a == null) continue;
            for (int j = i + 1; j < n; j++) {
                ParseGeoPoint b = cells.get(j).getLocation();
                if (b == null) continue;
                double dLat = a.getLatitude() - b.getLatitude();
                double dLon = a.getLongitude() - b.getLongitude();
                if (Math.sqrt(dLat * dLat + dLon * dLon) < CLUSTER_DEG) {
                    // Joining is transitive, so a chain of cells each close to the next becomes
                    // one group even when its ends are far apart.
                    root[findRoot(root, j)] = findRoot(root, i);
                }
            }
        }
        int[] index = new int[n];
        // next[r] counts the members of group r seen so far; it is indexed by root.
        int[] next = new int[n];
        for (int i = 0; i < n; i++) {
            int r = findRoot(root, i);
            index[i] = next[r]++;
        }
        return index;
    }

    /**
     * Path halving: each step points a node at its grandparent, which shortens later lookups in
     * the same array.
     */
    private static int findRoot(int[] root, int i) {
        while (root[i] != i) {
            root[i] = root[root[i]];
            i = root[i];
        }
        return i;
    }

    private void drawCell(XPublicCell cell, ParseGeoPoint me, int fanIndex) {
        ParseGeoPoint loc = cell.getLocation();
        if (loc == null) return;
        GeoPoint center = toGeo(loc);
        String mode = cell.getCoverage();
        Double radius = cell.getRadiusMeters();
        List<ParseGeoPoint> bounds = cell.getBounds();
        List<GeoPoint> ring;
        boolean legacy = false;
        // Shape choice: an area cell with at least three bound points uses those points as its
        // polygon; otherwise a positive radius gives a 72-segment circle; otherwise the legacy
        // circle is drawn and flagged.
        if ("area".equals(mode) && bounds != null && bounds.size() >= 3) {
            ring = new ArrayList<>(bounds.size() + 1);
            for (ParseGeoPoint pt : bounds) ring.add(toGeo(pt));
        } else if (radius != null && radius > 0) {
            ring = circle(center, radius, 72);
        } else {
            ring = circle(center, LEGACY_METERS, LEGACY_SEGMENTS);
            legacy = true;
        }
        String label = CellLabels.coverageLabel(cell, me);
        if (showRingFor(cell)) {
            Polygon poly = new Polygon(mMap);
            poly.setPoints(ring);
            poly.setTitle(cell.getName());
            poly.setSubDescription(label);
            poly.setStrokeWidth(legacy ? 1.5f : 3.0f);
            poly.setStrokeColor(legacy ? COLOR_LEGACY_STROKE : COLOR_COVERAGE_STROKE);
            poly.setFillColor(legacy ? COLOR_LEGACY_FILL : COLOR_COVERAGE_FILL);
            // Returning false leaves the tap unconsumed, so it goes on to the tap closer instead
            // of stopping at the coverage area.
            poly.setOnClickListener((p, map, at) -> false);
            mMap.getOverlays().add(poly);
            mDataOverlays.add(poly);
        }

        GeoPoint pin = center;
        // Golden-angle spiral: index k sits 260·√k metres from the centre at angle k·2.39996 rad.
        // For k = 1 at the equator that is cos ≈ −0.737 and sin ≈ 0.676, giving a latitude offset
        // of about −0.00172° and a longitude offset of about +0.00158°. The square root keeps pins
        // roughly evenly spaced as the group grows.
        if (fanIndex > 0) {
            double angle = fanIndex * GOLDEN_ANGLE;
            double meters = FAN_METERS * Math.sqrt(fanIndex);
            double metersPerLon = 111_320.0 * Math.cos(Math.toRadians(center.getLatitude()));
            // cos(latitude) nears zero at the poles; the clamp keeps the longitude division
            // finite.
            if (metersPerLon < 1.0) metersPerLon = 1.0;
            pin = new GeoPoint(center.getLatitude() + (meters * Math.cos(angle)) / 111_320.0,
                    center.getLongitude() + (meters * Math.sin(angle)) / metersPerLon);
        }

        Marker marker = new Marker(mMap);
        marker.setPosition(pin);
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        marker.setTitle(cell.getName());
        marker.setSubDescription(label);
        // The user counts as inside the cell if its id is in the membership set or if the included
        // owner has the user's object id; an exception in the owner check leaves the membership
        // result as it was.
        boolean inCell = cell.getObjectId() != null
                && mMemberCellIds.contains(cell.getObjectId());
        try {
            XUser currentUser = XUser.reqCurrentUser();
            Object owner = cell.get("owner");
            if (currentUser != null && currentUser.getObjectId() != null && owner instanceof ParseObject
                    && currentUser.getObjectId().equals(((ParseObject) owner).getObjectId())) {
                inCell = true;
            }
        } catch (Exception ignored) {
        }
        marker.setInfoWindow(new CellInfoWindow(R.layout.map_cell_bubble, mMap, cell, inCell,
                new CellInfoWindow.Listener() {
                    @Override
                    public void onJoinCell(XPublicCell target) {
                        joinCellFromMap(target);
                    }

                    @Override
                    public void onViewCell(XPublicCell target) {
                        viewCellProfile(target);
                    }
                }));
        // Kept so a marker tap that triggers a redraw can open the bubble on the rebuilt marker
        // instead of the discarded one.
        if (cell.getObjectId() != null && cell.getObjectId().equals(mSelectedCellId)) {
            mSelectedMarker = marker;
        }
        marker.setOnMarkerClickListener((mk, map) -> {
            InfoWindow.closeAllInfoWindowsOn(map);
            boolean reselect =
                    cell.getObjectId() != null && cell.getObjectId().equals(mSelectedCellId);
            // A new selection in selected mode rebuilds every overlay to show only this cell's
            // ring; mk is then off the map, so the bubble opens on mSelectedMarker, which drawCell
            // set during the rebuild. In all other cases the tapped marker opens its own bubble.
            // Returning true keeps the tap from reaching the tap closer, which would clear the
            // selection.
            if (!reselect) {
                mSelectedCellId = cell.getObjectId();
                if (MODE_SELECTED.equals(mRadiusMode)) {
                    redrawData();
                    if (mSelectedMarker != null) mSelectedMarker.showInfoWindow();
                    return true;
                }
            }
            mk.showInfoWindow();
            return true;
        });
        mMap.getOverlays().add(marker);
        mDataOverlays.add(marker);
    }

    // Join taps fire immediately via the CellJoinRequest handler.
    // Feedback is a toast read from the response message.
    private void joinCellFromMap(XPublicCell cell) {
        BaseApp.getDataServer().handleRequest(RequestType.CellJoinRequest, cell, null,
                (ok, data) -> ThreadUtil.onMain(() -> {
                    // The server's message wins when it is non-empty; otherwise a default is
                    // chosen from the response's success flag, falling back to the callback's ok
                    // when data or the flag is missing.
                    String msg = data == null ? "" : data.optString("message");
                    boolean success = data == null ? ok : data.optBoolean("success", ok);
                    if (msg == null || msg.isEmpty()) {
                        msg = success
                                ? "A request has been sent to the owner of cell " + cell.getName()
                                : "Cell join request failed";
                    }
                    Context ctx = getContext();
                    // The toast is skipped if the fragment has detached before the reply.
                    if (ctx != null) Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
                }));
    }

    private void viewCellProfile(XPublicCell cell) {
        // A cell without an object id cannot be opened, so the tap does nothing.
        if (cell.getObjectId() == null) return;
        FragmentFactory factory =
                FragmentFactory.fromClass(cell411.ui.cell.PublicCellMembersFragment.class);
        factory.setObjectId(cell.getObjectId());
        push(factory);
    }

    private void drawAlert(XAlert alert) {
        ParseGeoPoint loc = alert.getLocation();
        if (loc == null) return;
        Marker marker = new Marker(mMap);
        marker.setPosition(toGeo(loc));
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        // The title falls back to "Alert" when there is no problem type; the subtitle joins entity
        // name and formatted time with a dot only when both are present.
        marker.setTitle(alert.getProblemType() == null ? "Alert" : alert.getProblemType().toString());
        marker.setInfoWindow(new MarkerInfoWindow(
                org.osmdroid.library.R.layout.bonuspack_bubble, mMap));
        StringBuilder detail = new StringBuilder();
        if (alert.getEntityName() != null) detail.append(alert.getEntityName());
        if (alert.getFormatCreatedAt() != null) {
            if (detail.length() > 0) detail.append(" · ");
            detail.append(alert.getFormatCreatedAt());
        }
        marker.setSubDescription(detail.toString());
        ProblemTypeInfo problemInfo = alert.getProblemType() == null
                ? null : ProblemTypeInfo.valueOf(alert.getProblemType().ordinal());
        Drawable badge = buildAlertBadge(problemInfo);
        if (badge != null) {
            marker.setIcon(badge);
            // With a badge icon the marker anchors at the icon's centre instead of its bottom
            // edge.
            marker.setAnchor(Marker.ANCHOR_CENTER, 0.5f);
        }
        marker.setOnMarkerClickListener((mk, map) -> {
            InfoWindow.closeAllInfoWindowsOn(map);
            // The tap opens the alert's detail screen instead of a bubble and is consumed.
            mAlertDetailFactory.setObjectId(alert.getObjectId());
            push(mAlertDetailFactory);
            return true;
        });
        mMap.getOverlays().add(marker);
        mDataOverlays.add(marker);
    }

    /**
     * Draws the background drawable as a 40 dp square with the icon fitted inside a 20% margin,
     * aspect ratio kept, and centred. Example at 480 dpi: size 120 px, pad 24, avail 72; a 24×48
     * icon scales by min(3, 1.5) = 1.5 to 36×72 at left 42, top 24. Returns null when detached,
     * when there is no problem info or when a drawable fails to load.
     */
    private Drawable buildAlertBadge(ProblemTypeInfo problemInfo) {
        Context ctx = getContext();
        if (ctx == null || problemInfo == null) return null;
        Drawable bg = ContextCompat.getDrawable(ctx, problemInfo.getBGDrawable());
        Drawable fg = ContextCompat.getDrawable(ctx, problemInfo.getImageRes());
        if (bg == null || fg == null) return null;
        int density = ctx.getResources().getDisplayMetrics().densityDpi;
        int size = 40 * density / 160;
        int pad = size / 5;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        bg.setBounds(0, 0, size, size);
        bg.draw(canvas);
        int avail = size - 2 * pad;
        // getIntrinsicWidth and getIntrinsicHeight return −1 for drawables without a size; the
        // clamp to 1 avoids dividing by zero or by a negative number.
        int iw = Math.max(fg.getIntrinsicWidth(), 1);
        int ih = Math.max(fg.getIntrinsicHeight(), 1);
        float scale = Math.min((float) avail / iw, (float) avail / ih);
        int w = Math.round(iw * scale), h = Math.round(ih * scale);
        int left = pad + (avail - w) / 2, top = pad + (avail - h) / 2;
        fg.setBounds(left, top, left + w, top + h);
        fg.draw(canvas);
        return new BitmapDrawable(ctx.getResources(), bitmap);
    }

    private void togglePatrol(View ignored) {
        XUser user = XUser.reqCurrentUser();
        mPatrolOn = !mPatrolOn;
        // The user is saved on the executor only when the new state differs from the stored one.
        if (mPatrolOn != user.getPatrolMode()) {
            user.put("patrolMode", mPatrolOn);
            ThreadUtil.onExec(user::save);
        }
        Toast.makeText(getContext(),
                getString(R.string.patrol_mode) + (mPatrolOn ? " enabled" : " disabled"),
                Toast.LENGTH_SHORT).show();
        updatePatrolFab();
        drawPatrolRing();
        mMap.invalidate();
    }

    private void updatePatrolFab() {
        if (mFabPatrol == null) return;
        // Accent tint means patrol is on; grey means off.
        int color = ContextCompat.getColor(requireContext(),
                mPatrolOn ? R.color.colorAccent : R.color.grey);
        mFabPatrol.getBackground().setTintList(ColorStateList.valueOf(color));
    }

    private void toggleRadiusMode(View ignored) {
        mRadiusMode = MODE_ALL.equals(mRadiusMode) ? MODE_SELECTED : MODE_ALL;
        // apply() writes the preference asynchronously; the redraw uses the cached lists, so no
        // query runs.
        BaseApp.req().getAppPrefs().edit().putString(PREF_RADIUS_MODE, mRadiusMode).apply();
        Toast.makeText(getContext(),
                getString(MODE_ALL.equals(mRadiusMode)
                        ? R.string.radius_mode_all : R.string.radius_mode_selected),
                Toast.LENGTH_SHORT).show();
        updateRadiusFab();
        redrawData();
    }

    private void updateRadiusFab() {
        if (mFabRadiusMode == null) return;
        int color = ContextCompat.getColor(requireContext(),
                MODE_ALL.equals(mRadiusMode) ? R.color.colorAccent : R.color.grey);
        mFabRadiusMode.getBackground().setTintList(ColorStateList.valueOf(color));
    }

    // Map background tap: clear the selected cell and redraw if only its ring is shown.
    private void deselectCell() {
        if (mSelectedCellId == null) return;
        mSelectedCellId = null;
        // Posting defers the redraw until the current tap has finished going through the overlays,
        // instead of replacing them while they still handle it.
        if (MODE_SELECTED.equals(mRadiusMode)) mMap.post(this::redrawData);
    }

    private void redrawData() {
        // Needs a first completed draw; bubbles are closed because their markers are about to be
        // replaced.
        if (!ownsMap(mMap) || mLastCells == null) return;
        InfoWindow.closeAllInfoWindowsOn(mMap);
        drawOverlays(mLastCells, mLastAlerts);
    }

    private boolean showRingFor(XPublicCell cell) {
        // In all mode every cell gets its ring; in selected mode only the cell whose id matches
        // the selection does, so none have one when nothing is selected.
        if (MODE_ALL.equals(mRadiusMode)) return true;
        return cell.getObjectId() != null && cell.getObjectId().equals(mSelectedCellId);
    }

    // The patrol circle is only center + radius; draw it from the overlay's own live fix, falling
    // back to the LocationService cache.
    private void drawPatrolRing() {
        if (!ownsMap(mMap)) { android.util.Log.i("Cell411", "patrolRing: no map"); return; }
        // Removing the old ring from both lists first keeps at most one patrol ring on the map,
        // however often fixes arrive.
        if (mPatrolRing != null) {
            mMap.getOverlays().remove(mPatrolRing);
            mDataOverlays.remove(mPatrolRing);
            mPatrolRing = null;
        }
        if (!mPatrolOn) { android.util.Log.i("Cell411", "patrolRing: off"); return; }
        GeoPoint center = mMyLocation != null ? mMyLocation.getMyLocation() : null;
        String src = "overlay";
        if (center == null) {
            ParseGeoPoint me = BaseApp.req().getLocationService().getParseGeoPoint();
            if (me != null) { center = toGeo(me); src = "service"; }
        }
        if (center == null) { android.util.Log.i("Cell411", "patrolRing: no center"); return; }
        // The preference holds kilometres (default 50), so 50 becomes a 50,000 m circle.
        double km = BaseApp.req().getAppPrefs().getInt("patrolModeRadius", 50);
        Polygon ring = new Polygon(mMap);
        ring.setPoints(circle(center, km * 1000.0, 72));
        ring.setStrokeWidth(5.0f);
        ring.setStrokeColor(ContextCompat.getColor(mMap.getContext(), R.color.colorAccent));
        ring.setFillColor(Color.argb(44, 0x5C, 0xC2, 0xA1));
        ring.setOnClickListener((p, map, at) -> false);
        mMap.getOverlays().add(ring);
        mDataOverlays.add(ring);
        mPatrolRing = ring;
        android.util.Log.i("Cell411", "patrolRing: DREW src=" + src + " center=" + center + " km=" + km + " zoom=" + mMap.getZoomLevel() + " overlays=" + mMap.getOverlays().size());
    }

    /**
     * Flat-earth approximation: 111,320 m per degree of latitude, scaled by cos(latitude) for
     * longitude. Points run from due east counterclockwise, and the first point is not repeated at
     * the end. Example: a 1,000 m radius at latitude 60° gives about 55,660 m per degree of
     * longitude, so the ring reaches ±0.0180° in longitude and ±0.0090° in latitude.
     */
    private static List<GeoPoint> circle(GeoPoint center, double radiusMeters, int segments) {
        List<GeoPoint> pts = new ArrayList<>(segments + 1);
        double metersPerLat = 111_320.0;
        double metersPerLon = 111_320.0 * Math.cos(Math.toRadians(center.getLatitude()));
        if (metersPerLon < 1.0) metersPerLon = 1.0;
        for (int i = 0; i < segments; i++) {
            double a = 2.0 * Math.PI * i / segments;
            double lat = center.getLatitude() + (radiusMeters * Math.sin(a)) / metersPerLat;
            double lon = center.getLongitude() + (radiusMeters * Math.cos(a)) / metersPerLon;
            pts.add(new GeoPoint(lat, lon));
        }
        return pts;
    }

    private static GeoPoint toGeo(ParseGeoPoint pt) {
        return new GeoPoint(pt.getLatitude(), pt.getLongitude());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fixes are observed only while resumed, and a fresh load runs on every resume so data
        // changed elsewhere appears without waiting for the relation to notify.
        if (mMap != null) { mMap.onResume(); observeFixes(); }
        if (mMyLocation != null) mMyLocation.enableMyLocation();
        if (mMap != null) { MapView map = mMap; ThreadUtil.onExec(() -> loadOverlays(map)); }
    }

    @Override
    public void onPause() {
        // The fix observer is removed before the map pauses, so no ring redraw runs against a
        // paused map.
        stopObservingFixes();
        if (mMyLocation != null) mMyLocation.disableMyLocation();
        if (mMap != null) mMap.onPause();
        super.onPause();
    }
}
