/*
 * Answers a request by asking each response provider, in list order, about the request path with
 * its leading slash stripped, and returns the first real answer. A provider that returns the
 * sentinel or throws is skipped, and its failure is logged. When no provider answers, requests
 * whose Accept header lists HTML get the web app index, and all others get 404.
 */
package com.garnolor.lib.plugin.webprovider.web;

import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;
import com.garnolor.lib.plugin.webprovider.util.StringUtils;
import com.garnolor.lib.plugin.webprovider.web.response.WebAppResponseProvider;

import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class RequestHandler {

    private final WebAppResponseProvider indexResponseProvider;
    private final List<ResponseProvider> responseProviders;

    private static final SemanticLogger log = SemanticLoggerFactory.getLogger(RequestHandler.class);

    public ResponseEntity handle(HttpServletRequest httpRequest) {
        String path = StringUtils.stripLeadingSlash(httpRequest.getRequestURI());

        // findFirst on the lazy stream stops calling providers as soon as one has answered, so
        // later providers are not consulted.
        return responseProviders.stream()
                .map(provider -> provideResponse(provider, path))
                .filter(Objects::nonNull)
                .findFirst()
                .orElseGet(() -> {
                    if (acceptsHtml(httpRequest)) {
                        log.messageId("webAppIndexFallback")
                                .param("path", path)
                                .debug();
                        return indexResponseProvider.serveIndex();
                    } else {
                        return ResponseEntity.notFound().build();
                    }
                });
    }

    private ResponseEntity provideResponse(ResponseProvider provider, String path) {
        try {
            // The sentinel is compared by identity, so only the NO_PROVIDED_RESPONSE instance
            // itself means no answer; a provider returning its own 418 response still wins.
            ResponseEntity response = provider.provideResponse(path);
            // we need something that couldn't be a valid response
            return response == ResponseProvider.NO_PROVIDED_RESPONSE ? null : response;
        } catch (Exception e) {
            log.actionId("provideResponse").failure()
                    .param("provider", provider.getClass())
                    .param("reason", "Failed to provide a response.")
                    .throwable(e)
                    .error();
            // Returning null lets the filter in handle treat a failing provider the same as one
            // with no answer.
            return null;
        }
    }

    private boolean acceptsHtml(HttpServletRequest httpRequest) {
        ServletServerHttpRequest serverHttpRequest = new ServletServerHttpRequest(httpRequest);
        List<MediaType> accept = serverHttpRequest.getHeaders().getAccept();
        return accept.contains(MediaType.TEXT_HTML) || accept.contains(MediaType.APPLICATION_XHTML_XML);
    }
}
