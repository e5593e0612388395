package com.garnolor.lib.grpc.client;

/**
 * Exception for unsuccessful operations with client
 *
 */
public class GRpcClientException extends RuntimeException {

    public GRpcClientException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause for stack traces.
     */
    public GRpcClientException(String msg, Throwable e) {
        super(msg, e);
    }
}
