/*
 * Logs HTTP requests, for those whose headers pass the allow and deny rules. When payload logging
 * is on, the first dispatch is wrapped in a ContentCachingRequestWrapper that keeps up to
 * maxPayloadLength body bytes. After the chain finishes, the filter logs request headers with
 * masked values, response headers, client info with duration, and the truncated payload. Each of
 * these goes through its own named logger. Settings are first set by the package-private setters.
 * They are reloaded from logback context properties named "logging.filter.<setting>" whenever
 * refreshLoggerContext sees the context's version value grow. All settings are instance fields
 * shared by every request.
 */
package com.garnolor.lib.logging.spring.filter;

import ch.qos.logback.classic.LoggerContext;

import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.ContentCachingRequestWrapper;
import org.springframework.web.util.WebUtils;

/**
 * Filter used to log payload
 */
public class HttpLoggingFilter extends OncePerRequestFilter {

    private static final String DEFAULT_MASKING_STRING = "*****";

    /**
     * Prefix for logback context properties, giving names such as "logging.filter.includePayload".
     */
    private static final String DEFAULT_LOGGER_CONTROLLER_PREFIX = "logging.filter" + '.';

    private static final String DEFAULT_AFTER_MESSAGE_PREFIX = "[";
    private static final String DEFAULT_AFTER_MESSAGE_SUFFIX = "]";

    /**
     * Used both as the cache limit of the request wrapper and as the truncation length of the
     * logged payload, counted in bytes.
     */
    private static final int DEFAULT_MAX_PAYLOAD_LENGTH = 50;

    /**
     * Separate logger names let the payload, request headers and response headers be enabled or
     * leveled independently, for example via "…HttpLoggingFilter.request.payload".
     */
    private static final SemanticLogger loggerRequestPayload = SemanticLoggerFactory
        .getLogger(HttpLoggingFilter.class.getName() + ".request.payload");
    private static final SemanticLogger loggerRequestHeader = SemanticLoggerFactory
        .getLogger(HttpLoggingFilter.class.getName() + ".request.headers");
    private static final SemanticLogger loggerResponseHeader = SemanticLoggerFactory
        .getLogger(HttpLoggingFilter.class.getName() + ".response.headers");

    private static final SemanticLogger logger = SemanticLoggerFactory
        .getLogger(HttpLoggingFilter.class);

    /**
     * Key/value pair used for allow/deny rules and header printing; equality covers both fields,
     * and toString renders "Accept:text/html".
     */
    @Getter
    @AllArgsConstructor
    @EqualsAndHashCode
    private static final class Header {

        private final String key;
        private final String value;

        @Override
        public String toString() {
            return key + ':' + value;
        }

    }

    /**
     * Non-empty allow list means only requests matching at least one entry are logged.
     */
    private List<Header> allowHeaderValues = new LinkedList<>();

    /**
     * Any request matching an entry here is not logged, even if it passes the allow list.
     */
    private List<Header> denyHeaderValues = new LinkedList<>();

    /**
     * Case-insensitive ordering makes contains ignore case, so configuring "authorization" also
     * masks "Authorization".
     */
    private Set<String> maskedHeaders = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private boolean includeQueryString = false;
    private boolean includeClientInfo = false;
    private boolean includeHeaders = true;
    private boolean includePayload = true;
    private int maxPayloadLength = DEFAULT_MAX_PAYLOAD_LENGTH;
    private String afterMessagePrefix = DEFAULT_AFTER_MESSAGE_PREFIX;
    private String afterMessageSuffix = DEFAULT_AFTER_MESSAGE_SUFFIX;
    private String maskingString = DEFAULT_MASKING_STRING;

    /**
     * Returning false makes the filter also run on async dispatches. Logging that was skipped
     * while async processing was open then happens on the final dispatch.
     */
    @Override
    protected boolean shouldNotFilterAsyncDispatch() {
        return false;
    }

    // logging context management
    private LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
    /**
     * Starts at 0 so the first call to loggerContextChanged reports a change and loads the
     * properties.
     */
    private long loggerContextVersion = 0;
    private String loggerControllerPrefix = DEFAULT_LOGGER_CONTROLLER_PREFIX;

    /**
     * Refreshes settings first, so a changed logback configuration takes effect for this very
     * request.
     */
    @Override
    protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response, final FilterChain filterChain)
            throws ServletException, IOException {

        // check logging context is created
        refreshLoggerContext();

        // On an async re-dispatch the request was already wrapped, if needed, during the first
        // dispatch.
        final boolean isFirstRequest = !isAsyncDispatch(request);
        HttpServletRequest currentRequest = request;
        // Start time is taken before the chain runs, and the duration is computed in finally, so
        // failed requests still get a duration.
        final long start = new Date().getTime();
        // Decided once from the original headers; the same decision governs both wrapping and
        // logging.
        final boolean shouldLog = shouldLog(currentRequest);

        // Skipping an already wrapped request avoids nesting a second cache around the first.
        if (shouldLog && includePayload && isFirstRequest && !(request instanceof ContentCachingRequestWrapper)) {
            // The wrapper caches only bytes the application actually reads, up to the limit, which
            // is why the payload can only be logged after the chain.
            currentRequest = new ContentCachingRequestWrapper(request, maxPayloadLength);
        }

        try {
            filterChain.doFilter(currentRequest, response);
        } finally {
            final long duration = new Date().getTime() - start;
            // While async processing is still open the response is incomplete, so logging is left
            // to the final async dispatch.
            if (shouldLog && !isAsyncStarted(currentRequest)) {
                afterRequest(currentRequest, getAfterMessage(currentRequest, response, duration));
            }
        }
    }

    private String getAfterMessage(final HttpServletRequest request, final HttpServletResponse response, final Long duration) {
        return createMessage(request, response, afterMessagePrefix, afterMessageSuffix, duration);
    }

    private String createMessage(
        final HttpServletRequest request,
        final HttpServletResponse response,
        final String prefix,
        final String suffix,
        final Long duration) {

        final StringBuilder msgHeader = new StringBuilder();
        final StringBuilder msgPayload = new StringBuilder();
        final StringBuilder msgResponseHeader = new StringBuilder();
        final StringBuilder msg = new StringBuilder();

        msgHeader.append(prefix);
        msgResponseHeader.append(prefix);
        msgPayload.append(prefix);
        msg.append(prefix);

        msg.append("uri=").append(request.getRequestURI());

        // The query string is added to the request-header message, not to the uri line.
        if (includeQueryString) {
            final String queryString = request.getQueryString();
            if (queryString != null) {
                msgHeader.append('?').append(queryString);
            }
        }

        // The client address goes to the request-info line, while session id and user go to the
        // header message. getSession(false) keeps logging from creating a session.
        if (includeClientInfo) {
            String client = request.getRemoteAddr();
            if (StringUtils.hasLength(client)) {
                msg.append(";client=").append(client);
            }
            HttpSession session = request.getSession(false);
            if (session != null) {
                msgHeader.append(";session=").append(session.getId());
            }
            String user = request.getRemoteUser();
            if (user != null) {
                msgHeader.append(";user=").append(user);
            }
        }

        if (includeHeaders) {
            msgHeader.append("request headers=").append(printNonmaskedHeaders(request));
            msgResponseHeader.append("response headers=").append(printResponseHeaders(response));
        }

        if (includePayload) {
            String payload = getMessagePayload(request);
            if (payload != null) {
                msgPayload.append("payload=").append(payload);
            }
        }

        // Duration always comes from getAfterMessage here, so the request-info line ends with
        // ";duration=<n> ms".
        if (duration != null) {
            msg.append(";duration=").append(duration).append(" ms");
        }
        msgHeader.append(suffix);
        msgResponseHeader.append(suffix);
        msgPayload.append(suffix);
        msg.append(suffix);

        if (includeHeaders) {
            loggerRequestHeader.messageId("http-request-header-log").param("headers", msgHeader::toString).info();
        }

        if (includeHeaders) {
            loggerResponseHeader.messageId("http-response-header-log").param("headers", msgResponseHeader::toString).info();
        }

        // The uri and duration line is only logged when client info is enabled, even though it is
        // always built.
        if (includeClientInfo) {
            logger.messageId("http-request-log").param("request-info", msg::toString).info();
        }

        if (includePayload) {
            loggerRequestPayload.messageId("http-request-payload-log").param("payload", msgPayload::toString).info();
        }

        return msgHeader.toString();
    }

    /**
     * Masked names get maskingString in place of their value and headers with a null value are
     * dropped. getHeader yields only the first value of a repeated header. Example: masked
     * "authorization" turns "Authorization: Bearer t" into "[Authorization:***** …]".
     */
    private String printNonmaskedHeaders(final HttpServletRequest request) {
        return Collections.list(request.getHeaderNames())
                .stream()
                .map(it -> new Header(it, maskedHeaders.contains(it) ? maskingString : request.getHeader(it)))
                .filter(it -> it.getValue() != null)
                .map(Header::toString)
                .collect(Collectors.joining(" ", "[", "]"));
    }

    /**
     * Response headers are printed unmasked, one first value per name, joined by spaces inside
     * brackets.
     */
    private String printResponseHeaders(final HttpServletResponse response) {

        return response
                .getHeaderNames()
                .stream()
                .map(it -> new Header(it, response.getHeader(it)))
                .map(Header::toString)
                .collect(Collectors.joining(" ", "[", "]"));
    }

    /**
     * getNativeRequest unwraps any layers to find the caching wrapper. Without one, or with an
     * empty cache, the result is null and no payload text is added. Example: 120 cached bytes and
     * a limit of 50 decode only the first 50 bytes with the request encoding.
     */
    private String getMessagePayload(final HttpServletRequest request) {
        final ContentCachingRequestWrapper wrapper =
                WebUtils.getNativeRequest(request, ContentCachingRequestWrapper.class);
        if (wrapper != null) {
            final byte[] buf = wrapper.getContentAsByteArray();
            if (buf.length > 0) {
                final int length = Math.min(buf.length, maxPayloadLength);
                try {
                    return new String(buf, 0, length, wrapper.getCharacterEncoding());
                } catch (final UnsupportedEncodingException ex) {
                    return "[unknown]";
                }
            }
        }
        return null;
    }

    /**
     * Example: allow "X-Debug=true" and deny "X-Env=prod". A request with X-Debug "true" and X-Env
     * "test" is logged; the same request with X-Env "prod" is not.
     */
    private boolean shouldLog(final HttpServletRequest request) {
        boolean shouldLog = true;
        if (!allowHeaderValues.isEmpty()) {
            shouldLog = isHeaderPresentInRequest(allowHeaderValues, request);
        }
        if (!denyHeaderValues.isEmpty()) {
            shouldLog = shouldLog && !isHeaderPresentInRequest(denyHeaderValues, request);
        }

        return shouldLog;
    }

    private boolean isHeaderPresentInRequest(final List<Header> headers, final HttpServletRequest request) {
        return headers.stream().anyMatch(it -> {
            final String header = request.getHeader(it.key);
            if (header != null) {
                // Substring match on the first header value, so rule value "true" also matches
                // "untrue" or "true,verbose".
                return header.contains(it.value);
            }

            return false;
        });
    }

    /**
     * Called after every logged request
     */
    private void afterRequest(final HttpServletRequest request, final String message) {
    }

    /**
     * Adds to the current set without clearing it, unlike setMaskedHeaders.
     */
    public void maskedHeaders(final String headersInString) {
        final String[] parsedHeaders = StringUtils.tokenizeToStringArray(headersInString, ",");

        maskedHeaders.addAll(Arrays.asList(parsedHeaders));
    }

    private void allowHeaderValues(final String allHeadersAndValues) {
        setHeadersFromString(allHeadersAndValues, allowHeaderValues::add);
    }

    private void denyHeaderValues(final String allHeadersAndValues) {
        setHeadersFromString(allHeadersAndValues, denyHeaderValues::add);
    }

    /**
     * Null or empty input leaves the list unchanged. Entries are split on commas, and malformed
     * entries are dropped after a warning.
     */
    private static void setHeadersFromString(final String allHeadersAndValues, final Consumer<Header> consumer) {
        if (allHeadersAndValues == null || allHeadersAndValues.length() <= 0) {
            return;
        }

        Stream.of(allHeadersAndValues.split(",")).map(HttpLoggingFilter::parseHeaderDefinition).filter(Optional::isPresent).map(Optional::get)
                .forEach(consumer);
    }

    private static Optional<Header> parseHeaderDefinition(final String headerDefinition) {
        // Exactly one "=" is required. "X-Env = test" gives key "X-Env" and value "test", while
        // "X-A=b=c" and "X-A" are both rejected.
        final String[] header = headerDefinition.split("=");
        if (header.length != 2) {
            logger.messageId("wrong definition of allowedHeader/denyHeader, please us name=value format")
                .param("header: ", headerDefinition).warn();

            return Optional.empty();
        }

        return Optional.of(new Header(header[0].trim(), header[1].trim()));
    }

    /**
     * The logback factory is fetched again on every request, and reloading happens only when the
     * version check reports a change. Absent flag properties keep the current values, and lists
     * are replaced only when their property is present. A non-numeric maxPayloadLength makes
     * Integer.valueOf throw out of the filter.
     */
    private void refreshLoggerContext() {
        context = (LoggerContext) LoggerFactory.getILoggerFactory();
        if (context == null) {
            return;
        }

        if (!loggerContextChanged(context)) {
            return;
        }

        // reload configuration from logger context properties
        loggerControllerPrefix = DEFAULT_LOGGER_CONTROLLER_PREFIX;
        includeHeaders = getProperty("includeHeaders").map(Boolean::valueOf).orElse(includeHeaders);
        includePayload = getProperty("includePayload").map(Boolean::valueOf).orElse(includePayload);
        maxPayloadLength = getProperty("maxPayloadLength").map(Integer::valueOf).orElse(maxPayloadLength);
        includeQueryString = getProperty("includeQueryString").map(Boolean::valueOf).orElse(includeQueryString);
        includeClientInfo = getProperty("includeClientInfo").map(Boolean::valueOf).orElse(includeClientInfo);

        // masked headers must come as <header1key>,<header2key>,<header3key>...
        getProperty("maskedHeaders").ifPresent(it -> {
            maskedHeaders.clear();
            maskedHeaders.addAll(Arrays.asList(StringUtils.tokenizeToStringArray(it, ",")));
        });

        // allow header list must come as <headerKey1>=<headerValue1>,<headerKey2>=<headerValue2>...
        getProperty("allowRequestHeaderList").ifPresent(it -> {
            allowHeaderValues.clear();

            setHeadersFromString(it, allowHeaderValues::add);
        });

        // block header list must come as <headerKey1>=<headerValue1>,<headerKey2>=<headerValue2>...
        getProperty("denyRequestHeaderList").ifPresent(it -> {
            denyHeaderValues.clear();

            setHeadersFromString(it, denyHeaderValues::add);
        });
    }

    /**
     * The version value is birth time plus status-message count. A new context or added status
     * entries raise it, and it is stored only when it grows. Example: stored B+5, now B+7, so
     * settings are reloaded.
     */
    private boolean loggerContextChanged(final LoggerContext context) {
        final long ageHash = context.getBirthTime() + context.getStatusManager().getCount();
        if (loggerContextVersion < ageHash) {
            loggerContextVersion = ageHash;

            return true;
        }

        return false;
    }

    /**
     * Looks up prefix plus name in the logback context properties; a missing property yields an
     * empty Optional.
     */
    private Optional<String> getProperty(final String propertyName) {
        return Optional.ofNullable(context.getProperty(loggerControllerPrefix + propertyName));
    }

    /**
     * Replaces rather than appends; null or empty input leaves the allow list empty, which
     * disables the allow check.
     */
    void setAllowHeaderValues(final String allHeaderValues) {
        allowHeaderValues.clear();
        setHeadersFromString(allHeaderValues, allowHeaderValues::add);
    }

    void setDenyHeaderValues(final String allHeaderValues) {
        denyHeaderValues.clear();
        setHeadersFromString(allHeaderValues, denyHeaderValues::add);
    }

    /**
     * Tokens are trimmed and empty ones dropped, so " authorization , cookie" masks two headers
     * and an empty string masks none.
     */
    void setMaskedHeaders(final String maskedHeaders) {
        this.maskedHeaders.clear();
        this.maskedHeaders.addAll(Arrays.asList(StringUtils.tokenizeToStringArray(maskedHeaders, ",")));
    }

    void setIncludeQueryString(final boolean includeQueryString) {
        this.includeQueryString = includeQueryString;
    }

    void setIncludeClientInfo(final boolean includeClientInfo) {
        this.includeClientInfo = includeClientInfo;
    }

    void setIncludeHeaders(final boolean includeHeaders) {
        this.includeHeaders = includeHeaders;
    }

    void setIncludePayload(final boolean includePayload) {
        this.includePayload = includePayload;
    }

    void setMaxPayloadLength(final int maxPayloadLength) {
        this.maxPayloadLength = maxPayloadLength;
    }
}
