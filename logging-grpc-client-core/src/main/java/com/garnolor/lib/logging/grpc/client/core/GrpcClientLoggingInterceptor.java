/*
 * Attaches the current logging context to every outgoing gRPC call and checks the correlation id
 * echoed back in the response headers. interceptCall wraps the real call. Its start reads
 * LoggingContext, fills in a missing correlation id, and writes the id and any context properties
 * into the request metadata. It then wraps the response listener, whose onHeaders compares the
 * returned id with the one sent. The context is read when start runs, not when the call is
 * created.
 */
package com.garnolor.lib.logging.grpc.client.core;

import com.garnolor.lib.logging.context.LoggingContext;
import com.garnolor.lib.logging.context.LoggingContextSerialization;
import com.garnolor.lib.logging.context.UUIDCorrelationIdGenerator;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.ForwardingClientCallListener;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import java.util.Map;
import java.util.Optional;

public class GrpcClientLoggingInterceptor implements ClientInterceptor {

    /**
     * Both keys use the ASCII marshaller, so header values must be ASCII; gRPC lowercases the key
     * names on the wire.
     */
    private static final Metadata.Key<String> CORRELATION_ID_HEADER = Metadata.Key.of("X-Correlation-Id", Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> CONTEXT_PROPERTIES_HEADER = Metadata.Key.of("X-Context-Properties", Metadata.ASCII_STRING_MARSHALLER);

    private static final SemanticLogger logger = SemanticLoggerFactory.getLogger(GrpcClientLoggingInterceptor.class);

    @Override
    public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method, CallOptions callOptions, Channel next) {

        return new ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(next.newCall(method, callOptions)) {

            @Override
            public void start(ClientCall.Listener<RespT> responseListener, Metadata headers) {
                LoggingContext context = LoggingContext.getCurrentContext();
                // When the context has no id, a warning is logged and a generated id is stored
                // back into the context, so later calls and log lines in that context reuse it.
                String correlationId = Optional.ofNullable(context.getCorrelationId())
                        .orElseGet(() -> {
                            logger.messageId("grpc-outgoing-correlationId-empty").warn();
                            context.setCorrelationId(UUIDCorrelationIdGenerator.INSTANCE.generateId());
                            return context.getCorrelationId();
                        });

                // Setup context
                headers.put(CORRELATION_ID_HEADER, correlationId);

                Map<String, String> properties = context.getProperties();
                // The properties header is left out entirely when there are no properties, rather
                // than being sent with an empty value.
                if (!properties.isEmpty()) {
                    headers.put(CONTEXT_PROPERTIES_HEADER, LoggingContextSerialization.toHeaderValue(context.getProperties()));
                }

                // The same headers object, now carrying the added entries, is forwarded, together
                // with a listener wrapper that sees the response headers.
                super.start(
                        new ForwardingClientCallListener.SimpleForwardingClientCallListener<RespT>(responseListener) {
                            @Override
                            public void onHeaders(Metadata headers) {
                                // Headers reach the caller's listener first, so the check below
                                // never delays or changes what the caller receives.
                                super.onHeaders(headers);

                                // A mismatching response correlation id is only logged, not rejected
                                if (correlationId != null) {
                                    String responseCorrelationId = headers.get(CORRELATION_ID_HEADER);
                                    // A response without the header is ignored; only a present,
                                    // different value warns, e.g. sending "a1" and receiving "b2".
                                    if (responseCorrelationId != null && !correlationId.equals(responseCorrelationId)) {
                                        logger.messageId("correlation-id-do-not-match")
                                                .param("description", "Outgoing correlationId should match correlationId in response.")
                                                .param("request-correlation-id", correlationId)
                                                .param("response-correlation-id", responseCorrelationId).warn();
                                    }
                                }
                            }
                        },
                        headers);
            }
        };
    }
}
