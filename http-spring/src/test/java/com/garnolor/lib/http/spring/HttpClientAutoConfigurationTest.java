/*
 * Boots HttpClientAutoConfiguration in an ApplicationContextRunner and checks the OkHttpClient it
 * builds from properties. The first test shows per-connection and shared settings combined, and
 * the client exposed both through HttpClientRegister and as a bean named after the qualifier. The
 * second shows that a trust store lets the client reach an HTTPS MockWebServer. Each test queues
 * one canned response, so a matching body proves the request reached the mock server.
 */
package com.garnolor.lib.http.spring;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import static org.assertj.core.api.Assertions.assertThat;

class HttpClientAutoConfigurationTest {

    /**
     * Only the auto-configuration under test is loaded, so the beans checked here come from it and
     * from the given properties.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(HttpClientAutoConfiguration.class));
    /**
     * JUnit creates a new test instance for each test, so each test gets its own MockWebServer,
     * which stop shuts down afterwards.
     */
    private final MockWebServer server = new MockWebServer();

    @AfterEach
    void stop() throws Exception {
        server.shutdown();
    }

    @Test
    void clientBeanFromPropertiesReachesServer() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        // The read timeout is set in the shared block and the connect timeout on the "svc"
        // connection. "other" has a host but no http enabled flag, and the single-bean assertion
        // shows it gets no client.
        runner.withPropertyValues(
                "garnolor.client.http.properties.read-timeout=4321",
                "garnolor.client.connection.svc.http.enabled=true",
                "garnolor.client.connection.svc.http.properties.connect-timeout=1234",
                "garnolor.client.connection.other.host=localhost")
                .run(context -> {
                    assertThat(context).hasSingleBean(OkHttpClient.class);
                    OkHttpClient client = context.getBean(HttpClientRegister.class).getClientByQualifier("svc");
                    assertThat(context.getBean("svcHttpClient")).isSameAs(client);
                    // 1234 comes from the connection's own properties and 4321 from the shared
                    // block, so the client combines both levels.
                    assertThat(client.connectTimeoutMillis()).isEqualTo(1234);
                    assertThat(client.readTimeoutMillis()).isEqualTo(4321);
                    assertThat(call(client, server)).isEqualTo("ok");
                });
    }

    @Test
    void clientTrustsServerFromTrustStore(@TempDir Path dir) throws Exception {
        Path store = dir.resolve("server.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "server",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1").inheritIO().start();
        // A nonzero exit code means no store was written, so the test stops here.
        assertThat(keytool.waitFor()).isZero();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store.toFile())) {
            keyStore.load(in, "secret".toCharArray());
        }
        // The same store supplies the server's key material. Passing null trust managers to init
        // uses the defaults.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "secret".toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(kmf.getKeyManagers(), null, null);
        server.useHttps(sslContext.getSocketFactory(), false);
        server.enqueue(new MockResponse().setBody("secure"));

        // The client's trust store is the store file itself, given as a file URI with the same
        // password. "secure" comes back only if the TLS handshake succeeds with that store.
        runner.withPropertyValues(
                "garnolor.client.connection.svc.http.enabled=true",
                "garnolor.client.connection.svc.tls.enabled=true",
                "garnolor.client.connection.svc.tls.trust-store=" + store.toUri(),
                "garnolor.client.connection.svc.tls.trust-store-password=secret")
                .run(context -> assertThat(call(context.getBean(OkHttpClient.class), server)).isEqualTo("secure"));
    }

    /**
     * Sends a GET to the mock server's root and returns the body. The try-with-resources block
     * closes the response after reading.
     */
    private static String call(OkHttpClient client, MockWebServer server) throws Exception {
        try (Response response = client.newCall(new Request.Builder().url(server.url("/")).build()).execute()) {
            return response.body().string();
        }
    }
}
