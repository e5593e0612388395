/*
 * Sets up the logging context for each gRPC server call from the incoming metadata and returns the
 * correlation id in the response headers. interceptCall reads the correlation id and serialized
 * properties once, then wraps two objects. The ServerCall wrapper copies the current context into
 * the response headers and clears the context when the call closes. The listener wrapper sets up
 * the context again before each callback and clears it afterwards. This lets callbacks on other
 * threads log with the same id. The captured correlation id and the request headers are shared by
 * both wrappers through the enclosing method's variables.
 */
package com.garnolor.lib.logging.spring.filter;

import com.garnolor.lib.logging.context.LoggingContext;
import com.garnolor.lib.logging.context.LoggingContextSerialization;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;

import io.grpc.ForwardingServerCall;
import io.grpc.ForwardingServerCallListener;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.util.Objects;

import lombok.NoArgsConstructor;

/**
 * Interceptor preparing context for every grpc call.
 */
@NoArgsConstructor
public class GrpcLoggingInterceptor implements ServerInterceptor {

    /**
     * Instance field rather than static; the non-static inner LoggingCall logs through it.
     */
    SemanticLogger logger = SemanticLoggerFactory.getLogger(GrpcLoggingInterceptor.class);

    /**
     * Used both to read the caller's id from the request metadata and to write the effective id
     * into the response headers.
     */
    protected static final Metadata.Key<String> CORRELATION_ID_HEADER =
        Metadata.Key.of("X-Correlation-Id", Metadata.ASCII_STRING_MARSHALLER);

    /**
     * Incoming value is handed to setupContext as-is; outgoing value comes from
     * LoggingContextSerialization.toHeaderValue.
     */
    protected static final Metadata.Key<String> CONTEXT_PROPERTIES_HEADER =
        Metadata.Key.of("X-Context-Properties", Metadata.ASCII_STRING_MARSHALLER);

    /**
     * Context set up here stays current on this thread while next.startCall runs. It is cleared by
     * the listener callbacks or by LoggingCall.close.
     */
    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
        final ServerCall<ReqT, RespT> call,
        final Metadata headers,
        final ServerCallHandler<ReqT, RespT> next
    ) {

        // on first request everything is in headers
        final String correlationId = LoggingContextSerialization.setupContext(
            () -> headers.get(CORRELATION_ID_HEADER),
            () -> headers.get(CONTEXT_PROPERTIES_HEADER)
        );

        // The service receives this wrapper instead of the raw call, so its sendHeaders and close
        // pass through the context handling below.
        final ServerCall<ReqT, RespT> loggingCall = new LoggingCall<>(call, correlationId);

        // startCall must get loggingCall, not call, or the response headers would miss the
        // correlation id. The listener it returns is wrapped so every inbound event runs inside
        // the context.
        return new ForwardingServerCallListener.SimpleForwardingServerCallListener<ReqT>(next.startCall(loggingCall, headers)) {

            // It wraps every call made by Grpc Service and set the logging context prior to the call and clear after
            // the call is done

            @Override
            public void onMessage(final ReqT message) {
                // Context is set before delegating so that logging done by the service handler for
                // this message carries the request's correlation id.
                setupContext();
                try {
                    super.onMessage(message);
                } finally {
                    // Clearing in finally runs even when the handler throws, so a reused worker
                    // thread does not carry this call's context into unrelated work.
                    LoggingContext.clear();
                }
            }

            @Override
            public void onHalfClose() {
                // For unary calls the service method itself normally runs from the half-close
                // callback, so this wrapper covers the main handler code.
                setupContext();
                try {
                    super.onHalfClose();
                } finally {
                    LoggingContext.clear();
                }
            }

            @Override
            public void onCancel() {
                setupContext();
                try {
                    super.onCancel();
                } finally {
                    LoggingContext.clear();
                }
            }

            @Override
            public void onComplete() {
                setupContext();
                try {
                    super.onComplete();
                } finally {
                    LoggingContext.clear();
                }
            }

            @Override
            public void onReady() {
                setupContext();
                try {
                    super.onReady();
                } finally {
                    LoggingContext.clear();
                }
            }

            // Always reuses the correlation id captured at interception instead of re-reading the
            // header. The properties are read again from the original request headers on every
            // callback.
            private void setupContext() {
                LoggingContextSerialization.setupContext(
                    () -> correlationId,
                    () -> headers.get(CONTEXT_PROPERTIES_HEADER)
                );
            }
        };
    }

    /**
     * Non-static so it can use the enclosing interceptor's logger; one instance wraps exactly one
     * call and remembers the id that call started with.
     */
    private class LoggingCall<ReqT, RespT> extends ForwardingServerCall.SimpleForwardingServerCall<ReqT, RespT> {

        private final String requestCorrelationId;

        public LoggingCall(final ServerCall<ReqT, RespT> delegate, final String requestCorrelationId) {
            super(delegate);
            this.requestCorrelationId = requestCorrelationId;
        }

        /**
         * In this method we add header to response messages, setting the correlation Id from current logging context.
         * Also, check If correlationId changed - if true, log it to warn.
         * @param headers data sent from server
         */
        @Override
        public void sendHeaders(final Metadata headers) {
            // Reads the context on the current thread, which is the one the service sees. If the
            // service replaced the id, the new value is what gets sent.
            final LoggingContext context = LoggingContext.getCurrentContext();
            final String correlationId = context.getCorrelationId();

            // With no id in context, only a warning is logged and headers go out without the
            // correlation and properties entries.
            if (correlationId == null) {
                logger.messageId("correlation-id-is-null")
                    .warn();
            } else {
                // Example: request arrived with "abc", service switched the context to "xyz". A
                // warning names both values, and "xyz" is still written to the response.
                if (!Objects.equals(requestCorrelationId, correlationId)) {
                    logger.messageId("correlation-id-was-changed")
                        .param("description", "CorrelationId was changed during request")
                        .param("request-correlation-id", requestCorrelationId)
                        .param("current-correlation-is", correlationId)
                        .warn();
                }

                headers.put(CORRELATION_ID_HEADER, correlationId);
                headers.put(CONTEXT_PROPERTIES_HEADER, LoggingContextSerialization.toHeaderValue(context.getProperties()));
            }

            // Forwarded in every branch so the response headers are always sent.
            super.sendHeaders(headers);
        }

        /**
         * ClearContext after message is sent.
         * @param status status object
         * @param trailers metadata object
         */
        @Override
        public void close(final Status status, final Metadata trailers) {
            try {
                // close runs inside try so the context is cleared even if closing fails. The debug
                // entry is written before clear, because afterwards the id would no longer be
                // readable.
                super.close(status, trailers);
            } finally {
                logger.messageId("logging-context-clear")
                    .param("correlationId", LoggingContext.getCurrentContext().getCorrelationId())
                    .debug();
                LoggingContext.clear();
            }
        }
    }
}
