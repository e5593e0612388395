/*
 * Binds garnolor.server.grpc.* through its constructor and gives the core server resolved values,
 * with defaults for anything unset. The port is resolved lazily: unset becomes the default port,
 * and 0 becomes a free TCP port found once and cached. The message size limit is converted from
 * DataSize to an int byte count.
 */
package com.garnolor.lib.grpc.server.spring;

import java.util.Optional;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.ConstructorBinding;
import org.springframework.util.SocketUtils;
import org.springframework.util.unit.DataSize;

@ConfigurationProperties("garnolor.server.grpc")
@ConstructorBinding
public class GRpcServerProperties implements com.garnolor.lib.grpc.server.core.GRpcServerProperties {
    private final Integer port;
    private final String inProcessServerName;
    private final ExecutorProperties executor;
    private final DataSize maxMessageSize;
    /**
     * Null until the first getRunningPort call. Written only inside that synchronized method.
     */
    private Integer runningPort = null;

    public GRpcServerProperties(Integer port, String inProcessServerName, DataSize maxMessageSize, Executor executor) {
        this.port = port;
        this.inProcessServerName = inProcessServerName;
        this.maxMessageSize = maxMessageSize;
        // A missing executor section becomes an Executor with all nulls, so getExecutor never
        // returns null and each getter falls back to its default.
        this.executor = executor == null ? new Executor(null, null, null) : executor;
    }

    @Override
    public Optional<Integer> getMaxMessageSizeBytes() {
        // Clamped to fit an int. For example, 3GB is 3221225472 bytes and becomes 2147483647,
        // while 4MB gives 4194304.
        return getMaxMessageSize()
                .map(it -> (int) Math.min(Integer.MAX_VALUE, it.toBytes()));
    }

    public Optional<DataSize> getMaxMessageSize() {
        return Optional.ofNullable(this.maxMessageSize);
    }

    /**
     * Synchronized so that two first callers can't each probe a different free port. A free port
     * is only found at lookup time; it is not held open.
     */
    public synchronized Integer getRunningPort() {
        if(runningPort == null) {
            runningPort = Optional.ofNullable(port)
                    .map(p -> (0 == p) ? SocketUtils.findAvailableTcpPort() : p)
                    .orElse(DEFAULT_GRPC_PORT);
        }
        return runningPort;
    }

    public Integer getPort() {
        return port;
    }

    public String getInProcessServerName() {
        return inProcessServerName;
    }

    @Override
    public ExecutorProperties getExecutor() {
        return executor;
    }

    /**
     * Each getter returns its own default when the value is unbound.
     */
    @ConstructorBinding
    public static class Executor implements ExecutorProperties {
        private final Integer queueCapacity;
        private final Integer poolSizeCore;
        private final Integer poolSizeMax;

        @Override
        public int getQueueCapacity() {
            return Optional.ofNullable(queueCapacity)
                    .orElse(DEFAULT_QUEUE_CAPACITY);
        }

        @Override
        public int getPoolSizeCore() {
            return Optional.ofNullable(poolSizeCore)
                    .orElse(DEFAULT_POOL_SIZE_CORE);
        }

        @Override
        public int getPoolSizeMax() {
            return Optional.ofNullable(poolSizeMax)
                    .orElse(DEFAULT_POOL_SIZE_MAX);
        }

        public Executor(Integer queueCapacity, Integer poolSizeCore, Integer poolSizeMax) {
            this.queueCapacity = queueCapacity;
            this.poolSizeCore = poolSizeCore;
            this.poolSizeMax = poolSizeMax;
        }
    }
}
