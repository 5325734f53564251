/*
 * Decides whether a geographic point lies inside an entity's declared coverage. covers tries the
 * tests in order: a polygon test for "area" with at least three bound points, then a metre radius
 * for "circle" or "area", then a fixed mile radius around the centre. pointInPolygon does the
 * polygon test and can also be called alone.
 */
package cell411.model;

import com.parse.model.ParseGeoPoint;

import java.util.List;

public final class CoverageLogic {
    /** Default radius (miles) for entities that do not declare custom coverage. */
    public static final double LEGACY_RADIUS_MILES = 50.0;

    public static final String CIRCLE = "circle";
    public static final String AREA = "area";

    private CoverageLogic() {}

    /**
     * True if {@code where} is inside the declared coverage region,
     * or, if no region is declared, within {@link #LEGACY_RADIUS_MILES} of center.
     */
    public static boolean covers(String coverage,
                                  ParseGeoPoint center,
                                  Double radiusMeters,
                                  List<ParseGeoPoint> bounds,
                                  ParseGeoPoint where) {
        if (where == null) return false;
        boolean area = AREA.equals(coverage);
        // An "area" with fewer than three bound points cannot form a polygon, so it falls through
        // to the radius test below.
        if (area && bounds != null && bounds.size() >= 3) {
            return pointInPolygon(where, bounds);
        }
        if (CIRCLE.equals(coverage) || area) {
            if (center != null && radiusMeters != null && radiusMeters > 0) {
                // Kilometres are turned into metres and the edge counts as inside; a point 1.2 km
                // away with radiusMeters 1200 is covered.
                return center.distanceInKilometersTo(where) * 1000 <= radiusMeters;
            }
        }
        // Reached when no region is declared or its radius is missing or not positive; "circle"
        // with radius 0 uses the 50-mile rule.
        if (center == null) return false;
        return center.distanceInMilesTo(where) < LEGACY_RADIUS_MILES;
    }

    /** Ray-casting point-in-polygon test using longitude as X. */
    public static boolean pointInPolygon(ParseGeoPoint p, List<ParseGeoPoint> ring) {
        if (p == null || ring == null || ring.size() < 3) return false;
        double x = p.getLongitude(), y = p.getLatitude();
        boolean inside = false;
        // j trails i by one vertex and starts at the last one, so the closing edge is tested too;
        // the ring need not repeat its first point.
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            ParseGeoPoint pi = ring.get(i), pj = ring.get(j);
            double xi = pi.getLongitude(), yi = pi.getLatitude();
            double xj = pj.getLongitude(), yj = pj.getLatitude();
            // The edge must straddle the point's latitude, which also keeps yj - yi non-zero; each
            // crossing east of the point flips inside.
            if (((yi > y) != (yj > y))
                    && (x < (xj - xi) * (y - yi) / (yj - yi) + xi)) {
                inside = !inside;
            }
        }
        return inside;
    }
}
