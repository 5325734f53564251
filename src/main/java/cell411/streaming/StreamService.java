/*
 * Holds one provider preset as built by StreamServices.parse: display name, common flag,
 * alternative names, help links, ingest servers, recommended encoder settings and supported
 * codecs. Each constructor wraps the lists it receives in unmodifiable views. StreamService turns
 * null altNames and codecs into empty lists, while EncoderProfile keeps null to mean the preset
 * omitted them. Numbers are boxed Integers so a value missing from the JSON stays null instead of
 * becoming 0.
 */
package cell411.streaming;

import java.util.Collections;
import java.util.List;

/**
 * One streaming provider's ingest preset, as parsed by
 * {@link StreamServices#parse}. Nested records are plain immutable holders.
 */
public final class StreamService {
    public final String name;
    /**
     * When true, StreamServices.common includes this preset.
     */
    public final boolean common;
    /**
     * Never null; StreamServices.search checks these after the name.
     */
    public final List<String> altNames;
    public final String streamKeyLink;
    public final String moreInfoLink;
    public final List<IngestServer> servers;
    /**
     * Null when the preset has no recommended object.
     */
    public final EncoderProfile recommended;
    public final List<String> supportedVideoCodecs;

    public StreamService(String name, boolean common, List<String> altNames,
                         String streamKeyLink, String moreInfoLink,
                         List<IngestServer> servers, EncoderProfile recommended,
                         List<String> supportedVideoCodecs) {
        this.name = name;
        this.common = common;
        this.altNames = altNames == null ? Collections.<String>emptyList() : Collections.unmodifiableList(altNames);
        this.streamKeyLink = streamKeyLink;
        this.moreInfoLink = moreInfoLink;
        // Unlike the other lists, servers must not be null, since Collections.unmodifiableList
        // throws NullPointerException on null; parse always passes at least one RTMP or RTMPS
        // server.
        this.servers = Collections.unmodifiableList(servers);
        this.recommended = recommended;
        this.supportedVideoCodecs = supportedVideoCodecs == null
                ? Collections.<String>emptyList()
                : Collections.unmodifiableList(supportedVideoCodecs);
    }

    public static final class IngestServer {
        public final String name;
        public final String url;

        public IngestServer(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }

    /** A preset's `recommended` encoder settings. */
    public static final class EncoderProfile {
        /**
         * Each Integer field is null when the preset omits the key, so callers must check before
         * unboxing.
         */
        public final Integer keyint;
        public final Integer maxVideoBitrateKbps;
        public final Integer maxAudioBitrateKbps;
        public final String profile;
        public final Integer maxFps;
        public final List<String> supportedResolutions;
        public final List<BitrateCap> bitrateMatrix;

        public EncoderProfile(Integer keyint,
                              Integer maxVideoBitrateKbps,
                              Integer maxAudioBitrateKbps,
                              String profile,
                              Integer maxFps,
                              List<String> supportedResolutions,
                              List<BitrateCap> bitrateMatrix) {
            this.keyint = keyint;
            this.maxVideoBitrateKbps = maxVideoBitrateKbps;
            this.maxAudioBitrateKbps = maxAudioBitrateKbps;
            this.profile = profile;
            this.maxFps = maxFps;
            // parse passes null for a missing resolutions array but an empty list for an empty
            // one, while an empty bitrate matrix also arrives as null.
            this.supportedResolutions = supportedResolutions == null ? null : Collections.unmodifiableList(supportedResolutions);
            this.bitrateMatrix = bitrateMatrix != null ? Collections.unmodifiableList(bitrateMatrix) : null;
        }
    }

    /** One explicit per-resolution bitrate cap from `recommended.bitrateMatrix`. */
    public static final class BitrateCap {
        public final String res;           // e.g. "1920x1080"
        /**
         * fps and maxBitrateKbps are null when the matrix entry omits them.
         */
        public final Integer fps;
        public final Integer maxBitrateKbps;

        public BitrateCap(String res, Integer fps, Integer maxBitrateKbps) {
            this.res = res;
            this.fps = fps;
            this.maxBitrateKbps = maxBitrateKbps;
        }
    }
}
