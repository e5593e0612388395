/*
 * Gives the token authentication base the scheme-to-credential pairs parsed from the call's
 * Authorization metadata, and declares itself applicable to every request.
 */
package com.garnolor.lib.authentication.grpc.server.core.token;

import com.garnolor.lib.authentication.grpc.server.core.GRpcRequest;
import com.garnolor.lib.authentication.server.AuthenticationScheme;
import com.garnolor.lib.authentication.server.token.TokenAuthenticationProviderBase;
import com.garnolor.lib.authentication.server.token.TokenAuthenticator;
import com.garnolor.lib.authentication.server.util.AuthorizationHeadersParser;

import io.grpc.Metadata;

import java.util.Map;

public class GRpcTokenAuthenticationProvider extends TokenAuthenticationProviderBase<GRpcRequest> {

   /**
    * gRPC lowercases metadata key names, so this key matches the header however the client
    * capitalised it; the ASCII marshaller exposes the values as plain strings.
    */
   private static final Metadata.Key<String> AUTH_METADATA_KEY = Metadata.Key.of("Authorization", Metadata.ASCII_STRING_MARSHALLER);

   public GRpcTokenAuthenticationProvider(TokenAuthenticator tokenAuthenticator) {
      super(tokenAuthenticator);
   }

   @Override
   protected Map<AuthenticationScheme, String> getAuthorizationHeaders(GRpcRequest gRpcRequest) {
      // getAll returns null when the key is absent, which becomes an empty map. When the key
      // appears several times, every value goes to the parser.
      final Iterable<String> authenticationMetadata = gRpcRequest.getMetadata().getAll(AUTH_METADATA_KEY);
      return authenticationMetadata != null
         ? AuthorizationHeadersParser.parse(authenticationMetadata)
         : Map.of();
   }

   @Override
   public boolean isApplicable(GRpcRequest request) {
      // Always true, so the chain tries this provider even when the request has no Authorization
      // entry, in which case the base receives an empty map.
      return true;
   }
}
