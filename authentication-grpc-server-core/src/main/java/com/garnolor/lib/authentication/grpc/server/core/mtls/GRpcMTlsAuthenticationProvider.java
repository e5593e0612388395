/*
 * Gives the mTLS authentication base the client certificate taken from the gRPC call's TLS
 * session, and declares itself applicable to every request.
 */
package com.garnolor.lib.authentication.grpc.server.core.mtls;

import com.garnolor.lib.authentication.grpc.server.core.GRpcRequest;
import com.garnolor.lib.authentication.server.mtls.MTlsAuthenticationProviderBase;
import com.garnolor.lib.authentication.server.mtls.MTlsAuthenticator;

import io.grpc.Grpc;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Optional;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

public class GRpcMTlsAuthenticationProvider extends MTlsAuthenticationProviderBase<GRpcRequest> {

   public GRpcMTlsAuthenticationProvider(MTlsAuthenticator mtlsAuthenticator) {
      super(mtlsAuthenticator);
   }

   @Override
   protected Optional<X509Certificate> getPeerCertificate(GRpcRequest request) {
      // The attribute is null when the transport carries no TLS session, which yields an empty
      // result.
      SSLSession sslSession = request.getCall().getAttributes().get(Grpc.TRANSPORT_ATTR_SSL_SESSION);
      if (sslSession == null) {
         return Optional.empty();
      } else {
         try {
            // If the client presented no verified certificate, getPeerCertificates throws
            // SSLPeerUnverifiedException, which is caught below. Entry zero is the peer's own
            // certificate and the rest is its chain.
            Certificate[] peerCertificates = sslSession.getPeerCertificates();
            return peerCertificates.length > 0 ? Optional.ofNullable((X509Certificate)peerCertificates[0]) : Optional.empty();
         } catch (SSLPeerUnverifiedException e) {
            return Optional.empty();
         }
      }
   }

   @Override
   public boolean isApplicable(GRpcRequest request) {
      return true;
   }
}
