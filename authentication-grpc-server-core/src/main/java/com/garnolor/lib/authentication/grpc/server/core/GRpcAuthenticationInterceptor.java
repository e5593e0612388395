/*
 * Runs the authentication chain on each incoming gRPC call and lets the call through when the
 * chain succeeds or a public-endpoint matcher accepts the request; otherwise it closes the call
 * with UNAUTHENTICATED. The call is wrapped so that outgoing messages on streaming calls check
 * authentication again, and the returned listener does the same for incoming messages. Both
 * wrappers share one AuthenticationTimestamp per call, so a recheck on either side moves the
 * deadline for both. A successful identity is stored in the gRPC context under
 * Constants.AUTH_TOKEN_KEY, and the listener puts the user name into the logging context around
 * every callback and clears it afterwards.
 */
package com.garnolor.lib.authentication.grpc.server.core;

import com.garnolor.lib.authentication.commonapi.Identity;
import com.garnolor.lib.authentication.server.AuthenticationChain;
import com.garnolor.lib.authentication.server.AuthenticationResult;
import com.garnolor.lib.authentication.server.AuthenticationScheme;
import com.garnolor.lib.logging.context.LoggingContext;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.ForwardingServerCall;
import io.grpc.ForwardingServerCallListener;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Server interceptor, which executes the configured authentication chain for the incoming gRpc call. It also provides information
 * about the authenticated user to both the call and listener contexts.
 */
public class GRpcAuthenticationInterceptor implements ServerInterceptor {
   private static final SemanticLogger semlog = SemanticLoggerFactory.getLogger(GRpcAuthenticationInterceptor.class);

   private final AuthenticationChain<GRpcRequest> authenticationChain;
   private final Set<RequestMatcher<GRpcRequest>> publicEndpointsMatchers;

   /**
    * How long one authentication stays valid before the next incoming or outgoing message runs the
    * chain again; each call starts with a deadline of now plus 10 seconds.
    */
   private final Duration reauthenticateInterval = Duration.of(10, ChronoUnit.SECONDS);

   /**
    * Set.copyOf keeps an unmodifiable snapshot of the matchers, so later changes to the caller's
    * set have no effect, and a null set or a null element fails right here.
    */
   public GRpcAuthenticationInterceptor(AuthenticationChain<GRpcRequest> authenticationChain, Set<RequestMatcher<GRpcRequest>> publicEndpointsMatchers) {
      this.authenticationChain = authenticationChain;
      this.publicEndpointsMatchers = Set.copyOf(publicEndpointsMatchers);
   }

   @Override
   public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata metadata,
                                                                ServerCallHandler<ReqT, RespT> next) {

      return semlog.actionId("authentication-interceptor").run(() -> {
         // Created once per call and handed to both the call wrapper and the listener, so expiry
         // is tracked once for the whole call.
         AuthenticationTimestamp authenticationTimestamp = new AuthenticationTimestamp(reauthenticateInterval);
         final ForwardingServerCall.SimpleForwardingServerCall<ReqT, RespT> forwardingServerCall = new AuthenticatedServerCall<>(call, metadata, authenticationTimestamp);
         // The chain gets a request built on the forwarding call, so providers read transport
         // attributes and metadata through that wrapper.
         GRpcRequest gRpcRequest = new GRpcRequest(forwardingServerCall, metadata);
         AuthenticationResult authenticationResult = authenticationChain.authenticate(gRpcRequest);

         ServerCall.Listener<ReqT> listener;
         Identity identity = null;
         // A Fail or NotAttempted result still lets the call proceed on a public endpoint;
         // identity then stays null, the context value is null and the listener logs the user as
         // N/A.
         if (authenticationResult instanceof AuthenticationResult.Success || isPublicEndpoint(gRpcRequest)) {
            if (authenticationResult instanceof AuthenticationResult.Success) {
               identity = ((AuthenticationResult.Success)authenticationResult).getIdentity();
               LoggingContext.getCurrentContext().setAuthenticatedUser(identity.toString());
            }

            // Contexts.interceptCall attaches this context while the next handler starts and
            // during each listener callback, so service code can read the identity through the
            // key.
            Context authenticatedContext = Context.current().withValue(Constants.AUTH_TOKEN_KEY, identity);
            listener = Contexts.interceptCall(authenticatedContext, forwardingServerCall, metadata, next);
         } else {
            // A rejected call is closed at once with empty trailers and gets a no-op listener, so
            // the next handler is never invoked for it.
            forwardingServerCall.close(Status.UNAUTHENTICATED.withDescription(createFailMessage(authenticationResult)), new Metadata());
            listener = new ServerCall.Listener<>() {
            };
         }

         // Both accepted and rejected calls get this wrapper, so every callback runs with the user
         // name in the logging context.
         return new AuthenticatedServerCallListener<>(listener, gRpcRequest, authenticationTimestamp, identity);
      }).debug();
   }

   /**
    * Wraps the handler's listener so that each callback runs with the user name set, and so that
    * an incoming message triggers reauthentication once the shared deadline has passed.
    */
   private class AuthenticatedServerCallListener<ReqT, RespT> extends ForwardingServerCallListener.SimpleForwardingServerCallListener<ReqT> {
      private final GRpcRequest gRpcRequest;
      private final AuthenticationTimestamp authenticationTimestamp;
      private final String identity;

      AuthenticatedServerCallListener(ServerCall.Listener<ReqT> listener, GRpcRequest gRpcRequest, AuthenticationTimestamp authenticationTimestamp, Identity identity) {
         super(listener);
         this.gRpcRequest = gRpcRequest;
         this.authenticationTimestamp = authenticationTimestamp;
         this.identity = identity == null ? "N/A" : identity.toString();
      }

      @Override
      public void onMessage(ReqT message) {
         // Only an explicit Fail on a non-public endpoint stops the message, by throwing
         // UNAUTHENTICATED with the request metadata as trailers and without prolonging; a
         // NotAttempted result prolongs the deadline like a success.
         if (authenticationTimestamp.isExpired()) {
            AuthenticationResult authenticationResult = authenticationChain.authenticate(gRpcRequest);
            if (authenticationResult instanceof AuthenticationResult.Fail && !isPublicEndpoint(gRpcRequest)) {
               throw Status.UNAUTHENTICATED
                       .withDescription(createFailMessage(authenticationResult))
                       .asRuntimeException(gRpcRequest.getMetadata());
            }

            // prolong adds one interval to the old deadline, not to the current time: a deadline
            // at t=10 s checked at t=25 s moves to t=20 s, which is still past, so the next
            // message checks again.
            authenticationTimestamp.prolong();
         }
         setupContext();
         try {
            super.onMessage(message);
         } finally {
            // Cleared in finally so the user set for this callback does not stay in the logging
            // context after the callback returns or throws.
            LoggingContext.clear();
         }
      }

      @Override
      public void onHalfClose() {
         setupContext();
         try {
            super.onHalfClose();
         } finally {
            LoggingContext.clear();
         }
      }

      @Override
      public void onCancel() {
         setupContext();
         try {
            super.onCancel();
         } finally {
            LoggingContext.clear();
         }
      }

      @Override
      public void onComplete() {
         setupContext();
         try {
            super.onComplete();
         } finally {
            LoggingContext.clear();
         }
      }

      @Override
      public void onReady() {
         setupContext();
         try {
            super.onReady();
         } finally {
            LoggingContext.clear();
         }
      }

      private void setupContext() {
         LoggingContext.getCurrentContext().setAuthenticatedUser(identity);
      }
   }

   /**
    * Wraps the outgoing side of the call so that streamed responses check authentication again
    * once the shared deadline has passed.
    */
   private class AuthenticatedServerCall<ReqT, RespT> extends ForwardingServerCall.SimpleForwardingServerCall<ReqT, RespT> {

      private final GRpcRequest gRpcRequest;
      private final AuthenticationTimestamp authenticationTimestamp;

      public AuthenticatedServerCall(ServerCall<ReqT, RespT> call, Metadata metadata, AuthenticationTimestamp authenticationTimestamp) {
         super(call);
         this.authenticationTimestamp = authenticationTimestamp;
         // Builds its own request on the raw call and metadata, separate from the one that
         // interceptCall passes to the chain.
         gRpcRequest = new GRpcRequest(call, metadata);
      }

      @Override
      public void sendMessage(RespT message) {
         // Unary calls never recheck here. For other call types, a Fail on a non-public endpoint
         // closes the underlying call with UNAUTHENTICATED and then throws, so this message is not
         // sent.
         if (authenticationTimestamp.isExpired() && getMethodDescriptor().getType() != MethodDescriptor.MethodType.UNARY) {
            AuthenticationResult authenticationResult = authenticationChain.authenticate(gRpcRequest);
            if (authenticationResult instanceof AuthenticationResult.Fail && !isPublicEndpoint(gRpcRequest)) {
               Status status = Status.UNAUTHENTICATED.withDescription(createFailMessage(authenticationResult));
               gRpcRequest.getCall().close(status, new Metadata());
               throw status.asRuntimeException(gRpcRequest.getMetadata());
            }
            authenticationTimestamp.prolong();
         }
         super.sendMessage(message);
      }
   }

   /**
    * Holds the deadline after which the next message reauthenticates; it starts at creation time
    * plus duration.
    */
   private static class AuthenticationTimestamp {
      private Instant validUntil;
      private final Duration duration;

      public AuthenticationTimestamp(Duration duration) {
         this.validUntil = Instant.now().plus(duration);
         this.duration = duration;
      }

      private void prolong() {
         validUntil = validUntil.plus(duration);
      }

      private boolean isExpired() {
         // A call counts as expired only when the deadline is strictly before the current time.
         return validUntil.isBefore(Instant.now());
      }

      public Instant getValidUntil() {
         return validUntil;
      }

      public Duration getDuration() {
         return duration;
      }
   }

   /**
    * Builds the UNAUTHENTICATED description. A Fail result supplies its own text, and a Success
    * result is rejected. Any other result is cast to NotAttempted and lists its challenge scheme
    * names: schemes A and B give "Unable to find any suitable authentication provider. Try this
    * schemes: A, B".
    */
   private String createFailMessage(AuthenticationResult authenticationResult) {
      if (authenticationResult instanceof AuthenticationResult.Success) {
         throw new IllegalStateException("Unable to build error message from Succes authentication result.");
      } else if (authenticationResult instanceof AuthenticationResult.Fail) {
         return ((AuthenticationResult.Fail)authenticationResult).getDescription();
      }

      String proposedSchemas = ((AuthenticationResult.NotAttempted)authenticationResult).getChallenges().stream()
              .map(AuthenticationResult.Challenge::getScheme)
              .map(AuthenticationScheme::getName)
              .collect(Collectors.collectingAndThen(Collectors.joining(", "), it -> it != null && !it.isEmpty() ? " Try this schemes: " + it : ""));

      return "Unable to find any suitable authentication provider." + proposedSchemas;
   }

   /**
    * True when any matcher accepts the request; with an empty matcher set, no endpoint is public.
    */
   private boolean isPublicEndpoint(GRpcRequest request) {
      return publicEndpointsMatchers.stream().anyMatch(it -> it.match(request));
   }
}
