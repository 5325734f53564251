/*
 * Checks a typed server address and rewrites it into one canonical form, throwing
 * IllegalArgumentException with a message for the user at the first check that fails.
 */
package com.melnedor.cell411;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Canonical form of a Parse server endpoint: http(s)://host[:port]/path/ in lower-case scheme and
 * host, without a default port, always ending in "/".
 */
public final class ServerAddress {
    private ServerAddress() {}

    /** Throws IllegalArgumentException with a message fit for the user. Idempotent. */
    public static String normalize(final String address) {
        String text = address == null ? "" : address.trim();
        if (text.isEmpty()) {
            throw new IllegalArgumentException("Enter the server address, e.g. https://app.server.example/parse/");
        }
        if (!text.contains("://")) {
            text = "https://" + text;
        }
        final URI uri;
        try {
            uri = new URI(text);
        } catch (URISyntaxException error) {
            throw new IllegalArgumentException("That is not a valid web address.");
        }
        final String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("https") && !scheme.equals("http")) {
            throw new IllegalArgumentException("The address must start with https:// or http://.");
        }
        if (uri.getHost() == null || uri.getHost().isEmpty()) {
            throw new IllegalArgumentException("The address needs a server name, e.g. app.server.example.");
        }
        if (uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("The address must not contain a user name, '?' or '#'.");
        }
        final int port = uri.getPort();
        final boolean defaultPort = port == -1 || (scheme.equals("https") ? port == 443 : port == 80);
        // Runs of slashes collapse, e.g. "//parse///" gives "/parse/", and an empty path becomes
        // "/"; percent escapes in the raw path are kept as typed.
        String path = uri.getRawPath() == null ? "" : uri.getRawPath().replaceAll("/{2,}", "/");
        if (!path.endsWith("/")) {
            path += "/";
        }
        return scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT) + (defaultPort ? "" : ":" + port) + path;
    }
}
