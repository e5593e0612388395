/*
 * Binds client settings under the garnolor.client prefix and resolves them into one
 * HttpConnectionProperties per named connection. Spring passes a global TLS block, a global http
 * block and a map of raw ConnectionProperties to the constructor. For each entry, the constructor
 * takes every value from the first source that sets it, with connection-level sources before
 * global ones, and falls back to the class constants for anything still unset. resolveTls layers
 * TLS values across four sources and resolveHttpProperties layers timeouts across two, both
 * through the varargs getOrDefault helpers. The resolved map is built once and read through
 * getConnections.
 */
package com.garnolor.lib.http.spring;

import java.beans.ConstructorProperties;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.ConstructorBinding;

@ConfigurationProperties(HttpClientsProperties.PROPERTIES_PREFIX)
@ConstructorBinding
public class HttpClientsProperties {

    /**
     * Used by TlsProperties.createDefault and as resolveTls's fallback when no TLS source sets a
     * protocol.
     */
    public static final String DEFAULT_TLS_PROTOCOL = "TLSv1.2";

    /**
     * Fallback for both the trust store type and the key store type in resolveTls.
     */
    public static final String DEFAULT_KEYSTORE_TYPE = "PKCS12";
    public static final String PROPERTIES_PREFIX = "garnolor.client";
    /**
     * Port a connection gets when neither its own http block nor the global http block sets one.
     */
    public static final int DEFAULT_HTTP_PORT = 80;
    public static final boolean DEFAULT_HTTP_ENABLED = false;
    public static final boolean DEFAULT_HTTP_TLS_ENABLED = false;
    public static final boolean DEFAULT_HTTP_MTLS_ENABLED = false;
    public static final boolean DEFAULT_HTTP_TRUST_ALL_ENABLED = false;

    /**
     * Keyed by the connection's configuration key, which is also copied into each value's name.
     */
    private final Map<String, HttpConnectionProperties> connection;

    /**
     * Raw per-connection binding; host may be set here or inside the http block, and the http
     * block's host takes precedence.
     */
    @Builder(toBuilder = true)
    @Getter
    @AllArgsConstructor
    @ConstructorBinding
    public static class ConnectionProperties {
        protected final String name;
        protected final String host;
        protected final TlsProperties tls;
        protected final HttpConnectionProperties http;

        /**
         * The constructor unwraps these Optionals with orElse(null), because the resolver helpers
         * skip null sources.
         */
        public Optional<TlsProperties> getTls() {
            return Optional.ofNullable(tls);
        }

        public Optional<HttpConnectionProperties> getHttp() {
            return Optional.ofNullable(http);
        }
    }

    /**
     * Wrapper Booleans let null mean "not set at this level", so resolveTls can fall through to
     * the next source.
     */
    @Builder(toBuilder = true)
    @Getter
    @AllArgsConstructor
    @ConstructorBinding
    public static class TlsProperties {
        private final Boolean enabled;
        private final Boolean mtls;
        private final Boolean trustAll;
        private final String certChain;
        private final String privateKey;
        private final String trustCertCollection;
        private final String trustStore;
        private final String trustStoreType;
        private final String trustStorePassword;
        private final String keyStore;
        private final String keyStoreType;
        private final String keyStorePassword;
        private final String protocol;

        public static TlsProperties createDefault() {
            return TlsProperties.builder()
                    .enabled(false)
                    .mtls(false)
                    .trustAll(false)
                    .protocol(DEFAULT_TLS_PROTOCOL)
                    .build();
        }

        /**
         * Differs from createDefault only in leaving protocol null.
         */
        public static TlsProperties createTlsOff() {
            return TlsProperties.builder()
                    .enabled(false)
                    .mtls(false)
                    .trustAll(false)
                    .build();
        }
    }

    /**
     * Shared base type, so Http::getPort and Http::getTls can read global and per-connection
     * blocks alike in getOrDefault.
     */
    @Getter
    @AllArgsConstructor
    public abstract static class Http {
        protected final Integer port;
        protected final HttpProperties properties;
        protected final TlsProperties tls;
    }

    @Getter
    @ConstructorBinding
    public static class GlobalHttpProperties extends Http {
        /**
         * Global http block; unlike per-connection blocks, it has no name, host or enabled flag.
         */
        @Builder(toBuilder = true)
        public GlobalHttpProperties(Integer port, HttpProperties properties, TlsProperties tls) {
            super(port, properties, tls);
        }
    }

    @Getter
    @ConstructorBinding
    public static class HttpConnectionProperties extends Http {
        private final String name;
        private final String host;
        /**
         * Primitive, so a connection whose http block omits enabled reads as false, never null.
         */
        private final boolean enabled;

        @Builder(toBuilder = true)
        public HttpConnectionProperties(String name, String host, Integer port, Boolean enabled, HttpProperties properties, TlsProperties tls) {
            super(port, properties, tls);
            // A missing flag becomes false here, so the constructor's false default for enabled
            // only applies when the connection has no http block at all.
            this.enabled = Optional.ofNullable(enabled).orElse(false);
            this.name = name;
            this.host = host;
        }

        /**
         * The port is passed through unchanged and may be null; enabled is left unset and
         * therefore becomes false.
         */
        public static HttpConnectionProperties createDefault(String channelName, String hostname, Integer port) {
            return HttpConnectionProperties.builder()
                    .name(channelName)
                    .host(hostname)
                    .port(port)
                    .properties(HttpProperties.createDefault())
                    .tls(TlsProperties.createDefault())
                    .build();
        }
    }


    @Getter
    @Builder(toBuilder = true)
    @AllArgsConstructor
    @ConstructorBinding
    public static class HttpProperties {
        /**
         * Applied only by createDefault; resolveHttpProperties never falls back to it.
         */
        public static final Integer DEFAULT_TIMEOUT = 10000;

        private final Integer readTimeout;
        private final Integer writeTimeout;
        private final Integer connectTimeout;

        /**
         * Because these getters return Optional, resolveHttpProperties reads the fields directly
         * so getOrDefault can filter on null.
         */
        public Optional<Integer> getReadTimeout() {
            return Optional.ofNullable(readTimeout);
        }

        public Optional<Integer> getWriteTimeout() {
            return Optional.ofNullable(writeTimeout);
        }

        public Optional<Integer> getConnectTimeout() {
            return Optional.ofNullable(connectTimeout);
        }

        public static HttpProperties createDefault() {
            return HttpProperties.builder()
                    .connectTimeout(DEFAULT_TIMEOUT)
                    .readTimeout(DEFAULT_TIMEOUT)
                    .writeTimeout(DEFAULT_TIMEOUT).build();
        }
    }

    /**
     * This constructor is for the processing of http connections. It is called by Spring.
     * Each connection's values fall back to the global http and tls settings.
     */
    public HttpClientsProperties(TlsProperties tls, GlobalHttpProperties http, Map<String, ConnectionProperties> connection) {
        //ensure not null
        Optional<GlobalHttpProperties> httpOptional = Optional.ofNullable(http);
        Optional<TlsProperties> tlsOptional = Optional.ofNullable(tls);
        // A missing connection map yields an empty connection map, not an exception.
        Map<String, ConnectionProperties> connectionProperties = Optional.ofNullable(connection).orElse(new HashMap<>());

        // Example: a connection without an http block, with a global http port of 8443, resolves
        // to port 8443; if neither level sets a port, it resolves to 80. Enabled is never taken
        // from global settings. TLS is searched in this order: the connection's http tls, the
        // connection's tls, the global http tls, then the global tls.
        this.connection = connectionProperties.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, it -> HttpConnectionProperties.builder()
                        .name(it.getKey())
                        .enabled(getOrDefault(false, HttpConnectionProperties::isEnabled, it.getValue().getHttp().orElse(null)))
                        .port(getOrDefault(DEFAULT_HTTP_PORT, Http::getPort, it.getValue().getHttp().orElse(null), httpOptional.orElse(null)))
                        .host(it.getValue().getHttp().map(HttpConnectionProperties::getHost).orElse(Optional.ofNullable(it.getValue().getHost()).orElse(null)))
                        .properties(resolveHttpProperties(it.getValue().getHttp().map(Http::getProperties).orElse(null), httpOptional.map(Http::getProperties).orElse(null)))
                        .tls(resolveTls(it.getValue().getHttp().map(Http::getTls).orElse(null), it.getValue().getTls().orElse(null), httpOptional.map(Http::getTls).orElse(null), tlsOptional.orElse(null)))
                        .build()
                ));
    }

    /**
     * Connections that are configured.
     *
     * @return configured HTTP connections
     */
    public Map<String, HttpConnectionProperties> getConnections() {
        // Read-only view, so callers cannot add or remove resolved connections.
        return Collections.unmodifiableMap(connection);
    }

    /**
     * Sources must be ordered from most to least specific; null entries are skipped. The three
     * flags default to false, so they are never null in the result.
     */
    private static TlsProperties resolveTls(TlsProperties... tls) {
        return new TlsProperties(
            getOrDefault(false, TlsProperties::getEnabled, tls),
            getOrDefault(false, TlsProperties::getMtls, tls),
            getOrDefault(false, TlsProperties::getTrustAll, tls),
            getOrDefault(TlsProperties::getCertChain, tls),
            getOrDefault(TlsProperties::getPrivateKey, tls),
            getOrDefault(TlsProperties::getTrustCertCollection, tls),
            getOrDefault(TlsProperties::getTrustStore, tls),
            getOrDefault(HttpClientsProperties.DEFAULT_KEYSTORE_TYPE, TlsProperties::getTrustStoreType, tls),
            getOrDefault(TlsProperties::getTrustStorePassword, tls),
            getOrDefault(TlsProperties::getKeyStore, tls),
            getOrDefault(HttpClientsProperties.DEFAULT_KEYSTORE_TYPE, TlsProperties::getKeyStoreType, tls),
            getOrDefault(TlsProperties::getKeyStorePassword, tls),
            getOrDefault(HttpClientsProperties.DEFAULT_TLS_PROTOCOL, TlsProperties::getProtocol, tls)
        ) {
            // Each string getter trims its value and turns a blank value into null. Trimming
            // happens after resolution, so a blank value at a higher level still shadows a lower
            // level's value and then reads as null.
            @Override
            public String getCertChain() {
                return StringUtils.trimToNull(super.getCertChain());
            }

            @Override
            public String getPrivateKey() {
                return StringUtils.trimToNull(super.getPrivateKey());
            }

            @Override
            public String getTrustCertCollection() {
                return StringUtils.trimToNull(super.getTrustCertCollection());
            }

            @Override
            public String getTrustStore() {
                return StringUtils.trimToNull(super.getTrustStore());
            }

            @Override
            public String getTrustStoreType() {
                // A resolved blank type reads as null here instead of falling back to PKCS12,
                // because the fallback only replaces null.
                return StringUtils.trimToNull(super.getTrustStoreType());
            }

            @Override
            public String getTrustStorePassword() {
                return StringUtils.trimToNull(super.getTrustStorePassword());
            }

            @Override
            public String getKeyStore() {
                return StringUtils.trimToNull(super.getKeyStore());
            }

            @Override
            public String getKeyStoreType() {
                // Same rule as the trust store type: PKCS12 is used only when every source left
                // the key store type null.
                return StringUtils.trimToNull(super.getKeyStoreType());
            }

            @Override
            public String getKeyStorePassword() {
                return StringUtils.trimToNull(super.getKeyStorePassword());
            }
        };
    }

    /**
     * Either argument may be null. A timeout unset at both levels stays null and its getter
     * returns an empty Optional.
     */
    private static HttpProperties resolveHttpProperties(HttpProperties connectionHttpProperties, HttpProperties globalHttpProperties) {
        return HttpProperties.builder()
                .connectTimeout(getOrDefault(it -> it.connectTimeout, connectionHttpProperties, globalHttpProperties))
                .writeTimeout(getOrDefault(it -> it.writeTimeout, connectionHttpProperties, globalHttpProperties))
                .readTimeout(getOrDefault(it -> it.readTimeout, connectionHttpProperties, globalHttpProperties)).build();
    }

    /**
     * @param sources has to be provided in the order from the most important to the least.
     * @param <IN>   Source object type
     * @param <OUT>  Return type
     * @return the first non-null property found in the sources, or null
     */
    @SafeVarargs
    private static <IN, OUT> OUT getOrDefault(Function<IN, OUT> getter, IN... sources) {
        // Convenience form with no fallback value, so the result is null when no source sets the
        // property.
        return getOrDefault(null, getter, sources);
    }

    /**
     * @param sources has to be provided in the order from the most important to the least.
     * @param <IN>   Source object type
     * @param <OUT>  Return type
     * @return the first successfully loaded property or return passed defaultValue. If defaultValue is not provided, it
     *     is still possible that result of the method is null.
     */
    @SafeVarargs
    private static <IN, OUT> OUT getOrDefault(OUT defaultValue, Function<IN, OUT> getter, IN... sources) {
        // Example: for sources (null, global block with port 8443) and a default of 80, the null
        // source is dropped, the getter yields 8443, and 8443 is returned. If every source is null
        // or yields null, the default is returned.
        return Stream.of(sources)
            .filter(Objects::nonNull)
            .map(getter)
            .filter(Objects::nonNull)
            .findFirst()
            .orElse(defaultValue);
    }
}
