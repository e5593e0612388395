/*
 * Checks that the gRPC monitoring interceptors and the pool monitor record into Micrometer's
 * global registry. An in-process echo service, built from a hand-made string method, runs behind
 * the server interceptor and is called through a channel wrapped with the client interceptor.
 * Afterwards each side's timer must hold one sample for the OK call and one for the NOT_FOUND
 * call, tagged by service, method, type and status. A second test checks the pool gauges against a
 * fixed-size executor. Each test adds its own SimpleMeterRegistry to the global registry and
 * removes it in finally.
 */
package com.garnolor.lib.grpc.monitoring;

import com.garnolor.lib.grpc.monitoring.client.GrpcClientMonitoringInterceptor;
import com.garnolor.lib.grpc.monitoring.server.GrpcServerMonitoringInterceptor;
import com.garnolor.lib.grpc.monitoring.server.MonitoringUtils;

import io.grpc.ClientInterceptors;
import io.grpc.ManagedChannel;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class GrpcMonitoringTest {

    /**
     * Marshals strings as UTF-8 bytes, so the test needs no protobuf messages.
     */
    private static final MethodDescriptor.Marshaller<String> STRING = new MethodDescriptor.Marshaller<>() {
        public InputStream stream(String value) {
            return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
        }

        public String parse(InputStream stream) {
            try {
                // Any read failure becomes unchecked, because parse cannot declare checked
                // exceptions.
                return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    };
    /**
     * The full name test.Echo/Echo is what the tags below split into serviceName test.Echo and
     * method Echo.
     */
    private static final MethodDescriptor<String, String> ECHO = MethodDescriptor.<String, String>newBuilder()
            .setType(MethodDescriptor.MethodType.UNARY).setFullMethodName("test.Echo/Echo")
            .setRequestMarshaller(STRING).setResponseMarshaller(STRING).build();

    @Test
    void timersCarryServiceMethodAndStatusTags() throws Exception {
        SimpleMeterRegistry meters = new SimpleMeterRegistry();
        // The interceptors are built without a registry, so the test reads their meters through
        // this registry added to the global composite.
        Metrics.globalRegistry.add(meters);
        ServerServiceDefinition service = ServerServiceDefinition.builder("test.Echo")
                .addMethod(ECHO, ServerCalls.asyncUnaryCall((request, observer) -> {
                    // An empty request fails with NOT_FOUND, which gives the test one call of each
                    // status from the same method.
                    if (request.isEmpty()) {
                        observer.onError(Status.NOT_FOUND.asRuntimeException());
                    } else {
                        observer.onNext(request);
                        observer.onCompleted();
                    }
                })).build();
        // directExecutor on both server and channel runs the calls on the test thread, so the
        // counts can be read right after the calls return.
        Server server = InProcessServerBuilder.forName("monitoring").directExecutor()
                .addService(ServerInterceptors.intercept(service, new GrpcServerMonitoringInterceptor())).build().start();
        ManagedChannel channel = InProcessChannelBuilder.forName("monitoring").directExecutor().build();
        try {
            // Calls go through the wrapped channel only, so each call passes the client
            // interceptor.
            io.grpc.Channel monitored = ClientInterceptors.intercept(channel, new GrpcClientMonitoringInterceptor());
            assertThat(ClientCalls.blockingUnaryCall(monitored, ECHO, io.grpc.CallOptions.DEFAULT, "hi")).isEqualTo("hi");
            // The empty request gets NOT_FOUND back, which the blocking call raises as
            // StatusRuntimeException.
            assertThatThrownBy(() -> ClientCalls.blockingUnaryCall(monitored, ECHO, io.grpc.CallOptions.DEFAULT, ""))
                    .isInstanceOf(StatusRuntimeException.class);

            // Each of the two timer names must count exactly one call per status: the "hi" call
            // under OK and the empty call under NOT_FOUND. The tags are identical on the server
            // and client sides.
            for (String name : new String[]{"garnolor.one.grpc.server.request", "garnolor.one.grpc.client.call"}) {
                for (String status : new String[]{"OK", "NOT_FOUND"}) {
                    assertThat(meters.get(name).tags("serviceName", "test.Echo", "method", "Echo", "type", "UNARY", "status", status)
                            .timer().count()).as(name + " " + status).isEqualTo(1);
                }
            }
        } finally {
            channel.shutdownNow();
            server.shutdownNow();
            // Removing the registry keeps later tests from recording into it.
            Metrics.globalRegistry.remove(meters);
        }
    }

    @Test
    void poolGaugesFollowTheExecutor() {
        SimpleMeterRegistry meters = new SimpleMeterRegistry();
        Metrics.globalRegistry.add(meters);
        // Two core threads and at most two, zero keep-alive, and an unbounded queue.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        try {
            // The gauges read from the executor, so their values follow its later state.
            MonitoringUtils.monitor(executor);
            // Starting both core threads gives a pool size of 2 while the queue stays at 0.
            executor.prestartAllCoreThreads();
            assertThat(meters.get("garnolor.one.grpc.server.pool.size").gauge().value()).isEqualTo(2);
            assertThat(meters.get("garnolor.one.grpc.server.pool.queue.size").gauge().value()).isZero();
        } finally {
            executor.shutdownNow();
            Metrics.globalRegistry.remove(meters);
        }
    }
}
