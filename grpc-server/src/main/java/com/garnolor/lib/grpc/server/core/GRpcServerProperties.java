/*
 * Server settings for port, maximum message size, in-process name and executor, with defaults for
 * port and pool.
 */
package com.garnolor.lib.grpc.server.core;

import java.util.Optional;

/**
 * gRPC server main properties.
 *
 */
public interface GRpcServerProperties {
  int DEFAULT_GRPC_PORT = 6565;

  Integer getRunningPort();

  Optional<Integer> getMaxMessageSizeBytes();

  Integer getPort();

  String getInProcessServerName();

  ExecutorProperties getExecutor();

  interface ExecutorProperties {
    /**
     * By default the queue is effectively unbounded, and core equals max, so the pool stays at
     * five threads.
     */
    int DEFAULT_QUEUE_CAPACITY = Integer.MAX_VALUE;
    int DEFAULT_POOL_SIZE_CORE = 5;
    int DEFAULT_POOL_SIZE_MAX = DEFAULT_POOL_SIZE_CORE;

    int getQueueCapacity();

    int getPoolSizeCore();

    int getPoolSizeMax();
  }
}
