package com.garnolor.lib.grpc.monitoring.server;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Utility class to simplify monitoring of grpc server internals e.g. internal ThreadPoolExecutor
 */
public final class MonitoringUtils {
    private static final String POOL_METRICS_PREFIX = "garnolor.one.grpc.server.pool";
    /**
     * Gauges go to the global registry, so any registry added to it can report them.
     */
    private static final MeterRegistry registry = Metrics.globalRegistry;

    /**
     * Creates gauges measuring current threadpool size, number of active threads (= threads executing task) and
     * current queue size (= number of tasks waiting for a free thread).
     */
    public static void monitor(ThreadPoolExecutor executor) {
        // Meter names carry no tags, so a second call finds them already registered and they keep
        // reading the first executor.
        Gauge.builder(POOL_METRICS_PREFIX + ".size", executor, ThreadPoolExecutor::getPoolSize)
                .register(registry);
        Gauge.builder(POOL_METRICS_PREFIX + ".active", executor, ThreadPoolExecutor::getActiveCount)
                .register(registry);
        // Counts tasks waiting for a thread.
        Gauge.builder(POOL_METRICS_PREFIX + ".queue.size", executor, e -> e.getQueue().size())
                .register(registry);
    }

    private MonitoringUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
