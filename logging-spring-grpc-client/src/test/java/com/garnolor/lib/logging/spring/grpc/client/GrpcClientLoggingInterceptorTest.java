/*
 * Checks the Spring-side gRPC client interceptor against an in-process peer that always answers
 * with the header id "other". With an id and a property in the caller's context, both are sent and
 * the mismatch with "other" is logged as a warning. With nothing set, no id or properties header
 * is sent, the context stays empty and a warning about the missing id is logged. A final test
 * checks that auto-configuration exposes the interceptor as a ClientInterceptor bean. Each test
 * gets a fresh server and channel, and the teardown clears the logging context.
 */
package com.garnolor.lib.logging.spring.grpc.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.garnolor.lib.logging.context.LoggingContext;
import com.garnolor.lib.logging.context.LoggingContextSerialization;

import io.grpc.CallOptions;
import io.grpc.ClientInterceptor;
import io.grpc.ClientInterceptors;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.stub.ClientCalls;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

/** L7: the Spring-side client interceptor against an in-process peer that answers with another id. */
class GrpcClientLoggingInterceptorTest {

    /**
     * Only requests have to be written. parse returns an empty string because no test reads the
     * reply body.
     */
    private static final MethodDescriptor.Marshaller<String> STRING = new MethodDescriptor.Marshaller<String>() {
        public InputStream stream(String value) {
            return new ByteArrayInputStream(value.getBytes());
        }

        public String parse(InputStream stream) {
            return "";
        }
    };
    /**
     * "test/call" must start with the service name given to
     * ServerServiceDefinition.builder("test"), or the method cannot be added to that definition.
     */
    private static final MethodDescriptor<String, String> CALL = MethodDescriptor.<String, String>newBuilder()
        .setType(MethodDescriptor.MethodType.UNARY).setFullMethodName("test/call")
        .setRequestMarshaller(STRING).setResponseMarshaller(STRING).build();
    private static final Metadata.Key<String> ID = Metadata.Key.of("x-correlation-id", Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> PROPS = Metadata.Key.of("x-context-properties", Metadata.ASCII_STRING_MARSHALLER);

    /**
     * Set by the server handler and read by the test thread once the blocking call returns.
     */
    private final AtomicReference<Metadata> received = new AtomicReference<>();
    private final ListAppender<ILoggingEvent> warnings = new ListAppender<>();
    private Server server;
    private ManagedChannel channel;

    @BeforeEach
    void start() throws Exception {
        String name = InProcessServerBuilder.generateName();
        // The direct executor runs the handler on the transport thread, without handing the call
        // to another thread.
        server = InProcessServerBuilder.forName(name).directExecutor()
            .addService(ServerServiceDefinition.builder("test").addMethod(CALL, (ServerCall<String, String> call, Metadata headers) -> {
                // Captured before the answer so the headers are always in place when the blocking
                // call returns.
                received.set(headers);
                Metadata answer = new Metadata();
                // "other" never equals "abc123", so the test with an id set always sees a
                // mismatch.
                answer.put(ID, "other");
                call.sendHeaders(answer);
                // Lets the single request message through. The half-close arrives only after it,
                // so without this onHalfClose would never run and the client would hang.
                call.request(1);
                return new ServerCall.Listener<String>() {
                    @Override
                    public void onHalfClose() {
                        call.sendMessage("ok");
                        call.close(Status.OK, new Metadata());
                    }
                };
            }).build()).build().start();
        channel = InProcessChannelBuilder.forName(name).build();
        // A logback appender that has not been started ignores events, so it is started before it
        // is attached.
        warnings.start();
        ((Logger) LoggerFactory.getLogger(GrpcClientLoggingInterceptor.class)).addAppender(warnings);
    }

    @AfterEach
    void stop() {
        ((Logger) LoggerFactory.getLogger(GrpcClientLoggingInterceptor.class)).detachAppender(warnings);
        channel.shutdownNow();
        server.shutdownNow();
        // Resets the test thread's context so the test with nothing set really starts with no id.
        LoggingContext.clear();
    }

    private void call() {
        // A fresh intercepted channel for each call. The call blocks until the server closes with
        // OK.
        ClientCalls.blockingUnaryCall(ClientInterceptors.intercept(channel, new GrpcClientLoggingInterceptor()), CALL, CallOptions.DEFAULT, "hi");
    }

    @Test
    void sendsContextAndWarnsWhenAnswerIdDiffers() {
        LoggingContext.getCurrentContext().setCorrelationId("abc123");
        LoggingContext.getCurrentContext().setProperty("tenant", "acme");
        call();
        assertEquals("abc123", received.get().get(ID));
        assertEquals(LoggingContextSerialization.toHeaderValue(Map.of("tenant", "acme")), received.get().get(PROPS));
        // The server answered "other" while "abc123" was sent, so the mismatch warning must be
        // among the captured events.
        assertTrue(warnings.list.stream().anyMatch(e -> e.getFormattedMessage().startsWith("messageId=correlation-id-do-not-match")));
    }

    @Test
    void sendsNoIdWhenNoneIsSet() {
        call();
        // Unlike a client that generates an id, this interceptor sends no id header when the
        // context has none.
        assertNull(received.get().get(ID));
        assertNull(received.get().get(PROPS));
        // Nothing is written back into the caller's context either.
        assertNull(LoggingContext.getCurrentContext().getCorrelationId());
        // The missing outgoing id is reported as a warning instead.
        assertTrue(warnings.list.stream().anyMatch(e -> e.getFormattedMessage().startsWith("messageId=grpc-outgoing-correlationId-empty")));
    }

    /**
     * An empty configuration, so any ClientInterceptor bean in the context can only come from
     * auto-configuration.
     */
    @EnableAutoConfiguration
    static class Host {
    }

    @Test
    void springFactoriesMakesTheInterceptorABean() {
        // getBean by type fails when there is no ClientInterceptor bean or more than one
        // candidate, so this also checks that exactly one is registered.
        new ApplicationContextRunner().withUserConfiguration(Host.class)
            .run(context -> assertInstanceOf(GrpcClientLoggingInterceptor.class, context.getBean(ClientInterceptor.class)));
    }
}
