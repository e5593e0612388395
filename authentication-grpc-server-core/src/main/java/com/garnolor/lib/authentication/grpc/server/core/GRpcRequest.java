package com.garnolor.lib.authentication.grpc.server.core;

import io.grpc.Metadata;
import io.grpc.ServerCall;

/**
 * An incoming gRPC call with its headers, as seen by the authentication providers.
 */
public class GRpcRequest {
   private final ServerCall<?, ?> call;
   private final Metadata metadata;

   /**
    * Keeps both references as passed, with no null checks or copies.
    */
   public GRpcRequest(ServerCall<?, ?> call, Metadata metadata) {
      this.call = call;
      this.metadata = metadata;
   }

   public ServerCall<?, ?> getCall() {
      return call;
   }

   public Metadata getMetadata() {
      return metadata;
   }
}
