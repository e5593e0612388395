/*
 * Starts the gRPC server auto-configuration in a non-web Spring Boot application and talks to it
 * over real Netty channels. The App configuration supplies an echo service built on a protobuf
 * StringValue method and two recording interceptors that write their names into a shared list. One
 * test uses them to check health answers, interceptor order, and how thrown exceptions become
 * statuses and error trailers. The other two tests configure TLS through command-line properties:
 * first with a certificate the server generates itself, then with a PKCS12 key store and mutual
 * TLS required. Every context binds port 0 and reads the chosen port back from
 * GRpcServerProperties.
 */
package com.garnolor.lib.grpc.server.spring;

import com.garnolor.lib.grpc.server.core.GRpcExceptionHandler;
import com.garnolor.lib.securityutil.pki.CertificateFactory;
import com.garnolor.lib.securityutil.pki.RsaKeyPairGenerator;
import com.google.protobuf.StringValue;

import io.grpc.BindableService;
import io.grpc.CallOptions;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.health.v1.HealthCheckRequest;
import io.grpc.health.v1.HealthCheckResponse;
import io.grpc.health.v1.HealthGrpc;
import io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.NettyChannelBuilder;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;

import java.io.FileWriter;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowableOfType;

class GRpcServerConfigurationTest {

    /**
     * StringValue marshallers give a unary method without generated stubs. test.Echo is the
     * service name the health check asks about.
     */
    static final MethodDescriptor<StringValue, StringValue> ECHO = MethodDescriptor.<StringValue, StringValue>newBuilder()
            .setType(MethodDescriptor.MethodType.UNARY).setFullMethodName("test.Echo/Echo")
            .setRequestMarshaller(ProtoUtils.marshaller(StringValue.getDefaultInstance()))
            .setResponseMarshaller(ProtoUtils.marshaller(StringValue.getDefaultInstance())).build();
    /**
     * A CopyOnWriteArrayList lets interceptors append on server threads while the test thread
     * reads. The list is static, so it survives across contexts and has to be cleared before
     * checks.
     */
    static final List<String> intercepted = new CopyOnWriteArrayList<>();

    @Configuration
    @EnableAutoConfiguration
    static class App {
        @Bean
        BindableService echoService() {
            // A lambda implements BindableService; its single method builds the service
            // definition.
            return () -> ServerServiceDefinition.builder("test.Echo").addMethod(ECHO, ServerCalls.asyncUnaryCall((request, observer) -> {
                // "status" throws a gRPC status exception and "boom" throws a plain exception; any
                // other value is echoed back.
                if (request.getValue().equals("status")) {
                    throw Status.NOT_FOUND.withDescription("no such thing").asRuntimeException();
                } else if (request.getValue().equals("boom")) {
                    throw new IllegalStateException("boom");
                }
                observer.onNext(request);
                observer.onCompleted();
            })).build();
        }

        @Bean
        @Order(2)
        ServerInterceptor second() {
            return recording("second");
        }

        @Bean
        @Order(1)
        ServerInterceptor first() {
            return recording("first");
        }

        private static ServerInterceptor recording(String name) {
            return new ServerInterceptor() {
                @Override
                public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers, ServerCallHandler<ReqT, RespT> next) {
                    // Records the name on each call, then passes the call on unchanged.
                    intercepted.add(name);
                    return next.startCall(call, headers);
                }
            };
        }
    }

    private static ConfigurableApplicationContext run(String... args) {
        // No web server starts; only the auto-configured gRPC server listens.
        return new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE).run(args);
    }

    private static int port(ConfigurableApplicationContext context) {
        // With port 0, getRunningPort is where the port the OS actually bound can be read.
        return context.getBean(GRpcServerProperties.class).getRunningPort();
    }

    private static HealthCheckResponse.ServingStatus health(ManagedChannel channel, String service) {
        // An empty name asks about the whole server, while a name asks about that one service.
        return HealthGrpc.newBlockingStub(channel).check(HealthCheckRequest.newBuilder().setService(service).build()).getStatus();
    }

    private static StatusRuntimeException fail(ManagedChannel channel, String value) {
        // catchThrowableOfType returns the exception instead of failing, so its status and
        // trailers can be inspected.
        return catchThrowableOfType(() -> ClientCalls.blockingUnaryCall(channel, ECHO, CallOptions.DEFAULT, StringValue.of(value)), StatusRuntimeException.class);
    }

    @Test
    void serverAnswersHealthMapsExceptionsAndOrdersInterceptors() {
        try (ConfigurableApplicationContext context = run("--garnolor.server.grpc.port=0")) {
            // Plaintext, since this context has no TLS settings.
            ManagedChannel channel = NettyChannelBuilder.forAddress("127.0.0.1", port(context)).usePlaintext().build();
            try {
                assertThat(health(channel, "test.Echo")).isEqualTo(HealthCheckResponse.ServingStatus.SERVING);
                // Clearing after the health call leaves only the echo call's entries, whatever
                // earlier calls recorded.
                intercepted.clear();
                assertThat(ClientCalls.blockingUnaryCall(channel, ECHO, CallOptions.DEFAULT, StringValue.of("hi")).getValue()).isEqualTo("hi");
                // first runs before second, matching @Order 1 and 2.
                assertThat(intercepted).containsExactly("first", "second");

                // A thrown gRPC status keeps its code and description, and the error trailer
                // carries the code name NOT_FOUND.
                StatusRuntimeException notFound = fail(channel, "status");
                assertThat(notFound.getStatus().getCode()).isEqualTo(Status.Code.NOT_FOUND);
                assertThat(notFound.getStatus().getDescription()).isEqualTo("no such thing");
                assertThat(notFound.getTrailers().get(GRpcExceptionHandler.ERROR_RESPONSE_KEY).getCode()).isEqualTo("NOT_FOUND");

                // A plain exception becomes INTERNAL, again with the code name in the error
                // trailer.
                StatusRuntimeException internal = fail(channel, "boom");
                assertThat(internal.getStatus().getCode()).isEqualTo(Status.Code.INTERNAL);
                assertThat(internal.getTrailers().get(GRpcExceptionHandler.ERROR_RESPONSE_KEY).getCode()).isEqualTo("INTERNAL");
            } finally {
                channel.shutdownNow();
            }
        }
    }

    @Test
    void generatedCertificateServesTls(@TempDir Path dir) throws Exception {
        Path cert = dir.resolve("cert.pem");
        // Allowing generation with host name localhost makes the server write a certificate to the
        // cert-chain path and a key to the private-key path. The first assertion checks that the
        // certificate file exists.
        try (ConfigurableApplicationContext context = run("--garnolor.server.grpc.port=0",
                "--garnolor.server.grpc.tls.enabled=true", "--garnolor.server.tls.allow-generate=true",
                "--garnolor.server.tls.host-name=localhost", "--garnolor.server.tls.cert-chain=" + cert,
                "--garnolor.server.tls.private-key=" + dir.resolve("key.pem"))) {
            assertThat(cert).exists();
            // The client trusts the generated certificate itself and connects as localhost, the
            // name it was generated for.
            ManagedChannel channel = NettyChannelBuilder.forAddress("localhost", port(context))
                    .sslContext(GrpcSslContexts.forClient().trustManager(cert.toFile()).build()).build();
            try {
                assertThat(health(channel, "")).isEqualTo(HealthCheckResponse.ServingStatus.SERVING);
            } finally {
                channel.shutdownNow();
            }
        }
    }

    @Test
    void keyStoreWithoutKeyPasswordRequiresTrustedClientCertificate(@TempDir Path dir) throws Exception {
        // The key pair is created first so the same private key goes into both the PEM files used
        // by the client and the key store used by the server.
        KeyPair keys = RsaKeyPairGenerator.generateKeyPair();
        CertificateFactory.Certificate certificate = CertificateFactory.buildCertificate()
                .notBefore(Instant.now()).notAfter(Instant.now().plus(1, ChronoUnit.DAYS)).sigAlg("SHA256withRSA")
                .certificateIdentity().dName("CN=localhost").certificateKey().fromKeyPair(keys).selfSigned().createCertificate();
        Path cert = dir.resolve("cert.pem");
        Path key = dir.resolve("key.pem");
        Path keyStore = dir.resolve("server.p12");
        try (FileWriter certWriter = new FileWriter(cert.toFile()); FileWriter keyWriter = new FileWriter(key.toFile())) {
            certificate.saveCertificate(certWriter);
            certificate.savePrivateKey(keyWriter);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading from null creates an empty store in memory.
        store.load(null, null);
        // The key entry and the store share one password, and only the store password is passed to
        // the server, which is the case the test name describes.
        store.setKeyEntry("server", keys.getPrivate(), "changeit".toCharArray(), new Certificate[]{certificate.getX509Certificate()});
        try (OutputStream out = Files.newOutputStream(keyStore)) {
            store.store(out, "changeit".toCharArray());
        }
        // Requiring mTLS makes the server demand a client certificate and check it against the
        // trust collection, which here is the same self-signed certificate.
        try (ConfigurableApplicationContext context = run("--garnolor.server.grpc.port=0",
                "--garnolor.server.grpc.tls.enabled=true", "--garnolor.server.tls.key-store=" + keyStore,
                "--garnolor.server.tls.key-store-password=changeit", "--garnolor.server.tls.key-alias=server",
                "--garnolor.server.tls.m-tls=REQUIRE", "--garnolor.server.tls.trust-cert-collection=" + cert)) {
            // This client presents the self-signed certificate and key, which the server trusts.
            ManagedChannel withCertificate = NettyChannelBuilder.forAddress("localhost", port(context)).sslContext(
                    GrpcSslContexts.forClient().trustManager(cert.toFile()).keyManager(cert.toFile(), key.toFile()).build()).build();
            // No key manager is set, so this client offers no certificate.
            ManagedChannel withoutCertificate = NettyChannelBuilder.forAddress("localhost", port(context))
                    .sslContext(GrpcSslContexts.forClient().trustManager(cert.toFile()).build()).build();
            try {
                assertThat(health(withCertificate, "")).isEqualTo(HealthCheckResponse.ServingStatus.SERVING);
                // The refused handshake reaches the client as a StatusRuntimeException on its
                // first call.
                assertThat(catchThrowableOfType(() -> health(withoutCertificate, ""), StatusRuntimeException.class)).isNotNull();
            } finally {
                withCertificate.shutdownNow();
                withoutCertificate.shutdownNow();
            }
        }
    }
}
