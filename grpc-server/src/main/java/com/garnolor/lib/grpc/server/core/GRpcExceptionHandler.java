/*
 * Keeps a RuntimeException thrown while starting a handler, or inside any listener callback, from
 * escaping: the call is closed with a status instead. interceptCall wraps startCall in a try/catch
 * and returns a forwarding listener whose five callbacks all run through guard. guard sends any
 * failure to handle, which picks the status and trailers, adds an ErrorResponse built from the
 * status, and closes the call. The debug flag is fixed at construction and decides whether
 * exception messages and class names reach the client.
 */
package com.garnolor.lib.grpc.server.core;

import com.garnolor.lib.grpc.server.api.proto.errors.ErrorResponse;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;

import io.grpc.ForwardingServerCallListener;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.protobuf.ProtoUtils;

/**
 * Closes a call whose handler throws: a {@link StatusRuntimeException} keeps its status and trailers, any other
 * exception becomes INTERNAL. An {@link ErrorResponse} is added to the trailers; in debug mode it names the exception.
 */
public class GRpcExceptionHandler implements ServerInterceptor {
  private static final SemanticLogger log = SemanticLoggerFactory.getLogger(GRpcExceptionHandler.class);

  /**
   * The trailer key is derived from the ErrorResponse proto type, so a client can read the entry
   * back through this same constant.
   */
  public static final Metadata.Key<ErrorResponse> ERROR_RESPONSE_KEY = ProtoUtils.keyForProto(ErrorResponse.getDefaultInstance());

  private final boolean debug;

  public GRpcExceptionHandler(Boolean debug) {
    // A null argument counts as false, so debug details stay off unless they are set explicitly.
    this.debug = Boolean.TRUE.equals(debug);
  }

  @Override
  public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers, ServerCallHandler<ReqT, RespT> next) {
    final ServerCall.Listener<ReqT> delegate;
    try {
      delegate = next.startCall(call, headers);
    } catch (RuntimeException e) {
      // When startCall throws there is no delegate listener to forward to, so the call is closed
      // here.
      handle(call, e);
      // An empty listener ignores any events that still arrive for the closed call.
      return new ServerCall.Listener<>() {
      };
    }
    return new ForwardingServerCallListener.SimpleForwardingServerCallListener<>(delegate) {
      @Override
      public void onMessage(ReqT message) {
        guard(call, () -> super.onMessage(message));
      }

      @Override
      public void onHalfClose() {
        guard(call, super::onHalfClose);
      }

      @Override
      public void onCancel() {
        guard(call, super::onCancel);
      }

      @Override
      public void onComplete() {
        guard(call, super::onComplete);
      }

      @Override
      public void onReady() {
        guard(call, super::onReady);
      }
    };
  }

  private void guard(ServerCall<?, ?> call, Runnable action) {
    try {
      action.run();
    } catch (RuntimeException e) {
      handle(call, e);
    }
  }

  private void handle(ServerCall<?, ?> call, RuntimeException e) {
    Status status;
    Metadata trailers = null;
    if (e instanceof StatusRuntimeException) {
      status = ((StatusRuntimeException) e).getStatus();
      trailers = ((StatusRuntimeException) e).getTrailers();
    } else {
      // Any exception other than a status exception becomes INTERNAL, and its description is
      // e.getMessage() only in debug mode. That description later becomes the ErrorResponse
      // message.
      status = Status.INTERNAL.withCause(e).withDescription(debug ? e.getMessage() : null);
      // Only unexpected exceptions are logged; a StatusRuntimeException closes the call without a
      // log entry.
      log.messageId("grpc-server-call-failed").param("method", call.getMethodDescriptor().getFullMethodName()).throwable(e).error();
    }
    // A StatusRuntimeException may carry null trailers, so a fresh Metadata is needed before the
    // error entry can be added.
    if (trailers == null) {
      trailers = new Metadata();
    }
    // Example: IllegalStateException("bad") in debug mode gives code "INTERNAL", message "bad" and
    // reason "java.lang.IllegalStateException". Outside debug the description is null, so only the
    // code is set.
    ErrorResponse.Builder error = ErrorResponse.newBuilder().setCode(status.getCode().name());
    if (status.getDescription() != null) {
      error.setMessage(status.getDescription());
    }
    if (debug) {
      error.setReason(e.getClass().getName());
    }
    trailers.put(ERROR_RESPONSE_KEY, error.build());
    call.close(status, trailers);
  }
}
