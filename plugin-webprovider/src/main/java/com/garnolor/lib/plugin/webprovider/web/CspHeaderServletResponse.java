package com.garnolor.lib.plugin.webprovider.web;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Keeps a single Content-Security-Policy header: a policy set or added while one is present is merged into it,
 * directive by directive, as the union of their sources.
 */
public class CspHeaderServletResponse extends HttpServletResponseWrapper {

    private static final String CONTENT_SECURITY_POLICY = "Content-Security-Policy";

    public CspHeaderServletResponse(HttpServletResponse response) {
        super(response);
    }

    @Override
    public void setHeader(String name, String value) {
        // getHeader reads the wrapped response, so a policy set earlier in the chain, for example
        // by a filter, is kept and merged. A null value is passed through unmerged.
        super.setHeader(name, isCsp(name) ? merge(getHeader(CONTENT_SECURITY_POLICY), value) : value);
    }

    @Override
    public void addHeader(String name, String value) {
        if (isCsp(name)) {
            // Adding is turned into a merging set, so this wrapper never emits a second
            // Content-Security-Policy header.
            setHeader(name, value);
        } else {
            super.addHeader(name, value);
        }
    }

    private static boolean isCsp(String name) {
        return CONTENT_SECURITY_POLICY.equalsIgnoreCase(name);
    }

    /**
     * Directive names are lowercased and keep the order in which they first appear, and repeated
     * sources are dropped. For example, "default-src 'self'" merged with "script-src 'x';
     * default-src 'self' data:" gives "default-src 'self' data:; script-src 'x'".
     */
    private static String merge(String present, String value) {
        if (present == null || value == null) {
            return value;
        }
        Map<String, Set<String>> directives = new LinkedHashMap<>();
        for (String policy : List.of(present, value)) {
            for (String directive : policy.split(";")) {
                String[] tokens = directive.trim().split("\\s+");
                // Skips the empty segments produced by a trailing ";" or a blank policy.
                if (!tokens[0].isEmpty()) {
                    directives.computeIfAbsent(tokens[0].toLowerCase(), k -> new LinkedHashSet<>())
                        .addAll(List.of(tokens).subList(1, tokens.length));
                }
            }
        }
        return directives.entrySet().stream()
            .map(d -> d.getValue().isEmpty() ? d.getKey() : d.getKey() + " " + String.join(" ", d.getValue()))
            .collect(Collectors.joining("; "));
    }
}
