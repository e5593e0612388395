/*
 * Sets up the logging context from the request's correlation and properties headers. It exposes
 * the resulting correlation id as a request attribute and a response header, runs the rest of the
 * chain, and clears the context in every case.
 */
package com.garnolor.lib.logging.spring.filter;

import com.garnolor.lib.logging.context.LoggingContext;
import com.garnolor.lib.logging.context.LoggingContextSerialization;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.NoArgsConstructor;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Filter preparing context for every http request.
 */
@Order(Ordered.HIGHEST_PRECEDENCE)
@NoArgsConstructor
public class LoggingContextFilter extends OncePerRequestFilter {

    @Override
    public void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response, final FilterChain chain)
        throws IOException, ServletException {

        try {
            final String correlationId = LoggingContextSerialization.setupContext(
                () -> request.getHeader(LoggingContextSerialization.CORRELATION_ID_HEADER_NAME),
                () -> request.getHeader(LoggingContextSerialization.CONTEXT_PROPERTIES_HEADER_NAME)
            );

            // Lets later servlet code read the id without going through the logging context.
            request.setAttribute("correlationId", correlationId);
            // Set before the chain runs, so the header is in place before any downstream code
            // commits the response.
            response.setHeader(LoggingContextSerialization.CORRELATION_ID_HEADER_NAME, correlationId);

            chain.doFilter(request, response);
        } finally {
            // Cleared in finally so the pooled request thread does not keep this request's context
            // after an exception.
            LoggingContext.clear();
        }
    }
}
