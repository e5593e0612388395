/*
 * Wraps each outgoing gRPC client call so that, when it starts, the current logging context's
 * correlation ID and serialized properties are added to the request metadata. If no correlation ID
 * is set, a warning is logged instead. The wrapped response listener compares the correlation ID
 * in the response headers with the one sent, which is captured once at start, and warns on a
 * mismatch.
 */
package com.garnolor.lib.logging.spring.grpc.client;

import static com.garnolor.lib.logging.context.LoggingContextSerialization.toHeaderValue;

import com.garnolor.lib.logging.context.LoggingContext;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientCall.Listener;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall.SimpleForwardingClientCall;
import io.grpc.ForwardingClientCallListener.SimpleForwardingClientCallListener;
import io.grpc.Metadata;
import io.grpc.Metadata.Key;
import io.grpc.MethodDescriptor;

/**
 * Logging interceptor for gRPC client calls. It adds logger context data - e.g. correlation ID - to call metadata,
 * so that it is propagated to server-side. On client, it also checks whether response contains the same
 * correlation ID and logs a warning if it does not.
 */
public class GrpcClientLoggingInterceptor implements ClientInterceptor {

    /**
     * gRPC lowercases metadata key names, so on the wire this header is sent as x-correlation-id.
     */
    private static final Metadata.Key<String> CORRELATION_ID_HEADER = Key.of("X-Correlation-Id", Metadata.ASCII_STRING_MARSHALLER);

    private static final Metadata.Key<String> CONTEXT_PROPERTIES_HEADER = Key.of("X-Context-Properties", Metadata.ASCII_STRING_MARSHALLER);

    private static final SemanticLogger logger = SemanticLoggerFactory.getLogger(GrpcClientLoggingInterceptor.class);

    @Override
    public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(
        MethodDescriptor<ReqT, RespT> method, CallOptions callOptions, Channel next) {
        return new SimpleForwardingClientCall<ReqT, RespT>(next.newCall(method, callOptions)) {
            @Override
            public void start(Listener<RespT> responseListener, Metadata headers) {
                // The context is read on the thread that calls start, so the caller's context must
                // be in place at that point.
                final LoggingContext context = LoggingContext.getCurrentContext();
                final String correlationId = context.getCorrelationId();

                if (correlationId == null) {
                    logger.messageId("grpc-outgoing-correlationId-empty").warn();
                } else {
                    headers.put(CORRELATION_ID_HEADER, correlationId);
                    // Properties are sent only together with a correlation ID; with no ID, neither
                    // header is added.
                    headers.put(CONTEXT_PROPERTIES_HEADER, toHeaderValue(context.getProperties()));
                }

                super.start(
                    new SimpleForwardingClientCallListener<RespT>(responseListener) {
                        @Override
                        public void onHeaders(Metadata headers) {
                            // Delegating first lets the application listener see the headers
                            // unchanged, whatever the check below finds.
                            super.onHeaders(headers);
                            if (correlationId != null) {
                                String responseCorrelationId = headers.get(CORRELATION_ID_HEADER);
                                // A missing response header is not a mismatch: sending "a" and
                                // receiving "b" warns, while receiving no header stays silent.
                                if (responseCorrelationId != null && !correlationId.equals(responseCorrelationId)) {
                                    logger.messageId("correlation-id-do-not-match")
                                        .param("description", "Outgoing correlationId should match correlationId in response.")
                                        .param("request-correlation-id", correlationId)
                                        .param("response-correlation-id", responseCorrelationId).warn();
                                }
                            }
                        }
                    }, headers
                );
            }
        };
    }

}
