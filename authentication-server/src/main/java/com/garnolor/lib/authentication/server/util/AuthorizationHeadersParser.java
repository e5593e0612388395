package com.garnolor.lib.authentication.server.util;

import com.garnolor.lib.authentication.server.AuthenticationScheme;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

import lombok.experimental.UtilityClass;

/**
 * Parses {@code Authorization} header values ({@code <Scheme> <value>}) into a map of scheme to value.
 * Unknown schemes are skipped; a scheme without a value maps to an empty string.
 */
@UtilityClass
public class AuthorizationHeadersParser {

    /**
     * @throws IllegalArgumentException when a header is blank or a scheme occurs twice
     */
    public Map<AuthenticationScheme, String> parse(Iterable<String> headers) {
        return parse(headers.iterator());
    }

    public Map<AuthenticationScheme, String> parse(Iterator<String> headers) {
        Map<AuthenticationScheme, String> result = new EnumMap<>(AuthenticationScheme.class);
        while (headers.hasNext()) {
            String header = headers.next();
            // A null or blank header fails the whole parse instead of being skipped.
            if (header == null || header.isBlank()) {
                throw new IllegalArgumentException("Empty Authorization header");
            }
            // Splits only at the first run of whitespace, so the value keeps its inner spaces: "
            // Basic  abc def" gives scheme "Basic" and value "abc def".
            String[] parts = header.trim().split("\\s+", 2);
            AuthenticationScheme scheme = AuthenticationScheme.forName(parts[0]);
            // put returns the previous value, so a second header with the same known scheme
            // throws. Unknown schemes are never stored, so they may repeat freely.
            if (scheme != null && result.put(scheme, parts.length > 1 ? parts[1] : "") != null) {
                throw new IllegalArgumentException("Duplicate Authorization header for scheme " + scheme.getName());
            }
        }
        return result;
    }
}
