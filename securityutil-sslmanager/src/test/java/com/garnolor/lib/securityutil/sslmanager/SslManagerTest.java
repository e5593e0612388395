package com.garnolor.lib.securityutil.sslmanager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.garnolor.lib.securityutil.pki.CertificateFactory;
import com.garnolor.lib.securityutil.pki.RsaKeyPairGenerator;
import com.garnolor.lib.securityutil.sslmanager.configuration.SslManagerConfiguration;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import javax.net.ssl.X509KeyManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class SslManagerTest {

    /**
     * One password for both stores and the key entry; the properties pass "changeit" literally, so
     * they must match.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(SslManagerConfiguration.class);

    /**
     * Writes the store with PASSWORD and returns the path so it can go straight into a property
     * value.
     */
    private static Path save(KeyStore store, Path path) throws Exception {
        try (OutputStream out = Files.newOutputStream(path)) {
            store.store(out, PASSWORD);
        }
        return path;
    }

    @Test
    void buildsSslContextAndTrustManagerFromStores(@TempDir Path dir) throws Exception {
        KeyPair keys = RsaKeyPairGenerator.generateKeyPair();
        // A self-signed certificate valid for one day serves as both the server chain and the
        // trusted CA.
        X509Certificate cert = CertificateFactory.buildCertificate()
                .notBefore(Instant.now()).notAfter(Instant.now().plus(1, ChronoUnit.DAYS)).sigAlg("SHA256withRSA")
                .certificateIdentity().dName("CN=server").certificateKey().fromKeyPair(keys).selfSigned()
                .createCertificate().getX509Certificate();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty store; entries cannot be set on an unloaded KeyStore.
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", keys.getPrivate(), PASSWORD, new Certificate[]{cert});
        // Trust store is JKS and key store PKCS12, so both store types get read.
        KeyStore trustStore = KeyStore.getInstance("JKS");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", cert);

        runner.withPropertyValues(
                "garnolor.security.ssl.keyStore=" + save(keyStore, dir.resolve("key.p12")),
                "garnolor.security.ssl.keyStorePassword=changeit",
                "garnolor.security.ssl.trustStore=" + save(trustStore, dir.resolve("trust.jks")),
                "garnolor.security.ssl.trustStorePassword=changeit"
        ).run(context -> {
            SslManager sslManager = context.getBean(SslManager.class);
            // The protocol is expected to be TLSv1.2 whether or not stores are configured.
            assertEquals("TLSv1.2", sslManager.getDefaultSSLContext().getProtocol());
            assertArrayEquals(new X509Certificate[]{cert}, sslManager.getX509mTrustManager().getAcceptedIssuers());
            // The alias "server" from the key store must still find the chain through the key
            // manager.
            assertEquals(cert, ((X509KeyManager) sslManager.getKeyManagers()[0]).getCertificateChain("server")[0]);
        });
    }

    @Test
    void noStoresGiveNoManagers() {
        runner.run(context -> {
            SslManager sslManager = context.getBean(SslManager.class);
            // Without stores the getters give null rather than empty managers, yet the context
            // still starts.
            assertNull(sslManager.getKeyManagers());
            assertNull(sslManager.getX509mTrustManager());
            assertEquals("TLSv1.2", sslManager.getDefaultSSLContext().getProtocol());
        });
    }
}
