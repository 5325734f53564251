/*
 * Keeps the selected server endpoint and a "reset pending" flag in a small properties file,
 * written through AtomicFile so a failed write leaves the previous contents in place. select
 * stores a changed endpoint with the flag set. prepareBeforeStartup acts on that flag, or on a
 * missing file, by wiping the app's data, cache and external directories and then clearing the
 * flag. endpoint returns the stored address, or the built-in default, after normalizing it. Read
 * and wipe failures surface as IllegalStateException.
 */
package com.melnedor.cell411;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

public final class ServerConfiguration {
    private static final String FILE = "server-address.properties";

    private ServerConfiguration() {}

    /**
     * The file lives under the no-backup directory, which is outside the wipe list in
     * prepareBeforeStartup, so the selection survives the reset it triggers.
     */
    private static AtomicFile file(final Context context) {
        return new AtomicFile(
            new File(context.getNoBackupFilesDir(), FILE)
        );
    }

    private static Properties read(final Context context) throws IOException {
        final Properties result = new Properties();
        final var storage = file(context);

        // A missing file yields empty Properties, so callers fall back to their defaults.
        if (storage.getBaseFile().exists()) {
            try (var stream = storage.openRead()) {
                result.load(stream);
            }
        }
        return result;
    }

    private static void write(
            final Context context,
            final String endpoint,
            final boolean wipePending) throws IOException {
        final Properties values = new Properties();
        values.setProperty("endpoint", endpoint);
        values.setProperty("resetPending", Boolean.toString(wipePending));
        var storage = file(context);
        // Stays null if startWrite itself throws, so failWrite is only called on a stream that was
        // actually opened.
        FileOutputStream stream = null;
        try {
            stream = storage.startWrite();
            values.store(stream, "Cell411 server selection");
            storage.finishWrite(stream);
        } catch (IOException error) {
            if (stream != null) {
                // Discards the partial write and keeps the old file before the error is rethrown.
                storage.failWrite(stream);
            }
            throw error;
        }
    }

    /**
     * Both the stored value and the default pass through normalize, so results compare equal to
     * other normalized addresses.
     */
    public static String endpoint(final Context context) {
        try {
            return ServerAddress.normalize(
                read(context).getProperty(
                    "endpoint",
                    "https://app.server.example/parse/"
                )
            );
        } catch (IOException error) {
            throw new IllegalStateException("Cannot read server selection", error);
        }
    }

    public static boolean select(
            final Context context,
            final String endpoint
    ) throws IOException {
        final String normalized = ServerAddress.normalize(endpoint);
        // Returns false without writing when the normalized address is already selected, so no
        // reset is scheduled.
        if (normalized.equals(endpoint(context))) {
            return false;
        }
        write(context, normalized, true);
        return true;
    }

    public static void prepareBeforeStartup(final Context context) {
        try {
            final var values = read(context);
            // Skips the wipe only when an endpoint is stored and the flag is false; a first launch
            // with no file still wipes and then writes the default endpoint.
            if (values.containsKey("endpoint") &&
                    !Boolean.parseBoolean(values.getProperty("resetPending"))) {
                return;
            }
            final var endpoint = ServerAddress.normalize(
                values.getProperty("endpoint", "https://app.server.example/parse/")
            );
            // Keep the reset pending until the wipe has finished, so an interrupted wipe is retried.
            write(context, endpoint, true);
            final var directories = context.getDataDir().listFiles();
            if (directories == null) {
                throw new IOException("Cannot enumerate application storage");
            }
            for (final var directory : directories) {
                final var name = directory.getName();
                // Only these standard app directories and "app_" directories are removed; the
                // no_backup directory holding this file is kept.
                if (name.equals("files") || name.equals("cache") || name.equals("code_cache") ||
                        name.equals("databases") || name.equals("shared_prefs") ||
                        name.startsWith("app_")) {
                    delete(directory);
                }
            }
            for (final var directory : context.getExternalFilesDirs(null)) {
                if (directory != null) {
                    delete(directory);
                }
            }
            for (final var directory : context.getExternalCacheDirs()) {
                if (directory != null) {
                    delete(directory);
                }
            }
            // Clearing the flag last means any exception above leaves it set, so the next start
            // repeats the whole wipe.
            write(context, endpoint, false);
        } catch (IOException error) {
            throw new IllegalStateException(
                "Server reset failed; retry opening Cell411",
                error
            );
        }
    }

    private static void delete(final File path) throws IOException {
        // A symbolic link to a directory is not followed; only the link itself is deleted below.
        if (path.isDirectory() && !Files.isSymbolicLink(path.toPath())) {
            final File[] children = path.listFiles();
            if (children == null) {
                throw new IOException("Cannot enumerate " + path);
            }
            for (final File child : children) {
                delete(child);
            }
        }
        // The exists check keeps an already-missing path from counting as a failure.
        if (path.exists() && !path.delete()) {
            throw new IOException("Cannot remove " + path);
        }
    }
}
