/*
 * Checks that the server-side gRPC interceptor fills the logging context from incoming headers
 * while the handler runs, echoes the correlation id in the response headers, and leaves no context
 * behind on the worker thread. The handler's reply is built from the context it sees, so the reply
 * shows what reached it. A single-thread executor makes the final check run on the same thread
 * that ran the handler.
 */
package com.garnolor.lib.logging.spring.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.garnolor.lib.logging.context.LoggingContext;
import com.garnolor.lib.logging.context.LoggingContextSerialization;

import io.grpc.CallOptions;
import io.grpc.ClientInterceptors;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.MetadataUtils;
import io.grpc.stub.ServerCalls;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/** L6: an in-process gRPC server behind GrpcLoggingInterceptor. */
class GrpcLoggingInterceptorTest {

    /**
     * Unlike a write-only marshaller, this one decodes the reply as UTF-8 because the test
     * compares the reply text.
     */
    private static final MethodDescriptor.Marshaller<String> STRING = new MethodDescriptor.Marshaller<String>() {
        public InputStream stream(String value) {
            return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
        }

        public String parse(InputStream stream) {
            try {
                return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    };
    private static final MethodDescriptor<String, String> ECHO = MethodDescriptor.<String, String>newBuilder()
        .setType(MethodDescriptor.MethodType.UNARY).setFullMethodName("test/echo")
        .setRequestMarshaller(STRING).setResponseMarshaller(STRING).build();
    private static final Metadata.Key<String> ID = Metadata.Key.of("x-correlation-id", Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> PROPS = Metadata.Key.of("x-context-properties", Metadata.ASCII_STRING_MARSHALLER);

    @Test
    void handlerRunsInCallersContextAndIdIsEchoedThenCleared() throws Exception {
        // With one worker thread, the handler and the later clean-up check are sure to share a
        // thread, so any context left on it would show up.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        String name = InProcessServerBuilder.generateName();
        ServerServiceDefinition service = ServerServiceDefinition.builder("test")
            .addMethod(ECHO, ServerCalls.asyncUnaryCall((request, observer) -> {
                LoggingContext context = LoggingContext.getCurrentContext();
                // The reply joins the correlation id and the tenant property with "|". With the
                // headers below it is "abc123|acme".
                observer.onNext(context.getCorrelationId() + "|" + context.getProperty("tenant"));
                observer.onCompleted();
            })).build();
        // The interceptor wraps the whole service, so it runs around every method in it, including
        // echo.
        Server server = InProcessServerBuilder.forName(name).executor(executor)
            .addService(ServerInterceptors.intercept(service, new GrpcLoggingInterceptor())).build().start();
        ManagedChannel channel = InProcessChannelBuilder.forName(name).build();
        try {
            Metadata sent = new Metadata();
            sent.put(ID, "abc123");
            // The properties value comes from the library's own serializer, so the server side can
            // decode it.
            sent.put(PROPS, LoggingContextSerialization.toHeaderValue(Map.of("tenant", "acme")));
            AtomicReference<Metadata> answer = new AtomicReference<>();
            // The first client interceptor adds the headers above. The second stores the response
            // headers in answer and sends the trailers to a throwaway reference.
            String reply = ClientCalls.blockingUnaryCall(ClientInterceptors.intercept(channel,
                    MetadataUtils.newAttachHeadersInterceptor(sent), MetadataUtils.newCaptureMetadataInterceptor(answer, new AtomicReference<>())),
                ECHO, CallOptions.DEFAULT, "hi");

            assertEquals("abc123|acme", reply);
            // The interceptor is expected to send the incoming id back in the response headers.
            assertEquals("abc123", answer.get().get(ID));
            // The check runs on the executor's single thread after the call; null means the
            // context was cleared there.
            assertNull(executor.submit(() -> LoggingContext.getCurrentContext().getCorrelationId()).get());
        } finally {
            // The shutdown steps sit in finally so the server, channel and thread are released
            // even when an assertion fails.
            channel.shutdownNow();
            server.shutdownNow();
            executor.shutdownNow();
        }
    }
}
