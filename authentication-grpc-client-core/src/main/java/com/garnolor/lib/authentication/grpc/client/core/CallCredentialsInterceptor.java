/*
 * Client interceptor that adds credentials from a CallCredentialsProvider to outgoing gRPC calls
 * that have none yet. When the call options carry no credentials, it asks the provider for
 * credentials for this method and these options, and starts the call on the next channel with
 * them. A call that already has credentials goes through unchanged. Each path writes its own debug
 * log entry.
 */
package com.garnolor.lib.authentication.grpc.client.core;

import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.MethodDescriptor;

public class CallCredentialsInterceptor implements ClientInterceptor {
    private static final SemanticLogger semlog = SemanticLoggerFactory.getLogger(CallCredentialsInterceptor.class);
    private final CallCredentialsProvider credentialsProvider;

    @Override
    public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method, CallOptions callOptions, Channel next) {
        // Credentials the caller set on the options win, and the provider is not asked.
        if (callOptions.getCredentials() == null) {
            semlog.messageId("grpc-call-credentials-interceptor")
                    .param("callCredentialsProvider", credentialsProvider.getClass().getName())
                    .debug();
            return next.newCall(method, callOptions.withCallCredentials(credentialsProvider.getCallCredentials(method, callOptions)));
        } else {
            semlog.messageId("grpc-call-credentials-interceptor-not-applied").debug();
            return next.newCall(method, callOptions);
        }
    }

    public CallCredentialsInterceptor(CallCredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }
}
