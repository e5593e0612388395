package com.garnolor.lib.securityutil.sslmanager.configuration;

import com.garnolor.lib.securityutil.sslmanager.SslManager;
import com.garnolor.lib.securityutil.sslmanager.utils.KeyStoreHelpers;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Each placeholder falls back from the garnolor property to the matching javax.net.ssl property,
 * then to a literal default.
 */
@Configuration
public class SslManagerConfiguration {
    /**
     * Properties are prioritized in following way: first garnolor property, then JVM standard.
     * Following rules:
     *      - If keyStore path is set, then key managers are loaded from the key store
     *      - If trustStore path is set, then trust managers are loaded from the trust store
     *      - If a path is not set, the corresponding managers are not loaded
     */

    @Bean
    public SslManager createSslManager(
            @Value("${garnolor.security.ssl.algorithm:TLSv1.2}") String protocol,
            @Value("${garnolor.security.ssl.keyStore:${javax.net.ssl.keyStore:#{null}}}") String keyStore,
            @Value("${garnolor.security.ssl.keyStoreType:${javax.net.ssl.keyStoreType:pkcs12}}") String keyStoreType,
            @Value("${garnolor.security.ssl.keyStorePassword:${javax.net.ssl.keyStorePassword:}}") String keyStorePassword,
            @Value("${garnolor.security.ssl.trustStore:${javax.net.ssl.trustStore:#{null}}}") String trustStore,
            @Value("${garnolor.security.ssl.trustStoreType:${javax.net.ssl.trustStoreType:jks}}") String trustStoreType,
            @Value("${garnolor.security.ssl.trustStorePassword:${javax.net.ssl.trustStorePassword:}}") String trustStorePassword
    ) throws GeneralSecurityException, IOException {

        // An unset store path resolves to null through #{null}, so no managers are loaded. An
        // unset password resolves to an empty string, not null. Store types default to pkcs12 for
        // keys and jks for trust. The manager is always marked enabled.
        return SslManager.builder()
                .enabled(true)
                .protocol(protocol)
                .keyManagers(KeyStoreHelpers.getKeyManagers(keyStore, keyStorePassword, keyStoreType))
                .trustManagers(KeyStoreHelpers.getTrustManagers(trustStore, trustStorePassword, trustStoreType))
                .build();
    }
}
