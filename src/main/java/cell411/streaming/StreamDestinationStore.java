/*
 * Keeps one streaming destination in an encrypted preferences file, one entry per field. open
 * builds an AES256-GCM master key and the encrypted preferences; save writes every field in one
 * edit, load reads them back and rebuilds a StreamDestination, and clear wipes the file. save,
 * load and clear are synchronized on the store instance, and toString goes through load.
 */
package cell411.streaming;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Encrypted on-device storage for a single saved {@link StreamDestination},
 * backed by {@code androidx.security.crypto} with an AES256-GCM master key.
 */
public final class StreamDestinationStore {

    /**
     * FILE names the preferences file; the K_ names below are the entry keys, which open stores
     * encrypted too.
     */
    private static final String FILE = "cell411_stream_destination";
    private static final String K_PROVIDER = "provider";
    private static final String K_URL = "ingest_url";
    private static final String K_KEY = "stream_key";
    private static final String K_USER = "username";
    private static final String K_PASS = "password";
    private static final String K_WATCH = "watch_url";
    private static final String K_LOCAL = "save_local_copy";

    private final SharedPreferences prefs;

    private StreamDestinationStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Throws GeneralSecurityException or IOException if the master key or encrypted file cannot be
     * set up, so callers must handle failure before any load or save.
     */
    public static StreamDestinationStore open(Context context)
            throws GeneralSecurityException, IOException {
        MasterKey key = new MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();
        // Key names use deterministic AES256-SIV so the same name always finds the same entry;
        // values use AES256-GCM.
        SharedPreferences p = EncryptedSharedPreferences.create(
                context,
                FILE,
                key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );
        return new StreamDestinationStore(p);
    }

    public synchronized void save(StreamDestination d) {
        // apply commits asynchronously; a null optional field passed to putString removes that
        // entry, so load later reads it back as null.
        prefs.edit()
                .putString(K_PROVIDER, d.providerName)
                .putString(K_URL, d.ingestUrl)
                .putString(K_KEY, d.streamKey)
                .putString(K_USER, d.username)
                .putString(K_PASS, d.password)
                .putString(K_WATCH, d.watchUrl)
                .putBoolean(K_LOCAL, d.saveLocalCopy)
                .apply();
    }

    /** @return the stored destination, or {@code null} if none was saved (or it
     *   no longer validates, e.g. corrupted storage). */
    public synchronized StreamDestination load() {
        String provider = prefs.getString(K_PROVIDER, null);
        String url = prefs.getString(K_URL, null);
        String key = prefs.getString(K_KEY, null);
        // The constructor throws IllegalArgumentException on bad data, so checking first turns
        // missing or malformed stored fields, including a blank provider, into a null return.
        if (StreamDestination.validate(provider, url, key) != null) return null;
        // Absent optional entries come back null, and saveLocalCopy defaults to false.
        return new StreamDestination(
                provider,
                url,
                key,
                prefs.getString(K_USER, null),
                prefs.getString(K_PASS, null),
                prefs.getString(K_WATCH, null),
                prefs.getBoolean(K_LOCAL, false)
        );
    }

    public synchronized void clear() {
        // After clearing, the provider entry is gone, so load returns null.
        prefs.edit().clear().apply();
    }

    /** Redacted: relies on {@link StreamDestination#toString()}, which never prints the real stream key. */
    @Override
    public String toString() {
        // Reads the preferences on every call and takes the instance lock through load.
        StreamDestination d = load();
        return "StreamDestinationStore{" + (d == null ? "empty" : d.toString()) + "}";
    }
}
