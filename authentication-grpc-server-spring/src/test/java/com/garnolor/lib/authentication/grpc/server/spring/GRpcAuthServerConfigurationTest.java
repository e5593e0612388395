/*
 * Boots GRpcAuthServerConfiguration together with a Host configuration that supplies a mocked
 * TokenManager and a matcher marking test/Public as public. The resulting
 * GRpcAuthenticationInterceptor is put in front of an in-process gRPC service. Each service method
 * replies with the Identity it finds under Constants.AUTH_TOKEN_KEY, so the reply shows which
 * caller the interceptor established. One test covers a missing header, a rejected bearer token,
 * an accepted one and an unauthenticated public call. The other checks that the configuration is
 * listed for Spring Boot auto-configuration.
 */
package com.garnolor.lib.authentication.grpc.server.spring;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.garnolor.lib.authentication.api.DecodedToken;
import com.garnolor.lib.authentication.api.TokenManager;
import com.garnolor.lib.authentication.api.TokenValidationException;
import com.garnolor.lib.authentication.commonapi.Identity;
import com.garnolor.lib.authentication.grpc.server.core.Constants;
import com.garnolor.lib.authentication.grpc.server.core.GRpcAuthenticationInterceptor;
import com.garnolor.lib.authentication.grpc.server.core.GRpcRequest;
import com.garnolor.lib.authentication.grpc.server.core.RequestMatcher;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientInterceptors;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.MetadataUtils;
import io.grpc.stub.ServerCalls;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.support.SpringFactoriesLoader;

class GRpcAuthServerConfigurationTest {

    /**
     * Marshaller that treats each message as UTF-8 text, so plain strings can go over the
     * in-process transport.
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
     * Both methods share service test; only PUBLIC matches the publicEndpoint matcher defined in
     * Host.
     */
    private static final MethodDescriptor<String, String> SECRET = method("Secret");
    private static final MethodDescriptor<String, String> PUBLIC = method("Public");

    private static MethodDescriptor<String, String> method(String name) {
        return MethodDescriptor.<String, String>newBuilder().setType(MethodDescriptor.MethodType.UNARY).setFullMethodName("test/" + name)
                .setRequestMarshaller(STRING).setResponseMarshaller(STRING).build();
    }

    /**
     * Beans the auto-configuration is expected to pick up from the host application's context.
     */
    @Configuration
    static class Host {
        /** Bearer "bad" is invalid; any other token names a user. */
        @Bean
        TokenManager tokenManager() throws Exception {
            TokenManager tokenManager = mock(TokenManager.class);
            when(tokenManager.getRealm()).thenReturn("test");
            // Only the literal token bad fails validation; any other token passes, because a
            // mock's void method does nothing unless stubbed.
            doThrow(new TokenValidationException("expired")).when(tokenManager).validate("bad");
            // decode uses the token text as both user id and username, so Bearer alice yields a
            // user alice with the single role user.
            when(tokenManager.decode(anyString())).thenAnswer(inv -> DecodedToken.builder().userId(inv.getArgument(0))
                    .username(inv.getArgument(0)).roles(Set.of("user")).otherClaims(Map.of()).build());
            return tokenManager;
        }

        /**
         * Registered under the publicEndpoint qualifier; the test shows that a call to a matched
         * method goes through without credentials and with no identity set.
         */
        @Bean
        @Qualifier("publicEndpoint")
        RequestMatcher<GRpcRequest> publicMethod() {
            // Compares against the PUBLIC descriptor, the same object the service registers, so
            // only test/Public matches.
            return request -> request.getCall().getMethodDescriptor().equals(PUBLIC);
        }
    }

    /**
     * Sends one unary call with an optional Authorization header; passing null sends no header at
     * all, which is how the tests act as an anonymous caller.
     */
    private static String call(Channel channel, MethodDescriptor<String, String> method, String authorization) {
        Metadata headers = new Metadata();
        if (authorization != null) {
            headers.put(Metadata.Key.of("Authorization", Metadata.ASCII_STRING_MARSHALLER), authorization);
        }
        // The header is attached by a client interceptor for this single call only, leaving the
        // shared channel unchanged between calls.
        return ClientCalls.blockingUnaryCall(ClientInterceptors.intercept(channel, MetadataUtils.newAttachHeadersInterceptor(headers)),
                method, CallOptions.DEFAULT, "x");
    }

    @Test
    void interceptorFromConfigurationAuthenticatesCalls() {
        // ApplicationContextRunner starts a throwaway context; the gRPC server lives only inside
        // this lambda and is shut down in the finally block.
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(GRpcAuthServerConfiguration.class))
                .withUserConfiguration(Host.class).run(context -> {
                    // Replies anonymous when the interceptor left no identity in the gRPC context;
                    // otherwise it replies with the identity's toString.
                    ServerCalls.UnaryMethod<String, String> whoAmI = (req, obs) -> {
                        Identity identity = Constants.AUTH_TOKEN_KEY.get();
                        obs.onNext(identity == null ? "anonymous" : identity.toString());
                        obs.onCompleted();
                    };
                    ServerServiceDefinition service = ServerServiceDefinition.builder("test")
                            .addMethod(SECRET, ServerCalls.asyncUnaryCall(whoAmI)).addMethod(PUBLIC, ServerCalls.asyncUnaryCall(whoAmI)).build();
                    String name = InProcessServerBuilder.generateName();
                    // The interceptor bean taken from the context wraps every method of the
                    // service, the public one included.
                    Server server = InProcessServerBuilder.forName(name).directExecutor()
                            .addService(ServerInterceptors.intercept(service, context.getBean(GRpcAuthenticationInterceptor.class))).build().start();
                    ManagedChannel channel = InProcessChannelBuilder.forName(name).directExecutor().build();
                    try {
                        // No header on a protected method gives UNAUTHENTICATED, and the
                        // description lists the schemes the providers accept, here Bearer and
                        // Basic.
                        assertThatThrownBy(() -> call(channel, SECRET, null)).isInstanceOfSatisfying(StatusRuntimeException.class, e -> {
                            assertThat(e.getStatus().getCode()).isEqualTo(Status.Code.UNAUTHENTICATED);
                            assertThat(e.getStatus().getDescription())
                                    .startsWith("Unable to find any suitable authentication provider. Try this schemes: ")
                                    .contains("Bearer").contains("Basic");
                        });
                        // A bearer token that fails validation gets the validation message
                        // appended to a fixed prefix: expired becomes Token is not valid JWT:
                        // expired.
                        assertThatThrownBy(() -> call(channel, SECRET, "Bearer bad")).isInstanceOfSatisfying(StatusRuntimeException.class, e ->
                                assertThat(e.getStatus().getDescription()).isEqualTo("Token is not valid JWT: expired"));
                        // An accepted token yields the identity built from the decoded token,
                        // whose toString shows only id and roles.
                        assertThat(call(channel, SECRET, "Bearer alice")).isEqualTo("SimpleUserIdentity(id=alice, roles=[user])");
                        // A public method called without any header reaches the handler with no
                        // identity in the context.
                        assertThat(call(channel, PUBLIC, null)).isEqualTo("anonymous");
                    } finally {
                        channel.shutdownNow();
                        server.shutdownNow();
                    }
                });
    }

    @Test
    void registeredAsAutoConfiguration() {
        // Checks the class is listed among the EnableAutoConfiguration factory names on the
        // classpath, so Spring Boot applications pick it up without importing it.
        assertThat(SpringFactoriesLoader.loadFactoryNames(EnableAutoConfiguration.class, getClass().getClassLoader()))
                .contains(GRpcAuthServerConfiguration.class.getName());
    }
}
