/*
 * Times every outgoing gRPC call and counts individual messages on streaming calls, recording into
 * the Micrometer global registry. interceptCall wraps each call in MonitoringClientCall, whose
 * start wraps the caller's listener in MonitoringClientCallListener; both share one MetricsContext
 * built from the method descriptor. The listener starts a timer sample when created and stops it
 * in onClose under the final status code. sendMessage and onMessage bump the sent and received
 * counters only when that direction streams.
 */
package com.garnolor.lib.grpc.monitoring.client;

import com.garnolor.lib.grpc.monitoring.MetricsContext;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.ForwardingClientCallListener;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Status;
import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;

import java.util.concurrent.TimeUnit;

public class GrpcClientMonitoringInterceptor implements ClientInterceptor {
    private static final String GRPC_METRICS = "garnolor.one.grpc.client.call";
    private static final String GRPC_METRICS_STREAM_OUT = "garnolor.one.grpc.client.stream.sent";
    private static final String GRPC_METRICS_STREAM_IN = "garnolor.one.grpc.client.stream.received";
    /**
     * Shared by all calls. Meters are fetched by name and tags on each use, and the registry hands
     * back the same meter for an identical name and tag set.
     */
    private static final MeterRegistry registry = Metrics.globalRegistry;


    /**
     * Registers all metrics in the registry up front, using empty tag values.
     */
    public GrpcClientMonitoringInterceptor() {
        // Empty tag values make each meter exist before the first real call arrives; increment(0)
        // leaves the counters at zero.
        MetricsContext context = MetricsContext.empty();
        clientTimer(context, "").record(0, TimeUnit.SECONDS);
        streamInCounter(context).increment(0);
        streamOutCounter(context).increment(0);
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
     * The status tag splits timings by outcome, giving one timer per distinct code name such as
     * "OK" or "DEADLINE_EXCEEDED".
     */
    private static Timer clientTimer(final MetricsContext context, String status) {
        return registry.timer(GRPC_METRICS,
                MetricsContext.TAG_SERVICE_NAME, context.getServiceName(),
                MetricsContext.TAG_METHOD, context.getMethod(),
                MetricsContext.TAG_TYPE, context.getType(), 
                MetricsContext.TAG_STATUS, status
        );
    }

    @Override
    public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method, CallOptions callOptions, Channel next) {
        return new GrpcClientMonitoringInterceptor.MonitoringClientCall<>(next, method, callOptions);
    }


    private static class MonitoringClientCall<ReqT, RespT> extends ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT> {

        private final MetricsContext context;
        
        /**
         * Creates a new ClientCall whose response listener gets wrapped with a counting proxy on start.
         */
        public MonitoringClientCall(Channel next, MethodDescriptor<ReqT, RespT> method, CallOptions callOptions) {
            // The real call is created from the next channel at once, so every method below
            // forwards to it.
            super(next.newCall(method, callOptions));
            this.context = new MetricsContext(method);
        }

        @Override
        public void start(ClientCall.Listener<RespT> responseListener, Metadata headers) {
            // Wrapping happens here because the listener only exists once the caller starts the
            // call; the sample therefore begins at start, not when the call object is built.
            super.start(new GrpcClientMonitoringInterceptor.MonitoringClientCallListener<>(responseListener, context), headers);
        }

        @Override
        public void sendMessage(ReqT message) {
            super.sendMessage(message);
            // True for client-streaming and bidi methods, so unary and server-streaming requests
            // are never counted.
            if (context.isStreamsRequests()) {
                streamOutCounter(context).increment();
            }
        }
    }

    private static class MonitoringClientCallListener<RespT> extends ForwardingClientCallListener.SimpleForwardingClientCallListener<RespT> {

        private final Timer.Sample sample;
        private final MetricsContext context;

        protected MonitoringClientCallListener(ClientCall.Listener<RespT> delegate, MetricsContext context) {
            super(delegate);
            this.context = context;
            this.sample = Timer.start(registry);
        }

        @Override
        public void onMessage(RespT message) {
            super.onMessage(message);
            if (context.isStreamsResponses()) {
                streamInCounter(context).increment();
            }
        }

        @Override
        public void onClose(Status status, Metadata trailers) {
            // Stopped before the delegate runs, so the caller's own onClose handling is not part
            // of the measured duration.
            sample.stop(clientTimer(context, status.getCode().name()));
            super.onClose(status, trailers);
        }
    }
}
