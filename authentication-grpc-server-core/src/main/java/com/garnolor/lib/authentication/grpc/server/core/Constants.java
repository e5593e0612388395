package com.garnolor.lib.authentication.grpc.server.core;

import com.garnolor.lib.authentication.commonapi.Identity;

import io.grpc.Context;

/**
 * Context keys match by instance, not by name, so always read the identity through AUTH_TOKEN_KEY.
 */
public final class Constants {
   /**
    * Context key of the {@link Identity} of the authenticated caller (null for an unauthenticated call to a public method).
    */
   public static final Context.Key<Identity> AUTH_TOKEN_KEY = Context.key("authToken");

   private Constants() {
   }
}
