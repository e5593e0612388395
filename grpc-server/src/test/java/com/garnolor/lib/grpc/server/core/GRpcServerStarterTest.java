/*
 * Checks end to end that GRpcServerStarter starts a server from the supplied builder, services and
 * interceptors. It sends a call to the echo service through the interceptor, checks that the
 * health service reports that service as SERVING, and confirms that stop shuts the server down.
 * Server and channel share the in-process name "starter" and a direct executor, so calls run on
 * the test thread without any network setup.
 */
package com.garnolor.lib.grpc.server.core;

import com.google.protobuf.StringValue;

import io.grpc.BindableService;
import io.grpc.CallOptions;
import io.grpc.ManagedChannel;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerInterceptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.health.v1.HealthCheckRequest;
import io.grpc.health.v1.HealthCheckResponse;
import io.grpc.health.v1.HealthGrpc;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.services.HealthStatusManager;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class GRpcServerStarterTest {

    /**
     * A unary descriptor built by hand with StringValue marshallers lets the test work without
     * generated stubs. Its full method name, "test.Echo/Echo", matches the service name given to
     * the definition below.
     */
    static final MethodDescriptor<StringValue, StringValue> ECHO = MethodDescriptor.<StringValue, StringValue>newBuilder()
            .setType(MethodDescriptor.MethodType.UNARY).setFullMethodName("test.Echo/Echo")
            .setRequestMarshaller(ProtoUtils.marshaller(StringValue.getDefaultInstance()))
            .setResponseMarshaller(ProtoUtils.marshaller(StringValue.getDefaultInstance())).build();

    @Test
    void startsAndStopsPlainServerWithServiceAndInterceptor() throws Exception {
        // BindableService is written as a lambda. The handler sends the request back unchanged and
        // completes, so a reply of "hi" proves the call went through the server.
        BindableService echo = () -> ServerServiceDefinition.builder("test.Echo")
                .addMethod(ECHO, ServerCalls.asyncUnaryCall((request, observer) -> {
                    observer.onNext(request);
                    observer.onCompleted();
                })).build();
        // Records the full method name of each intercepted call, so the test can check that the
        // interceptor saw the echo call.
        List<String> intercepted = new CopyOnWriteArrayList<>();
        ServerInterceptor interceptor = new ServerInterceptor() {
            @Override
            public <ReqT, RespT> io.grpc.ServerCall.Listener<ReqT> interceptCall(io.grpc.ServerCall<ReqT, RespT> call, io.grpc.Metadata headers, io.grpc.ServerCallHandler<ReqT, RespT> next) {
                intercepted.add(call.getMethodDescriptor().getFullMethodName());
                return next.startCall(call, headers);
            }
        };
        AtomicReference<Server> started = new AtomicReference<>();
        // The constructor takes the server builder, a HealthStatusManager, the services, an empty
        // second list and the interceptors; the three lists are each passed as a lambda.
        GRpcServerStarter starter = new GRpcServerStarter(InProcessServerBuilder.forName("starter").directExecutor(),
                new HealthStatusManager(), () -> List.of(echo), List::of, () -> List.of(interceptor));
        // start hands the built server to this callback, which keeps it so its shutdown state can
        // be checked after stop.
        starter.start(started::set);
        ManagedChannel channel = InProcessChannelBuilder.forName("starter").directExecutor().build();
        try {
            assertThat(ClientCalls.blockingUnaryCall(channel, ECHO, CallOptions.DEFAULT, StringValue.of("hi")).getValue()).isEqualTo("hi");
            assertThat(intercepted).containsExactly("test.Echo/Echo");
            // The health check asks about "test.Echo" by name. It passes only if the starter
            // registered that service as SERVING with the HealthStatusManager.
            assertThat(HealthGrpc.newBlockingStub(channel).check(HealthCheckRequest.newBuilder().setService("test.Echo").build()).getStatus())
                    .isEqualTo(HealthCheckResponse.ServingStatus.SERVING);
        } finally {
            // The finally block releases the channel and the server even when an assertion fails.
            channel.shutdownNow();
            starter.stop();
        }
        // This check runs after the finally block and confirms that stop shut down the same Server
        // instance that start reported.
        assertThat(started.get().isShutdown()).isTrue();
    }
}
