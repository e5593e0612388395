/*
 * Builds gRPC call credentials for a given method and its call options.
 */
package com.garnolor.lib.authentication.grpc.client.core;

import io.grpc.CallCredentials;
import io.grpc.CallOptions;
import io.grpc.MethodDescriptor;

public interface CallCredentialsProvider {
    <ReqT, RespT> CallCredentials getCallCredentials(MethodDescriptor<ReqT, RespT> method, CallOptions callOpts);
}
