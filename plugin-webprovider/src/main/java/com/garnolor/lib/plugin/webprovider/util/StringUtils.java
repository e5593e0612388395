package com.garnolor.lib.plugin.webprovider.util;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Optional;

import lombok.SneakyThrows;

/**
 * Provides static String related utility methods.
 */
public final class StringUtils {

    /**
     * Strips leading slash from given path.
     * @param path the path to strip
     * @return the path without first slash
     */
    public static String stripLeadingSlash(String path) {
        if (path == null) {
            return null;
        }
        // Only the first slash is removed, so "//a" becomes "/a"; null comes back as null.
        return path.replaceFirst("^/", "");
    }

    /**
     * Generates a hash of the supplied data.
     *
     * @param text data to be hashed
     * @return hashed data
     */
    @SneakyThrows
    public static String hash(String text) {
        // A null text throws NullPointerException. The result is the Base64 form of the 32-byte
        // digest: 44 characters, ending in one '=' pad.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] encodedHash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(encodedHash);
    }

    /**
     * Any input the URI constructor rejects gives empty instead of an exception, including null.
     */
    public static Optional<URI> parseValidUri(String uri) {
        try {
            return Optional.of(new URI(uri));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    public static String stripPathFromUri(URI uri) {
        // the raw path with the query and fragment: all that follows the authority in the URI string
        String path = uri.getRawPath()
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment());
        String urlString = uri.toString();
        return urlString.substring(0, urlString.length() - path.length());
    }

    /**
     * CSP hash sources must be single-quoted, so "abc=" becomes "'sha256-abc='".
     */
    public static String formatHashAsCspToken(String hash) {
        return String.format("'sha256-%s'", hash);
    }

    private StringUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
