/*
 * Builds a Content-Security-Policy response header from directives fixed at construction; only
 * connect-src depends on the trusted source list passed in. getHeader renders the stored
 * directives as they are, or renders a copy whose script-src also carries a token formatted from
 * the given script hash, so the stored map stays unchanged between calls.
 */
package com.garnolor.lib.plugin.webprovider.web.response.headers;

import com.garnolor.lib.plugin.webprovider.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.http.HttpHeaders;

public class ContentSecurityPolicyConfiguration {

    private static final String CONTENT_SECURITY_POLICY = "Content-Security-Policy";
    private static final String SELF = "'self'";

    /**
     * LinkedHashMap keeps insertion order, so the header lists directives in the same order as the
     * constructor, from default-src through object-src.
     */
    private final Map<String, String> directives = new LinkedHashMap<>();

    public ContentSecurityPolicyConfiguration(List<String> webServerTrustedSources) {
        directives.put("default-src", SELF);
        directives.put("connect-src", SELF + " " + concatValidSources(webServerTrustedSources));
        directives.put("style-src", "'unsafe-inline'");
        directives.put("script-src", SELF);
        directives.put("img-src", SELF + " data:");
        directives.put("base-uri", SELF);
        directives.put("font-src", SELF);
        directives.put("frame-src", SELF);
        directives.put("manifest-src", SELF);
        directives.put("worker-src", SELF);
        directives.put("object-src", SELF);
    }

    public HttpHeaders getHeader(@Nullable String initScriptHash) {
        if (initScriptHash == null) {
            return getHeader(this.directives);
        } else {
            // Copying first means a per-request hash never builds up in the shared map across
            // calls.
            Map<String, String> directives = new LinkedHashMap<>(this.directives);
            // merge appends to the existing value, joined by a space, so script-src becomes 'self'
            // followed by the formatted hash token.
            directives.merge("script-src", StringUtils.formatHashAsCspToken(initScriptHash), (a, b) -> a + " " + b);
            return getHeader(directives);
        }
    }

    private HttpHeaders getHeader(Map<String, String> directives){
        HttpHeaders httpHeaders = new HttpHeaders();
        // Each entry becomes "name value" and entries are joined with "; ", for example
        // "default-src 'self'; connect-src 'self' ...".
        String headerValue = directives.entrySet().stream().map(directive -> directive.getKey() + " " + directive.getValue()).collect(Collectors.joining("; "));
        httpHeaders.add(CONTENT_SECURITY_POLICY, headerValue);
        return httpHeaders;
    }

    private String concatValidSources(List<String> trustedSources) {
        // Sources for which parseValidUri yields an empty Optional are dropped. The rest pass
        // through stripPathFromUri, and results that come out equal appear only once.
        return trustedSources.stream().map(StringUtils::parseValidUri).flatMap(Optional::stream).map(StringUtils::stripPathFromUri).distinct().collect(Collectors.joining(" "));
    }
}
