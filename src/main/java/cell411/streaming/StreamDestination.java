package cell411.streaming;

import java.util.Locale;

/**
 * Immutable RTMP(S) ingest destination: provider + ingest base URL + stream
 * key, with optional per-destination options. The ingest URL is used exactly
 * as given, never rewritten.
 *
 * <p>{@link StreamDestinationStore} persists it in encrypted storage.
 */
public final class StreamDestination {

    /** User-typed provider display name, e.g. {@code "Twitch"} or {@code "My OBS"}. */
    public final String providerName;

    /** e.g. {@code "rtmp://ingest.example.com/live"} or {@code "rtmps://..."}. */
    public final String ingestUrl;

    public final String streamKey;

    /** Optional, not every platform has these. */
    public final String username;
    public final String password;

    /** Optional watch URL. */
    public final String watchUrl;

    /** Whether a local copy should also be kept. */
    public final boolean saveLocalCopy;

    /** @throws IllegalArgumentException if {@code ingestUrl}/{@code streamKey}
     *   is missing or {@code ingestUrl} isn't an {@code rtmp://}/{@code rtmps://} URL. */
    public StreamDestination(String providerName, String ingestUrl, String streamKey,
                             String username, String password, String watchUrl, boolean saveLocalCopy) {
        this.providerName = providerName;
        this.ingestUrl = ingestUrl;
        this.streamKey = streamKey;
        this.username = username;
        this.password = password;
        this.watchUrl = watchUrl;
        this.saveLocalCopy = saveLocalCopy;
        // Runs only after every field is assigned, because validate() reads the instance fields.
        String err = validate();
        if (err != null) throw new IllegalArgumentException(err);
    }

    /** @return null if valid, otherwise a human-readable reason. */
    public String validate() {
        // Checks only the URL and key, so a destination with a null or blank provider can still be
        // constructed.
        return check(ingestUrl, streamKey);
    }

    private static String check(String ingestUrl, String streamKey) {
        if (ingestUrl == null || ingestUrl.trim().isEmpty()) return "ingest URL is required";
        // The scheme check is case-insensitive and ignores surrounding whitespace. The stored
        // ingestUrl keeps both, and pushUrl() trims it again.
        String u = ingestUrl.trim().toLowerCase(Locale.ROOT);
        if (!u.startsWith("rtmp://") && !u.startsWith("rtmps://")) {
            return "ingest URL must start with rtmp:// or rtmps://";
        }
        if (streamKey == null || streamKey.trim().isEmpty()) return "stream key is required";
        return null;
    }

    /** Convenience for form validation before constructing the object. */
    public static String validate(String providerName, String ingestUrl, String streamKey) {
        // Stricter than the constructor because it also requires a provider.
        // StreamDestinationStore.load() uses this overload, so a destination saved without a
        // provider reads back as null.
        if (providerName == null || providerName.trim().isEmpty()) return "provider is required";
        return check(ingestUrl, streamKey);
    }

    /**
     * The full RTMP push target: ingest base URL with the stream key appended
     * as the final path segment, e.g. {@code rtmp://host/live/<key>}.
     * Trailing slashes on the base are collapsed so the user's own input never
     * produces a doubled {@code /}.
     */
    public String pushUrl() {
        String base = ingestUrl.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + "/" + streamKey.trim();
    }

    /**
     * {@link #pushUrl()} with the stream key replaced by {@code <key>} —
     * only the URL shape/host/app (none of which are secrets) survive, so
     * this is what gets logged/shown, never the real key.
     */
    public String redactedPushUrl() {
        // Trimmed and slash-stripped exactly like pushUrl(), so both URLs share the same base.
        String base = ingestUrl.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + "/<key>";
    }

    /** Redacted: never prints the real stream key or password. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("StreamDestination{provider=").append(providerName);
        sb.append(", url=").append(redactedPushUrl());
        sb.append(", key=<redacted>");
        sb.append(", username=").append(username == null || username.isEmpty() ? "<none>" : username);
        sb.append(", password=").append(password == null || password.isEmpty() ? "<none>" : "<redacted>");
        sb.append(", watchUrl=").append(watchUrl != null ? watchUrl : "<none>");
        sb.append(", saveLocalCopy=").append(saveLocalCopy);
        sb.append("}");
        return sb.toString();
    }
}
