/*
 * Runs an in-process gRPC server whose interceptor records the Authorization header of each
 * incoming call. The client channel is wrapped in a CallCredentialsInterceptor backed by an
 * InternalJwtCredentialsProvider. The tests read back the recorded header. They check that unary
 * and server-streaming calls get Internal-jwt tokens with different lifetimes, and that a user
 * supplied through IdentityProvider in the call options ends up in the usr claim. They also check
 * that a call carrying its own credentials keeps them. Both ends use direct executors, so each
 * call runs on the test thread.
 */
package com.garnolor.lib.authentication.grpc.client.core;

import static org.assertj.core.api.Assertions.assertThat;

import com.garnolor.lib.authentication.commonapi.Identity;
import com.garnolor.lib.authentication.internal.jwt.InternalJwtGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import io.grpc.CallCredentials;
import io.grpc.CallOptions;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CallCredentialsInterceptorTest {

    private static final Metadata.Key<String> AUTHORIZATION = Metadata.Key.of("Authorization", Metadata.ASCII_STRING_MARSHALLER);
    /**
     * Minimal marshaller that treats every message as UTF-8 text, so the test needs no protobuf
     * types; parse reads the whole stream at once.
     */
    private static final MethodDescriptor.Marshaller<String> STRING = new MethodDescriptor.Marshaller<>() {
        public InputStream stream(String value) {
            return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
        }

        public String parse(InputStream stream) {
            try {
                return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    };
    /**
     * Both descriptors live under service test and differ only in call type, which is what decides
     * the token lifetime the tests expect.
     */
    private static final MethodDescriptor<String, String> UNARY = method("Unary", MethodDescriptor.MethodType.UNARY);
    private static final MethodDescriptor<String, String> STREAMING = method("Stream", MethodDescriptor.MethodType.SERVER_STREAMING);

    /**
     * JUnit makes a fresh test instance per method, so this holds only the header of the latest
     * call in that test, or null if that call sent none.
     */
    private final AtomicReference<String> authorization = new AtomicReference<>();
    private Server server;
    private ManagedChannel channel;

    /**
     * Builds a descriptor named test/<name>, for example test/Unary, matching the service name
     * registered in start.
     */
    private static MethodDescriptor<String, String> method(String name, MethodDescriptor.MethodType type) {
        return MethodDescriptor.<String, String>newBuilder().setType(type).setFullMethodName("test/" + name)
                .setRequestMarshaller(STRING).setResponseMarshaller(STRING).build();
    }

    @BeforeEach
    void start() throws IOException {
        // Server-side interceptor that stores the incoming header before passing the call on, so
        // it sees exactly what the client sent.
        ServerInterceptor capture = new ServerInterceptor() {
            public <ReqT, RespT> io.grpc.ServerCall.Listener<ReqT> interceptCall(io.grpc.ServerCall<ReqT, RespT> call, Metadata headers,
                                                                                io.grpc.ServerCallHandler<ReqT, RespT> next) {
                authorization.set(headers.get(AUTHORIZATION));
                return next.startCall(call, headers);
            }
        };
        // The unary method answers ok; the streaming one completes without sending messages, which
        // is enough for the client side to finish.
        ServerServiceDefinition service = ServerServiceDefinition.builder("test")
                .addMethod(UNARY, ServerCalls.asyncUnaryCall((String req, io.grpc.stub.StreamObserver<String> obs) -> {
                    obs.onNext("ok");
                    obs.onCompleted();
                }))
                .addMethod(STREAMING, ServerCalls.asyncServerStreamingCall((String req, io.grpc.stub.StreamObserver<String> obs) -> obs.onCompleted()))
                .build();
        // A generated unique name keeps the in-process servers of separate tests from colliding.
        String name = InProcessServerBuilder.generateName();
        server = InProcessServerBuilder.forName(name).directExecutor().addService(ServerInterceptors.intercept(service, capture)).build().start();
        // The two durations, 15 seconds and 4 hours, are the lifetimes the tests later read back
        // from unary and streaming calls.
        InternalJwtGenerator generator = new InternalJwtGenerator("HS256", "svc", new SecretKeySpec(new byte[32], "HmacSHA256"),
                Duration.ofSeconds(15), Duration.ofHours(4));
        // The interceptor is installed on the channel rather than on individual calls, so the
        // tests add nothing per call to get credentials.
        channel = InProcessChannelBuilder.forName(name).directExecutor()
                .intercept(new CallCredentialsInterceptor(new InternalJwtCredentialsProvider(generator))).build();
    }

    @AfterEach
    void stop() {
        // Both ends are shut down immediately so no in-process server or channel outlives its
        // test.
        channel.shutdownNow();
        server.shutdownNow();
    }

    /**
     * Asserts the Internal-jwt scheme, then strips that prefix and parses the rest as a signed
     * JWT; parsing alone does not verify the signature.
     */
    private JWTClaimsSet sentClaims() throws Exception {
        assertThat(authorization.get()).startsWith("Internal-jwt ");
        return SignedJWT.parse(authorization.get().substring("Internal-jwt ".length())).getJWTClaimsSet();
    }

    /**
     * Lifetime is expiry minus issue time in whole seconds; for example, 15000 ms apart gives 15.
     */
    private static long lifetimeSeconds(JWTClaimsSet claims) {
        return (claims.getExpirationTime().getTime() - claims.getIssueTime().getTime()) / 1000;
    }

    @Test
    void signsCallsWithInternalJwt() throws Exception {
        ClientCalls.blockingUnaryCall(channel, UNARY, CallOptions.DEFAULT, "x");
        JWTClaimsSet claims = sentClaims();
        // A unary call gets the short 15-second lifetime and, with no identity in the call
        // options, no usr claim.
        assertThat(lifetimeSeconds(claims)).isEqualTo(15);
        assertThat(claims.getClaim("usr")).isNull();

        // Draining the iterator runs the streaming call to completion, so its header is recorded
        // before it is read.
        ClientCalls.blockingServerStreamingCall(channel, STREAMING, CallOptions.DEFAULT, "x").forEachRemaining(r -> { });
        // A server-streaming call gets the long lifetime: 4 hours, which is 14400 seconds.
        assertThat(lifetimeSeconds(sentClaims())).isEqualTo(Duration.ofHours(4).toSeconds());
    }

    @Test
    void carriesUserOfTheIdentityProvider() throws Exception {
        // The identity travels in the call options under IdentityProvider's key and must come out
        // as the usr claim with id, username and roles.
        Identity user = Identity.SimpleUserIdentity.builder().id("u-1").username("alice").roles(Set.of("admin")).build();
        ClientCalls.blockingUnaryCall(channel, UNARY,
                CallOptions.DEFAULT.withOption(IdentityProvider.IDENTITY_PROVIDER_KEY, IdentityProvider.of(user)), "x");
        Map<String, Object> usr = sentClaims().getJSONObjectClaim("usr");
        assertThat(usr).containsEntry("id", "u-1").containsEntry("username", "alice");
        // roles arrives as a JSON array, hence the cast to Iterable before checking its single
        // element.
        assertThat((Iterable<Object>) usr.get("roles")).containsExactly("admin");
    }

    @Test
    void leavesCallWithCredentialsAlone() {
        // Credentials set on the call itself; the assertion shows the interceptor keeps them
        // rather than replacing them with an Internal-jwt header.
        CallCredentials own = new CallCredentials() {
            public void applyRequestMetadata(RequestInfo requestInfo, Executor appExecutor, MetadataApplier applier) {
                Metadata headers = new Metadata();
                headers.put(AUTHORIZATION, "Bearer own");
                applier.apply(headers);
            }
        };
        ClientCalls.blockingUnaryCall(channel, UNARY, CallOptions.DEFAULT.withCallCredentials(own), "x");
        assertThat(authorization.get()).isEqualTo("Bearer own");
    }
}
