/*
 * Starts a real Netty gRPC server on the loopback address, serving only the standard health
 * service, and tests the client channel provider against it. The plaintext test checks that the
 * provider hands out a single cached channel and shuts it down on close. The TLS test writes a
 * self-signed certificate and key to a temporary folder and serves TLS with them. It checks that a
 * provider trusting that certificate connects, while one without a trust source fails when
 * building its channel. After each test the server in the shared field is stopped and
 * GRpcChannelRegistrar is cleared.
 */
package com.garnolor.lib.grpc.client;

import com.garnolor.lib.securityutil.pki.CertificateFactory;

import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.health.v1.HealthCheckRequest;
import io.grpc.health.v1.HealthCheckResponse;
import io.grpc.health.v1.HealthGrpc;
import io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.protobuf.services.HealthStatusManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class GRpcChannelProviderImplTest {

    private Server server;

    @AfterEach
    void stop() {
        // clear is called on the class, not on an instance, so what it resets is not tied to any
        // single provider.
        GRpcChannelRegistrar.clear();
        server.shutdownNow();
    }

    private int startServer(NettyServerBuilder builder) throws Exception {
        // A new HealthStatusManager reports the whole server as SERVING, which the health checks
        // below expect.
        server = builder.addService(new HealthStatusManager().getHealthService()).build().start();
        // getPort returns the port the OS picked for the port-0 binding.
        return server.getPort();
    }

    private static NettyServerBuilder loopback() {
        // Port 0 lets the OS pick a free port, so the test needs no fixed port to be available.
        return NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    }

    private static HealthCheckResponse.ServingStatus health(GRpcChannelProvider provider) {
        // A default request names no service, so the check asks about the server as a whole.
        return HealthGrpc.newBlockingStub(provider.provideChannel()).check(HealthCheckRequest.getDefaultInstance()).getStatus();
    }

    @Test
    void plaintextChannelIsCachedAndReachesServer() throws Exception {
        GRpcChannelProvider provider = new GRpcChannelProviderImpl("127.0.0.1", startServer(loopback()));
        ManagedChannel channel = provider.provideChannel();
        // A second call returns the same object, which shows the provider caches its channel.
        assertThat(provider.provideChannel()).isSameAs(channel);
        assertThat(health(provider)).isEqualTo(HealthCheckResponse.ServingStatus.SERVING);
        provider.close();
        assertThat(channel.isShutdown()).isTrue();
    }

    @Test
    void tlsChannelTrustsCertificateAndRequiresTrustSource(@TempDir Path dir) throws Exception {
        Path cert = dir.resolve("cert.pem");
        Path key = dir.resolve("key.pem");
        // The certificate names localhost and is valid from now for one day. The clients below
        // therefore connect with host localhost so the name matches.
        CertificateFactory.Certificate certificate = CertificateFactory.buildCertificate()
                .notBefore(Instant.now()).notAfter(Instant.now().plus(1, ChronoUnit.DAYS)).sigAlg("SHA256WithRSA")
                .certificateIdentity().dName("CN=localhost").certificateKey().generate().selfSigned().createCertificate();
        try (FileWriter certWriter = new FileWriter(cert.toFile()); FileWriter keyWriter = new FileWriter(key.toFile())) {
            certificate.saveCertificate(certWriter);
            certificate.savePrivateKey(keyWriter);
        }
        int port = startServer(loopback().sslContext(GrpcSslContexts.forServer(cert.toFile(), key.toFile()).build()));
        // The builder is kept rather than built, so both providers start from the same host, port
        // and TLS flag and differ only in the trust path.
        ChannelConfiguration.ChannelConfigurationBuilder config = ChannelConfiguration.builder().host("localhost").port(port).tls(true);
        // Opens the trust path as a plain file. A missing file is rethrown unchecked, since the
        // lambda cannot throw the checked exception.
        GRpcChannelRegistrar.ResourceLoader files = path -> {
            try {
                return new FileInputStream(path);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        };

        // Trusting the self-signed certificate itself is enough for the handshake.
        GRpcChannelProvider trusted = GRpcChannelProviderImpl.builder().resourceLoader(files)
                .channelConfiguration(config.trustCertCollectionResourcePath(cert.toString()).build()).build();
        assertThat(health(trusted)).isEqualTo(HealthCheckResponse.ServingStatus.SERVING);

        // Resetting the trust path to null on the shared builder leaves TLS on with no trust
        // source.
        GRpcChannelProvider untrusted = GRpcChannelProviderImpl.builder().resourceLoader(files)
                .channelConfiguration(config.trustCertCollectionResourcePath(null).build()).build();
        // The failure comes from provideChannel itself, before any call is made.
        assertThatThrownBy(untrusted::provideChannel).isInstanceOf(GRpcClientException.class)
                .hasMessageContaining("SSL context").getRootCause().hasMessageContaining("Missing trust certificate");
    }
}
