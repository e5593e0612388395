/*
 * Runs the HTTP helpers against a MockWebServer: the RequestBuilder authorization shortcuts, the
 * authenticators' behaviour on 401 responses, and the correlation and context interceptors. Each
 * test queues its responses first and then reads what the server recorded, in arrival order,
 * through takeRequest.
 */
package com.garnolor.lib.http;

import com.garnolor.lib.http.authenticator.BasicAuthenticator;
import com.garnolor.lib.http.authenticator.BearerAuthenticator;
import com.garnolor.lib.http.authenticator.InternalJwtAuthenticator;
import com.garnolor.lib.http.interceptor.ContextInterceptor;
import com.garnolor.lib.http.interceptor.CorrelationIdInterceptor;
import com.garnolor.lib.logging.context.LoggingContext;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class HttpHelpersTest {

    private final MockWebServer server = new MockWebServer();

    /**
     * The server is started before each test, so every test has a live URL to call.
     */
    @BeforeEach
    void start() throws Exception {
        server.start();
    }

    @AfterEach
    void stop() throws Exception {
        server.shutdown();
    }

    @Test
    void requestBuilderSetsAuthorizationHeaders() {
        // The colon in the password is not escaped, so the decoded value keeps both colons.
        // substring(6) strips the "Basic " prefix before decoding.
        String basic = new RequestBuilder().url(server.url("/")).withBasic(new BasicAuthenticator.Credentials("user", "p:w")).build().header("Authorization");
        assertThat(basic).startsWith("Basic ");
        assertThat(new String(Base64.getDecoder().decode(basic.substring(6)), StandardCharsets.UTF_8)).isEqualTo("user:p:w");
        assertThat(new RequestBuilder().url(server.url("/")).withBearer("t1").build().header("Authorization")).isEqualTo("Bearer t1");
        // withInternalJwt and an InternalJwtAuthenticator backed by a supplier both produce the
        // "Internal-jwt" scheme.
        assertThat(new RequestBuilder().url(server.url("/")).withInternalJwt("t2").build().header("Authorization")).isEqualTo("Internal-jwt t2");
        assertThat(new RequestBuilder().url(server.url("/")).withAuthenticator(new InternalJwtAuthenticator(() -> "t3")).build().header("Authorization")).isEqualTo("Internal-jwt t3");
    }

    @Test
    void authenticatorRetriesUnauthorizedOnce() throws Exception {
        // The first request goes out without Authorization and gets a 401. OkHttp then asks the
        // authenticator for a retry carrying "Bearer tok", and the second queued response returns
        // 200.
        server.enqueue(new MockResponse().setResponseCode(401));
        server.enqueue(new MockResponse().setBody("ok"));
        OkHttpClient client = new OkHttpClient.Builder().authenticator(new BearerAuthenticator(() -> "tok")).build();
        try (Response response = client.newCall(new Request.Builder().url(server.url("/")).build()).execute()) {
            assertThat(response.code()).isEqualTo(200);
        }
        // takeRequest returns requests in arrival order, so the first has no header and the second
        // carries the bearer token.
        assertThat(server.takeRequest().getHeader("Authorization")).isNull();
        assertThat(server.takeRequest().getHeader("Authorization")).isEqualTo("Bearer tok");
    }

    @Test
    void authenticatorGivesUpWhenHeaderWasSent() throws Exception {
        // This request already carries an Authorization header, and the authenticator offers no
        // retry, so the 401 reaches the caller.
        server.enqueue(new MockResponse().setResponseCode(401));
        server.enqueue(new MockResponse().setBody("ok"));
        OkHttpClient client = new OkHttpClient.Builder().authenticator(new BasicAuthenticator(() -> new BasicAuthenticator.Credentials("u", "p"))).build();
        try (Response response = client.newCall(new RequestBuilder().url(server.url("/")).withBearer("old").build()).execute()) {
            assertThat(response.code()).isEqualTo(401);
        }
        // A single recorded request proves that no retry was sent; the queued "ok" response stays
        // unused.
        assertThat(server.getRequestCount()).isEqualTo(1);
    }

    @Test
    void correlationInterceptorsSendHeadersOnlyForKnownId() throws Exception {
        LoggingContext context = new LoggingContext();
        context.setProperty("tenant", "t1");
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new ContextInterceptor(() -> context))
                .build();
        // Without a correlation ID the interceptor sends no X-Correlation-Id, even though a
        // property is set.
        call(client);
        assertThat(server.takeRequest().getHeader("X-Correlation-Id")).isNull();

        // The supplier returns the same context object on each call, so setting the ID afterwards
        // changes the next request.
        context.setCorrelationId("cid-1");
        call(client);
        RecordedRequest request = server.takeRequest();
        assertThat(request.getHeader("X-Correlation-Id")).isEqualTo("cid-1");
        // X-Context-Properties is Base64 text; once decoded, it contains both the key and the
        // value of the tenant property.
        assertThat(new String(Base64.getDecoder().decode(request.getHeader("X-Context-Properties")), StandardCharsets.UTF_8)).contains("tenant", "t1");

        call(new OkHttpClient.Builder().addInterceptor(new CorrelationIdInterceptor(() -> "cid-2")).build());
        assertThat(server.takeRequest().getHeader(CorrelationIdInterceptor.CORRELATION_ID_HEADER)).isEqualTo("cid-2");
        // A supplier that returns null leaves the header off.
        call(new OkHttpClient.Builder().addInterceptor(new CorrelationIdInterceptor(() -> null)).build());
        assertThat(server.takeRequest().getHeader(CorrelationIdInterceptor.CORRELATION_ID_HEADER)).isNull();
    }

    /**
     * Queues an empty response before each call so that execute has something to receive, and
     * closes the response at once.
     */
    private void call(OkHttpClient client) throws Exception {
        server.enqueue(new MockResponse());
        client.newCall(new Request.Builder().url(server.url("/")).build()).execute().close();
    }
}
