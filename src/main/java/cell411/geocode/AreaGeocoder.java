package cell411.geocode;

import cell411.json.JSONArray;
import cell411.json.JSONObject;

import com.parse.model.ParseGeoPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches a search area from OpenStreetMap's Nominatim. When the place has a polygon boundary Nominatim
 * returns its outline as GeoJSON, so the search area is the place's real shape. Places with no polygon
 * fall back to a circle built from the result's bounding box.
 */
public class AreaGeocoder {

    /** Polygon is decimated to at most this many vertices. */
    static final int MAX_RING_POINTS = 1500;

    static final String ENDPOINT = "https://nominatim.openstreetmap.org/search";
    /**
     * Nominatim's usage policy asks for an identifying User-Agent, so this is sent on every
     * request.
     */
    static final String USER_AGENT = "Cell411-Android/1.0 (https://areasearch.example)";

    /** One geocoding hit. {@code ring} is null for results that have no boundary polygon. */
    public static class Result {
        public final String label;
        public final String fullName;
        public final String kind;
        public final ParseGeoPoint center;
        public final List<ParseGeoPoint> ring;
        /** Metres: the distance from the center to the farthest bounding-box corner. */
        public final double radiusMeters;

        Result(String label, String fullName, String kind, ParseGeoPoint center, List<ParseGeoPoint> ring, double radiusMeters) {
            this.label = label;
            this.fullName = fullName;
            this.kind = kind;
            this.center = center;
            this.ring = ring;
            this.radiusMeters = radiusMeters;
        }

        /** True when this result carries a real boundary polygon. */
        public boolean hasBoundary() {
            // Fewer than three vertices cannot enclose an area, so such a ring counts as no
            // boundary.
            return ring != null && ring.size() >= 3;
        }

        public String summary() {
            if (hasBoundary()) {
                return String.format(Locale.US, "%s (%s, boundary)", label, kind);
            }
            // Radius is rounded to whole kilometres with a floor of 1: 400 m shows "~1 km", 2600 m
            // shows "~3 km".
            return String.format(Locale.US, "%s (%s, ~%d km)", label, kind, Math.max((int) Math.round(radiusMeters / 1000.0), 1));
        }
    }

    /** Synchronously queries Nominatim. Never call on the main thread. */
    public static List<Result> search(String query) throws IOException {
        HttpUrl base = HttpUrl.parse(ENDPOINT);
        // HttpUrl.parse returns null rather than throwing when the string is not a valid URL.
        if (base == null) {
            throw new IOException("Bad geocoder endpoint");
        }
        // polygon_geojson=1 is what makes the "geojson" field appear in each entry; limit caps the
        // hits at 5.
        HttpUrl url = base.newBuilder()
                .addQueryParameter("q", query)
                .addQueryParameter("format", "jsonv2")
                .addQueryParameter("polygon_geojson", "1")
                .addQueryParameter("addressdetails", "0")
                .addQueryParameter("limit", "5")
                .build();

        Request req = new Request.Builder()
                .url(url)
                .header("User-Agent", USER_AGENT)
                .get()
                .build();

        // try-with-resources closes the response, and with it the body, on every path. A new
        // client is built per call.
        try (Response resp = new OkHttpClient().newCall(req).execute()) {
            if (!resp.isSuccessful()) {
                throw new IOException("Geocoder HTTP " + resp.code());
            }
            ResponseBody body = resp.body();
            // A missing body yields no results rather than an error.
            if (body == null) {
                return Collections.emptyList();
            }
            return parseResults(body.string());
        }
    }

    /** Parses a Nominatim jsonv2 array into Results. */
    public static List<Result> parseResults(String json) {
        // Unparseable JSON yields an empty list instead of throwing; a bad entry is skipped
        // without losing the rest.
        List<Result> out = new ArrayList<>();
        JSONArray arr;
        try {
            arr = new JSONArray(json);
        } catch (Exception e) {
            return out;
        }
        for (int i = 0; i < arr.length(); i++) {
            try {
                Result r = parseEntry(arr.optJSONObject(i));
                if (r != null) {
                    out.add(r);
                }
            } catch (Exception ignored) {
                // skip malformed entry
            }
        }
        return out;
    }

    private static Result parseEntry(JSONObject o) throws IOException {
        if (o == null) {
            return null;
        }
        // jsonv2 gives coordinates as strings; an entry with either one missing or non-numeric is
        // dropped.
        String latStr = o.optString("lat");
        String lonStr = o.optString("lon");
        if (latStr.isEmpty() || lonStr.isEmpty()) {
            return null;
        }
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(latStr);
            lon = Double.parseDouble(lonStr);
        } catch (NumberFormatException nfe) {
            return null;
        }
        ParseGeoPoint center = new ParseGeoPoint(lat, lon);

        String fullName = o.optString("display_name");
        if (fullName.isEmpty()) {
            return null;
        }
        // "Tampa, Hillsborough County, Florida, United States" -> "Tampa"
        String label = fullName.split(",")[0].trim();
        String kind = o.optString("type");
        if (kind.isEmpty()) {
            // Kind falls back to "class", then to "area" when neither field is present.
            kind = o.optString("class", "area");
        }

        List<ParseGeoPoint> ring = readRing(o.optJSONObject("geojson"));
        double radius = radiusFromBbox(o.optJSONArray("boundingbox"), center);
        return new Result(label, fullName, kind, center, ring, radius);
    }

    /**
     * Extracts the outer lat/lng ring for a GeoJSON Polygon or MultiPolygon. For a MultiPolygon the
     * largest sub-polygon by shoelace area is kept. Returns null if the place has no polygon.
     */
    static List<ParseGeoPoint> readRing(JSONObject geojson) {
        if (geojson == null) {
            return null;
        }
        String type = geojson.optString("type");
        JSONArray coords = geojson.optJSONArray("coordinates");
        if (coords == null) {
            return null;
        }
        List<ParseGeoPoint> ring = null;
        if ("Polygon".equals(type)) {
            ring = readOuterRing(coords.optJSONArray(0));
        } else if ("MultiPolygon".equals(type)) {
            // Starts below zero so the first readable part is kept even if its area is zero.
            double best = -1;
            for (int i = 0; i < coords.length(); i++) {
                JSONArray poly = coords.optJSONArray(i);
                if (poly == null) {
                    continue;
                }
                List<ParseGeoPoint> r = readOuterRing(poly.optJSONArray(0));
                if (r == null) {
                    continue;
                }
                double area = Math.abs(shoelace(r));
                if (area > best) {
                    best = area;
                    ring = r;
                }
            }
        } else {
            return null; // a Point / LineString geometry has no area
        }
        // A MultiPolygon whose parts all failed to read leaves ring null here.
        if (ring == null || ring.size() < 3) {
            return null;
        }
        return decimate(ring, MAX_RING_POINTS);
    }

    /** Reads the first (outer) ring of a Polygon part: an array of [lon, lat] pairs -> lat/lng ring. */
    private static List<ParseGeoPoint> readOuterRing(JSONArray ringCoords) {
        if (ringCoords == null) {
            return null;
        }
        List<ParseGeoPoint> ring = new ArrayList<>();
        for (int i = 0; i < ringCoords.length(); i++) {
            JSONArray pair = ringCoords.optJSONArray(i);
            if (pair == null || pair.length() < 2) {
                continue;
            }
            try {
                // Pairs are swapped into ParseGeoPoint's (lat, lon) order. Extra elements such as
                // altitude are ignored.
                double lon = pair.getDouble(0); // GeoJSON is [lon, lat]
                double lat = pair.getDouble(1);
                ring.add(new ParseGeoPoint(lat, lon));
            } catch (Exception ignored) {
                // skip bad vertex
            }
        }
        return ring;
    }

    /** Walks the ring with a fixed stride so it stays within {@code max} vertices. */
    static List<ParseGeoPoint> decimate(List<ParseGeoPoint> ring, int max) {
        if (ring.size() <= max) {
            return ring;
        }
        List<ParseGeoPoint> out = new ArrayList<>(max);
        // Example: 4000 vertices with max 1500 gives stride ceil(2.67) = 3, keeping indices 0, 3,
        // …, 3999, which is 1334 vertices.
        int stride = (int) Math.ceil(ring.size() / (double) max);
        for (int i = 0; i < ring.size(); i += stride) {
            out.add(ring.get(i));
        }
        // too few points left to form a polygon: fall back to the first max vertices
        if (out.size() < 3) {
            // subList returns a view backed by the input list, not a copy.
            return ring.subList(0, max);
        }
        return out;
    }

    /** Signed shoelace area (lng-as-x, lat-as-y) — only the magnitude matters here. */
    private static double shoelace(List<ParseGeoPoint> ring) {
        double sum = 0;
        // j trails i and starts at the last vertex, so the closing edge from last to first is
        // included.
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            sum += (ring.get(j).getLongitude() * ring.get(i).getLatitude())
                    - (ring.get(i).getLongitude() * ring.get(j).getLatitude());
        }
        // Units are squared degrees, fit only for comparing parts of the same place.
        return sum / 2d;
    }

    /**
     * Max distance (metres) from {@code center} to the four bbox corners — a conservative circumscribing
     * radius. Returns 0 when the bbox is missing or malformed.
     */
    static double radiusFromBbox(JSONArray bbox, ParseGeoPoint center) {
        // Nominatim orders the box as [minLat, maxLat, minLon, maxLon], each as a string.
        if (bbox == null || bbox.length() < 4) {
            return 0;
        }
        try {
            double minLat = Double.parseDouble(bbox.optString(0));
            double maxLat = Double.parseDouble(bbox.optString(1));
            double minLon = Double.parseDouble(bbox.optString(2));
            double maxLon = Double.parseDouble(bbox.optString(3));
            double max = 0;
            double[][] corners = {{minLat, minLon}, {minLat, maxLon}, {maxLat, minLon}, {maxLat, maxLon}};
            for (double[] c : corners) {
                ParseGeoPoint corner = new ParseGeoPoint(c[0], c[1]);
                max = Math.max(max, center.distanceInKilometersTo(corner));
            }
            // Example: a farthest corner 12.3 km away gives 12300 m.
            return max * 1000d; // km -> m
        } catch (Exception e) {
            return 0;
        }
    }
}
