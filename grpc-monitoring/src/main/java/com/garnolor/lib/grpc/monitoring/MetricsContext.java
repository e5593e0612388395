/*
 * Derives the tag values for gRPC call metrics from a method descriptor (the bare method name, the
 * service name and the method type's enum name) and says whether either side of the call streams.
 * Both interceptors build one per call and read its getters when they look up meters.
 */
package com.garnolor.lib.grpc.monitoring;

import io.grpc.MethodDescriptor;

/**
 * Wrapper over method descriptor providing additional methods 
 */
public class MetricsContext {
    public static final String TAG_SERVICE_NAME = "serviceName";
    public static final String TAG_METHOD = "method";
    public static final String TAG_STATUS = "status";
    public static final String TAG_TYPE = "type";

    private final String method;
    private final String type;
    private final String serviceName;
    
    private final MethodDescriptor.MethodType methodType;

    public MetricsContext(MethodDescriptor<?, ?> methodDescriptor) {
        // The method name is the part after the last slash, so "pkg.Greeter/SayHello" gives
        // "SayHello". With no slash, lastIndexOf yields -1 and the whole name is kept.
        this(methodDescriptor.getFullMethodName().substring(methodDescriptor.getFullMethodName().lastIndexOf("/") + 1), 
            methodDescriptor.getServiceName(), 
            methodDescriptor.getType(), 
            methodDescriptor.getType().name());
    }
    
    public static MetricsContext empty() {
        // Carries a null method type, so it serves only for tag lookups; the streaming checks need
        // a real descriptor.
        return new MetricsContext("", "", null, "");
    }

    private MetricsContext(String method, String serviceName, MethodDescriptor.MethodType methodType, String type) {
        this.method = method;
        this.serviceName = serviceName;
        this.methodType = methodType;
        this.type = type;
    }

    public boolean isStreamsRequests() {
        return !methodType.clientSendsOneMessage();
    }

    public boolean isStreamsResponses() {
        return !methodType.serverSendsOneMessage();
    }

    public String getMethod() {
        return method;
    }

    public String getType() {
        return type;
    }

    public String getServiceName() {
        return serviceName;
    }
}
