/*
 * Parses a JSON catalog of provider presets into immutable StreamService objects and answers
 * lookups over it. parse reads the root "services" array and hands each entry to fromJson, which
 * validates servers and uses profile and strings for the optional parts. Any JSONException,
 * including a rejected preset, escapes parse, so one bad preset fails the whole catalog. After
 * parsing, the list is fixed in catalog order, and all, common, find and search only read it.
 */
package cell411.streaming;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed catalog of streaming service ingest presets (public ingest data,
 * no key material).
 */
public final class StreamServices {

    /**
     * Set to 0 when the root omits "formatVersion".
     */
    public final int formatVersion;
    private final List<StreamService> services;

    private StreamServices(int formatVersion, List<StreamService> services) {
        this.formatVersion = formatVersion;
        this.services = Collections.unmodifiableList(services);
    }

    /**
     * @throws JSONException if {@code json} has a wrong/missing structure or
     *   a preset has a non-RTMP server or no servers at all.
     */
    public static StreamServices parse(String json) throws JSONException {
        // Throws JSONException on malformed text or when "services" is missing or not an array.
        JSONObject root = new JSONObject(json);
        JSONArray arr = root.getJSONArray("services");
        List<StreamService> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            // getJSONObject throws if an element is not an object.
            out.add(fromJson(arr.getJSONObject(i)));
        }
        return new StreamServices(root.optInt("formatVersion", 0), out);
    }

    private static StreamService fromJson(JSONObject o) throws JSONException {
        JSONArray serversJson = o.getJSONArray("servers");
        List<StreamService.IngestServer> servers = new ArrayList<>();
        for (int i = 0; i < serversJson.length(); i++) {
            JSONObject s = serversJson.getJSONObject(i);
            String url = s.getString("url");
            if (!url.regionMatches(true, 0, "rtmp:", 0, 5)
                    && !url.regionMatches(true, 0, "rtmps:", 0, 6)) {
                throw new JSONException("non-RTMP server url in preset " + o.getString("name"));
            }
            // A server without a name is labelled "Default".
            servers.add(new StreamService.IngestServer(s.optString("name", "Default"), url));
        }
        // An empty servers array is rejected the same way as a bad URL.
        if (servers.isEmpty()) {
            throw new JSONException("preset without RTMP servers: " + o.getString("name"));
        }

        List<String> altNames = strings(o.optJSONArray("altNames"));
        List<String> codecs = strings(o.optJSONArray("supportedVideoCodecs"));

        // getString makes "name" required; the optString calls with a null fallback leave absent
        // links null.
        return new StreamService(
                o.getString("name"),
                o.optBoolean("common", false),
                altNames,
                o.optString("streamKeyLink", null),
                o.optString("moreInfoLink", null),
                servers,
                profile(o.optJSONObject("recommended")),
                codecs
        );
    }

    private static StreamService.EncoderProfile profile(JSONObject r)
            throws JSONException {
        // A preset without a recommended object gets a null profile.
        if (r == null) return null;
        List<String> resolutions = strings(r.optJSONArray("supportedResolutions"));
        List<StreamService.BitrateCap> matrix = new ArrayList<>();
        JSONArray m = r.optJSONArray("bitrateMatrix");
        if (m != null) {
            for (int i = 0; i < m.length(); i++) {
                // Entries that are not objects are skipped silently, unlike malformed servers,
                // which throw.
                JSONObject b = m.optJSONObject(i);
                if (b == null) continue;
                matrix.add(new StreamService.BitrateCap(
                        b.optString("res", null),
                        b.has("fps") ? b.getInt("fps") : null,
                        b.has("maxBitrateKbps") ? b.getInt("maxBitrateKbps") : null
                ));
            }
        }
        // For each field, has() decides absence, giving null, but a present value that cannot be
        // read as an int throws JSONException.
        return new StreamService.EncoderProfile(
                r.has("keyint") ? r.getInt("keyint") : null,
                r.has("maxVideoBitrateKbps") ? r.getInt("maxVideoBitrateKbps") : null,
                r.has("maxAudioBitrateKbps") ? r.getInt("maxAudioBitrateKbps") : null,
                r.optString("profile", null),
                r.has("maxFps") ? r.getInt("maxFps") : null,
                resolutions,
                matrix.isEmpty() ? null : matrix
        );
    }

    private static List<String> strings(JSONArray a)
            throws JSONException {
        // A missing array gives null, which StreamService turns into an empty list for altNames
        // and codecs.
        if (a == null) return null;
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        return out;
    }

    public List<StreamService> all() {
        // Returns the unmodifiable list itself, so callers cannot change the catalog.
        return services;
    }

    public List<StreamService> common() {
        // Builds a new list on each call, keeping catalog order.
        List<StreamService> out = new ArrayList<>();
        for (StreamService s : services) if (s.common) out.add(s);
        return out;
    }

    public StreamService find(String name) {
        if (name == null) return null;
        // Exact, case-sensitive match on name only; altNames are ignored and the first of any
        // duplicate names wins.
        for (StreamService s : services) if (s.name.equals(name)) return s;
        return null;
    }

    /** Case-insensitive substring search across {@link StreamService#name} and
     * {@link StreamService#altNames}. */
    public List<StreamService> search(String query) {
        List<StreamService> out = new ArrayList<>();
        // A blank query returns an empty list, not the whole catalog.
        if (query == null || query.trim().isEmpty()) return out;
        // A query of " LIVE " becomes "live" and matches a name "Example Live" or any alt name
        // containing "live".
        String q = query.toLowerCase(Locale.ROOT).trim();
        for (StreamService s : services) {
            if (s.name.toLowerCase(Locale.ROOT).contains(q)) {
                out.add(s);
                // continue here and break below add each service at most once, even when its name
                // and several alt names all match.
                continue;
            }
            for (String alt : s.altNames) {
                if (alt.toLowerCase(Locale.ROOT).contains(q)) {
                    out.add(s);
                    break;
                }
            }
        }
        return out;
    }
}
