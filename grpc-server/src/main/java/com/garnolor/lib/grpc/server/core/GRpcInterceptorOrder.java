package com.garnolor.lib.grpc.server.core;

/**
 * gRPC interceptor order constants. It regulates in which sequence gRPC interceptors will be invoked.
 *
 */
public final class GRpcInterceptorOrder {
  public static final int SSL_SECURITY_INTERCEPTOR = 20;

  public static final int JWT_SECURITY_INTERCEPTOR = 50;

  public static final int BASIC_SECURITY_INTERCEPTOR = 60;

  /**
   * This shares the value 100 with EXCEPTION_HANDLER, so these constants alone do not settle which
   * of the two comes first.
   */
  public static final int UNAUTHORIZED_SECURITY_INTERCEPTOR = 100;

  public static final int EXCEPTION_HANDLER = 100;

  private GRpcInterceptorOrder() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}
