/*
 * Times every incoming gRPC call on the server and counts individual messages on streaming calls,
 * recording into the Micrometer global registry. interceptCall builds one MetricsContext per call
 * and hands it to two wrappers. The wrapped ServerCall times from its creation until close and
 * counts sent messages; the wrapped listener counts received messages. The sent and received
 * counters move only for directions that stream.
 */
package com.garnolor.lib.grpc.monitoring.server;

import com.garnolor.lib.grpc.monitoring.MetricsContext;

import io.grpc.ForwardingServerCall;
import io.grpc.ForwardingServerCallListener;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;
import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;

import java.util.concurrent.TimeUnit;

public class GrpcServerMonitoringInterceptor implements ServerInterceptor {
    private static final String GRPC_METRICS = "garnolor.one.grpc.server.request";
    private static final String GRPC_METRICS_STREAM_OUT = "garnolor.one.grpc.server.stream.sent";
    private static final String GRPC_METRICS_STREAM_IN = "garnolor.one.grpc.server.stream.received";
    
    /**
     * Protected, so subclasses can record into the same global registry.
     */
    protected static final MeterRegistry registry = Metrics.globalRegistry;


    /**
     * Registers all metrics in the registry up front, using empty tag values.
     */
    public GrpcServerMonitoringInterceptor() {
        // Registering with empty tags makes the meters visible before any request; increment(0)
        // keeps the counters at zero.
        MetricsContext context = MetricsContext.empty();
        serverTimer(context, "").record(0, TimeUnit.SECONDS);
        streamOutCounter(context).increment(0);
        streamInCounter(context).increment(0);
    }

    private static Counter streamInCounter(MetricsContext context) {
        return registry.counter(GRPC_METRICS_STREAM_IN,
                MetricsContext.TAG_SERVICE_NAME, context.getServiceName(),
                MetricsContext.TAG_METHOD, context.getMethod());
    }

    private static Counter streamOutCounter(MetricsContext context) {
        return registry.counter(GRPC_METRICS_STREAM_OUT,
                MetricsContext.TAG_SERVICE_NAME, context.getServiceName(),
                MetricsContext.TAG_METHOD, context.getMethod());
    }

    /**
     * Looked up on every close. A new status code name yields a new timer, while a repeated one
     * reuses the existing meter.
     */
    private static Timer serverTimer(MetricsContext context, String status) {
        return registry.timer(GRPC_METRICS,
                MetricsContext.TAG_SERVICE_NAME, context.getServiceName(),
                MetricsContext.TAG_METHOD, context.getMethod(),
                MetricsContext.TAG_TYPE, context.getType(), 
                MetricsContext.TAG_STATUS, status
        );
    }


    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers, ServerCallHandler<ReqT, RespT> next) {
        MethodDescriptor<ReqT, RespT> methodDescriptor = call.getMethodDescriptor();
        MetricsContext context = new MetricsContext(methodDescriptor);
        // The wrapped call is built before startCall, so the timer sample also covers the time the
        // handler spends starting the call. The handler only ever sees the wrapper when it sends
        // or closes.
        MicrometerServerCall<ReqT, RespT> micrometerCall = new MicrometerServerCall<>(call, context);
        // The handler's listener is wrapped afterwards, since it exists only once startCall
        // returns.
        return new MicrometerServerCallListener<>(next.startCall(micrometerCall, headers), context);
    }


    private static class MicrometerServerCallListener<ReqT> extends ForwardingServerCallListener.SimpleForwardingServerCallListener<ReqT> {

        private final MetricsContext context;

        /**
         * Creates a new listener that will forward all calls to {@code delegate} and counts received stream messages.
         */
        MicrometerServerCallListener(ServerCall.Listener<ReqT> delegate, MetricsContext context) {
            super(delegate);
            this.context = context;
        }

        @Override
        public void onMessage(ReqT message) {
            super.onMessage(message);
            // True for client-streaming and bidi methods; unary request messages are not counted.
            if (context.isStreamsRequests()) {
                streamInCounter(context).increment();
            }
        }
    }

    private static class MicrometerServerCall<ReqT, RespT> extends ForwardingServerCall.SimpleForwardingServerCall<ReqT, RespT> {

        private final Timer.Sample sample;
        private final MetricsContext context;

        /**
         * Creates a new server call with {@code delegate} that times the call and counts sent stream messages.
         */
        MicrometerServerCall(ServerCall<ReqT, RespT> delegate, MetricsContext context) {
            super(delegate);
            this.context = context;
            sample = Timer.start(registry);
        }

        @Override
        public void close(Status status, Metadata trailers) {
            // Forwarded first, so the recorded duration includes the time the delegate spends
            // closing.
            super.close(status, trailers);
            sample.stop(serverTimer(context, status.getCode().name()));
        }

        @Override
        public void sendMessage(RespT message) {
            super.sendMessage(message);
            // Counts only for server-streaming and bidi methods, after the message has been handed
            // on.
            if (context.isStreamsResponses()) {
                streamOutCounter(context).increment();
            }
        }
    }
}
